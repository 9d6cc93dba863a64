package kz.prilano.functions;

import java.util.List;

public class KeyStoreFunctions {

	public void setKeysActiveState(String dev, String alias) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] getCertificate(String dev, String location, String flags) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public byte[] getCertificate(String dev, String location, String flags, boolean checkDateFlag, String alias) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public List<String> getCertificatesInfo(String dev, String location, int index, String flags, boolean checkFlag, boolean useFullPackage) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}
}
