package kz.prilano.file;

public class FileSystemFunctions {

	public byte[] readData(String path) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public Boolean createFile(String path) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public Boolean isFileExists(String path) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public String getKeysPath() {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public String getUserHomePath() {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public String getSecondKeysPath() {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}

	public String selectDirectory() {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}
}
