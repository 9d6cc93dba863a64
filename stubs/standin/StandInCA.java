/*
 * Stand-in for the certification authority (no real CA can be had here): a CryptoPro-A key and a
 * self-signed certificate kept in a folder, issuing GOST certificates with BouncyCastle; also the
 * time-stamp and OCSP responders' keys, the revoked serials and the CRL.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;

import kz.prilano.cms.GostOperators;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.GostDigest;
import kz.prilano.jce.provider.GostPrivateKey;

public class StandInCA {

	public static final String DN = "C=KZ,O=УЦ АИС,CN=Удостоверяющий Центр";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final File folder;
	private final PrivateKey key;
	private final X509Certificate certificate;

	/** Opens the CA kept in folder, creating its key and certificate on first use. */
	public StandInCA(File folder) throws Exception {
		if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new GammaTechProvider());
		}
		this.folder = folder;
		folder.mkdirs();
		File keyFile = new File(folder, "ca.key");
		File certFile = new File(folder, "ca.cer");
		if (keyFile.isFile() && certFile.isFile()) {
			key = GostPrivateKey.decode(Files.readAllBytes(keyFile.toPath()));
			certificate = parse(Files.readAllBytes(certFile.toPath()));
		} else {
			KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME).generateKeyPair();
			key = pair.getPrivate();
			certificate = sign(new X500Name(DN), new X500Name(DN), pair.getPublic(), new Date(), 3650,
					KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
			Files.write(keyFile.toPath(), key.getEncoded());
			Files.write(certFile.toPath(), certificate.getEncoded());
		}
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Issues a certificate for a PKCS#10 request whose signature verifies: its subject and key, the
	 * key usage it asks for (default digitalSignature and nonRepudiation), valid for a year.
	 */
	public X509Certificate issue(byte[] pkcs10) throws Exception {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(pkcs10);
		PublicKey subjectKey = KeyFactory.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME)
				.generatePublic(new X509EncodedKeySpec(request.getSubjectPublicKeyInfo().getEncoded()));
		Signature signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
		signature.initVerify(subjectKey);
		signature.update(request.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
		if (!signature.verify(request.getSignature())) {
			throw new SignatureException("The request's signature does not verify");
		}
		int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		Extensions requested = request.getRequestedExtensions();
		if (requested != null && requested.getExtension(Extension.keyUsage) != null) {
			ASN1BitString bits = ASN1BitString.getInstance(requested.getExtension(Extension.keyUsage).getParsedValue());
			keyUsage = bits.intValue();
		}
		return issue(request.getSubject().toString(), subjectKey, new Date(), 365, keyUsage);
	}

	/** The certs-only PKCS#7 reply: the issued certificate and the CA's. */
	public byte[] certsOnlyReply(X509Certificate issued) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(Arrays.asList(issued, certificate)));
		return generator.generate(new CMSAbsentContent()).getEncoded();
	}

	/**
	 * Command line: StandInCA issue REQUEST prints the Base64 certs-only reply for a Base64 (or PEM)
	 * PKCS#10 request given as text or as a file; StandInCA cert prints the CA certificate. The
	 * folder is the system property standin.ca (default ~/.standin-ca).
	 */
	public static void main(String[] args) throws Exception {
		StandInCA ca = new StandInCA(new File(System.getProperty("standin.ca",
				System.getProperty("user.home") + File.separator + ".standin-ca")));
		if (args.length == 2 && args[0].equals("issue")) {
			File file = new File(args[1]);
			String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "US-ASCII") : args[1];
			text = text.replaceAll("-----[A-Z0-9 ]+-----", "");
			System.out.println(Base64.toBase64String(ca.certsOnlyReply(ca.issue(Base64.decode(text)))));
		} else if (args.length == 1 && args[0].equals("cert")) {
			System.out.println(Base64.toBase64String(ca.getCertificate().getEncoded()));
		} else {
			System.err.println("usage: StandInCA issue <request|file> | cert");
		}
	}

	/** Issues a certificate for a subject's key, valid from notBefore for the given days. */
	public X509Certificate issue(String subjectDn, PublicKey subjectKey, Date notBefore, int days, int keyUsage) throws Exception {
		return sign(new X500Name(subjectDn), X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()),
				subjectKey, notBefore, days, keyUsage, false);
	}

	private X509Certificate sign(X500Name subject, X500Name issuer, PublicKey subjectKey, Date notBefore, int days,
			int keyUsage, boolean ca, KeyPurposeId... purposes) throws Exception {
		BigInteger serial = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, serial,
				notBefore, new Date(notBefore.getTime() + days * DAY), subject,
				SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		builder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(subjectKey)));
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(keyId(ca ? subjectKey : certificate.getPublicKey())));
		if (ca) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		if (purposes.length > 0) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purposes));
		}
		X509Certificate issued = parse(builder.build(GostOperators.signer(key, false)).getEncoded());
		record("issued", serial.toString(16));
		return issued;
	}

	/**
	 * A responder's key and certificate (NAME.key, NAME.cer in the folder, made on first use): subject
	 * dn, the one extended key usage purpose (critical), then the CA's certificate.
	 */
	public synchronized KeyStore.PrivateKeyEntry responder(String name, String dn, KeyPurposeId purpose) throws Exception {
		File keyFile = new File(folder, name + ".key");
		File certFile = new File(folder, name + ".cer");
		if (!keyFile.isFile() || !certFile.isFile()) {
			KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME).generateKeyPair();
			X509Certificate issued = sign(new X500Name(dn), X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()),
					pair.getPublic(), new Date(), 3650, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false, purpose);
			Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
			Files.write(certFile.toPath(), issued.getEncoded());
		}
		return new KeyStore.PrivateKeyEntry(GostPrivateKey.decode(Files.readAllBytes(keyFile.toPath())),
				new Certificate[]{parse(Files.readAllBytes(certFile.toPath())), certificate});
	}

	/** Revokes a serial now, kept in the folder's file "revoked" (a second revocation is ignored). */
	public synchronized void revoke(BigInteger serial) throws IOException {
		if (!(status(serial) instanceof RevokedStatus)) {
			record("revoked", serial.toString(16) + " " + System.currentTimeMillis());
		}
	}

	/** A serial's OCSP status: revoked, good if this CA issued it, unknown otherwise. */
	public synchronized CertificateStatus status(BigInteger serial) throws IOException {
		for (String line : lines("revoked")) {
			String[] fields = line.split(" ");
			if (new BigInteger(fields[0], 16).equals(serial)) {
				return new RevokedStatus(new Date(Long.parseLong(fields[1])), CRLReason.unspecified);
			}
		}
		return lines("issued").contains(serial.toString(16)) ? CertificateStatus.GOOD : new UnknownStatus();
	}

	/** The CA's CRL of every revoked serial, signed now, next update in a day. */
	public synchronized X509CRL getCRL() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()), now);
		builder.setNextUpdate(new Date(now.getTime() + DAY));
		for (String line : lines("revoked")) {
			String[] fields = line.split(" ");
			builder.addCRLEntry(new BigInteger(fields[0], 16), new Date(Long.parseLong(fields[1])), CRLReason.unspecified);
		}
		return (X509CRL) CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME)
				.generateCRL(new ByteArrayInputStream(builder.build(GostOperators.signer(key, false)).getEncoded()));
	}

	private List<String> lines(String name) throws IOException {
		File file = new File(folder, name);
		return file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}

	private synchronized void record(String name, String line) throws IOException {
		Files.write(new File(folder, name).toPath(), (line + "\n").getBytes("US-ASCII"),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** A key identifier: the GOST hash of the key blob. */
	private static byte[] keyId(PublicKey key) {
		return GostDigest.hash(SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
	}

	private static X509Certificate parse(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME)
				.generateCertificate(new ByteArrayInputStream(der));
	}
}
