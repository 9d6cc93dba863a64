/* Stand-in for the vendor's CMSProcessableByteArray: BouncyCastle's. */
package kz.prilano.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {

	public CMSProcessableByteArray(byte[] bytes) {
		super(bytes);
	}
}
