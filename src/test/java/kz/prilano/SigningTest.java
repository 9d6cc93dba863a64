/*
 * Exercises TumarCSP signing with keys enrolled once per class. It covers attached and detached
 * CMS over strings and files, verification that depends on the charset, tampered or non-CMS input,
 * and raw signatures checked against a signer's certificate. setUp stores a PKCS12 key under the
 * home directory and a second key in the PKS store. Every test signs with the first key, and
 * rawSignatures uses the second only as a non-matching certificate. Verify calls answer true,
 * false for a mismatch, or null when the input cannot be checked.
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.util.encoders.Base64;

public class SigningTest extends HostSession {

	/**
	 * Path of the PKCS12 file made by setUp; the tests pass it as the container argument.
	 */
	static String p12;

	@BeforeClass
	public static void setUp() throws Exception {
		p12 = new File(home, "signer.p12").getPath();
		enroll("C=KZ,CN=Signer", p12, "key", "PKCS12", "pw");
		enroll("C=KZ,CN=Other", "", "key", "PKS", "");
	}

	@Test
	public void signAndVerifyCms() {
		String cms = csp.createPKCS7("Документ", TumarCSP.STRING, "UTF-8", p12, true, "key", "PKCS12", "pw", true);
		assertTrue(csp.verifyPKCS7("Документ", cms, "UTF-8"));
		// With null data the content embedded in the attached CMS is verified.
		assertTrue(csp.verifyPKCS7(null, cms, "UTF-8"));
		assertEquals(csp.getCertificate("PKCS12", p12, "pw"), csp.getCertificateFromPKCS7(cms));
		String signed = csp.signString("text", p12, "", "PKCS12", "pw", false);
		assertEquals("true", csp.verifyString("text", signed));
		assertEquals("false", csp.verifyString("other", signed));
	}

	@Test
	public void detachedCharsetAndFiles() throws Exception {
		String detached = csp.createPKCS7("Текст", TumarCSP.STRING, p12, "PKCS12", "", false, "Cp1251");
		assertTrue(csp.verifyPKCS7("Текст", detached, "Cp1251"));
		// The same Cyrillic text gives other bytes in UTF-8 than in Cp1251, so the detached digest
		// no longer matches.
		assertFalse(csp.verifyPKCS7("Текст", detached, "UTF-8"));
		// A detached signature with null data has no content to check, which gives null rather
		// than false.
		assertNull(csp.verifyPKCS7(null, detached, "Cp1251"));

		File data = new File(home, "data.bin");
		Files.write(data.toPath(), new byte[]{0, 1, 2, (byte) 0xff});
		String fromFile = csp.createPKCS7(data.getPath(), TumarCSP.FILE_NAME, "", p12, false, "", "PKCS12", "pw", false);
		File signature = new File(home, "data.p7s");
		// The signature comes back as Base64 and is decoded to DER before it is written to the
		// .p7s file for the file-based verify overload.
		Files.write(signature.toPath(), Base64.decode(fromFile));
		assertTrue(csp.verifyPKCS7(data.getPath(), TumarCSP.FILE_NAME, signature.getPath(), TumarCSP.FILE_NAME, ""));
		assertFalse(csp.verifyPKCS7("x", TumarCSP.STRING, signature.getPath(), TumarCSP.FILE_NAME, ""));
		// A signature file that does not exist gives null.
		assertNull(csp.verifyPKCS7(data.getPath(), TumarCSP.FILE_NAME, new File(home, "none").getPath(), TumarCSP.FILE_NAME, ""));
	}

	@Test
	public void changedSignatureOrGarbage() {
		byte[] cms = Base64.decode(csp.createPKCS7("abc", TumarCSP.STRING, "", p12, true, "", "PKCS12", "pw", false));
		// Flips the lowest bit of a byte near the end of the encoding, so the structure still
		// parses and the result is false, not null.
		cms[cms.length - 20] ^= 1;
		assertFalse(csp.verifyPKCS7("abc", new String(Base64.encode(cms)), ""));
		assertNull(csp.verifyPKCS7("abc", "bm90IGNtcw==", ""));
		assertTrue(csp.getLastError().length() > 0);
		assertEquals("false", csp.verifyString(null, sample("String sign", 0)));
	}

	@Test
	public void rawSignatures() {
		String data = new String(Base64.encode("raw data".getBytes()));
		String signature = csp.generateSign(data, p12, "pw", "PKCS12");
		String signer = csp.getCertificate("PKCS12", p12, "pw");
		String other = csp.getCertificate("PKS", "", "");
		assertTrue(csp.verifySign(data, signature, signer));
		assertFalse(csp.verifySign(new String(Base64.encode("changed".getBytes())), signature, signer));
		assertFalse(csp.verifySign(data, signature, other));
		assertNull(csp.generateSign(data, p12, "bad", "PKCS12"));
		assertNull(csp.verifySign(data, signature, "garbage"));
	}

	/** A string sample of kz.welvania.ecp.Test: the n-th (from 0) literal assigned in "declaration = \"". */
	static String sample(String declaration, int n) {
		try {
			String source = new String(Files.readAllBytes(new File("src/main/java/kz/welvania/ecp/Test.java").toPath()), "UTF-8");
			int start = -1;
			for (int i = 0; i <= n; i++) {
				// Each pass searches from one past the previous hit, so after n+1 passes start
				// points at the n-th occurrence; if there are too few, indexOf gives -1 and the
				// next pass restarts at 0.
				start = source.indexOf(declaration + " = \"", start + 1);
			}
			// Skips the declaration plus the four characters space, equals, space and quote; e.g.
			// "String sign" at index 100 puts the literal at 100 + 11 + 4 = 115.
			start += declaration.length() + 4;
			// The literal ends at the next quote, so a literal containing an escaped quote is cut
			// there.
			return source.substring(start, source.indexOf('"', start));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
