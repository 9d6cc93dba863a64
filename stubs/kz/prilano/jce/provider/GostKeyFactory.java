/* Stand-in: the GAMMA key factory (X.509 and PKCS#8 encodings of the GOST keys). */
package kz.prilano.jce.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class GostKeyFactory extends KeyFactorySpi {

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (!(keySpec instanceof X509EncodedKeySpec)) {
			throw new InvalidKeySpecException("Only X509EncodedKeySpec is supported");
		}
		try {
			return GostPublicKey.decode(((X509EncodedKeySpec) keySpec).getEncoded());
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
			throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec is supported");
		}
		try {
			return GostPrivateKey.decode(((PKCS8EncodedKeySpec) keySpec).getEncoded());
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey) {
			return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
		}
		if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey) {
			return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
		}
		throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key instanceof PublicKey) {
			return GostPublicKey.of((PublicKey) key);
		}
		if (key instanceof PrivateKey) {
			return GostPrivateKey.of((PrivateKey) key);
		}
		throw new InvalidKeyException("Unsupported key");
	}
}
