/* Stand-in for the vendor's CRL parser: reads DER or PEM CRLs with the X.509 certificate factory. */
package kz.prilano.jce.provider;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import kz.prilano.util.StreamParsingException;

public class X509CRLParser {

	private InputStream in;

	public void engineInit(InputStream in) {
		this.in = in;
	}

	public Collection engineReadAll() throws StreamParsingException {
		try {
			return CertificateFactory.getInstance("X.509").generateCRLs(in);
		} catch (Exception e) {
			throw new StreamParsingException(e.toString(), e);
		}
	}
}
