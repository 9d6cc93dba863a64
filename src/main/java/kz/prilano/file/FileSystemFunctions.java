/*
 * File-system helpers that turn checked I/O failures into UncheckedIOException. The messages start
 * with "File not found", "Cannot read file" or "Cannot create file", which are prefixes
 * InfoFunctions.getReadableInfo translates. Key directories are derived from system properties,
 * with a fallback under the user's home. selectDirectory shows a Swing folder chooser on the event
 * dispatch thread and blocks until the user closes it.
 */
package kz.prilano.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class FileSystemFunctions {

	public byte[] readData(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (NoSuchFileException e) {
			// NoSuchFileException extends IOException, so it must be caught first to get its own
			// message.
			throw new UncheckedIOException("File not found: " + path, e);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read file: " + path, e);
		}
	}

	public Boolean createFile(String path) {
		// Taking the absolute form gives a bare relative name such as "a.txt" a parent directory;
		// only a root path is left with a null parent.
		File file = new File(path).getAbsoluteFile();
		try {
			if (file.getParentFile() != null) {
				Files.createDirectories(file.getParentFile().toPath());
			}
			// Returns false, without an error, when the file already exists.
			return file.createNewFile();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create file: " + path, e);
		}
	}

	public Boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public String getKeysPath() {
		// The home directory comes from a system property when it is set; otherwise it is
		// ".tumarcsp" in the user's home.
		String home = System.getProperty("tumarcsp.home", System.getProperty("user.home") + File.separator + ".tumarcsp");
		File keys = new File(home, "keys").getAbsoluteFile();
		try {
			// createDirectories does not fail when the directory already exists, so every call can
			// safely make sure it is there.
			Files.createDirectories(keys.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create file: " + keys, e);
		}
		return keys.getPath();
	}

	public String getUserHomePath() {
		return System.getProperty("user.home");
	}

	public String getSecondKeysPath() {
		// Unlike getKeysPath, this path is only computed; the directory is not created.
		return new File(System.getProperty("user.home"), "keys").getAbsolutePath();
	}

	public String selectDirectory() {
		// A one-element array lets the Runnable, which can only capture effectively final locals,
		// hand the chosen path back.
		final String[] result = new String[1];
		Runnable chooser = new Runnable() {
			public void run() {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Cancelling or closing the dialog leaves result[0] null, so the method returns
				// null.
				if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
					result[0] = fileChooser.getSelectedFile().getAbsolutePath();
				}
			}
		};
		// SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
		// so the chooser runs directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			chooser.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(chooser);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so that callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while choosing a folder", e);
			} catch (InvocationTargetException e) {
				// pass on what the dialog threw, e.g. HeadlessException
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new IllegalStateException(e.getCause());
			}
		}
		return result[0];
	}
}
