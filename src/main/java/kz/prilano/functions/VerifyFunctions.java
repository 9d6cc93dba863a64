/*
 * Certificate and CRL checks built on the GammaTech provider's X.509 CertificateFactory. Most
 * public methods take Base64 text bytes and go through toCertificate, which turns any decoding or
 * parsing failure into a CertificateException. checkCertificateSnInCRL takes DER for both of its
 * inputs instead. checkValidity is package-visible so that XMLFunctions can reuse it for the
 * signer's date check.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.util.encoders.Base64;

public class VerifyFunctions {

	static final String GOST_SIGNATURE_OID = "1.3.6.1.4.1.6801.1.2.2";

	static X509Certificate parse(byte[] der) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME)
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/** Parses a certificate given as Base64 text bytes. */
	static X509Certificate toCertificate(byte[] base64) throws CertificateException {
		try {
			return parse(Base64.decode(base64));
		} catch (Exception e) {
			// Wrapping keeps the cause while giving callers a single exception type to catch.
			throw new CertificateException("Bad certificate: " + e.getMessage(), e);
		}
	}

	public Boolean checkCertificateSign(byte[] certificate, byte[] caCertificate) throws Exception {
		X509Certificate checked = toCertificate(certificate);
		X509Certificate ca = toCertificate(caCertificate);
		try {
			// Only SignatureException counts as a wrong signature; other failures, such as an
			// unsupported key or algorithm, propagate instead of returning false.
			checked.verify(ca.getPublicKey());
			return true;
		} catch (SignatureException e) {
			return false;
		}
	}

	public void checkCertificateValidity(byte[] certificate) throws Exception {
		checkValidity(toCertificate(certificate));
	}

	static void checkValidity(X509Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
		try {
			// The check runs against the current time; each rethrow replaces the library's message
			// with one that names the boundary date that was crossed.
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new CertificateExpiredException("Certificate expired: " + certificate.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException("Certificate not yet valid: " + certificate.getNotBefore());
		}
	}

	public boolean checkCertificateIsGost(byte[] certificate) throws Exception {
		return GOST_SIGNATURE_OID.equals(toCertificate(certificate).getSigAlgOID());
	}

	/** Key usage digitalSignature (bit 0) and nonRepudiation (bit 1). */
	public boolean checkCertificateIsForDSAndNonRepudiatiopn(byte[] certificate) throws Exception {
		boolean[] keyUsage = toCertificate(certificate).getKeyUsage();
		// A certificate without a KeyUsage extension gets null from getKeyUsage and so fails the
		// check.
		return keyUsage != null && keyUsage[0] && keyUsage[1];
	}

	/** Whether the serial number of the certificate (DER) is listed in the CRL (DER). */
	public boolean checkCertificateSnInCRL(byte[] certificate, byte[] crl) throws Exception {
		X509CRL list = (X509CRL) CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME)
				.generateCRL(new ByteArrayInputStream(crl));
		// getRevokedCertificate returns null when the serial number is not in the list, which
		// gives false.
		return list.getRevokedCertificate(parse(certificate).getSerialNumber()) != null;
	}
}
