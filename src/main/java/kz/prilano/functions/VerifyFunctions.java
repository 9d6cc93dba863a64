package kz.prilano.functions;

public class VerifyFunctions {

	public Boolean checkCertificateSign(byte[] certificate, byte[] caCertificate) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public void checkCertificateValidity(byte[] certificate) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public boolean checkCertificateIsGost(byte[] certificate) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public boolean checkCertificateIsForDSAndNonRepudiatiopn(byte[] certificate) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}

	public boolean checkCertificateSnInCRL(byte[] certificate, byte[] crl) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 7)");
	}
}
