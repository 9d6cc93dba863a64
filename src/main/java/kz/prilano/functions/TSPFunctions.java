/*
 * Builds RFC 3161 time-stamp requests and reads time-stamp responses, all around the GOST34311
 * digest from the GammaTech provider. createRequest hashes the data into the request's message
 * imprint. The other methods parse a response through token, which fails when the response carries
 * no token. They then read the generation time, compare the stamped imprint with a fresh hash, or
 * check the token's signer against a given TSA certificate through PKCSFunctions.verifyWith.
 */
package kz.prilano.functions;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;

import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.tsp.TimeStampResponse;

public class TSPFunctions {

	private static byte[] hash(byte[] data) throws Exception {
		// A new MessageDigest is made on each call, so no digest state is shared; if the named
		// provider is not registered, getInstance throws NoSuchProviderException.
		return MessageDigest.getInstance("GOST34311", GammaTechProvider.PROVIDER_NAME).digest(data);
	}

	/** A version 1 request for the GOST hash of data, with a nonce, asking for the TSA certificate. */
	public TimeStampRequest createRequest(byte[] data) throws Exception {
		MessageImprint imprint = new MessageImprint(new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_GOST3411G), DERNull.INSTANCE), hash(data));
		// BigInteger(64, random) gives a nonce from 0 to 2^64-1; no policy and no extensions are
		// set.
		TimeStampReq request = new TimeStampReq(imprint, null, new ASN1Integer(new BigInteger(64, new SecureRandom())), ASN1Boolean.TRUE, null);
		return new TimeStampRequest(request.getEncoded("DER"));
	}

	private static TimeStampToken token(byte[] response) throws Exception {
		TimeStampResponse timeStampResponse = new TimeStampResponse(response);
		// A rejected request gets a response with a status but no token, so the status goes into
		// the message to show why.
		if (timeStampResponse.getTimeStampToken() == null) {
			throw new IllegalArgumentException("Bad signature data: no time-stamp token, status " + timeStampResponse.getStatus());
		}
		return timeStampResponse.getTimeStampToken();
	}

	public Date getTspTime(byte[] response) throws Exception {
		return token(response).getTimeStampInfo().getGenTime();
	}

	/** Whether the response's token is signed by the key of the TSA certificate (DER). */
	public Boolean checkTSPResponce(byte[] response, byte[] tspCertificate) throws Exception {
		TimeStampToken token = token(response);
		X509CertificateHolder tsa = new X509CertificateHolder(tspCertificate);
		// The signer identifier must match the given certificate first; a certificate from a
		// different TSA returns false before any signature work.
		if (!token.getSID().match(tsa)) {
			return false;
		}
		// verifyWith gets the whole ContentInfo, its encapsulated TSTInfo content and a
		// one-element set holding only the TSA certificate.
		ContentInfo contentInfo = token.toCMSSignedData().toASN1Structure();
		return PKCSFunctions.verifyWith(contentInfo, SignedData.getInstance(contentInfo.getContent()).getEncapContentInfo(),
				new DERSet(tsa.toASN1Structure()));
	}

	/** Whether the response stamps the GOST hash of data in charsetName. */
	public Boolean checkTspData(byte[] response, String data, String charsetName) throws Exception {
		// The digest is always recomputed with GOST34311, whatever algorithm the imprint names, so
		// a token over another digest never matches; charsetName must give the same bytes that
		// were stamped.
		return Arrays.equals(token(response).getTimeStampInfo().getMessageImprintDigest(), hash(data.getBytes(charsetName)));
	}
}
