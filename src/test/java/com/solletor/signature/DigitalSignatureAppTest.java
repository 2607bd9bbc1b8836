/*
 * Starts the application on a random port and checks a full round trip through the HTTP endpoints:
 * sign, verify, tamper, then send malformed input.
 */
package com.solletor.signature;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DigitalSignatureAppTest {

	@Autowired
	TestRestTemplate rest;

	String post(String path, String body) {
		return rest.postForObject(path, body, String.class);
	}

	@Test
	void signedDocumentVerifiesUntilChanged() {
		String signed = post("/signXml", "<order id=\"7\">\n  <item>pén</item>\n</order>\n");
		String answer = post("/verifyXml", signed);
		assertTrue(answer.contains("\"valid\":true"));
		// The reply is JSON, so attribute quotes and the slashes in closing tags appear escaped.
		assertTrue(answer.contains("\"objects\":[\"<order id=\\\"7\\\"><item>pén<\\/item><\\/order>\"]"));
		// Changing the text inside the signed Object alters its digest, so the unchanged signature
		// must then fail.
		String changed = new String(Base64.getDecoder().decode(signed)).replace(">pén<", ">ink<");
		assertTrue(post("/verifyXml", Base64.getEncoder().encodeToString(changed.getBytes())).contains("\"valid\":false"));
		// Mismatched tags cannot be parsed, and the signing request must come back as an error
		// reply with status 500.
		assertTrue(post("/signXml", "<a><b></a>").contains("\"status\":500"));
	}
}
