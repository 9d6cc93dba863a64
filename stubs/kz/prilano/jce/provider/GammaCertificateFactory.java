/*
 * Stand-in: the GAMMA X.509 factory. Parsing is the JDK's; the GOST keys and signatures in the
 * certificates resolve to this provider through its OID aliases.
 */
package kz.prilano.jce.provider;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

public class GammaCertificateFactory extends CertificateFactorySpi {

	private final CertificateFactory jdk;

	public GammaCertificateFactory() throws CertificateException, NoSuchProviderException {
		jdk = CertificateFactory.getInstance("X.509", "SUN");
	}

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return jdk.generateCertificate(in);
	}

	public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
		return jdk.generateCertificates(in);
	}

	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		return jdk.generateCRL(in);
	}

	public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
		return jdk.generateCRLs(in);
	}
}
