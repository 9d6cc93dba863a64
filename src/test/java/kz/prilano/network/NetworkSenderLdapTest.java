/*
 * Tests the NetworkSender LDAP path and related TumarCSP calls against a CAServer on free ports.
 * start points tumarcsp.home at a temporary folder and initialises TumarCSP. It then starts the
 * server and opens a StandInCA on the server's ca folder. It adds three entries: CN=user, with one
 * attribute per object type the sender can fetch, and CN=simple and CN=digest, with passwords for
 * the bind checks. TSP and OCSP requests go out as LDAP requests whose replies are checked with
 * Bouncy Castle. Searches test the typed getters, and the last tests cover connection checks and
 * host choice in getCAUrl.
 */
package kz.prilano.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

import kz.prilano.TumarCSP;
import kz.prilano.cms.GostOperators;
import kz.prilano.functions.InstanceFunctions;
import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.request.NetworkRequest;
import kz.prilano.network.sender.NetworkSender;
import kz.prilano.util.encoders.Base64;
import standin.CAServer;
import standin.StandInCA;

public class NetworkSenderLdapTest {

	/**
	 * A class rule, so the folder exists for the static setup and lasts for all tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TumarCSP csp;
	static CAServer server;
	static StandInCA ca;
	static String url;
	static X509Certificate user;
	static X509Certificate template;
	static byte[] pkcs10;
	static byte[] ocspRequest;
	static byte[] tspRequest;
	static byte[] revokeRequest;

	final NetworkSender sender = new NetworkSender();

	@BeforeClass
	public static void start() throws Exception {
		// Set before the TumarCSP is built and initialised.
		System.setProperty("tumarcsp.home", folder.newFolder("home").getPath());
		csp = new TumarCSP();
		csp.init();
		server = new CAServer(folder.newFolder("ca"), 0, 0);
		server.start();
		url = "ldap://127.0.0.1:" + server.getLdapPort();
		// Same directory as the server's ca folder, so certificates issued here come from the
		// server's CA and server.revoke applies to them.
		ca = new StandInCA(new File(folder.getRoot(), "ca"));
		// One key pair backs the user and template certificates and the PKCS10 request.
		KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
		user = ca.issue("C=KZ,CN=user", pair.getPublic(), new Date(), 365, 0xc0);
		template = ca.issue("C=KZ,CN=template", pair.getPublic(), new Date(), 365, 0xc0);
		pkcs10 = new PKCS10CertificationRequestBuilder(new X500Name("C=KZ,CN=request"),
				SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())).build(GostOperators.signer(pair.getPrivate(), false)).getEncoded();
		ocspRequest = ocspRequest(user.getSerialNumber(), new byte[]{1, 2, 3});
		tspRequest = tspRequest("data".getBytes("UTF-8"), BigInteger.valueOf(77));
		revokeRequest = ca.certsOnlyReply(user);
		LDAPConnection connection = new LDAPConnection("127.0.0.1", server.getLdapPort());
		// Each attribute holds the object that the matching typed getter must decode in
		// eachAttributeComesAsItsType.
		connection.add(new Entry("CN=user,C=KZ", new Attribute("objectClass", "top", "person"),
				new Attribute("userCertificate", user.getEncoded()), new Attribute("userTemplate", template.getEncoded()),
				new Attribute("reqvestCertificate", pkcs10), new Attribute("reqvestOCSP", ocspRequest),
				new Attribute("reqvestTSP", tspRequest), new Attribute("revokeCertificate", revokeRequest)));
		// The simple bind below succeeds only with the repository DN and the password
		// "login:password".
		connection.add(new Entry("CN=simple,C=KZ", new Attribute("objectClass", "top", "person"), new Attribute("userPassword", "login:password")));
		connection.add(new Entry("CN=digest,C=KZ", new Attribute("objectClass", "top", "person"), new Attribute("userPassword", "secret")));
		connection.close();
	}

	@AfterClass
	public static void stop() {
		server.stop();
		csp.destroy();
	}

	static byte[] tspRequest(byte[] data, BigInteger nonce) throws Exception {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		return generator.generate(GostOperators.DIGEST, MessageDigest.getInstance("GOST34311", "GAMMA").digest(data), nonce).getEncoded();
	}

	// Laid out as the samples: requestor URI, CertID with the issuer DN as text, a nonce
	static byte[] ocspRequest(BigInteger serial, byte[] nonce) throws Exception {
		CertID id = new CertID(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.4.1.6801.1.1.1"), DERNull.INSTANCE),
				new DEROctetString(ca.getCertificate().getSubjectX500Principal().getName().getBytes("UTF-8")),
				new DEROctetString(new byte[32]), new ASN1Integer(serial));
		OCSPReqBuilder builder = new OCSPReqBuilder();
		builder.setRequestorName(new GeneralName(GeneralName.uniformResourceIdentifier, "ИПГО"));
		builder.addRequest(new CertificateID(id));
		builder.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce)));
		return builder.build().getEncoded();
	}

	static X509Certificate certificate(byte[] der) throws Exception {
		// Parsed with the GAMMA provider so that the GOST public keys can be used for
		// verification.
		return (X509Certificate) CertificateFactory.getInstance("X.509", "GAMMA").generateCertificate(new ByteArrayInputStream(der));
	}

	// JNDI reads each open LDAP connection on a thread of its own
	static int ldapConnections() {
		// Counts threads, not frames; break stops a thread with several matching frames from being
		// counted twice.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("com.sun.jndi.ldap.Connection")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	LDAPRequest search(String filter) {
		// An anonymous search under C=KZ with the given filter.
		return sender.createLDAPRequest(new byte[0], "", NetworkRequest.AUTH_NONE, url, "", "", "", LDAPRequest.LDAP_SEARCH, "", filter, "C=KZ");
	}

	LDAPRequest connect(int authType, String repository, String login, String password) {
		// Passes the repository DN and credentials, with an empty filter and base.
		return sender.createLDAPRequest(new byte[0], "", authType, url, login, password, repository, LDAPRequest.LDAP_SEARCH, "", "", "");
	}

	@Test
	public void timeStampAndOcspAsExtendedOperations() throws Exception {
		byte[] request = tspRequest("text to sign".getBytes("UTF-8"), BigInteger.valueOf(701));
		String text = new String(Base64.encode(request));
		// The baseline count is taken before sending, so the test measures only the connection
		// this request opens.
		int connections = ldapConnections();
		// The TSP request is passed as Base64 text bytes.
		byte[] reply = sender.sendLDAPRequest(sender.createLDAPRequest(text.getBytes(), TumarCSP.TSP_REQUEST, 0, url, "", "")).getData();
		// Polls up to 50 times 100 ms, that is 5 s, for the reader thread of the closed connection
		// to end.
		for (int i = 0; i < 50 && ldapConnections() > connections; i++) {
			Thread.sleep(100);
		}
		assertEquals(connections, ldapConnections());
		TimeStampResponse response = new TimeStampResponse(reply);
		// Checks that the response matches the request's digest and nonce 701.
		response.validate(new TimeStampRequest(request));
		TimeStampToken token = response.getTimeStampToken();
		X509Certificate tsa = certificate(((X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()).getEncoded());
		assertTrue(tsa.getSubjectX500Principal().getName().contains("O=УЦ АИС"));
		assertTrue(token.toCMSSignedData().getSignerInfos().iterator().next().verify(GostOperators.signerVerifier(tsa.getPublicKey())));

		// Any public key serves; the certificate exists only so that its serial can be revoked
		// before the OCSP query.
		X509Certificate revoked = ca.issue("C=KZ,CN=revoked", tsa.getPublicKey(), new Date(), 365, 0xc0);
		server.revoke(revoked.getSerialNumber());
		byte[] nonce = {9, 8, 7, 6};
		reply = sender.sendLDAPRequest(sender.createLDAPRequest(ocspRequest(revoked.getSerialNumber(), nonce),
				TumarCSP.OCSP_REQUEST, 0, url, "", "")).getData();
		OCSPResp ocsp = new OCSPResp(reply);
		assertEquals(OCSPResp.SUCCESSFUL, ocsp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) ocsp.getResponseObject();
		PublicKey responder = certificate(basic.getCerts()[0].getEncoded()).getPublicKey();
		assertTrue(basic.isSignatureValid(GostOperators.verifiers(responder, false)));
		// The responder must echo the request nonce.
		assertArrayEquals(nonce, ASN1OctetString.getInstance(basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)
				.getExtnValue()).getOctets());
		assertEquals(revoked.getSerialNumber(), basic.getResponses()[0].getCertID().getSerialNumber());
		assertTrue(basic.getResponses()[0].getCertStatus() instanceof RevokedStatus);
	}

	@Test
	public void caCertificateFromTheDirectory() throws Exception {
		List<X509Certificate> certs = sender.getCACertsOverLdap(search(""));
		assertEquals(1, certs.size());
		assertEquals(ca.getCertificate(), certs.get(0));
	}

	@Test
	public void eachAttributeComesAsItsType() throws Exception {
		assertEquals(template, sender.getCertTemplatesOverLdap(search("")).get(0));
		X509CRL crl = sender.getCRLsOverLdap(search("")).get(0);
		assertEquals(ca.getCertificate().getSubjectX500Principal(), crl.getIssuerX500Principal());
		assertArrayEquals(pkcs10, sender.getCertRequestsOverLdap(search("")).get(0).getEncoded());
		assertArrayEquals(ocspRequest, sender.getOCSPRequestsOverLdap(search("")).get(0).getDEREncoded());
		assertEquals(BigInteger.valueOf(77), sender.getTSPRequestsOverLdap(search("")).get(0).getNonce());
		assertArrayEquals(revokeRequest, sender.getRevCertRequestsOverLdap(search("")).get(0).getEncoded());
	}

	@Test
	public void filterIsAndedWithThePresenceOfTheAttribute() throws Exception {
		// The empty filter matches every entry with the attribute; (cn=TSP) narrows the result to
		// one.
		assertEquals(3, sender.getCertsOverLdap(search("")).size());
		List<X509Certificate> certs = sender.getCertsOverLdap(search("(cn=TSP)"));
		assertEquals(1, certs.size());
		assertTrue(certs.get(0).getSubjectX500Principal().getName().startsWith("CN=TSP"));
	}

	@Test
	public void attributeOutsideTheListIsRefused() throws Exception {
		LDAPRequest request = search("");
		// An attribute outside the sender's list is refused with an exception before any search.
		request.setAttribute("userPassword");
		try {
			sender.getObjectsOverLdap(request);
			fail();
		} catch (Exception e) {
			assertEquals("Bad attribute: userPassword", e.getMessage());
		}
	}

	@Test
	public void instanceFunctionsReadsBase64AndRefusesUnknownCodes() throws Exception {
		InstanceFunctions functions = new InstanceFunctions();
		// Encoding code 1 reads the input as Base64 and type 0 gives the certificate.
		assertEquals(user, functions.getObject(Base64.encode(user.getEncoded()), 1, 0));
		// encoding, type, the code named
		for (int[] codes : new int[][]{{2, 0, 2}, {0, 6, 6}}) {
			try {
				functions.getObject(user.getEncoded(), codes[0], codes[1]);
				fail();
			} catch (IllegalArgumentException e) {
				// The message names whichever code is unknown: encoding 2 in the first case and
				// type 6 in the second.
				assertEquals("Illegal argument: " + codes[2], e.getMessage());
			}
		}
	}

	@Test
	public void connectionCheckAnonymous() throws Exception {
		assertTrue(sender.checkLDAPConnection(connect(NetworkRequest.AUTH_NONE, "", "", "")));
	}

	@Test
	public void connectionCheckOfAServerThatIsDown() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertFalse(sender.checkLDAPConnection(sender.createLDAPRequest(new byte[0], "", 0, "ldap://127.0.0.1:" + port, "", "")));
	}

	@Test
	public void connectionCheckWithAnUnknownAuthType() throws Exception {
		// An unknown auth type gives false instead of throwing.
		assertFalse(sender.checkLDAPConnection(connect(7, "", "", "")));
	}

	@Test
	public void connectionCheckSimpleBindsRepositoryWithLoginColonPassword() throws Exception {
		// The repository DN is the bind name, and login and password are joined by a colon to
		// match the stored userPassword.
		assertTrue(sender.checkLDAPConnection(connect(NetworkRequest.AUTH_BASIC, "CN=simple,C=KZ", "login", "password")));
		assertFalse(sender.checkLDAPConnection(connect(NetworkRequest.AUTH_BASIC, "CN=simple,C=KZ", "login", "wrong")));
	}

	@Test
	public void connectionCheckDigestMd5() throws Exception {
		// DIGEST-MD5 uses the login name and password, with no repository.
		assertTrue(sender.checkLDAPConnection(connect(NetworkRequest.AUTH_DIGEST_MD5, "", "digest", "secret")));
		assertFalse(sender.checkLDAPConnection(connect(NetworkRequest.AUTH_DIGEST_MD5, "", "digest", "wrong")));
	}

	@Test
	public void caUrlIsTheFirstReachableHost() throws Exception {
		String port = String.valueOf(server.getLdapPort());
		// The first host in the semicolon list that answers on the port is returned, and an empty
		// string when none does.
		assertEquals("127.0.0.1", csp.getCAUrl("127.0.0.2;127.0.0.1", port));
		assertEquals("", csp.getCAUrl("127.0.0.2", port));
	}
}
