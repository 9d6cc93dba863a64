package kz.prilano.functions;

import java.util.Date;

import kz.prilano.tsp.TimeStampRequest;

public class TSPFunctions {

	public TimeStampRequest createRequest(byte[] data) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public Date getTspTime(byte[] response) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public Boolean checkTSPResponce(byte[] response, byte[] tspCertificate) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public Boolean checkTspData(byte[] response, String data, String charsetName) {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}
}
