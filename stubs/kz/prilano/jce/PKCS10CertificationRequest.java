/* Stand-in for the vendor's PKCS#10 request: BouncyCastle's. */
package kz.prilano.jce;

import java.io.IOException;

public class PKCS10CertificationRequest extends org.bouncycastle.pkcs.PKCS10CertificationRequest {

	public PKCS10CertificationRequest(byte[] encoded) throws IOException {
		super(encoded);
	}
}
