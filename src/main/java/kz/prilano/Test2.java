/*
 * Registers a JCE provider, then loads key stores of three kinds, lists their entries, signs a
 * fixed text with the ECGOST34310 algorithm and verifies it against a certificate's public key;
 * one run also builds and checks a CMS signed message. The aliases these stores enumerate are
 * StoreObjectParam objects carrying dn, sn and timeCreate rather than plain strings. getPrivateKey
 * and getCertificate scan those entries and pick the newest one whose name matches, then fetch by
 * its sn. SetSign and VerSign swallow their exceptions and return null or false, while
 * setSignPKCS7 rethrows them as IOException.
 */
package kz.prilano;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import kz.prilano.asn1.x509.X509Name;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.params.StoreObjectParam;

public class Test2 {

	/**
	 * The provider must be added first, because every getInstance call below asks for "GAMMA" by
	 * name and would otherwise throw NoSuchProviderException. Each test catches its own
	 * exceptions, so a failure in one does not stop the later ones.
	 */
	public static void main(String[] args) {
		Security.addProvider(new GammaTechProvider());
		profileTestPKCS7();
		profileTest();
		profileTest("profile://eToken", "1234567890");
		profileTestPKCS12("C:\\test.p12", "1q2w3e4r5t");
	}

	public static void profileTest() {
		try {

			KeyStore keyStore_H = loadKeyStore();

			Enumeration enum_PKS = keyStore_H.aliases();
			while (enum_PKS.hasMoreElements()) {// список хранилищ
				// The cast holds because these stores yield StoreObjectParam aliases; a store
				// returning String aliases would throw ClassCastException here, which the outer
				// catch prints.
				StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();// для
																// h-ключей,
																// возвращена
																// алиэс и дата
																// создания для
																// постоянства.
				System.out.println(sop);
			}
			// Key and certificate are looked up by the same name with the same newest-entry rule,
			// so both resolve to the same sn as long as the store does not change between the
			// calls.
			PrivateKey prk_shl = getPrivateKey(
					"C=KZ,O=kisc,OU=Что за,CN=Иванов Иван,SERIALNUMBER=333333333333", keyStore_H, "");

			if (prk_shl != null) {
				byte[] data = "text for sign".getBytes();
				byte[] signD = SetSign(data, prk_shl);
				Certificate certificate = getCertificate(
						"C=KZ,O=kisc,OU=Что за,CN=Иванов Иван,SERIALNUMBER=333333333333", keyStore_H, "");

				if (certificate != null) {
					if (VerSign(data, signD, certificate.getPublicKey()))
						System.out.println("verify sign OK");
					else
						System.out.println("verify sign FALSE");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void profileTest(String profile, String psw) {
		try {

			// The profile string is handed to load as the bytes of the stream, not opened as a
			// file by this code.
			KeyStore keyStore_PKS = loadKeyStore(profile, psw);

			Enumeration enum_PKS = keyStore_PKS.aliases();
			while (enum_PKS.hasMoreElements()) {// список хранилищ
				StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();// для
																// h-ключей,
																// возвращена
																// алиэс и дата
																// создания для
																// постоянства.
				System.out.println(sop);
			}
			// The store password is reused as the key password.
			PrivateKey prk_shl = getPrivateKey(
					"C=KZ,O=kisc,OU=Что за,CN=Иванов Иван,SERIALNUMBER=333333333333", keyStore_PKS, psw);

			if (prk_shl != null) {
				byte[] data = "text for sign".getBytes();
				byte[] signD = SetSign(data, prk_shl);
				Certificate certificate = getCertificate(
						"C=KZ,O=kisc,OU=Что за,CN=Иванов Иван,SERIALNUMBER=333333333333", keyStore_PKS, psw);

				if (certificate != null) {
					if (VerSign(data, signD, certificate.getPublicKey()))
						System.out.println("verify sign OK");
					else
						System.out.println("verify sign FALSE");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void profileTestPKCS12(String profile, String psw)
	{
		try {

			// After the loop findsn holds the sn of the last enumerated entry, so with several
			// entries only the last one is signed with; with no entries getKey is called with an
			// empty alias.
			String findsn="";
			
			KeyStore keyStore = loadKeyStorep12(profile, psw);

			Enumeration enum_PKS = keyStore.aliases();
			while (enum_PKS.hasMoreElements()) {// список хранилищ
				StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();// для
																// h-ключей,
																// возвращена
																// алиэс и дата
																// создания для
																// постоянства.
				findsn=sop.sn;
				System.out.println(sop);
			}
			
			// The key password is taken to be the same as the store password.
			PrivateKey prk_shl = (PrivateKey)keyStore.getKey(findsn, psw.toCharArray());

			if (prk_shl != null) {
				byte[] data = "text for sign".getBytes();
				byte[] signD = SetSign(data, prk_shl);
				Certificate certificate = keyStore.getCertificate(findsn);

				if (certificate != null) {
					if (VerSign(data, signD, certificate.getPublicKey()))
						System.out.println("verify sign OK");
					else
						System.out.println("verify sign FALSE");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void profileTestPKCS7() {
		try {

			KeyStore keyStore_PKS = loadKeyStore();

			Enumeration enum_PKS = keyStore_PKS.aliases();
			while (enum_PKS.hasMoreElements()) {// список хранилищ
				StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();// для
																// h-ключей,
																// возвращена
																// алиэс и дата
																// создания для
																// постоянства.
				System.out.println(sop);
			}
			PrivateKey prk_shl = getPrivateKey("C=KZ,O=GAMMA,CN=GAMMAJCE", keyStore_PKS, "");

			if (prk_shl != null) {

				Certificate certificate = getCertificate("C=KZ,O=GAMMA,CN=GAMMAJCE",
						keyStore_PKS, "");

				if (certificate != null) {
					// attached is true, so the message is embedded in the CMS structure and
					// verSignPKCS7 can check it from the encoded bytes alone.
					byte[] cms = setSignPKCS7("Message for sign".getBytes(), prk_shl,
							(X509Certificate) certificate, true);
					// verSignPKCS7 also prints its result, so the value appears twice on standard
					// output.
					System.out.println(verSignPKCS7(cms));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static KeyStore loadKeyStore() throws NoSuchProviderException, KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException {
		// Loading with a null stream and null password initialises this store type without any
		// input from the caller.
		KeyStore keyStore_PKS = KeyStore.getInstance("PKS", "GAMMA");
		keyStore_PKS.load(null, null);

		return keyStore_PKS;
	}

	public static KeyStore loadKeyStore(String url, String psw) throws NoSuchProviderException, KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore_GKS = KeyStore.getInstance("GKS", "GAMMA");
		keyStore_GKS.load(new ByteArrayInputStream(url.getBytes()), psw.toCharArray());

		return keyStore_GKS;
	}

	public static KeyStore loadKeyStorep12(String url, String psw) throws NoSuchProviderException, KeyStoreException,
	IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore_PKCS12 = KeyStore.getInstance("PKCS12", "GAMMA");
		// As with the GKS store, the stream carries the text of the path, not the file's contents.
		keyStore_PKCS12.load(new ByteArrayInputStream(url.getBytes()), psw.toCharArray());

		return keyStore_PKCS12;
	}
	
	
	
	public static PrivateKey getPrivateKey(String dna, KeyStore keyStore_H, String psw) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {

		Enumeration enum_PKS = keyStore_H.aliases();
		Date timeCreatePrk = null;
		String sn = "";
		while (enum_PKS.hasMoreElements()) {// список хранилищ
			StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();
			// Entries whose dn has two characters or fewer are skipped before any X509Name is
			// built from them.
			if (sop.dn.length() > 2) {

				// Names are compared as X509Name objects rather than as raw strings, unlike
				// getCertificateChain.
				X509Name x509NameA = new X509Name(dna);
				X509Name x509NameБ = new X509Name(sop.dn);

				if (x509NameA.equals(x509NameБ)) {
					// Only a strictly later timeCreate replaces the current choice, so on equal
					// times the earliest-enumerated entry wins. Example: matching entries created
					// at 10:00 and then 12:00 leave sn set to the 12:00 entry.
					if (timeCreatePrk == null) {
						timeCreatePrk = sop.timeCreate;
						sn = sop.sn;
					} else if (sop.timeCreate.after(timeCreatePrk)) {
						timeCreatePrk = sop.timeCreate;
						sn = sop.sn;
					}
				}
			}
		}
		// If no entry matched, sn is still empty and getKey is asked for an empty alias; a null
		// result makes the callers skip signing.
		return (PrivateKey) keyStore_H.getKey(sn, psw.toCharArray());
	}

	public static Certificate getCertificate(String dn, KeyStore keyStore_H, String psw) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {

		Enumeration enum_PKS = keyStore_H.aliases();
		Date timeCreatePrk = null;
		String sn = "";
		while (enum_PKS.hasMoreElements()) {// список хранилищ
			StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();
			if (sop.dn.length() > 2) {

				X509Name x509NameA = new X509Name(dn);
				X509Name x509NameБ = new X509Name(sop.dn);

				if (x509NameA.equals(x509NameБ)) {
					if (timeCreatePrk == null) {
						timeCreatePrk = sop.timeCreate;
						sn = sop.sn;
					} else if (sop.timeCreate.after(timeCreatePrk)) {
						timeCreatePrk = sop.timeCreate;
						sn = sop.sn;
					}
				}
			}
		}
		// Uses the same selection as getPrivateKey, so for the same dn it returns the certificate
		// of the entry whose key was chosen.
		return keyStore_H.getCertificate(sn);
	}

	public static Certificate[] getCertificateChain(String dn, KeyStore keyStore_H, String psw) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {

		Enumeration enum_PKS = keyStore_H.aliases();
		Date timeCreatePrk = null;
		String sn = "";
		while (enum_PKS.hasMoreElements()) {// список хранилищ
			StoreObjectParam sop = (StoreObjectParam) enum_PKS.nextElement();
			// A plain string comparison with no length filter: "C=KZ, O=GAMMA" with a space would
			// not match "C=KZ,O=GAMMA" here, though the name-based lookups may treat them
			// differently.
			if (sop.dn.equals(dn)) {
				if (timeCreatePrk == null) {
					timeCreatePrk = sop.timeCreate;
					sn = sop.sn;
				} else if (sop.timeCreate.after(timeCreatePrk)) {
					timeCreatePrk = sop.timeCreate;
					sn = sop.sn;
				}
			}
		}
		return keyStore_H.getCertificateChain(sn);

	}

	public static byte[] SetSign(byte[] data, PrivateKey privateKey) {

		byte[] result = null;
		try {
			// The algorithm name must be the same one VerSign uses, or signatures made here will
			// not verify.
			Signature sgn = Signature.getInstance("ECGOST34310", "GAMMA");
			sgn.initSign(privateKey);
			sgn.update(data);
			result = sgn.sign();

		} catch (Exception e) {
			// On any failure the trace is printed and null is returned, so callers get no
			// signature rather than an exception.
			e.printStackTrace();
		}
		return result;
	}

	public static boolean VerSign(byte[] data, byte[] sign, PublicKey publicKey) {
		boolean result = false;
		try {
			Signature sgn = Signature.getInstance("ECGOST34310", "GAMMA");
			sgn.initVerify(publicKey);
			sgn.update(data);
			// A false result covers both a signature that does not match and any exception raised
			// during setup or verification.
			result = sgn.verify(sign);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static byte[] setSignPKCS7(byte[] messageSign, PrivateKey prk_shl, X509Certificate certificate_H, boolean attached)
			throws IOException {
		CMSSignedData signCms = null;
		try {
			CMSSignedDataGenerator gsd = new CMSSignedDataGenerator();
			// The signer is registered with its certificate and the GOST 34.11 digest constant,
			// which the generator uses when it signs.
			gsd.addSigner(prk_shl, certificate_H, CMSSignedDataGenerator.DIGEST_GOST3411G);

			ArrayList certlist = new ArrayList();
			certlist.add(certificate_H);

			// Putting the signer's certificate into the CertStore embeds it in the message, which
			// lets verification run from the CMS bytes alone.
			gsd.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certlist),
					GammaTechProvider.PROVIDER_NAME));

			signCms = gsd.generate(new CMSProcessableByteArray(messageSign), attached, GammaTechProvider.PROVIDER_NAME);

		} catch (Exception e) {
			// Any failure is rethrown, so getEncoded below is only reached once generate has
			// returned a message.
			throw new IOException(e);
		}
		return signCms.getEncoded();
	}

	public static boolean verSignPKCS7(byte[] cms) throws IOException {
		boolean result = false;
		try {

			// Parsing and verification both run inside the try, so malformed input and a failed
			// check both end with false.
			Pkcs7Data decodedSignedMessage = new Pkcs7Data(cms);

			result = decodedSignedMessage.verify();
			System.out.println(result);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
