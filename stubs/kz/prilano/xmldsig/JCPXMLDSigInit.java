/*
 * Stand-in for the vendor's XML DSig set-up: registers the GOST URIs of RFC 4051 with Apache
 * Santuario, backed by the GAMMA provider's GOST34311 digest and ECGOST34310 signature. The XML
 * signature value is s || r big-endian, the provider's r || s (little-endian) reversed.
 */
package kz.prilano.xmldsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;
import org.bouncycastle.util.Arrays;

import kz.prilano.jce.provider.GammaTechProvider;

public class JCPXMLDSigInit {

	public static final String URI_SIGNATURE = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
	public static final String URI_DIGEST = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";

	private static boolean registered = false;

	public static synchronized void init() throws Exception {
		if (registered) {
			return;
		}
		Init.init();
		JCEMapper.register(URI_DIGEST, new JCEMapper.Algorithm("", "GOST34311", "MessageDigest"));
		JCEMapper.register(URI_SIGNATURE, new JCEMapper.Algorithm("ECGOST34310", "ECGOST34310", "Signature"));
		SignatureAlgorithm.register(URI_SIGNATURE, GostSignatureSpi.class);
		registered = true;
	}

	public static class GostSignatureSpi extends SignatureAlgorithmSpi {

		private final Signature signature;

		public GostSignatureSpi() throws XMLSignatureException {
			try {
				signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected String engineGetURI() {
			return URI_SIGNATURE;
		}

		protected String engineGetJCEAlgorithmString() {
			return signature.getAlgorithm();
		}

		protected String engineGetJCEProviderName() {
			return signature.getProvider().getName();
		}

		protected void engineUpdate(byte[] input) throws XMLSignatureException {
			engineUpdate(input, 0, input.length);
		}

		protected void engineUpdate(byte input) throws XMLSignatureException {
			engineUpdate(new byte[]{input}, 0, 1);
		}

		protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
			try {
				signature.update(buf, offset, len);
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected void engineInitSign(Key signingKey) throws XMLSignatureException {
			engineInitSign(signingKey, (SecureRandom) null);
		}

		protected void engineInitSign(Key signingKey, SecureRandom secureRandom) throws XMLSignatureException {
			if (!(signingKey instanceof PrivateKey)) {
				throw new XMLSignatureException("empty", new Object[]{"Not a private key"});
			}
			try {
				if (secureRandom == null) {
					signature.initSign((PrivateKey) signingKey);
				} else {
					signature.initSign((PrivateKey) signingKey, secureRandom);
				}
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected void engineInitSign(Key signingKey, AlgorithmParameterSpec algorithmParameterSpec) throws XMLSignatureException {
			engineInitSign(signingKey);
		}

		protected byte[] engineSign() throws XMLSignatureException {
			try {
				return Arrays.reverse(signature.sign());
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected void engineInitVerify(Key verificationKey) throws XMLSignatureException {
			if (!(verificationKey instanceof PublicKey)) {
				throw new XMLSignatureException("empty", new Object[]{"Not a public key"});
			}
			try {
				signature.initVerify((PublicKey) verificationKey);
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected boolean engineVerify(byte[] signatureValue) throws XMLSignatureException {
			try {
				return signature.verify(Arrays.reverse(signatureValue));
			} catch (GeneralSecurityException e) {
				throw new XMLSignatureException(e);
			}
		}

		protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
			throw new XMLSignatureException("empty", new Object[]{"No parameters"});
		}

		protected void engineSetHMACOutputLength(int length) throws XMLSignatureException {
			throw new XMLSignatureException("algorithms.HMACOutputLengthOnlyForHMAC");
		}
	}
}
