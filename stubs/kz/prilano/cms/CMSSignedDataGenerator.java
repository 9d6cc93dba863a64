/*
 * Stand-in for the vendor's CMS generator: BouncyCastle's, with GOST operators and the signed
 * attributes contentType, signingTime and messageDigest.
 */
package kz.prilano.cms;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;

public class CMSSignedDataGenerator {

	public static final String DIGEST_GOST3411G = "1.3.6.1.4.1.6801.1.2.1";

	private final List<Object[]> signers = new ArrayList<Object[]>();
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final List<X509CRL> crls = new ArrayList<X509CRL>();

	public void addSigner(PrivateKey key, X509Certificate certificate, String digestOid) {
		signers.add(new Object[]{key, certificate, digestOid});
	}

	public void addCertificatesAndCRLs(CertStore certStore) throws Exception {
		for (Object o : certStore.getCertificates(null)) {
			certificates.add((X509Certificate) o);
		}
		for (Object o : certStore.getCRLs(null)) {
			crls.add((X509CRL) o);
		}
	}

	/**
	 * The provider argument is ignored in this stub. Every signer signs and digests through
	 * GostOperators and GammaTechProvider, unlike BouncyCastle's deprecated generate(content,
	 * encapsulate, provider), which took its Signature and digest implementations from the named
	 * provider.
	 */
	public CMSSignedData generate(CMSTypedData content, boolean attached, String provider) throws Exception {
		org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();
		for (Object[] signer : signers) {
			SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(GostOperators.digests());
			builder.setContentDigest(new AlgorithmIdentifier(new ASN1ObjectIdentifier((String) signer[2]), DERNull.INSTANCE));
			builder.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {
				public AttributeTable getAttributes(Map parameters) {
					Hashtable<ASN1ObjectIdentifier, Attribute> table = new Hashtable<ASN1ObjectIdentifier, Attribute>();
					table.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType,
							new DERSet((ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
					table.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
					table.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
							new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
					return new AttributeTable(table);
				}
			});
			generator.addSignerInfoGenerator(builder.build(GostOperators.signer((PrivateKey) signer[0], true),
					new JcaX509CertificateHolder((X509Certificate) signer[1])));
		}
		generator.addCertificates(new JcaCertStore(certificates));
		if (!crls.isEmpty()) {
			generator.addCRLs(new JcaCRLStore(crls));
		}
		return new CMSSignedData(generator.generate(content, attached).getEncoded());
	}
}
