/* Stand-in for the vendor's TimeStampRequest: BouncyCastle's. */
package kz.prilano.tsp;

import java.io.IOException;

public class TimeStampRequest extends org.bouncycastle.tsp.TimeStampRequest {

	public TimeStampRequest(byte[] encoded) throws IOException {
		super(encoded);
	}
}
