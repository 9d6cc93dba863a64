/*
 * JUnit 4 tests of TumarCSP's locale-dependent error messages, file creation and search, key-path
 * helpers, charset and revocation-reason lists, and the directory chooser. tumarcsp.home points to
 * a temporary folder for the whole class and is restored afterward. Each test gets a freshly
 * initialized TumarCSP that is destroyed when it ends. Failures are checked through a null or
 * false return plus getLastError, whose text follows the current locale: 0 is English, 1 is
 * Russian and 2 is Kazakh. The Kazakh texts are the Russian ones prefixed with "KZ ".
 */
package kz.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesAndInfoTest {

	/**
	 * As a ClassRule, one temporary folder serves every test, so files from one test stay visible
	 * to the others; each test therefore uses its own names.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File home;
	private static String oldHome;
	private TumarCSP csp;

	@BeforeClass
	public static void setHome() throws Exception {
		home = tmp.newFolder("home");
		// setProperty returns the previous value, which is kept so that restoreHome can put it
		// back, or clear the property if there was none.
		oldHome = System.setProperty("tumarcsp.home", home.getPath());
	}

	@AfterClass
	public static void restoreHome() {
		if (oldHome == null) {
			System.clearProperty("tumarcsp.home");
		} else {
			System.setProperty("tumarcsp.home", oldHome);
		}
	}

	@Before
	public void load() {
		csp = new TumarCSP();
		// init runs before every test, and unload calls destroy even when a test has already
		// called it.
		csp.init();
	}

	@After
	public void unload() {
		csp.destroy();
	}

	@Test
	public void providerStateAndLocales() {
		assertTrue(csp.isProviderLoaded());
		csp.destroy();
		assertFalse(csp.isProviderLoaded());
		// After destroy, the last error is the unknown-state text in the current locale; it is
		// still Russian because no locale has been set yet.
		assertEquals(TumarCSP.PROVIDER_STATES_DESCRIPTIONS_RU[TumarCSP.PROVIDER_UNKNOWN_STATE], csp.getLastError());
		assertTrue(csp.setAppletLocale(0));
		// While the provider is unloaded, getUserHomePath returns null and records the
		// unknown-state error, now in English.
		assertNull(csp.getUserHomePath());
		assertEquals(TumarCSP.PROVIDER_STATES_DESCRIPTIONS_EN[TumarCSP.PROVIDER_UNKNOWN_STATE], csp.getLastError());
		assertTrue(csp.setAppletLocale(2));
		assertFalse(csp.isProviderLoaded());
		assertEquals(TumarCSP.PROVIDER_STATES_DESCRIPTIONS_KZ[TumarCSP.PROVIDER_UNKNOWN_STATE], csp.getLastError());

		// Locale codes outside 0..2 return null and leave the locale unchanged, so this message is
		// still the Kazakh form; after switching to 1, the -1 case gives the plain Russian text.
		assertNull(csp.setAppletLocale(5));
		assertEquals("KZ Неверный тип локали. Недопустимый аргумент: 5", csp.getLastError());
		assertTrue(csp.setAppletLocale(1));
		assertNull(csp.setAppletLocale(-1));
		assertEquals("Неверный тип локали. Недопустимый аргумент: -1", csp.getLastError());
	}

	@Test
	public void errorsAreTranslatedPerLocale() throws Exception {
		// A path below an ordinary file cannot be created, because its parent would have to be a
		// directory.
		String underFile = new File(tmp.newFile("plain.txt"), "sub/new.txt").getPath();
		assertNull(csp.createFile(underFile));
		assertEquals("Не удалось создать файл: " + underFile, csp.getLastError());
		csp.setAppletLocale(0);
		assertNull(csp.createFile(underFile));
		assertEquals("Cannot create file: " + underFile, csp.getLastError());

		String missing = new File(tmp.getRoot(), "missing.bin").getPath();
		// In FILE_NAME mode the first argument is a path to read; a missing path and an unreadable
		// one give different messages.
		assertNull(csp.createPKCS7(missing, TumarCSP.FILE_NAME, null, null, null, true, null));
		assertEquals("File not found: " + missing, csp.getLastError());
		csp.setAppletLocale(2);
		assertNull(csp.createPKCS7(missing, TumarCSP.FILE_NAME, null, null, null, true, null));
		assertEquals("KZ Файл не найден: " + missing, csp.getLastError());
		// A directory exists but cannot be read as a file, so it gets the read error and not the
		// not-found error.
		assertNull(csp.createPKCS7(tmp.getRoot().getPath(), TumarCSP.FILE_NAME, null, null, null, true, null));
		assertEquals("KZ Не удалось прочитать файл: " + tmp.getRoot().getPath(), csp.getLastError());
		csp.setAppletLocale(1);
	}

	@Test
	public void createFileAndExists() {
		String path = new File(tmp.getRoot(), "made/deep/key.p12").getPath();
		// createFile also makes the missing parent folders, as the parent check shows. A second
		// call on an existing path returns false with an empty last error, so an existing file is
		// not treated as an error.
		assertFalse(csp.isFileExists(path));
		assertTrue(csp.createFile(path));
		assertTrue(csp.isFileExists(path));
		assertTrue(csp.isFileExists(new File(path).getParent()));
		assertFalse(csp.createFile(path));
		assertEquals("", csp.getLastError());
	}

	@Test
	public void keyPaths() {
		File keys = new File(home, "keys");
		assertFalse(keys.exists());
		// Asking for the default path creates home/keys as a side effect, which is why existence
		// is checked before and after.
		assertEquals(keys.getAbsolutePath(), csp.getDefaultFileaAbPath());
		assertTrue(keys.isDirectory());
		String userHome = System.getProperty("user.home");
		assertEquals(userHome, csp.getUserHomePath());
		// The second keys path is built from user.home, not from tumarcsp.home.
		assertEquals(new File(userHome, "keys").getAbsolutePath(), csp.getSecondKeysPath());
	}

	@Test
	public void findFiles() throws Exception {
		File root = tmp.newFolder("tree");
		String[] files = {"a/key.p12", "b/c/KEY.P12", "b/other.p12", "d/key.cer", "e/key", "f/key.p12/x.txt"};
		for (String name : files) {
			assertTrue(csp.createFile(new File(root, name).getPath()));
		}
		String r = root.getPath() + File.separator;
		// Name and extension compare without regard to case, so b/c/KEY.P12 matches. The results
		// are parent folders joined by the separator. f/key.p12 is a folder and is not matched,
		// and b/other.p12 is excluded by its name. With an empty name, b is added after its
		// subfolder c.
		assertEquals(r + "a;" + r + "b" + File.separator + "c", csp.findFileAndGetPaths(root.getPath(), "key", "p12", ";"));
		assertEquals(r + "a;" + r + "b" + File.separator + "c;" + r + "b", csp.findFileAndGetPaths(root.getPath(), "", "P12", ";"));
		// With an empty extension, key.cer and the extensionless key also match; the order is not
		// asserted, so the paths are compared as sets.
		assertEquals(new HashSet<String>(Arrays.asList(r + "a", r + "b" + File.separator + "c", r + "d", r + "e")),
				new HashSet<String>(Arrays.asList(csp.findFileAndGetPaths(root.getPath(), "key", "", ";").split(";"))));
		// A missing root gives an empty string, not null.
		assertEquals("", csp.findFileAndGetPaths(r + "nothing", "key", "p12", ";"));
	}

	@Test
	public void charsetsAndRevokeReasons() {
		List<String> charsets = Arrays.asList(csp.getAvailableCharsetNames(";").split(";"));
		// Only two well-known names are checked, because the full list depends on the JVM.
		assertTrue(charsets.contains("UTF-8"));
		assertTrue(charsets.contains("windows-1251"));

		// Mode 0 lists reason codes, and 7 is absent, as in X.509 CRLReason, where 7 is unused.
		// The two-argument form returns English names, the same as passing locale 0.
		assertEquals("0;1;2;3;4;5;6;8;9;10", csp.getRevokeReasons(0, ";"));
		assertEquals("0;1;2;3;4;5;6;8;9;10", csp.getRevokeReasons(0, 2, ";"));
		String en = csp.getRevokeReasons(1, ";");
		assertEquals(10, en.split(";").length);
		assertTrue(en.startsWith("Unspecified;Key compromise;CA compromise;"));
		assertEquals(en, csp.getRevokeReasons(1, 0, ";"));
		String ru = csp.getRevokeReasons(1, 1, ";");
		assertTrue(ru.startsWith("Причина не указана;Компрометация ключа;"));
		// The Kazakh list is the Russian one with "KZ " before every entry; here it is built by
		// prefixing the first entry and each entry after a separator.
		assertEquals("KZ " + ru.replace(";", ";KZ "), csp.getRevokeReasons(1, 2, ";"));

		// A bad mode or locale argument returns null and records a Russian message that names the
		// rejected value.
		assertNull(csp.getRevokeReasons(2, ";"));
		assertEquals("Недопустимый аргумент: 2", csp.getLastError());
		assertNull(csp.getRevokeReasons(1, 3, ";"));
		assertEquals("Недопустимый аргумент: 3", csp.getLastError());
	}

	@Test(timeout = 30000)
	public void selectDirectoryWithChooser() throws Exception {
		// The test is skipped without a display, because the chooser needs a real window.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File chosen = tmp.newFolder("chosen");
		// The answering thread is started before selectDirectory blocks on the dialog, and it
		// polls until a chooser shows.
		Thread approver = answerChooser(chosen);
		assertEquals(chosen.getAbsolutePath(), csp.selectDirectory());
		approver.join();
		Thread canceller = answerChooser(null);
		assertNull(csp.selectDirectory());
		// Cancelling returns null with an empty last error, so a cancel is not treated as an
		// error.
		assertEquals("", csp.getLastError());
		canceller.join();
	}

	// Waits for the shown chooser dialog, then picks folder, or cancels when folder is null
	private static Thread answerChooser(final File folder) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A one-element array lets the runnable on the event thread report back to the
				// polling loop.
				final boolean[] done = new boolean[1];
				while (!done[0]) {
					try {
						Thread.sleep(100);
						// invokeAndWait keeps all Swing access on the event thread, and it returns
						// only after the search, so the loop sees done as soon as it is set.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								for (Window window : Window.getWindows()) {
									JFileChooser chooser = window.isShowing() ? findChooser(window) : null;
									if (chooser != null) {
										if (folder == null) {
											chooser.cancelSelection();
										} else {
											chooser.setSelectedFile(folder);
											chooser.approveSelection();
										}
										done[0] = true;
										return;
									}
								}
							}
						});
					} catch (Exception e) {
						// Any failure, interruption included, ends the polling; the test then
						// fails through selectDirectory or through its timeout.
						return;
					}
				}
			}
		});
		// The thread is a daemon, so a thread that never finds a chooser cannot keep the JVM
		// alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static JFileChooser findChooser(Container container) {
		// Searches the component tree depth first and returns the first chooser found, or null.
		for (Component child : container.getComponents()) {
			if (child instanceof JFileChooser) {
				return (JFileChooser) child;
			}
			if (child instanceof Container) {
				JFileChooser found = findChooser((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
