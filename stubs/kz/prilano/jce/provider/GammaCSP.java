/*
 * Stand-in for the native CSP's own state: the folder its key stores live in (system property
 * tumarcsp.home) and its profiles, each an encrypted store file under profiles/.
 */
package kz.prilano.jce.provider;

import java.io.File;
import java.io.IOException;

public final class GammaCSP {

	public static final String PROFILE_PREFIX = "profile://";

	private GammaCSP() {
	}

	public static File home() {
		File home = new File(System.getProperty("tumarcsp.home", System.getProperty("user.home") + File.separator + ".tumarcsp"));
		home.mkdirs();
		return home;
	}

	/** The store file of a profile given by name or by its profile:// URL. */
	public static File profileFile(String profile) {
		String name = profile.startsWith(PROFILE_PREFIX) ? profile.substring(PROFILE_PREFIX.length()) : profile;
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
			throw new IllegalArgumentException("Bad profile name: " + profile);
		}
		return new File(new File(home(), "profiles"), name + ".gks");
	}

	public static boolean profileExists(String profile) {
		try {
			return profileFile(profile).isFile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Creates an empty profile store protected by password. */
	public static void createProfile(String profile, char[] password) throws IOException {
		File file = profileFile(profile);
		if (file.exists()) {
			throw new IOException("Profile already exists: " + profile);
		}
		file.getParentFile().mkdirs();
		new GammaKeyStore.GKS().save(file, password);
	}
}
