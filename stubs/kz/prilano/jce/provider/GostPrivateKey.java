/*
 * Stand-in: a GAMMA GOST private key. Encoded as a PrivateKeyInfo: algorithm OID_KEY with the
 * blob bit length as parameter, the secret as an INTEGER.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class GostPrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final BigInteger d;
	private final int bits;

	public GostPrivateKey(ECPrivateKeyParameters params) {
		this.d = params.getD();
		this.bits = GostCurves.bitLength(params.getParameters());
	}

	public static GostPrivateKey decode(byte[] pkcs8) throws InvalidKeyException {
		try {
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
			int bits = ASN1Integer.getInstance(info.getPrivateKeyAlgorithm().getParameters()).intValueExact();
			BigInteger d = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
			return new GostPrivateKey(new ECPrivateKeyParameters(d, GostCurves.forBits(bits)));
		} catch (IOException e) {
			throw new InvalidKeyException("Bad GOST private key", e);
		} catch (RuntimeException e) {
			throw new InvalidKeyException("Bad GOST private key", e);
		}
	}

	public static GostPrivateKey of(PrivateKey key) throws InvalidKeyException {
		if (key instanceof GostPrivateKey) {
			return (GostPrivateKey) key;
		}
		if (key == null || key.getEncoded() == null) {
			throw new InvalidKeyException("Not a GOST private key");
		}
		return decode(key.getEncoded());
	}

	public ECPrivateKeyParameters getParams() {
		return new ECPrivateKeyParameters(d, GostCurves.forBits(bits));
	}

	/** The public key that belongs to this private key. */
	public GostPublicKey getPublicKey() {
		ECDomainParameters domain = GostCurves.forBits(bits);
		return new GostPublicKey(new ECPublicKeyParameters(domain.getG().multiply(d).normalize(), domain));
	}

	public String getAlgorithm() {
		return "ECGOST34310";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			return new PrivateKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(GammaTechProvider.OID_KEY),
					new ASN1Integer(bits)), new ASN1Integer(d)).getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
