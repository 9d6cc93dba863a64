/* Stand-in for the vendor's CMSSignedData: BouncyCastle's. */
package kz.prilano.cms;

import org.bouncycastle.cms.CMSException;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

	public CMSSignedData(byte[] encoded) throws CMSException {
		super(encoded);
	}
}
