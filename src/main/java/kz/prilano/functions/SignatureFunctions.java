package kz.prilano.functions;

public class SignatureFunctions {

	public byte[] generateSign(byte[] data, String location, String flags, String dev) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}

	public Boolean verifySign(byte[] data, byte[] signature, String certificate) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}
}
