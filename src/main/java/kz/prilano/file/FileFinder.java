/*
 * Walks a directory tree and collects the regular files whose base name and extension match the
 * requested ones, ignoring case, and returns them sorted by path. find turns null arguments into
 * empty strings, which match anything, and drops one leading dot from the extension. Each visited
 * file is then tested by matches. A file that cannot be read is skipped, and the walk goes on.
 */
package kz.prilano.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileFinder {

	public List<File> find(String directory, String fileName, String extension) {
		final List<File> result = new ArrayList<File>();
		// A null path or a path that is not a directory gives an empty list, not an exception.
		if (directory == null || !new File(directory).isDirectory()) {
			return result;
		}
		final String name = fileName == null ? "" : fileName;
		String ext = extension == null ? "" : extension;
		// Only one leading dot is removed, so ".txt" and "txt" both match "a.TXT".
		final String wantedExt = ext.startsWith(".") ? ext.substring(1) : ext;
		try {
			Files.walkFileTree(new File(directory).toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					if (attrs.isRegularFile() && matches(file.getFileName().toString(), name, wantedExt)) {
						result.add(file.toFile());
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					// skip what cannot be read
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// Per-file failures are absorbed above, so only an IOException that escapes the walk
			// itself gets here; it is rethrown unchecked with the directory in the message.
			throw new IllegalStateException("Cannot read file: " + directory, e);
		}
		// File's natural ordering compares path names, so the result does not depend on the order
		// of the walk.
		Collections.sort(result);
		return result;
	}

	private static boolean matches(String fullName, String name, String ext) {
		// The name is split at its last dot, so "archive.tar.gz" gives base "archive.tar" and
		// extension "gz". A dot at index 0 counts as no extension, so ".profile" has base
		// ".profile" and an empty extension.
		int dot = fullName.lastIndexOf('.');
		String base = dot > 0 ? fullName.substring(0, dot) : fullName;
		String fileExt = dot > 0 ? fullName.substring(dot + 1) : "";
		return (name.length() == 0 || base.equalsIgnoreCase(name)) && (ext.length() == 0 || fileExt.equalsIgnoreCase(ext));
	}
}
