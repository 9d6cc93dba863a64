/*
 * Key generation, certificate requests and CMS signatures over the key stores opened by
 * KeyStoreFunctions.openStore. genKeyAndGetPKCS10 stores a new key with a self-signed certificate
 * and returns its PKCS#10 request; importPKCS7 later replaces that certificate with the CA's chain
 * for the same public key. createPKCS7 and the revocation requests sign with an entry found by
 * Store.resolve, and verifyPKCS7 checks signatures against the certificates inside the CMS.
 * Store-bound methods share KeyStoreFunctions' static state, so empty flags with an empty location
 * reuse the store of that type opened last.
 */
package kz.prilano.functions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import kz.prilano.Test2;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.util.encoders.Base64;

public class PKCSFunctions {

	/**
	 * The only key-parameter OID accepted in flags.
	 */
	private static final String CRYPTOPRO_A_OID = "1.2.643.2.2.35.1";

	/** Signs with the GAMMA GOST signature, as certificates and requests carry it. */
	private static ContentSigner signer(final PrivateKey key) {
		// The buffer collects every byte the builder writes, which is the structure to be signed,
		// and getSignature signs it all at once. The buffer is never reset, so each build needs a
		// fresh signer() call.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		return new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				// This AlgorithmIdentifier, with NULL parameters, is written into the built
				// request or certificate as its signature algorithm.
				return new AlgorithmIdentifier(new ASN1ObjectIdentifier(VerifyFunctions.GOST_SIGNATURE_OID), DERNull.INSTANCE);
			}

			public OutputStream getOutputStream() {
				return buffer;
			}

