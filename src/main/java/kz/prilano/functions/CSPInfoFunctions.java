package kz.prilano.functions;

import java.util.List;

public class CSPInfoFunctions {

	public String getTumarCSPVersion() {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public String getTumarCspBuild() {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public Integer getTumarCspBit() {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public List<String> getAlgorithmsInfo(int infoVariantIndex, int param, int algToSearchBy) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public List<String> getCspInfo(int typeIndex, int infoVariantIndex) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}
}
