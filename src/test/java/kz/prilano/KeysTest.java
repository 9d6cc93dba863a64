/*
 * End-to-end tests of TumarCSP key handling, sharing HostSession's English-locale TumarCSP and its
 * CA. A key is made with genKeyAndGetPKCS10 and its request goes to the CA through reply; the
 * certs-only answer is then imported with importPKCS7. Certificates, certificate lists, revocation
 * requests, request details, profiles and provider facts are then read back. The store types PKS,
 * GKS (reached through a profile URL) and PKCS12 (a file) are each exercised. Every test shares
 * one session, so profile, alias and file names differ between tests.
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.util.encoders.Base64;
import standin.StandInCA;

public class KeysTest extends HostSession {

	/**
	 * Compared as text with X500Name output, so the attribute order and spelling must match what
	 * subject returns.
	 */
	static final String DN = "C=KZ,O=kisc,CN=Петров Пётр,SERIALNUMBER=111111111111";

	static X509Certificate parse(String base64) throws Exception {
		// Uses the JDK's default X.509 factory, independent of the provider under test.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
	}

	static String subject(X509Certificate c) {
		// Re-encoding through X500Name gives the same C=..,CN=.. form that DN uses, rather than
		// the JDK's own string form.
		return X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).toString();
	}

	@Test
	public void requestIssueImportAndRevokeInEachStore() throws Exception {
		assertEquals("profile://token1", csp.createProfile("token1", "GKS", "pin1", ""));
		String p12 = new File(home, "keys.p12").getPath();
		// Each row holds the store type, location and password; PKS uses neither a location nor a
		// password.
		String[][] stores = {{"PKS", "", ""}, {"GKS", "profile://token1", "pin1"}, {"PKCS12", p12, "pin2"}};
		PrintStream console = System.out;
		for (String[] s : stores) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Standard output is captured during key generation so the test can check that the
			// password is not printed; the finally block restores it even if generation throws.
			System.setOut(new PrintStream(printed, true));
			String request;
			try {
				request = csp.genKeyAndGetPKCS10(DN, "", s[1], "k-" + s[0], "", s[0], s[2]);
			} finally {
				System.setOut(console);
			}
			assertNotNull(csp.getLastError(), request);
			// Only non-empty passwords are searched for, since any output contains the empty
			// string.
			assertFalse(printed.toString(), s[2].length() > 0 && printed.toString().contains(s[2]));
			assertTrue(csp.importPKCS7(reply(request), s[0], "k-" + s[0]));
			X509Certificate cert = parse(csp.getCertificate(s[0], s[1], s[2], true, "k-" + s[0]));
			assertEquals(DN, subject(cert));
			assertEquals(ca.getCertificate().getSubjectX500Principal(), cert.getIssuerX500Principal());
			// With mode 1 the list holds the subject DN followed by the CA's DN; with mode 0 it
			// holds aliases.
			assertTrue(csp.getCertificatesInfo(s[0], s[1], 1, s[2], true, true, ";").contains(DN + ";" + StandInCA.DN));
			assertTrue(Arrays.asList(csp.getCertificatesInfo(s[0], s[1], 0, s[2], false, false, ";").split(";")).contains("k-" + s[0]));

			// The revocation request is signed CMS whose content is a sequence; the code 77 and
			// the reason "lost" come back at positions 0 and 1.
			byte[] revocation = Base64.decode(csp.createRevCertRequest(s[0], s[1], s[2], "lost", 77));
			assertTrue(new Pkcs7Data(revocation).verify());
			ASN1Sequence body = ASN1Sequence.getInstance(new CMSSignedData(revocation).getSignedContent().getContent());
			assertEquals(77, ASN1Integer.getInstance(body.getObjectAt(0)).intValueExact());
			assertEquals("lost", DERUTF8String.getInstance(body.getObjectAt(1)).getString());
		}
		// With this seven-argument form, position 0 holds the serial number of the PKS store's
		// current certificate.
		byte[] own = Base64.decode(csp.createRevCertRequest("PKS", "", "", "", "", "", 0));
		ASN1Sequence body = ASN1Sequence.getInstance(new CMSSignedData(own).getSignedContent().getContent());
		assertEquals(parse(csp.getCertificate("PKS", "", "")).getSerialNumber(), ASN1Integer.getInstance(body.getObjectAt(0)).getValue());
		assertNotNull(csp.createRevCertRequest("PKS", "", "", 5));
	}

	@Test
	public void mistakesGiveNullAndLastError() throws Exception {
		// token2 is protected by "right"; the calls that follow check which error text each
		// mistake records.
		csp.createProfile("token2", "GKS", "right", "");
		assertNull(csp.genKeyAndGetPKCS10(DN, "", "profile://token2", "a", "", "GKS", "wrong"));
		assertTrue(csp.getLastError().startsWith("Wrong password"));
		assertNull(csp.getCertificate("GKS", "profile://nothere", "right"));
		assertTrue(csp.getLastError().startsWith("Profile not found"));
		assertNull(csp.createProfile("token2", "GKS", "x", ""));
		assertTrue(csp.getLastError().startsWith("Profile already exists"));
		assertNull(csp.getCertificate("GKS", "profile://token2", "right", false, "nobody"));
		assertTrue(csp.getLastError().startsWith("Key not found"));

		String first = csp.genKeyAndGetPKCS10(DN, "", "profile://token2", "a", "", "GKS", "right");
		String second = csp.genKeyAndGetPKCS10(DN, "", "profile://token2", "b", "", "GKS", "right");
		// A reply issued for key b cannot be imported under alias a, because its certificate does
		// not match that key.
		assertFalse(csp.importPKCS7(reply(second), "GKS", "a"));
		assertTrue(csp.getLastError().startsWith("Reply does not match the key"));
		// The trailing int is checked: 3 gives null and 26 succeeds.
		assertNull(csp.importPKCS7(reply(first), "GKS", "a", 3));
		assertTrue(csp.importPKCS7(reply(first), "GKS", "a", 26));
	}

	@Test
	public void activeKeyAndDnAliasChooseTheEntry() throws Exception {
		String p12 = new File(home, "two.p12").getPath();
		String older = csp.genKeyAndGetPKCS10("C=KZ,CN=Older", "", p12, "old", "", "PKCS12", "pw");
		// The pause keeps the two keys' creation times apart, since the newest key is the default
		// entry when none is active.
		Thread.sleep(5);
		csp.genKeyAndGetPKCS10("C=KZ,CN=Newer", "", p12, "new", "", "PKCS12", "pw");
		assertEquals("C=KZ,CN=Newer", subject(parse(csp.getCertificate("PKCS12", p12, "pw"))));
		// Making a key active overrides the newest-key default; a DN passed as the last argument
		// selects the entry by its subject instead.
		assertTrue(csp.setKeysActiveState("PKCS12", "old"));
		assertEquals("C=KZ,CN=Older", subject(parse(csp.getCertificate("PKCS12", p12, "pw"))));
		assertEquals("C=KZ,CN=Newer", subject(parse(csp.getCertificate("PKCS12", p12, "pw", "C=KZ,CN=Newer"))));
		// An unknown alias returns null rather than false.
		assertNull(csp.setKeysActiveState("PKCS12", "missing"));
		// With an empty alias the reply is matched to its key; afterwards the active old entry
		// carries the certificate issued by the CA.
		assertTrue(csp.importPKCS7(reply(older), "PKCS12", ""));
		assertEquals(StandInCA.DN, X500Name.getInstance(parse(csp.getCertificate("PKCS12", p12, "pw"))
				.getIssuerX500Principal().getEncoded()).toString());
	}

	@Test
	public void requestInfoAndTemplate() throws Exception {
		// The second argument is a certificate used as a template; its key usage reaches the
		// issued certificate, as the final key-usage comparison shows.
		String request = csp.genKeyAndGetPKCS10(DN, kz.welvania.ecp.Test.testCert, "", "tpl", "", "PKS", "");
		// The third argument selects the field: 0 the subject, 1 the Base64 public key, 2 the
		// signature OID, 3 whether the signature verifies; with 1 as the second argument, a
		// PEM-armoured request is read.
		assertEquals(DN, csp.getPkcs10Info(request, 0, 0));
		assertEquals("1.3.6.1.4.1.6801.1.2.2", csp.getPkcs10Info(request, 0, 2));
		assertEquals("true", csp.getPkcs10Info("-----BEGIN CERTIFICATE REQUEST-----\n" + request + "\n-----END CERTIFICATE REQUEST-----", 1, 3));
		byte[] der = Base64.decode(request);
		// Flipping one bit near the end of the DER changes the signed bytes, so the signature
		// check reports false.
		der[der.length - 5] ^= 1;
		assertEquals("false", csp.getPkcs10Info(new String(Base64.encode(der)), 0, 3));
		// A field code outside 0..3 returns null.
		assertNull(csp.getPkcs10Info(request, 0, 9));
		X509Certificate issued = ca.issue(Base64.decode(request));
		assertEquals(new String(Base64.encode(issued.getPublicKey().getEncoded())), csp.getPkcs10Info(request, 0, 1));
		assertEquals(Arrays.toString(parse(kz.welvania.ecp.Test.testCert).getKeyUsage()), Arrays.toString(issued.getKeyUsage()));
		// An algorithm OID that the provider does not offer makes key generation fail with null.
		assertNull(csp.genKeyAndGetPKCS10(DN, "", "", "other", "1.2.3", "PKS", ""));
	}

	@Test
	public void profilesAndCspFacts() {
		assertEquals("profile://prof8", csp.createProfile("prof8", "eToken", "user", null, "1.2.643.2.2.35.1", "", 1, 2));
		assertTrue(csp.isProfileExists("prof8"));
		assertFalse(csp.isProfileExists("absent"));
		assertEquals("profile://prof8", csp.getProfileName("prof8", true));
		// Without verification any name gets a URL; with verification an absent profile gives
		// null.
		assertEquals("profile://absent", csp.getProfileName("absent", false));
		assertNull(csp.getProfileName("absent", true));
		assertTrue(Arrays.asList(csp.getProfileNames(";").split(";")).contains("prof8"));
		assertTrue(csp.getCspInfo(1, 1, ";").contains("profile://prof8 on device eToken"));
		// Mode 0 lists the supported store types, in this order.
		assertEquals("PKS;GKS;PKCS12", csp.getCspInfo(0, 0, ";"));
		assertEquals("1.0", csp.getTumarCSPVersion());
		// The reported bit size follows the running JVM's data model.
		assertEquals(System.getProperty("sun.arch.data.model"), String.valueOf(csp.getTumarCspBit()));
		assertNotNull(csp.getTumarCspBuild());
		assertEquals("ECGOST34310;GOST34311", csp.getAlgorithmsInfo(0, 0, 0, ";"));
		assertEquals("1.3.6.1.4.1.6801.1.2.1", csp.getAlgorithmsInfo(1, 0, 2, ";"));
		assertEquals("GostR3410-2001-CryptoPro-A", csp.getAlgorithmsInfo(0, 1, 1, ";"));
		// A third argument of 3 is out of range and gives null.
		assertNull(csp.getAlgorithmsInfo(0, 0, 3, ";"));
	}
}
