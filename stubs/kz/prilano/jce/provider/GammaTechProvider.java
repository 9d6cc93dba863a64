/*
 * Stand-in for the GAMMA provider: the vendor's native GOST CSP is not available, so every
 * algorithm here hands its work on to BouncyCastle.
 */
package kz.prilano.jce.provider;

import java.security.Provider;

public class GammaTechProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "GAMMA";

	public static final String OID_DIGEST = "1.3.6.1.4.1.6801.1.2.1";
	public static final String OID_DIGEST_OCSP = "1.3.6.1.4.1.6801.1.1.1";
	public static final String OID_SIGNATURE = "1.3.6.1.4.1.6801.1.2.2";
	public static final String OID_KEY = "1.3.6.1.4.1.6801.1.5.8";

	public GammaTechProvider() {
		super(PROVIDER_NAME, "1.0", "GAMMA GOST provider (stand-in on BouncyCastle)");
		String p = "kz.prilano.jce.provider.";
		put("MessageDigest.GOST34311", p + "GostDigest");
		alias("MessageDigest", OID_DIGEST, "GOST34311");
		alias("MessageDigest", OID_DIGEST_OCSP, "GOST34311");
		put("Signature.ECGOST34310", p + "GostSignature");
		alias("Signature", OID_SIGNATURE, "ECGOST34310");
		put("KeyPairGenerator.ECGOST34310", p + "GostKeyPairGenerator");
		alias("KeyPairGenerator", OID_KEY, "ECGOST34310");
		put("KeyFactory.ECGOST34310", p + "GostKeyFactory");
		alias("KeyFactory", OID_KEY, "ECGOST34310");
		put("CertificateFactory.X.509", p + "GammaCertificateFactory");
		put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
		put("KeyStore.PKS", p + "GammaKeyStore$PKS");
		put("KeyStore.GKS", p + "GammaKeyStore$GKS");
		put("KeyStore.PKCS12", p + "GammaKeyStore$PKCS12");
	}

	private void alias(String type, String oid, String name) {
		put("Alg.Alias." + type + "." + oid, name);
		put("Alg.Alias." + type + ".OID." + oid, name);
	}
}
