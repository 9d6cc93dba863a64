package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;

import kz.prilano.cms.Pkcs7Data;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.tsp.TimeStampResponse;

public class TSPFunctions {

	private static final String DIGEST_OID = "1.3.6.1.4.1.6801.1.2.1";

	private static byte[] hash(byte[] data) throws Exception {
		return MessageDigest.getInstance("GOST34311", GammaTechProvider.PROVIDER_NAME).digest(data);
	}

	/** A version 1 request for the GOST hash of data, with a nonce, asking for the TSA certificate. */
	public TimeStampRequest createRequest(byte[] data) throws Exception {
		MessageImprint imprint = new MessageImprint(new AlgorithmIdentifier(new ASN1ObjectIdentifier(DIGEST_OID), DERNull.INSTANCE), hash(data));
		TimeStampReq request = new TimeStampReq(imprint, null, new ASN1Integer(new BigInteger(64, new SecureRandom())), ASN1Boolean.TRUE, null);
		return new TimeStampRequest(request.getEncoded("DER"));
	}

	private static TimeStampToken token(byte[] response) throws Exception {
		TimeStampResponse timeStampResponse = new TimeStampResponse(response);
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
		X509CertificateHolder tsa = new X509CertificateHolder(CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(tspCertificate)).getEncoded());
		if (!token.getSID().match(tsa)) {
			return false;
		}
		ContentInfo contentInfo = token.toCMSSignedData().toASN1Structure();
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		ASN1Set onlyTsa = new DERSet(tsa.toASN1Structure());
		byte[] withTsa = new ContentInfo(contentInfo.getContentType(), new SignedData(signedData.getDigestAlgorithms(),
				signedData.getEncapContentInfo(), onlyTsa, signedData.getCRLs(), signedData.getSignerInfos())).getEncoded();
		return new Pkcs7Data(withTsa).verify();
	}

	/** Whether the response stamps the GOST hash of data in charsetName. */
	public Boolean checkTspData(byte[] response, String data, String charsetName) throws Exception {
		return Arrays.equals(token(response).getTimeStampInfo().getMessageImprintDigest(), hash(data.getBytes(charsetName)));
	}
}
