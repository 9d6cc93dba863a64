/*
 * Creates and checks enveloped XML-DSig signatures with Apache XML Security, using the signature
 * and digest URIs from JCPXMLDSigInit. signXmlDS parses the text, opens a key store through
 * KeyStoreFunctions, and appends a Signature element under the root. It then signs the whole
 * document and serializes it back in the requested charset. The verifying methods share parse,
 * signature and certificate. They read the first Signature element in the DSig namespace and take
 * the key from the X.509 certificate in its KeyInfo, so a signature is checked only against the
 * certificate it carries.
 */
package kz.prilano.functions;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kz.prilano.xmldsig.JCPXMLDSigInit;

public class XMLFunctions {

	public String signXmlDS(String xmlData, String charsetName, String location, boolean checkDateFlag, String alias, String flags, String dev) throws Exception {
		// A null or blank charsetName falls back to the platform default; an unknown name throws
		// from Charset.forName.
		Charset charset = charsetName == null || charsetName.trim().equals("") ? Charset.defaultCharset() : Charset.forName(charsetName);
		Document document = parse(xmlData, "Illegal argument");
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, location, flags);
		// The identifier from resolve is passed to both getCertificate and getKey, so the
		// certificate and the signing key come from the same entry.
		String sn = store.resolve(alias);
		X509Certificate certificate = store.getCertificate(sn);
		// The date check runs before the document is changed, so a certificate that has expired or
		// is not yet valid stops signing with nothing signed.
		if (checkDateFlag) {
			VerifyFunctions.checkValidity(certificate);
		}
		// An empty base URI is used; SignedInfo is canonicalized with exclusive C14N without
		// comments.
		XMLSignature signature = new XMLSignature(document, "", JCPXMLDSigInit.URI_SIGNATURE, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		// The Signature element must be inside the document before the reference is signed; the
		// enveloped-signature transform then leaves it out of the digested content.
		document.getDocumentElement().appendChild(signature.getElement());
		Transforms transforms = new Transforms(document);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		// Reference URI "" covers the whole document; the transforms run in order, first removing
		// the Signature and then canonicalizing.
		signature.addDocument("", transforms, JCPXMLDSigInit.URI_DIGEST);
		signature.addKeyInfo(certificate);
		signature.sign(store.getKey(sn));
		removeCarriageReturns(signature.getElement());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
		document.setXmlStandalone(true);
		transformer.transform(new DOMSource(document), new StreamResult(out));
		// Writing and decoding use the same charset, and the output's XML declaration names that
		// encoding.
		return new String(out.toByteArray(), charset);
	}

	public String signXmlDS(String xmlData, String charsetName, String location, String alias, String flags) throws Exception {
		// This shorter form always checks the certificate dates and passes an empty device string.
		return signXmlDS(xmlData, charsetName, location, true, alias, flags, "");
	}

	public Boolean verifyXmlDS(String xmlDocument, String charsetName) throws Exception {
		XMLSignature signature = signature(xmlDocument, charsetName);
		return signature.checkSignatureValue(certificate(signature));
	}

	public byte[] getCertificateFromXmlDs(String xmlDocument, String charsetName) throws Exception {
		return certificate(signature(xmlDocument, charsetName)).getEncoded();
	}

	// error is the message prefix: "Illegal argument" for data to sign, "Bad signature data" to verify
	private static Document parse(String xml, String error) throws Exception {
		// Null or blank input fails before parsing, with the message prefix the caller supplied.
		if (xml == null || xml.trim().length() == 0) {
			throw new IllegalArgumentException(error + ": empty XML");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Any DOCTYPE declaration makes the parser throw a SAXException, so such documents fail as
		// "not XML".
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try {
			// The text is trimmed because an XML declaration must come first, before any
			// whitespace.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (org.xml.sax.SAXException e) {
			throw new IllegalArgumentException(error + ": not XML (" + e.getMessage() + ")");
		}
	}

	private static XMLSignature signature(String xml, String charsetName) throws Exception {
		// An unknown or null charset name makes this throw before any parsing is done.
		Charset.forName(charsetName);
		NodeList signatures = parse(xml, "Bad signature data").getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
		if (signatures.getLength() == 0) {
			throw new IllegalArgumentException("Bad signature data: no signature");
		}
		// Only the first Signature in document order is checked; any later ones are ignored.
		return new XMLSignature((Element) signatures.item(0), "");
	}

	private static X509Certificate certificate(XMLSignature signature) throws Exception {
		// A signature without a KeyInfo, or a KeyInfo without an X509Certificate, both end as "no
		// certificate".
		X509Certificate certificate = signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
		if (certificate == null) {
			throw new IllegalArgumentException("Bad signature data: no certificate");
		}
		return certificate;
	}

	// Santuario wraps Base64 with CR LF; the CRs would come out as &#13;
	private static void removeCarriageReturns(Node node) {
		// Only text nodes are changed; the recursion visits every descendant, depth first.
		if (node.getNodeType() == Node.TEXT_NODE) {
			node.setNodeValue(node.getNodeValue().replace("\r", ""));
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			removeCarriageReturns(child);
		}
	}
}
