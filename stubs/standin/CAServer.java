/*
 * Stand-in for the certification authority's servers (not reachable here): one process on 127.0.0.1
 * with UnboundID's in-memory LDAP server (base C=KZ holding the CA, time-stamp and OCSP certificates,
 * the CRL and whatever clients add; the time-stamp and OCSP extended operations; DIGEST-MD5 binds
 * on the JDK's SASL server) and the JDK's HTTP server publishing the CRL at /crl/RevList.crl.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import kz.prilano.cms.GostOperators;

public class CAServer {

	public static final String TSP_REQUEST = "1.3.6.1.4.1.6801.11.1.2";
	public static final String OCSP_REQUEST = "1.3.6.1.4.1.6801.11.1.1";
	private static final String ORG = "O=УЦ АИС,C=KZ";
	private static final String CA_ENTRY = "CN=Удостоверяющий Центр," + ORG;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final StandInCA ca;
	private final KeyStore.PrivateKeyEntry tsa;
	private final KeyStore.PrivateKeyEntry ocsp;
	private final InMemoryDirectoryServer directory;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	/** Sets up both servers on 127.0.0.1 (port 0 = a free one) for the CA kept in folder. */
	public CAServer(File folder, int ldapPort, int httpPort) throws Exception {
		ca = new StandInCA(folder);
		tsa = ca.responder("tsa", "C=KZ,O=УЦ АИС,CN=TSP", KeyPurposeId.id_kp_timeStamping);
		ocsp = ca.responder("ocsp", "C=KZ,O=УЦ АИС,CN=OCSP", KeyPurposeId.id_kp_OCSPSigning);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=KZ");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, ldapPort, null));
		config.addExtendedOperationHandler(new InMemoryExtendedOperationHandler() {
			public String getExtendedOperationHandlerName() {
				return "Time-stamp and OCSP";
			}

			public List<String> getSupportedExtendedRequestOIDs() {
				return Arrays.asList(TSP_REQUEST, OCSP_REQUEST);
			}

			public ExtendedResult processExtendedOperation(InMemoryRequestHandler handler, int messageID, ExtendedRequest request) {
				try {
					byte[] value = request.hasValue() ? request.getValue().getValue() : new byte[0];
					byte[] reply = request.getOID().equals(TSP_REQUEST) ? timeStamp(value) : ocsp(value);
					return new ExtendedResult(messageID, ResultCode.SUCCESS, null, null, null, request.getOID(),
							new ASN1OctetString(reply), null);
				} catch (Exception e) {
					return new ExtendedResult(messageID, ResultCode.OTHER, e.toString(), null, null, null, null, null);
				}
			}
		});
		config.addSASLBindHandler(new InMemorySASLBindHandler() {
			public String getSASLMechanismName() {
				return "DIGEST-MD5";
			}

			public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
					ASN1OctetString credentials, List<Control> controls) {
				return digestMd5(handler, messageID, credentials);
			}
		});
		directory = new InMemoryDirectoryServer(config);
		directory.add(new Entry("C=KZ", new Attribute("objectClass", "top", "country"), new Attribute("c", "KZ")));
		directory.add(new Entry(ORG, new Attribute("objectClass", "top", "organization"), new Attribute("o", "УЦ АИС")));
		directory.add(new Entry(CA_ENTRY, new Attribute("objectClass", "top", "certificationAuthority"),
				new Attribute("cACertificate", ca.getCertificate().getEncoded()),
				new Attribute("certificateRevocationList", ca.getCRL().getEncoded())));
		directory.add(new Entry("CN=TSP," + ORG, new Attribute("objectClass", "top", "pkiUser"),
				new Attribute("userCertificate", tsa.getCertificate().getEncoded())));
		directory.add(new Entry("CN=OCSP," + ORG, new Attribute("objectClass", "top", "pkiUser"),
				new Attribute("userCertificate", ocsp.getCertificate().getEncoded())));
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/crl/RevList.crl", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					byte[] crl = ca.getCRL().getEncoded();
					exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
					exchange.sendResponseHeaders(200, crl.length);
					OutputStream out = exchange.getResponseBody();
					out.write(crl);
				} catch (Exception e) {
					exchange.sendResponseHeaders(500, -1);
				}
				exchange.close();
			}
		});
	}

	public void start() throws Exception {
		directory.startListening();
		http.start();
	}

	public void stop() {
		http.stop(0);
		directory.shutDown(true);
	}

	public int getLdapPort() {
		return directory.getListenPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Revokes a serial at the CA and publishes the new CRL in the directory. */
	public void revoke(BigInteger serial) throws Exception {
		ca.revoke(serial);
		directory.modify(CA_ENTRY, new Modification(ModificationType.REPLACE, "certificateRevocationList", ca.getCRL().getEncoded()));
	}

	/**
	 * Settings: standin.ca (the CA's folder, default ~/.standin-ca), standin.ldapPort (default 62222),
	 * standin.httpPort (default 5555). Runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		CAServer server = new CAServer(new File(System.getProperty("standin.ca",
				System.getProperty("user.home") + File.separator + ".standin-ca")),
				Integer.getInteger("standin.ldapPort", 62222), Integer.getInteger("standin.httpPort", 5555));
		server.start();
		System.out.println("LDAP ldap://127.0.0.1:" + server.getLdapPort() + " (base C=KZ), CRL http://127.0.0.1:"
				+ server.getHttpPort() + "/crl/RevList.crl");
		Thread.currentThread().join();
	}

	/** A time-stamp response for the Base64 text of a request, the token signed by the TSA key. */
	private byte[] timeStamp(byte[] value) throws Exception {
		X509Certificate certificate = (X509Certificate) tsa.getCertificate();
		SignerInfoGeneratorBuilder signer = new SignerInfoGeneratorBuilder(GostOperators.digests());
		signer.setContentDigest(GostOperators.DIGEST);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer.build(GostOperators.signer(tsa.getPrivateKey(), true),
				new JcaX509CertificateHolder(certificate)), GostOperators.digests().get(GostOperators.DIGEST),
				new ASN1ObjectIdentifier("2.5.29.32.0"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		TimeStampRequest request;
		try {
			request = new TimeStampRequest(Base64.decode(new String(value, "US-ASCII").trim())) {
				// BouncyCastle knows no length for the GOST digest: the imprint is checked here
				public void validate(Set algorithms, Set policies, Set extensions) throws TSPException {
					// Unlike BouncyCastle's own validate, which
					// TimeStampResponseGenerator.generate calls with TSPAlgorithms.ALLOWED and no
					// policy or extension sets, this override ignores all three sets. It therefore
					// never rejects a request for its requested policy or its extensions. It only
					// rejects an imprint whose algorithm is not GostOperators.DIGEST (badAlg) or
					// whose digest is not 32 bytes long (badDataFormat).
					if (!GostOperators.DIGEST.getAlgorithm().equals(getMessageImprintAlgOID())) {
						throw new TSPValidationException("request contains unknown algorithm", PKIFailureInfo.badAlg);
					}
					if (getMessageImprintDigest().length != 32) {
						throw new TSPValidationException("imprint digest the wrong length", PKIFailureInfo.badDataFormat);
					}
				}
			};
		} catch (Exception e) {
			return responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "Bad request").getEncoded();
		}
		return responses.generate(request, new BigInteger(64, random), new Date()).getEncoded();
	}

	/** An OCSP response for a DER request, each CertID's status from the CA, signed by the OCSP key. */
	private byte[] ocsp(byte[] value) throws Exception {
		OCSPReq request;
		try {
			request = new OCSPReq(value);
		} catch (Exception e) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
		}
		X509Certificate certificate = (X509Certificate) ocsp.getCertificate();
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(
				X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded())));
		Date now = new Date();
		for (Req one : request.getRequestList()) {
			CertificateID id = one.getCertID();
			builder.addResponse(id, ca.status(id.getSerialNumber()), now, new Date(now.getTime() + DAY), null);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(GostOperators.signer(ocsp.getPrivateKey(), false),
				new X509CertificateHolder[]{new JcaX509CertificateHolder(certificate)}, now)).getEncoded();
	}

	/**
	 * One step of a DIGEST-MD5 bind: user "cn=NAME" (what NetworkSender sends with an empty repository)
	 * is the entry under C=KZ with that cn, and its clear-text userPassword the secret.
	 */
	private BindResult digestMd5(InMemoryRequestHandler handler, int messageID, ASN1OctetString credentials) {
		Map<String, Object> state = handler.getConnectionState();
		try {
			SaslServer sasl = (SaslServer) state.get("DIGEST-MD5");
			if (sasl == null || credentials == null) {
				sasl = Sasl.createSaslServer("DIGEST-MD5", "ldap", null,
						Collections.singletonMap("com.sun.security.sasl.digest.realm", "standin"), new CallbackHandler() {
					public void handle(Callback[] callbacks) throws IOException {
						String name = null;
						for (Callback callback : callbacks) {
							if (callback instanceof RealmCallback) {
								((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
							} else if (callback instanceof NameCallback) {
								name = ((NameCallback) callback).getDefaultName();
							} else if (callback instanceof PasswordCallback) {
								((PasswordCallback) callback).setPassword(password(name));
							} else if (callback instanceof AuthorizeCallback) {
								AuthorizeCallback authorize = (AuthorizeCallback) callback;
								authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
							}
						}
					}
				});
				state.put("DIGEST-MD5", sasl);
			}
			byte[] reply = sasl.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
			if (!sasl.isComplete()) {
				return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, new ASN1OctetString(reply));
			}
			state.remove("DIGEST-MD5");
			handler.setAuthenticatedDN(new DN(sasl.getAuthorizationID()));
			return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, new ASN1OctetString(reply));
		} catch (Exception e) {
			state.remove("DIGEST-MD5");
			return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null, null, null);
		}
	}

	private char[] password(String name) throws IOException {
		try {
			RDN rdn = new DN(name).getRDN();
			List<SearchResultEntry> users = directory.search("C=KZ", SearchScope.SUB,
					Filter.createEqualityFilter(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]), "userPassword").getSearchEntries();
			if (users.size() == 1 && users.get(0).hasAttribute("userPassword")) {
				return users.get(0).getAttributeValue("userPassword").toCharArray();
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		throw new IOException("No such user: " + name);
	}
}
