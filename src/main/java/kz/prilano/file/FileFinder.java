package kz.prilano.file;

import java.io.File;
import java.util.List;

public class FileFinder {

	public List<File> find(String directory, String fileName, String extension) {
		throw new UnsupportedOperationException("Not implemented yet (issue 2)");
	}
}
