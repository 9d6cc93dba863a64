/* Stand-in for the vendor's TimeStampResponse: BouncyCastle's. */
package kz.prilano.tsp;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;

public class TimeStampResponse extends org.bouncycastle.tsp.TimeStampResponse {

	public TimeStampResponse(byte[] encoded) throws TSPException, IOException {
		super(encoded);
	}
}
