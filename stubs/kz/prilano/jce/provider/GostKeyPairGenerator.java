/* Stand-in: GAMMA key pair generation, GOST R 34.10-2001 on the CryptoPro-A curve by BouncyCastle. */
package kz.prilano.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class GostKeyPairGenerator extends KeyPairGeneratorSpi {

	private SecureRandom random = new SecureRandom();

	public void initialize(int keysize, SecureRandom random) {
		if (keysize != 256) {
			throw new IllegalArgumentException("Unsupported key size: " + keysize);
		}
		if (random != null) {
			this.random = random;
		}
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("Only the CryptoPro-A parameters are supported");
	}

	public KeyPair generateKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(GostCurves.forBits(GostCurves.CRYPTOPRO_A), random));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		return new KeyPair(new GostPublicKey((ECPublicKeyParameters) pair.getPublic()),
				new GostPrivateKey((ECPrivateKeyParameters) pair.getPrivate()));
	}
}
