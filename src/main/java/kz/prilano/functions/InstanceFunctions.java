/*
 * Parses one encoded object into a Java or library type chosen by two integer codes. Base64 input
 * is first decoded to DER. The type code then selects the platform's X.509 CertificateFactory, for
 * a certificate or a CRL, or one of the library's constructors for requests and CMS data.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

import kz.prilano.asn1.ocsp.OCSPRequest;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;

public class InstanceFunctions {

	/**
	 * Parses data (encoding 0 DER, 1 Base64) as type 0 X509Certificate, 1 X509CRL, 2 PKCS#10 request,
	 * 3 OCSPRequest, 4 TimeStampRequest, 5 CMSSignedData.
	 */
	public Object getObject(byte[] data, Integer encoding, Integer type) throws Exception {
		byte[] der;
		// Both codes must be non-null; unboxing a null throws NullPointerException.
		if (encoding.intValue() == 0) {
			der = data;
		} else if (encoding.intValue() == 1) {
			der = Base64.decode(data);
		} else {
			// The encoding is checked before the type, so a bad encoding is reported even when the
			// type is also bad.
			throw new IllegalArgumentException("Illegal argument: " + encoding);
		}
		switch (type.intValue()) {
			case 0:
				// The certificate and CRL cases create a new X.509 CertificateFactory from the
				// default providers on each call.
				return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			case 1:
				return CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
			case 2:
				return new PKCS10CertificationRequest(der);
			case 3:
				return new OCSPRequest(der);
			case 4:
				return new TimeStampRequest(der);
			case 5:
				return new CMSSignedData(der);
			default:
				throw new IllegalArgumentException("Illegal argument: " + type);
		}
	}
}
