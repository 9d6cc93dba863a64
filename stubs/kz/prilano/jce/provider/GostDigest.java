/* Stand-in: GOST R 34.11-94 of the GAMMA provider, BouncyCastle's digest with its "Default" S-box. */
package kz.prilano.jce.provider;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class GostDigest extends BCMessageDigest {

	public GostDigest() {
		super(newDigest());
	}

	public static GOST3411Digest newDigest() {
		return new GOST3411Digest(GOST28147Engine.getSBox("Default"));
	}

	public static byte[] hash(byte[] data) {
		GOST3411Digest digest = newDigest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}
}
