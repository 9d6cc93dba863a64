/* Stand-in for the vendor's OCSPRequest: BouncyCastle's ASN.1 structure. */
package kz.prilano.asn1.ocsp;

import java.io.IOException;

public class OCSPRequest {

	private final org.bouncycastle.asn1.ocsp.OCSPRequest request;

	public OCSPRequest(byte[] encoded) {
		request = org.bouncycastle.asn1.ocsp.OCSPRequest.getInstance(encoded);
	}

	public byte[] getDEREncoded() throws IOException {
		return request.getEncoded("DER");
	}
}
