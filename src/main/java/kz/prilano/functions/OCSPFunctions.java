package kz.prilano.functions;

import kz.prilano.asn1.ocsp.OCSPRequest;

public class OCSPFunctions {

	public OCSPRequest createRequest(byte[] certificate, int version, String namePart, String charsetName) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public Integer getOCSPStatus(byte[] response) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}
}
