/*
 * Stand-in for the vendor's Pkcs7Data: parses a CMS SignedData and checks every SignerInfo with
 * the certificate it carries, the messageDigest attribute against the enclosed content included.
 */
package kz.prilano.cms;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;

public class Pkcs7Data {

	private final org.bouncycastle.cms.CMSSignedData signedData;

	public Pkcs7Data(byte[] encoded) throws Exception {
		signedData = new org.bouncycastle.cms.CMSSignedData(encoded);
	}

	public boolean verify() throws Exception {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			return false;
		}
		for (SignerInformation signer : signers) {
			Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
			if (matches.isEmpty()) {
				return false;
			}
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(matches.iterator().next().getEncoded()));
			try {
				if (!signer.verify(GostOperators.signerVerifier(certificate.getPublicKey()))) {
					return false;
				}
			} catch (org.bouncycastle.cms.CMSSignerDigestMismatchException e) {
				return false;
			}
		}
		return true;
	}
}
