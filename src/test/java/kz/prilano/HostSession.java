package kz.prilano;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import kz.prilano.util.encoders.Base64;
import standin.StandInCA;

/** The page's part for a test class: a TumarCSP on a temporary tumarcsp.home with a stand-in CA there. */
public abstract class HostSession {

	static File home;
	static TumarCSP csp;
	static StandInCA ca;

	@BeforeClass
	public static void openSession() throws Exception {
		home = Files.createTempDirectory("tumarcsp").toFile();
		System.setProperty("tumarcsp.home", home.getPath());
		csp = new TumarCSP();
		csp.init();
		csp.setAppletLocale(0);
		ca = new StandInCA(new File(home, "ca"));
	}

	@AfterClass
	public static void closeSession() {
		csp.destroy();
	}

	/** The CA's Base64 certs-only reply to a Base64 PKCS#10 request. */
	static String reply(String request) throws Exception {
		return new String(Base64.encode(ca.certsOnlyReply(ca.issue(Base64.decode(request)))));
	}

	/** A new key for dn under alias in store dev at location, with its certificate from the CA. */
	static void enroll(String dn, String location, String alias, String dev, String password) throws Exception {
		assertTrue(csp.getLastError(), csp.importPKCS7(reply(csp.genKeyAndGetPKCS10(dn, "", location, alias, "", dev, password)), dev, alias));
	}
}
