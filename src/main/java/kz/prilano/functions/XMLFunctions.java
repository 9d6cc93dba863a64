package kz.prilano.functions;

public class XMLFunctions {

	public String signXmlDS(String xmlData, String charsetName, String location, boolean checkDateFlag, String alias, String flags, String dev) {
		throw new UnsupportedOperationException("Not implemented yet (issue 5)");
	}

	public String signXmlDS(String xmlData, String charsetName, String location, String alias, String flags) {
		throw new UnsupportedOperationException("Not implemented yet (issue 5)");
	}

	public Boolean verifyXmlDS(String xmlDocument, String charsetName) {
		throw new UnsupportedOperationException("Not implemented yet (issue 5)");
	}

	public byte[] getCertificateFromXmlDs(String xmlDocument, String charsetName) {
		throw new UnsupportedOperationException("Not implemented yet (issue 5)");
	}
}
