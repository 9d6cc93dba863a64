/*
 * Runs the kz.prilano.Test2 program and its static helpers against key stores prepared in setUp.
 * These are the PKS store, a GKS store opened through the eToken profile, and a PKCS12 store
 * loaded from a path under a temporary directory, each given a key for the same DN issued by ca.
 * The child JVM starts in that directory and must report three successful signature checks. The
 * second test adds a newer key with that DN, checks that Test2 picks it, and then verifies raw and
 * CMS signatures.
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.jce.provider.GammaTechProvider;

public class Test2ProgramTest extends HostSession {

	static final String IVANOV = "C=KZ,O=kisc,OU=Что за,CN=Иванов Иван,SERIALNUMBER=333333333333";
	static File workDir;

	@BeforeClass
	public static void setUp() throws Exception {
		workDir = Files.createTempDirectory("test2").toFile();
		KeyStore pks = KeyStore.getInstance("PKS", "GAMMA");
		pks.load(null, null);
		put(pks, "ivanov", IVANOV, "");
		put(pks, "gammajce", "C=KZ,O=GAMMA,CN=GAMMAJCE", "");
		csp.createProfile("eToken", "GKS", "1234567890", "");
		KeyStore gks = KeyStore.getInstance("GKS", "GAMMA");
		gks.load(new ByteArrayInputStream("profile://eToken".getBytes()), "1234567890".toCharArray());
		put(gks, "ivanov", IVANOV, "1234567890");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "GAMMA");
		p12.load(new ByteArrayInputStream(new File(workDir, "C:\\test.p12").getPath().getBytes()), "1q2w3e4r5t".toCharArray());
		put(p12, "p12key", IVANOV, "1q2w3e4r5t");
	}

	/**
	 * Issues a 365-day signing certificate from now and stores the chain [holder, ca]; the private
	 * key is returned for later comparison.
	 */
	static PrivateKey put(KeyStore store, String alias, String dn, String password) throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME).generateKeyPair();
		X509Certificate cert = ca.issue(dn, pair.getPublic(), new Date(), 365, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		store.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), new Certificate[]{cert, ca.getCertificate()});
		return pair.getPrivate();
	}

	@Test
	public void mainSignsAndVerifiesWithEachStore() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dtumarcsp.home=" + home.getPath(), "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "kz.prilano.Test2");
		builder.directory(workDir).redirectErrorStream(true);
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 0, process.waitFor());
		// The -1 limit keeps trailing empty pieces, so the match count is pieces minus one; e.g.
		// "a verify sign OK b verify sign OK" splits into 3 pieces, giving 2.
		assertEquals(out, 3, out.split("verify sign OK", -1).length - 1);
		assertTrue(out, out.contains("true" + System.lineSeparator() + "true"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void newestKeyWithTheDnIsChosenAndCmsChecksContent() throws Exception {
		KeyStore pks = Test2.loadKeyStore();
		PrivateKey newest = put(pks, "ivanov2", IVANOV, "");
		// Reloaded after adding ivanov2, so the lookup runs on a fresh load of the store.
		pks = Test2.loadKeyStore();
		PrivateKey found = Test2.getPrivateKey(IVANOV, pks, "");
		// Compares hex encodings, so a failure shows both keys.
		assertEquals(new String(org.bouncycastle.util.encoders.Hex.encode(newest.getEncoded())),
				new String(org.bouncycastle.util.encoders.Hex.encode(found.getEncoded())));
		X509Certificate cert = (X509Certificate) Test2.getCertificate(IVANOV, pks, "");
		byte[] data = "text for sign".getBytes();
		assertTrue(Test2.VerSign(data, Test2.SetSign(data, found), cert.getPublicKey()));
		// The true flag keeps the data inside the CMS, which the byte search below needs; without
		// it indexOf gives -1 and the flip throws.
		byte[] cms = Test2.setSignPKCS7(data, found, cert, true);
		assertTrue(Test2.verSignPKCS7(cms));
		int at = indexOf(cms, data);
		// Flipping one bit of the embedded content must break verification.
		cms[at] ^= 1;
		assertFalse(Test2.verSignPKCS7(cms));
		pks.deleteEntry("ivanov2");
	}

	/**
	 * Naive search for the first match; gives -1 if there is none and 0 for an empty needle.
	 */
	static int indexOf(byte[] haystack, byte[] needle) {
		outer:
		for (int i = 0; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
