package kz.prilano.functions;

import java.util.List;
import java.util.Map;

public class InfoFunctions {

	public String getReadableInfo(String message, int locale) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public List<String> getRevokeReasons(int infoVariantIndex) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public List<String> getRevokeReasons(int infoVariantIndex, int locale) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public Map getAvailableCharsets() {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}
}
