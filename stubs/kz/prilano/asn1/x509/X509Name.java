/* Stand-in for the vendor's X509Name: BouncyCastle's parser and comparison of distinguished names. */
package kz.prilano.asn1.x509;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

	public X509Name(String dirName) {
		super(dirName);
	}
}
