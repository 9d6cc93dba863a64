/*
 * Stand-in: a GAMMA GOST public key. The encoding is a SubjectPublicKeyInfo whose BIT STRING holds
 * the key blob 06 02 00 00 | alg id (LE) | "\0EC1" | bit length (LE) | X | Y, X and Y little-endian.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

public class GostPublicKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	private final byte[] encoded;
	private transient ECPublicKeyParameters params;

	public GostPublicKey(ECPublicKeyParameters params) {
		this.params = params;
		int bits = GostCurves.bitLength(params.getParameters());
		int n = bits / 16;
		ECPoint q = params.getQ().normalize();
		byte[] blob = new byte[16 + 2 * n];
		blob[0] = 6;
		blob[1] = 2;
		putLE(blob, 4, GostCurves.algId(bits));
		blob[9] = 'E';
		blob[10] = 'C';
		blob[11] = '1';
		putLE(blob, 12, bits);
		GostCurves.toLE(q.getAffineXCoord().toBigInteger(), blob, 16, n);
		GostCurves.toLE(q.getAffineYCoord().toBigInteger(), blob, 16 + n, n);
		try {
			encoded = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(GammaTechProvider.OID_KEY), DERNull.INSTANCE), blob).getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static GostPublicKey decode(byte[] spki) throws InvalidKeyException {
		try {
			byte[] blob = SubjectPublicKeyInfo.getInstance(spki).getPublicKeyData().getBytes();
			int bits = (blob[12] & 0xff) | (blob[13] & 0xff) << 8;
			int n = (blob.length - 16) / 2;
			if (blob[0] != 6 || blob[9] != 'E' || blob[10] != 'C' || n * 16 != bits) {
				throw new InvalidKeyException("Bad GOST public key blob");
			}
			ECDomainParameters domain = GostCurves.forBits(bits);
			BigInteger x = GostCurves.fromLE(blob, 16, n);
			BigInteger y = GostCurves.fromLE(blob, 16 + n, n);
			return new GostPublicKey(new ECPublicKeyParameters(domain.getCurve().createPoint(x, y), domain));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new InvalidKeyException("Bad GOST public key: " + e.getMessage(), e);
		}
	}

	public static GostPublicKey of(PublicKey key) throws InvalidKeyException {
		if (key instanceof GostPublicKey) {
			return (GostPublicKey) key;
		}
		if (key == null || key.getEncoded() == null) {
			throw new InvalidKeyException("Not a GOST public key");
		}
		return decode(key.getEncoded());
	}

	private static void putLE(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >>> (8 * i));
		}
	}

	public ECPublicKeyParameters getParams() {
		if (params == null) {
			try {
				params = decode(encoded).params;
			} catch (InvalidKeyException e) {
				throw new IllegalStateException(e);
			}
		}
		return params;
	}

	public String getAlgorithm() {
		return "ECGOST34310";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
