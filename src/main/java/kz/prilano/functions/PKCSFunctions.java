package kz.prilano.functions;

public class PKCSFunctions {

	public String genKeyAndGetPKCS10(String dn, String certTemplate, String profile, String alias, String flags, String dev, String password) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] getPkcs10Info(String request, int encoding, int infoIndex) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public boolean importPKCS7(byte[] pkcs7, String dev, String alias, int index) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] createPKCS7(byte[] data, String location, boolean encode, String alias, String dev, String flags, boolean checkDateFlag) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}

	public byte[] createPKCS7(byte[] data, String location, String dev, String alias, boolean encode) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}

	public Boolean verifyPKCS7(byte[] data, byte[] pkcs7) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}

	public byte[] getCertificateFromPKCS7(byte[] pkcs7) {
		throw new UnsupportedOperationException("Not implemented yet (issue 4)");
	}

	public byte[] createRevCertPKCS7(String dev, String location, String flags, String comment, String algOid, String keyType, int typeForHashing) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] createRevCertPKCS7(String dev, String location, String flags, byte[] comment, int serial) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] createRevCertPKCS7(String dev, String location, String flags, int serial) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}
}