			public byte[] getSignature() {
				try {
					// ContentSigner.getSignature cannot throw checked exceptions, so provider
					// failures are wrapped in IllegalStateException.
					Signature signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
					signature.initSign(key);
					signature.update(buffer.toByteArray());
					return signature.sign();
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Makes a CryptoPro-A key (flags: its parameter OID, empty = that default) under alias in store
	 * dev at profile with password, and returns its PKCS#10 request for dn in Base64. The key usage
	 * and policies of the Base64 certificate template, if given, are requested too. Until the CA's
	 * reply is imported, the key is kept with a self-signed certificate.
	 */
	public String genKeyAndGetPKCS10(String dn, String certTemplate, String profile, String alias, String flags, String dev, String password) throws Exception {
		// flags may be null, empty or CRYPTOPRO_A_OID; any other value is rejected before the
		// store is opened.
		if (flags != null && flags.length() > 0 && !flags.equals(CRYPTOPRO_A_OID)) {
			throw new IllegalArgumentException("Illegal argument: " + flags);
		}
		// The profile serves as the location and the password as the flags, so the password also
		// protects the new key entry.
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, profile, password);
		if (alias == null || alias.length() == 0) {
			// Without an alias, the alias is "key" followed by the current millisecond count.
			alias = "key" + System.currentTimeMillis();
		}
		// An existing entry is never overwritten.
		if (store.keyStore.containsAlias(alias)) {
			throw new KeyStoreException("Key already exists: " + alias);
		}
		KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME).generateKeyPair();
		X500Name subject = new X500Name(dn);
		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
		PKCS10CertificationRequestBuilder request = new PKCS10CertificationRequestBuilder(subject, publicKeyInfo);
		// The self-signed certificate gets a random non-negative serial below 2^64 and is valid
		// from now for 365 days. That is 365L*24*60*60*1000 = 31,536,000,000 ms; the long literal
		// keeps the product from overflowing int.
		X509v3CertificateBuilder holder = new X509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				new Date(), new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000), subject, publicKeyInfo);
		if (certTemplate != null && certTemplate.trim().length() > 0) {
			// The template text is converted to bytes with the platform default charset and then
			// parsed by VerifyFunctions.toCertificate.
			X509Certificate template = VerifyFunctions.toCertificate(certTemplate.getBytes());
			ExtensionsGenerator extensions = new ExtensionsGenerator();
			for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[]{Extension.keyUsage, Extension.certificatePolicies}) {
				byte[] value = template.getExtensionValue(oid.getId());
				if (value != null) {
					// The value from getExtensionValue is unwrapped from its OCTET STRING.
					// keyUsage is marked critical and certificatePolicies non-critical, and the
					// same extensions go into both the request and the self-signed certificate.
					extensions.addExtension(oid, oid.equals(Extension.keyUsage), ASN1OctetString.getInstance(value).getOctets());
					holder.addExtension(oid, oid.equals(Extension.keyUsage), ASN1OctetString.getInstance(value).getOctets());
				}
			}
			// The extensionRequest attribute is added only when the template had at least one of
			// the two extensions.
			if (!extensions.isEmpty()) {
				request.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
			}
		}
		// The request and the certificate are each signed by the new private key, and each gets
		// its own signer so that their buffers do not mix.
		byte[] encoded = request.build(signer(pair.getPrivate())).getEncoded();
		X509Certificate selfSigned = VerifyFunctions.parse(holder.build(signer(pair.getPrivate())).getEncoded());
		// KeyStore.setKeyEntry needs a certificate chain for a private key, so the self-signed
		// certificate holds the entry until importPKCS7 replaces it.
		store.keyStore.setKeyEntry(alias, pair.getPrivate(), store.password.toCharArray(), new Certificate[]{selfSigned});
		return new String(Base64.encode(encoded));
	}

	/** infoIndex: 0 subject, 1 public key (Base64), 2 signature algorithm OID, 3 whether the signature verifies. */
	public byte[] getPkcs10Info(String request, int encoding, int infoIndex) throws Exception {
		if (encoding == 1) {
			// Encoding 1 strips PEM armour lines such as "-----BEGIN CERTIFICATE REQUEST-----". In
			// both cases the rest is then Base64-decoded, so encoding 0 means bare Base64.
			request = request.replaceAll("-----[A-Z0-9 ]+-----", "");
		} else if (encoding != 0) {
			throw new IllegalArgumentException("Illegal argument: " + encoding);
		}
		PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(Base64.decode(request));
		String info;
		switch (infoIndex) {
			case 0:
				info = pkcs10.getSubject().toString();
				break;
			case 1:
				info = new String(Base64.encode(pkcs10.getSubjectPublicKeyInfo().getEncoded()));
				break;
			case 2:
				info = pkcs10.getSignatureAlgorithm().getAlgorithm().getId();
				break;
			case 3:
				SubjectPublicKeyInfo keyInfo = pkcs10.getSubjectPublicKeyInfo();
				// The key factory and the signature are looked up by OID across the installed
				// providers, and the key spec is built from the request's SubjectPublicKeyInfo
				// DER.
				PublicKey key = KeyFactory.getInstance(keyInfo.getAlgorithm().getAlgorithm().getId())
						.generatePublic(new X509EncodedKeySpec(keyInfo.getEncoded()));
				Signature signature = Signature.getInstance(pkcs10.getSignatureAlgorithm().getAlgorithm().getId());
				signature.initVerify(key);
				// The signature covers the DER of CertificationRequestInfo; the answer is returned
				// as the text "true" or "false".
				signature.update(pkcs10.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
				info = String.valueOf(signature.verify(pkcs10.getSignature()));
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + infoIndex);
		}
		// The text is returned as windows-1251 (Cp1251) bytes, so Cyrillic characters in a subject
		// become one byte each.
		return info.getBytes("Cp1251");
	}

	/**
	 * Installs the CA's certs-only reply (index 26: the key's certificate) for the key alias of the
	 * store dev last opened: the certificate whose public key is the key's, then its issuers.
	 */
	public boolean importPKCS7(byte[] pkcs7, String dev, String alias, int index) throws Exception {
		// Any index other than 26 is rejected.
		if (index != 26) {
			throw new IllegalArgumentException("Illegal argument: " + index);
		}
		// Empty location and flags select the store of this type opened last, or an empty location
		// and empty flags if there was none.
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, "", "");
		String sn = store.resolve(alias);
		// The private key is fetched first, so a missing key fails before the reply is parsed.
		PrivateKey key = store.getKey(sn);
		// The entry's current certificate, the self-signed one after genKeyAndGetPKCS10, supplies
		// the public key the reply must contain.
		byte[] publicKey = store.getCertificate(sn).getPublicKey().getEncoded();
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		// getMatches(null) returns every certificate the CMS holds.
		for (Object holder : new CMSSignedData(pkcs7).getCertificates().getMatches(null)) {
			certificates.add(VerifyFunctions.parse(((X509CertificateHolder) holder).getEncoded()));
		}
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		for (X509Certificate certificate : certificates) {
			// Matching compares the encoded public-key bytes; every matching certificate goes to
			// the front of the chain.
			if (Arrays.equals(certificate.getPublicKey().getEncoded(), publicKey)) {
				chain.add(certificate);
			}
		}
		if (chain.isEmpty()) {
			throw new KeyStoreException("Reply does not match the key: " + sn);
		}
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificate last = chain.get(chain.size() - 1);
			for (X509Certificate certificate : certificates) {
				if (!chain.contains(certificate) && certificate.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
					chain.add(certificate);
				}
			}
		}
		// The entry keeps its alias, key and password; only its chain is replaced.
		store.keyStore.setKeyEntry(sn, key, store.password.toCharArray(), chain.toArray(new Certificate[0]));
		// The method returns true on every normal exit; every failure is thrown as an exception.
		return true;
	}

	/** A CMS signed by the key alias of the store (encode: the data enclosed). */
	public byte[] createPKCS7(byte[] data, String location, boolean encode, String alias, String dev, String flags, boolean checkDateFlag) throws Exception {
		// Location and flags follow openStore's reuse rule, so empty values reopen the store of
		// that type used last.
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, location, flags);
		String sn = store.resolve(alias);
		X509Certificate certificate = store.getCertificate(sn);
		if (checkDateFlag) {
			VerifyFunctions.checkValidity(certificate);
		}
		return Test2.setSignPKCS7(data, store.getKey(sn), certificate, encode);
	}

	public byte[] createPKCS7(byte[] data, String location, String dev, String alias, boolean encode) throws Exception {
		// This overload passes empty flags and skips the date check.
		return createPKCS7(data, location, encode, alias, dev, "", false);
	}

	/**
	 * Checks every signature of the CMS with the certificate it carries. An enclosed content must
	 * equal data when data is given; a detached signature is checked against data.
	 */
	public Boolean verifyPKCS7(byte[] data, byte[] pkcs7) throws Exception {
		ContentInfo contentInfo;
		SignedData signedData;
		try {
			contentInfo = ContentInfo.getInstance(pkcs7);
			signedData = SignedData.getInstance(contentInfo.getContent());
		} catch (RuntimeException e) {
			// A structural parse failure is reported with the "Bad signature data" prefix that
			// InfoFunctions translates.
			throw new IllegalArgumentException("Bad signature data: " + e.getMessage(), e);
		}
		// No encapsulated content means the signature is detached.
		ASN1OctetString content = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
		if (content == null) {
			if (data == null) {
				throw new IllegalArgumentException("Bad signature data: a detached signature needs the data");
			}
			// For a detached signature, the data is placed into a copy of the SignedData as a BER
			// OCTET STRING, so Pkcs7Data checks it just as it would an attached one.
			return verifyWith(contentInfo, new ContentInfo(signedData.getEncapContentInfo().getContentType(),
					new BEROctetString(data)), signedData.getCertificates());
		}
		// For an attached signature, data that differs from the content gives false without any
		// signature being checked; null data checks the signatures alone.
		if (data != null && !Arrays.equals(data, content.getOctets())) {
			return false;
		}
		return new Pkcs7Data(pkcs7).verify();
	}

	/** Pkcs7Data's check of a CMS SignedData with its content and certificates replaced. */
	static boolean verifyWith(ContentInfo contentInfo, ContentInfo content, ASN1Set certificates) throws Exception {
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		// The copy keeps the digest algorithms, CRLs and signer infos and replaces only the
		// encapsulated content and the certificates.
		return new Pkcs7Data(new ContentInfo(contentInfo.getContentType(), new SignedData(signedData.getDigestAlgorithms(),
				content, certificates, signedData.getCRLs(), signedData.getSignerInfos())).getEncoded()).verify();
	}

	/** The DER certificate of the CMS's first signer. */
	public byte[] getCertificateFromPKCS7(byte[] pkcs7) throws Exception {
		CMSSignedData signedData = new CMSSignedData(pkcs7);
		// Signers are tried in order; a signer with no matching certificate in the CMS is skipped.
		for (Object signer : signedData.getSignerInfos().getSigners()) {
			for (Object holder : signedData.getCertificates().getMatches(((SignerInformation) signer).getSID())) {
				return ((X509CertificateHolder) holder).getEncoded();
			}
		}
		throw new KeyStoreException("Certificate not found in the CMS");
	}

	/**
	 * A revocation request for the signer's own certificate. algOid: the digest (empty or
	 * GOST R 34.11-94); keyType: the key that signs, empty or "SIGN" (the signature key);
	 * typeForHashing: 0 the request is enclosed in the CMS, 1 it is detached.
	 */
	public byte[] createRevCertPKCS7(String dev, String location, String flags, String comment, String algOid, String keyType, int typeForHashing) throws Exception {
		// algOid and keyType are only checked against their allowed values.
		if (algOid != null && algOid.length() > 0 && !algOid.equals(CMSSignedDataGenerator.DIGEST_GOST3411G)) {
			throw new IllegalArgumentException("Illegal argument: " + algOid);
		}
		if (keyType != null && keyType.length() > 0 && !keyType.equalsIgnoreCase("SIGN")) {
			throw new IllegalArgumentException("Illegal argument: " + keyType);
		}
		if (typeForHashing != 0 && typeForHashing != 1) {
			throw new IllegalArgumentException("Illegal argument: " + typeForHashing);
		}
		// A null serial makes the request name the signer's own certificate, and typeForHashing 0
		// means the content is attached.
		return revocationRequest(dev, location, flags, null, comment == null ? "" : comment, typeForHashing == 0);
	}

	public byte[] createRevCertPKCS7(String dev, String location, String flags, byte[] comment, int serial) throws Exception {
		// The comment bytes are decoded with the platform default charset; the int serial is
		// widened to a BigInteger, so negative values stay negative.
		return revocationRequest(dev, location, flags, BigInteger.valueOf(serial), new String(comment), true);
	}

	public byte[] createRevCertPKCS7(String dev, String location, String flags, int serial) throws Exception {
		return revocationRequest(dev, location, flags, BigInteger.valueOf(serial), "", true);
	}

	/** A CMS signed by the active (else newest) key of the store over SEQUENCE {serial, comment}. */
	private byte[] revocationRequest(String dev, String location, String flags, BigInteger serial, String comment, boolean attached) throws Exception {
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, location, flags);
		// An empty alias makes Store.resolve pick the active key of this type, or else the newest
		// one.
		String sn = store.resolve("");
		X509Certificate certificate = store.getCertificate(sn);
		// The content is DER. For example, serial 5 with an empty comment encodes as 30 05 02 01
		// 05 0C 00.
		byte[] content = new DERSequence(new ASN1Encodable[]{
				new ASN1Integer(serial == null ? certificate.getSerialNumber() : serial), new DERUTF8String(comment)}).getEncoded("DER");
		return Test2.setSignPKCS7(content, store.getKey(sn), certificate, attached);
	}
}
