/* Stand-in: the curves of the GAMMA key blob, by its bit length, and little-endian number helpers. */
package kz.prilano.jce.provider;

import java.math.BigInteger;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public final class GostCurves {

	public static final int CRYPTOPRO_A = 0x200;
	public static final int P384 = 0x300;

	private GostCurves() {
	}

	public static ECDomainParameters forBits(int bits) {
		if (bits == CRYPTOPRO_A) {
			return new ECDomainParameters(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-A"));
		}
		if (bits == P384) {
			return new ECDomainParameters(NISTNamedCurves.getByName("P-384"));
		}
		throw new IllegalArgumentException("Unsupported key length: " + bits);
	}

	public static int bitLength(ECDomainParameters domain) {
		return ((domain.getCurve().getFieldSize() + 7) / 8) * 16;
	}

	public static int algId(int bits) {
		return bits == P384 ? 0xaa3c : 0xaa3a;
	}

	public static BigInteger fromLE(byte[] b, int off, int len) {
		byte[] be = new byte[len];
		for (int i = 0; i < len; i++) {
			be[i] = b[off + len - 1 - i];
		}
		return new BigInteger(1, be);
	}

	public static void toLE(BigInteger v, byte[] out, int off, int len) {
		byte[] be = v.toByteArray();
		for (int i = 0; i < len; i++) {
			int j = be.length - 1 - i;
			out[off + i] = j >= 0 ? be[j] : 0;
		}
	}
}
