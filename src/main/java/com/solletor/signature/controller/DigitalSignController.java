/*
 * Exposes two POST endpoints over the injected ValidateSignedXml service. One flattens posted XML
 * to a single line and returns the service's signed result. The other Base64-decodes a posted
 * document, has the service validate it and returns the extracted map as JSON.
 */
package com.solletor.signature.controller;

import com.solletor.signature.service.ValidateSignedXml;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DigitalSignController {

	private static final Logger logger = LogManager.getLogger(DigitalSignController.class);

	@Autowired
	ValidateSignedXml vs;

	@RequestMapping(value = "/signXml", method = RequestMethod.POST)
	public Object signXmlContent(@RequestBody String xml) throws Exception {
		// An empty body returns an empty string without calling the service.
		if (xml == null || xml.length() == 0) {
			logger.info("xml request  is null");
			return "";
		}

		String result = null;
		// Any failure is logged, then answered as an error.
		try {
			String singleLineXml = compileString(xml);
			logger.info("xml request " + singleLineXml);
			result = vs.signXmlContent(singleLineXml);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
		logger.info("result " + result);
		return result;
	}

	/**
	 * Joins the body's lines with each line trimmed, so indentation and line breaks are dropped:
	 * "<a>\n  <b>x</b>\n</a>" becomes "<a><b>x</b></a>". Blank lines yield no tokens and add
	 * nothing.
	 */
	private String compileString(String xml) {
		StringBuffer singleLine = new StringBuffer();
		StringTokenizer token = new StringTokenizer(xml, "\n");
		while (token.hasMoreTokens()) {
			singleLine.append(token.nextToken().trim());
		}
		return singleLine.toString();

	}

	@RequestMapping(value = "/verifyXml", method = RequestMethod.POST)
	public String verifySignedDocument(@RequestBody String base64Doc) {
		try {
			// Here an empty body yields null, not the empty string the signing endpoint returns.
			if (base64Doc == null || base64Doc.length() == 0) {
				logger.info("base64Doc request  is null");
				return null;
			}

			String xml = decode(base64Doc);
			Map map = vs.validateAndExtractObjects(xml);

			JSONObject json = new JSONObject(map);
			return json.toString();

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		return null;
	}

	private String decode(String base64Doc) throws UnsupportedEncodingException {

		// Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which
		// the handler above does not catch.
		return new String(Base64.getDecoder().decode(base64Doc), "UTF-8");
	}

}
