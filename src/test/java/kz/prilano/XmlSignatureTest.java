/*
 * Signs and verifies XML with the key enrolled under alias xml in the PKS store, through both the
 * createXMLDSig/verifyXMLDSig and the signXmlDS/verifyXmlDS entry points. Output is parsed with a
 * namespace-aware DOM. The tests check that a Signature with an empty Reference URI is the last
 * child and that Cyrillic text survives each charset. Edited content or SignatureValue must give
 * false, and input without a signature or not XML must give null with a set last error. The
 * boolean argument of createXMLDSig refuses an expired certificate.
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;


public class XmlSignatureTest extends HostSession {

	static final String DN = "C=KZ,O=kisc,CN=Сидоров Сидор,SERIALNUMBER=222222222222";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XML = "<payment><to>Иванов</to><amount>100</amount></payment>";

	@BeforeClass
	public static void setUp() throws Exception {
		enroll(DN, "", "xml", "PKS", "");
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getNamespaceURI, getLocalName and getElementsByTagNameNS; without it they
		// give null.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Test
	public void signVerifyAndGetCertificate() throws Exception {
		// The true argument is the flag that refuses expired certificates, as the last test shows.
		String signed = csp.createXMLDSig(XML, "UTF-8", "", true, "xml", "", "PKS");
		assertNotNull(csp.getLastError(), signed);
		// Takes the last child, so no text may follow the Signature element.
		Element signature = (Element) parse(signed.getBytes("UTF-8")).getDocumentElement().getLastChild();
		assertEquals(DS, signature.getNamespaceURI());
		assertEquals("Signature", signature.getLocalName());
		// An empty URI makes the reference cover the whole document.
		assertEquals("", ((Element) signature.getElementsByTagNameNS(DS, "Reference").item(0)).getAttribute("URI"));
		assertEquals(kz.prilano.xmldsig.JCPXMLDSigInit.URI_SIGNATURE,
				((Element) signature.getElementsByTagNameNS(DS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		assertTrue(csp.verifyXMLDSig(signed, "UTF-8"));
		// The certificate carried in the signature equals the store certificate for the alias.
		assertEquals(csp.getCertificate("PKS", "", "", true, "xml"), csp.getCertificateFromXMLDSig(signed, "UTF-8"));

		String other = csp.signXmlDS(XML, "", "xml", "", "PKS");
		assertTrue(csp.verifyXmlDS(other));
		assertEquals(csp.getCertificate("PKS", "", "", true, "xml"), csp.getCertificateFromXmlDs(other));
	}

	@Test
	public void fileInputIsReadInTheCharset() throws Exception {
		File file = new File(home, "doc.xml");
		// The file bytes are windows-1251 with a matching declaration, so the signer must read
		// them in the charset given.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + XML).getBytes("windows-1251"));
		String signed = csp.createXMLDSig(file.getPath(), TumarCSP.FILE_NAME, "windows-1251", "", "xml", "");
		assertNotNull(csp.getLastError(), signed);
		assertTrue(signed.contains("<to>Иванов</to>"));
		assertTrue(csp.verifyXMLDSig(signed, "windows-1251"));
	}

	@Test
	public void cyrillicSurvivesEachCharset() throws Exception {
		for (String charset : new String[]{"windows-1251", "UTF-8"}) {
			String signed = csp.createXMLDSig(XML, TumarCSP.STRING, charset, "", "xml", "");
			// The output declaration names the charset used.
			assertTrue(signed, signed.startsWith("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>"));
			assertEquals("Иванов", parse(signed.getBytes(charset)).getElementsByTagName("to").item(0).getTextContent());
			assertTrue(csp.verifyXMLDSig(signed, charset));
		}
	}

	@Test
	public void changedElementOrSignatureValueIsFalse() throws Exception {
		String signed = csp.createXMLDSig(XML, "UTF-8", "", true, "xml", "", "PKS");
		// Changing the amount after signing breaks the reference digest.
		assertFalse(csp.verifyXmlDS(signed.replace("<amount>100</amount>", "<amount>900</amount>")));
		// Index of the first character of the SignatureValue text.
		int at = signed.indexOf("SignatureValue>") + "SignatureValue>".length();
		// Picks a different Base64 character ('A' becomes 'B', anything else becomes 'A'), so the
		// value always changes.
		String value = signed.charAt(at) == 'A' ? "B" : "A";
		assertFalse(csp.verifyXmlDS(signed.substring(0, at) + value + signed.substring(at + 1)));
	}

	@Test
	public void noSignatureOrNotXmlIsNullWithLastError() {
		assertNull(csp.verifyXmlDS(XML));
		assertEquals("Invalid signature data: no signature", csp.getLastError());
		assertNull(csp.getCertificateFromXmlDs(XML));
		assertEquals("Invalid signature data: no signature", csp.getLastError());
		assertNull(csp.verifyXMLDSig("not xml", "UTF-8"));
		assertTrue(csp.getLastError().startsWith("Invalid signature data: not XML"));
	}

	@Test
	public void expiredCertificateIsRefusedWithCheckDateFlag() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
		KeyStore pks = KeyStore.getInstance("PKS", "GAMMA");
		pks.load(null, null);
		// Starts 10 days ago with a 1-day validity, so it expired 9 days ago.
		Date past = new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		pks.setKeyEntry("old", pair.getPrivate(), new char[0], new Certificate[]{
				ca.issue("C=KZ,CN=Old", pair.getPublic(), past, 1, KeyUsage.digitalSignature), ca.getCertificate()});
		assertNull(csp.createXMLDSig(XML, "UTF-8", "", true, "old", "", "PKS"));
		assertTrue(csp.getLastError(), csp.getLastError().startsWith("Certificate has expired"));
		// With the flag off the same expired key signs, and the signature verifies.
		assertTrue(csp.verifyXmlDS(csp.createXMLDSig(XML, "UTF-8", "", false, "old", "", "PKS")));
	}
}
