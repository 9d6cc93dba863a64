/*
 * Checks certificate status, OCSP and time-stamp functions against a CAServer whose ports are read
 * back after start, using certificates that ca issues on the fly. setUp replaces TumarCSP.rootCert
 * with the certificate of ca, and tearDown restores the sample root from kz.welvania.ecp.Test
 * before it stops the server. OCSP and TSP requests go to the LDAP URL, and CRLs come from the
 * HTTP URL. Helpers make GOST public keys, fetch the TSA certificate by an LDAP search and parse
 * Base64 certificates. The last test runs kz.welvania.ecp.Test in a child JVM pointed at the same
 * server.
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
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.sender.NetworkSender;
import kz.prilano.util.encoders.Base64;
import standin.CAServer;
import standin.StandInCA;

public class StatusTest extends HostSession {

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the long literal keeps the product from overflowing
	 * int.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Both signing bits; case 4 below omits them and uses keyEncipherment alone.
	 */
	static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	static CAServer server;
	static String ldap;
	static String crl;

	@BeforeClass
	public static void setUp() throws Exception {
		server = new CAServer(new File(home, "ca"), 0, 0);
		server.start();
		ldap = "ldap://127.0.0.1:" + server.getLdapPort();
		crl = "http://127.0.0.1:" + server.getHttpPort() + "/crl/RevList.crl";
		TumarCSP.rootCert = base64(ca.getCertificate());
	}

	@AfterClass
	public static void tearDown() {
		TumarCSP.rootCert = kz.welvania.ecp.Test.rootCert;
		server.stop();
	}

	static String base64(X509Certificate certificate) throws Exception {
		return new String(Base64.encode(certificate.getEncoded()));
	}

	static String issue(Date from, int days, int keyUsage) throws Exception {
		return issue(ca, from, days, keyUsage);
	}

	static String issue(StandInCA by, Date from, int days, int keyUsage) throws Exception {
		// Each call makes a new pair, and only its public half is certified.
		PublicKey key = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair().getPublic();
		return base64(by.issue("C=KZ,CN=Holder", key, from, days, keyUsage));
	}

	static String tsaCertificate() throws Exception {
		NetworkSender sender = new NetworkSender();
		// Searches base C=KZ with filter (cn=TSP) and takes the first certificate as the TSA's; an
		// empty result throws.
		LDAPRequest search = sender.createLDAPRequest((byte[]) null, "", 0, ldap, "", "", "", LDAPRequest.LDAP_SEARCH, "", "(cn=TSP)", "C=KZ");
		return base64(sender.getCertsOverLdap(search).get(0));
	}

	@Test
	public void ocspStatusOfSamplesAndIssuedCertificates() throws Exception {
		String cert = issue(new Date(), 30, SIGNING);
		// Request, then send over LDAP, then read the status: 0 before revocation, and 1 after
		// revoke on the next line.
		assertEquals(Integer.valueOf(0), csp.getOCSPStatus(csp.sendOcspRequest(csp.createOcspRequest(cert, "ИПГО", "UTF-8"), ldap)));
		server.revoke(parse(cert).getSerialNumber());
		assertEquals(Integer.valueOf(1), csp.getOCSPStatus(csp.sendOcspRequest(csp.createOcspRequest(cert, "", "Cp1251"), ldap)));
		assertEquals(Integer.valueOf(0), csp.getOCSPStatus(SigningTest.sample("String ocspS1", 0)));
		assertEquals(Integer.valueOf(2), csp.getOCSPStatus(SigningTest.sample("String ocspS1", 1)));
		// A short Base64 value that is not a usable OCSP response gives null.
		assertNull(csp.getOCSPStatus("MAMKAQE="));
	}

	@Test
	public void ocspRequestsAreLaidOutAsTheSamples() {
		String[][] cases = {{"ocspReq1", "ИПГО", "UTF-8"}, {"ocspReq2", "ИПГО", "Cp1251"}, {"ocspReq5", "", "ASCII"}};
		for (String[] c : cases) {
			String made = csp.createOcspRequest(kz.welvania.ecp.Test.testCert, c[1], c[2]);
			// The nonce part is dropped on both sides, so a fresh request still equals the stored
			// sample; c[0] names the failing case.
			assertEquals(c[0], withoutNonce(SigningTest.sample("String " + c[0], 0)), withoutNonce(made));
		}
		assertNull(csp.createOcspRequest("garbage", "", "UTF-8"));
	}

	static String withoutNonce(String request) {
		String hex = new String(org.bouncycastle.util.encoders.Hex.encode(Base64.decode(request)));
		// Drops the last 12 hex digits (6 bytes) of the DER, the varying tail named nonce here;
		// input shorter than that throws.
		return hex.substring(0, hex.length() - 12);
	}

	@Test
	public void timeStampRoundTrip() throws Exception {
		String request = csp.createTspRequest("Сообщение", "UTF-8");
		String response = csp.sendTspRequest(request, ldap);
		String tsa = tsaCertificate();
		long time = new Date(csp.getTSPTime(response)).getTime();
		// The stamp must lie within 60 s of the local clock.
		assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);
		assertTrue(csp.checkTSPData(response, "Сообщение", "UTF-8"));
		assertFalse(csp.checkTSPData(response, "Сообщение", "Cp1251"));
		assertTrue(csp.checkTSPResponce(response, tsa));
		assertFalse(csp.checkTSPResponce(response, base64(ca.getCertificate())));
		// Without a certificate argument the check uses TumarCSP.tspCert, which holds the sample
		// TSA certificate and not the server's, so it is false until the swap below.
		assertFalse(csp.checkTSPResponce(response));
		String sample = TumarCSP.tspCert;
		TumarCSP.tspCert = tsa;
		try {
			assertTrue(csp.checkTSPResponce(response));
		} finally {
			// Restored in finally so other tests see the sample value even if the assertion fails.
			TumarCSP.tspCert = sample;
		}
		assertNull(csp.getTSPTime("MAMCAQI="));
	}

	@Test
	public void certificateStatusCodes() throws Exception {
		Date now = new Date();
		String good = issue(now, 30, SIGNING);
		String revoked = issue(now, 30, SIGNING);
		server.revoke(parse(revoked).getSerialNumber());
		// Builds a v1 RSA certificate signed with its own key pair for case 3.
		byte[] rsa = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
				new org.bouncycastle.cert.X509v1CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name("CN=RSA"),
						java.math.BigInteger.ONE, now, new Date(now.getTime() + DAY), new org.bouncycastle.asn1.x500.X500Name("CN=RSA"),
						org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(rsaKey().getPublic().getEncoded()))
						.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(rsaKey().getPrivate())))
				.getEncoded();
		File crlFile = new File(home, "RevList.crl");
		// Saves a local copy of the server CRL for the case with a file: URL.
		Files.write(crlFile.toPath(), csp.loadCRLs(crl).get(0).getEncoded());
		// Codes by case: 1 starts tomorrow; 2 started 3 days ago with 1-day validity; 3 RSA; 4
		// without signing bits; 5 from another CA; 6 with an unreachable or local CRL and no LDAP
		// URL; 7 revoked; 8 with no LDAP URL; 0 with both URLs.
		Object[][] cases = {
				{1, issue(new Date(now.getTime() + DAY), 30, SIGNING), ldap, crl},
				{2, issue(new Date(now.getTime() - 3 * DAY), 1, SIGNING), ldap, crl},
				{3, new String(Base64.encode(rsa)), ldap, crl},
				{4, issue(now, 30, KeyUsage.keyEncipherment), ldap, crl},
				{5, issue(new StandInCA(new File(home, "other")), now, 30, SIGNING), ldap, crl},
				{6, good, "", "http://127.0.0.1:1/none.crl"},
				{6, revoked, "", crlFile.toURI().toString()},
				{7, revoked, ldap, crl},
				{8, good, "", crl},
				{0, good, ldap, crl}};
		for (Object[] c : cases) {
			// getCertificateStatus2 returns the Integer code, and getCertificateStatus returns its
			// string form.
			assertEquals(c[1].toString(), c[0], csp.getCertificateStatus2((String) c[1], "", (String) c[2], (String) c[3]));
			assertEquals(c[0].toString(), csp.getCertificateStatus((String) c[1], "", (String) c[2], (String) c[3]));
		}
		assertEquals(1, csp.loadCRLs(crl).size());
		// An unreachable CRL gives an empty list, not an exception.
		assertTrue(csp.loadCRLs("http://127.0.0.1:1/none.crl").isEmpty());
	}

	static java.security.KeyPair rsa;

	static java.security.KeyPair rsaKey() throws Exception {
		if (rsa == null) {
			rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		return rsa;
	}

	static X509Certificate parse(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
	}

	@Test
	public void testProgramRunsAgainstTheServer() throws Exception {
		File work = Files.createTempDirectory("ecp").toFile();
		// The child JVM gets the same classpath, the home directory and both server ports as
		// system properties.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dtumarcsp.home=" + home.getPath(), "-Decp.host=127.0.0.1", "-Decp.ldapPort=" + server.getLdapPort(),
				"-Decp.httpPort=" + server.getHttpPort(), "-cp", System.getProperty("java.class.path"), "kz.welvania.ecp.Test");
		builder.directory(work).redirectErrorStream(true);
		Process process = builder.start();
		// With stderr merged, reading all output before waitFor keeps the child from blocking on a
		// full pipe.
		String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 0, process.waitFor());
		// The program writes tspnew.cer into its working directory, and it must match the
		// directory's TSA certificate.
		assertEquals(tsaCertificate(), new String(Base64.encode(Files.readAllBytes(new File(work, "tspnew.cer").toPath()))));
		assertTrue(out, out.contains("checkTSPData = true"));
		assertTrue(out, out.contains("checkTSPResponce = false"));
		assertTrue(out, out.contains("OCSP status: 0"));
		// Two consecutive output lines reading false.
		assertTrue(out, out.contains("false" + System.lineSeparator() + "false"));
		assertNotNull(out, out.contains("getTSPTime = "));
	}
}
