/*
 * Signs XML with an RSA key pair that is loaded once from a PKCS12 keystore on the classpath, and
 * checks such signatures. Signing moves the input's root element into a ds:Object with Id "object"
 * inside a new enveloping Signature, and returns the result Base64 encoded. Validation reads each
 * Object's content back and checks the signature with the certificate's public key. Both paths
 * share the parse and write helpers.
 */
package com.solletor.signature.service;

import java.io.*;
import java.security.*;
import java.util.*;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.stereotype.Service;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

@Service
public class ValidateSignedXml {

	private static final String ALIAS = "signature";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
	private final PrivateKey privateKey;
	private final PublicKey publicKey;

	/**
	 * If the resource or alias is absent, the certificate lookup returns null and construction
	 * fails with an exception, so no instance exists without keys.
	 */
	public ValidateSignedXml() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream input = getClass().getResourceAsStream("/keystore.p12")) {
			keyStore.load(input, PASSWORD);
		}
		privateKey = (PrivateKey) keyStore.getKey(ALIAS, PASSWORD);
		publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
	}

	public String signXmlContent(String xml) throws Exception {
		Document document = parse(xml);
		// Detaching the root leaves the document empty, so the Signature added on sign becomes its
		// new root and the original content lives only inside the Object.
		Node root = document.removeChild(document.getDocumentElement());
		// The Id "object" is what the "#object" reference below points at, which makes the
		// signature cover exactly this Object.
		XMLObject object = factory.newXMLObject(List.of(new DOMStructure(root)), "object", null, null);
		DigestMethod digest = factory.newDigestMethod(DigestMethod.SHA256, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(factory.newReference("#object", digest)));
		// The Signature is appended to the document node itself, the only parent left after the
		// root was removed.
		DOMSignContext context = new DOMSignContext(privateKey, document);
		context.setDefaultNamespacePrefix("ds");
		factory.newXMLSignature(signedInfo, null, List.of(object), null, null).sign(context);
		// write(document) serializes the document's single child, the Signature, without an XML
		// declaration.
		return Base64.getEncoder().encodeToString(write(document).getBytes("UTF-8"));
	}

	public Map<String, Object> validateAndExtractObjects(String xml) {
		List<String> objects = new ArrayList<>();
		boolean valid = false;
		try {
			Document document = parse(xml);
			NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// Only the first Signature is checked; with none, item(0) is null, the context cannot
			// be built, and the catch leaves valid false.
			DOMValidateContext context = new DOMValidateContext(publicKey, signatures.item(0));
			NodeList elements = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Object");
			// Contents are collected before validation, so they are returned even when the
			// signature later fails or validation throws.
			for (int index = 0; index < elements.getLength(); index++) {
				Element element = (Element) elements.item(index);
				objects.add(write(element));
				// A parser without a schema does not treat Id as an ID attribute, so it is
				// registered here for the "#object" reference to resolve.
				context.setIdAttributeNS(element, null, "Id");
			}
			valid = factory.unmarshalXMLSignature(context).validate(context);
		} catch (Exception e) {
			// A document that does not parse or holds no signature is not valid.
		}
		return Map.of("valid", valid, "objects", objects);
	}

	private Document parse(String xml) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		return builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Serializes each child of parent in turn and joins them, so an element yields its inner
	 * content without its own tags: a ds:Object holding an order element gives just that order
	 * element.
	 */
	private String write(Node parent) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			transformer.transform(new DOMSource(child), new StreamResult(writer));
		}
		return writer.toString();
	}
}
