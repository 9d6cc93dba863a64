/*
 * Checks TumarCSP certificate verification and field extraction on the sample certificates in
 * kz.welvania.ecp.Test. A certificate verifies only under its issuer, a changed byte gives false,
 * and unparsable input gives null and sets the last error. getCertificateInfo answers a fixed set
 * of keys.
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kz.prilano.util.encoders.Base64;

public class VerifyCertificateTest extends HostSession {

	@Test
	public void sampleCertificatesVerifyUnderTheirCa() {
		assertTrue(csp.verifyCertificate(kz.welvania.ecp.Test.testCert, kz.welvania.ecp.Test.rootCert));
		assertTrue(csp.verifyCertificate(kz.welvania.ecp.Test.tspCert, kz.welvania.ecp.Test.rootCert));
		assertTrue(csp.verifyCertificate(TumarCSP.rootCert, TumarCSP.rootCert));
		assertFalse(csp.verifyCertificate(kz.welvania.ecp.Test.testCert, kz.welvania.ecp.Test.tspCert));
		// A true or false result leaves the last error empty.
		assertEquals("", csp.getLastError());
	}

	@Test
	public void changedByteOrGarbageIsRejected() {
		byte[] der = Base64.decode(kz.welvania.ecp.Test.testCert);
		// Flips a bit early in the DER, so the certificate still parses but fails the signature
		// check.
		der[20] ^= 1;
		assertFalse(csp.verifyCertificate(new String(Base64.encode(der)), kz.welvania.ecp.Test.rootCert));
		assertNull(csp.verifyCertificate("garbage", kz.welvania.ecp.Test.rootCert));
		assertTrue(csp.getLastError().length() > 0);
	}

	@Test
	public void certificateInfoOfTheSample() throws Exception {
		String cert = kz.welvania.ecp.Test.testCert;
		assertEquals("CN=Сиражева Диана Диханбаевна ИПГО, O=НИТ, ST=Астана, C=KZ", csp.getCertificateInfo(cert, "dn"));
		assertEquals("ECGOST34310", csp.getCertificateInfo(cert, "alg"));
		assertEquals("1.3.6.1.4.1.6801.1.2.2", csp.getCertificateInfo(cert, "algoid"));
		assertEquals("X.509", csp.getCertificateInfo(cert, "type"));
		// Nine booleans in key-usage bit order.
		assertEquals("true,true,false,false,false,false,false,false,false", csp.getCertificateInfo(cert, "ku"));
		// A key outside the known set gives null.
		assertNull(csp.getCertificateInfo(cert, "other"));
	}
}
