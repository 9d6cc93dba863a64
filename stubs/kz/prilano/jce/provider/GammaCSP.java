/*
 * Stand-in for the native CSP's own state and facts: the folder its key stores live in (system
 * property tumarcsp.home), its profiles (an encrypted store file and a settings file each under
 * profiles/), its version, build, bitness and algorithm table.
 */
package kz.prilano.jce.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class GammaCSP {

	public static final String PROFILE_PREFIX = "profile://";

	/** The key store types: name, description. */
	public static final String[][] STORE_TYPES = new String[][]{
			{"PKS", "The CSP's own key store"},
			{"GKS", "A profile's key store"},
			{"PKCS12", "A key file"}
	};

	/** The algorithms: kind (1 signature, 2 digest), name, OID, parameter set name, its OID. */
	public static final String[][] ALGORITHMS = new String[][]{
			{"1", "ECGOST34310", GammaTechProvider.OID_SIGNATURE, "GostR3410-2001-CryptoPro-A", "1.2.643.2.2.35.1"},
			{"2", "GOST34311", GammaTechProvider.OID_DIGEST, "GostR3411-94-TestParamSet", "1.2.643.2.2.30.0"}
	};

	private GammaCSP() {
	}

	public static String getVersion() {
		return new GammaTechProvider().getVersionStr();
	}

	/** The build: that of the BouncyCastle library the stand-in runs on. */
	public static String getBuild() {
		return new org.bouncycastle.jce.provider.BouncyCastleProvider().getVersionStr();
	}

	public static int getBits() {
		return Integer.parseInt(System.getProperty("sun.arch.data.model", "64"));
	}

	public static File home() {
		File home = new File(System.getProperty("tumarcsp.home", System.getProperty("user.home") + File.separator + ".tumarcsp"));
		home.mkdirs();
		return home;
	}

	private static File profiles() {
		return new File(home(), "profiles");
	}

	private static String name(String profile) {
		String name = profile.startsWith(PROFILE_PREFIX) ? profile.substring(PROFILE_PREFIX.length()) : profile;
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
			throw new IllegalArgumentException("Illegal argument: " + profile);
		}
		return name;
	}

	/** The store file of a profile given by name or by its profile:// URL. */
	public static File profileFile(String profile) {
		return new File(profiles(), name(profile) + ".gks");
	}

	public static boolean profileExists(String profile) {
		try {
			return profileFile(profile).isFile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Whether the profile exists and its store file is readable as one. */
	public static boolean profileOpens(String profile) {
		try {
			return profileExists(profile) && GammaKeyStore.isStoreFile(Files.readAllBytes(profileFile(profile).toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	/** Creates an empty profile store protected by password, with its settings. */
	public static void createProfile(String profile, char[] password, Properties settings) throws IOException {
		File file = profileFile(profile);
		if (file.exists()) {
			throw new IOException("Profile already exists: " + profile);
		}
		file.getParentFile().mkdirs();
		new GammaKeyStore.GKS().save(file, password);
		OutputStream out = new FileOutputStream(new File(profiles(), name(profile) + ".properties"));
		try {
			settings.store(out, null);
		} finally {
			out.close();
		}
	}

	public static Properties getProfileSettings(String profile) throws IOException {
		Properties settings = new Properties();
		File file = new File(profiles(), name(profile) + ".properties");
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		}
		return settings;
	}

	/** The names of the profiles, sorted. */
	public static List<String> getProfiles() {
		List<String> names = new ArrayList<String>();
		String[] files = profiles().list();
		if (files != null) {
			for (String file : files) {
				if (file.endsWith(".gks")) {
					names.add(file.substring(0, file.length() - 4));
				}
			}
		}
		Collections.sort(names);
		return names;
	}
}
