/*
 * Builds an unsigned OCSP request for one certificate as the library's OCSPRequest, and reads the
 * certificate status from a DER OCSP response with Bouncy Castle's ASN.1 classes. The request is
 * assembled by hand as DER: a requestor name, a single Request for one CertID, and a nonce
 * extension.
 */
package kz.prilano.functions;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import kz.prilano.asn1.ocsp.OCSPRequest;

public class OCSPFunctions {

	/**
	 * This OID goes into the CertID hashAlgorithm, with NULL parameters.
	 */
	private static final String OCSP_DIGEST_OID = "1.3.6.1.4.1.6801.1.1.1";

	/**
	 * An unsigned request for the Base64 certificate: requestorName the URI namePart, the CertID
	 * with the issuer's DN as text and its key identifier, both texts in charsetName, and a nonce.
	 * Version 1 is the default one, left out of the encoding.
	 */
	public OCSPRequest createRequest(byte[] certificate, int version, String namePart, String charsetName) throws Exception {
		// Only version 1 is accepted. Because it is the default, the encoding below has no version
		// field.
		if (version != 1) {
			throw new IllegalArgumentException("Illegal argument: " + version);
		}
		X509Certificate cert = VerifyFunctions.toCertificate(certificate);
		byte[] keyId = new byte[0];
		// getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it is
		// unwrapped before being parsed. Without the extension the key identifier stays empty.
		byte[] aki = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (aki != null) {
			keyId = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(aki).getOctets()).getKeyIdentifier();
		}
		// issuerNameHash here carries the issuer DN itself, as RFC 2253 text encoded in
		// charsetName, not a digest. issuerKeyHash carries the authority key identifier, and the
		// serial is the certificate's own.
		CertID certId = new CertID(new AlgorithmIdentifier(new ASN1ObjectIdentifier(OCSP_DIGEST_OID), DERNull.INSTANCE),
				new DEROctetString(cert.getIssuerX500Principal().getName(X500Principal.RFC2253).getBytes(charsetName)),
				new DEROctetString(keyId), new ASN1Integer(cert.getSerialNumber()));
		// The nonce is the current millisecond count as big-endian two's-complement bytes; for
		// example, 1000 would give the bytes 03 E8.
		Extensions nonce = new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				BigInteger.valueOf(System.currentTimeMillis()).toByteArray()));
		// The TBSRequest holds [1] EXPLICIT requestorName, whose [6] IMPLICIT URI contains the
		// namePart bytes, then a requestList with one Request holding the CertID, then [2]
		// EXPLICIT requestExtensions.
		DERSequence tbsRequest = new DERSequence(new ASN1Encodable[]{
				new DERTaggedObject(true, 1, new DERTaggedObject(false, 6, new DEROctetString(namePart.getBytes(charsetName)))),
				new DERSequence(new DERSequence(certId)),
				new DERTaggedObject(true, 2, nonce)});
		// The outer SEQUENCE wraps the TBSRequest with no optionalSignature, which makes the
		// request unsigned.
		return new OCSPRequest(new DERSequence(tbsRequest).getEncoded("DER"));
	}

	/** The certificate status of the response's first SingleResponse: 0 good, 1 revoked, 2 unknown. */
	public Integer getOCSPStatus(byte[] response) {
		OCSPResponse ocspResponse = OCSPResponse.getInstance(response);
		int status = ocspResponse.getResponseStatus().getIntValue();
		// Any status other than successful, for example 1 (malformedRequest), is raised as an
		// error, since such responses carry no responseBytes.
		if (status != OCSPResponseStatus.SUCCESSFUL) {
			throw new IllegalStateException("OCSP response status: " + status);
		}
		// The responseBytes octets are parsed as a BasicOCSPResponse; the response type OID is not
		// checked.
		BasicOCSPResponse basic = BasicOCSPResponse.getInstance(ocspResponse.getResponseBytes().getResponse().getOctets());
		// CertStatus is a CHOICE tagged [0] good, [1] revoked and [2] unknown, so the tag number
		// is the status. Only the first SingleResponse is read.
		return SingleResponse.getInstance(basic.getTbsResponseData().getResponses().getObjectAt(0)).getCertStatus().getTagNo();
	}
}
