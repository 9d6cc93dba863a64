/*
 * Stand-in: GAMMA signature ECGOST34310, GOST R 34.10-2001 over the GOST34311 hash by
 * BouncyCastle. The value is r || s, each little-endian in the curve's byte length.
 */
package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

public class GostSignature extends SignatureSpi {

	private final GOST3411Digest digest = GostDigest.newDigest();
	private ECKeyParameters key;
	private boolean forSigning;

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		key = GostPublicKey.of(publicKey).getParams();
		forSigning = false;
		digest.reset();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		key = GostPrivateKey.of(privateKey).getParams();
		forSigning = true;
		digest.reset();
	}

	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		engineInitSign(privateKey);
		appRandom = random;
	}

	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	private byte[] hash() {
		byte[] h = new byte[digest.getDigestSize()];
		digest.doFinal(h, 0);
		return h;
	}

	private int half() {
		return (key.getParameters().getCurve().getFieldSize() + 7) / 8;
	}

	protected byte[] engineSign() throws SignatureException {
		if (key == null || !forSigning) {
			throw new SignatureException("Signature not initialized for signing");
		}
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(true, new ParametersWithRandom(key, appRandom != null ? appRandom : new SecureRandom()));
		BigInteger[] rs = signer.generateSignature(hash());
		int n = half();
		byte[] out = new byte[2 * n];
		GostCurves.toLE(rs[0], out, 0, n);
		GostCurves.toLE(rs[1], out, n, n);
		return out;
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (key == null || forSigning) {
			throw new SignatureException("Signature not initialized for verification");
		}
		byte[] h = hash();
		int n = half();
		if (sigBytes == null || sigBytes.length != 2 * n) {
			return false;
		}
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(false, key);
		return signer.verifySignature(h, GostCurves.fromLE(sigBytes, 0, n), GostCurves.fromLE(sigBytes, n, n));
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters");
	}

	protected void engineSetParameter(java.security.spec.AlgorithmParameterSpec params)
			throws java.security.InvalidAlgorithmParameterException {
		if (params != null) {
			throw new java.security.InvalidAlgorithmParameterException("No parameters");
		}
	}

	@Deprecated
	protected Object engineGetParameter(String param) {
		return null;
	}
}
