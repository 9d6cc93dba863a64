/*
 * Stand-in: BouncyCastle operators for the GAMMA GOST algorithms in CMS. In a SignerInfo the
 * signature value is the provider's r || s (little-endian) reversed as a whole.
 */
package kz.prilano.cms;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;

import kz.prilano.jce.provider.GammaTechProvider;

public final class GostOperators {

	public static final AlgorithmIdentifier DIGEST = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier(GammaTechProvider.OID_DIGEST), DERNull.INSTANCE);
	public static final AlgorithmIdentifier SIGNATURE = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier(GammaTechProvider.OID_SIGNATURE), DERNull.INSTANCE);

	private GostOperators() {
	}

	public static DigestCalculatorProvider digests() {
		return new DigestCalculatorProvider() {
			public DigestCalculator get(final AlgorithmIdentifier algorithm) throws OperatorCreationException {
				final MessageDigest digest;
				try {
					digest = MessageDigest.getInstance(algorithm.getAlgorithm().getId(), GammaTechProvider.PROVIDER_NAME);
				} catch (GeneralSecurityException e) {
					throw new OperatorCreationException("Unsupported digest: " + algorithm.getAlgorithm(), e);
				}
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				return new DigestCalculator() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return algorithm;
					}

					public OutputStream getOutputStream() {
						return buffer;
					}

					public byte[] getDigest() {
						return digest.digest(buffer.toByteArray());
					}
				};
			}
		};
	}

	/** Signs in the CMS layout: the provider's signature reversed. */
	public static ContentSigner signer(final PrivateKey key, final boolean reversed) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		return new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return SIGNATURE;
			}

			public OutputStream getOutputStream() {
				return buffer;
			}

			public byte[] getSignature() {
				try {
					Signature signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
					signature.initSign(key);
					signature.update(buffer.toByteArray());
					byte[] value = signature.sign();
					return reversed ? Arrays.reverse(value) : value;
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException("Signing failed: " + e.getMessage(), e);
				}
			}
		};
	}

	public static ContentVerifierProvider verifiers(final PublicKey key, final boolean reversed) {
		return new ContentVerifierProvider() {
			public boolean hasAssociatedCertificate() {
				return false;
			}

			public X509CertificateHolder getAssociatedCertificate() {
				return null;
			}

			public ContentVerifier get(final AlgorithmIdentifier algorithm) {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				return new ContentVerifier() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return algorithm;
					}

					public OutputStream getOutputStream() {
						return buffer;
					}

					public boolean verify(byte[] value) {
						try {
							Signature signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
							signature.initVerify(key);
							signature.update(buffer.toByteArray());
							return signature.verify(reversed ? Arrays.reverse(value) : value);
						} catch (GeneralSecurityException e) {
							return false;
						}
					}
				};
			}
		};
	}

	/** A CMS SignerInfo verifier for a GOST signer key. */
	public static SignerInformationVerifier signerVerifier(PublicKey key) {
		return new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
				new SignatureAlgorithmIdentifierFinder() {
					// Returns the GOST signature identifier for any name, whereas BouncyCastle's
					// DefaultSignatureAlgorithmIdentifierFinder throws IllegalArgumentException
					// for names it does not know.
					public AlgorithmIdentifier find(String name) {
						return SIGNATURE;
					}
				}, verifiers(key, true), digests());
	}
}
