/*
 * Thin layer over GammaCSP for key profiles: each method forwards to a static GammaCSP call and,
 * where a profile is named, returns its URL form through url. A caller therefore gets the same
 * prefixed string whether it passed a bare key or one that already has the prefix. No state is
 * kept between calls.
 */
package kz.prilano.functions;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import kz.prilano.jce.provider.GammaCSP;

public class ProfileFunctions {

	/**
	 * Adds GammaCSP.PROFILE_PREFIX only when it is missing, so an already prefixed key is not
	 * prefixed twice; a null key throws NullPointerException.
	 */
	private static String url(String key) {
		return key.startsWith(GammaCSP.PROFILE_PREFIX) ? key : GammaCSP.PROFILE_PREFIX + key;
	}

	/** The profile's URL; withVerify gives it only for a profile that exists and opens. */
	public String getProfileName(String key, boolean withVerify) throws IOException {
		// Without withVerify no lookup is made, so a URL comes back even for a profile that does
		// not exist.
		if (withVerify && !GammaCSP.profileOpens(key)) {
			throw new IOException("Profile not found: " + key);
		}
		return url(key);
	}

	public List<String> getProfiles() {
		return GammaCSP.getProfiles();
	}

	public String createProfile(String key, String dev, String user, String alias, String algOid, String certTemplate, int exchType, int signType) throws IOException {
		Properties settings = new Properties();
		// Null optional settings are stored as empty strings because Properties rejects null
		// values; alias has no such guard, so a null alias throws NullPointerException.
		settings.setProperty("dev", dev == null ? "" : dev);
		settings.setProperty("user", user == null ? "" : user);
		settings.setProperty("alias", alias);
		settings.setProperty("algOid", algOid == null ? "" : algOid);
		settings.setProperty("certTemplate", certTemplate == null ? "" : certTemplate);
		settings.setProperty("exchType", String.valueOf(exchType));
		settings.setProperty("signType", String.valueOf(signType));
		// This form creates the profile with an empty password.
		GammaCSP.createProfile(key, new char[0], settings);
		return url(key);
	}

	/** Makes profile key on device dev, flags being its password. */
	public String createProfile(String key, String dev, String flags, String algOid) throws IOException {
		Properties settings = new Properties();
		settings.setProperty("dev", dev == null ? "" : dev);
		settings.setProperty("algOid", algOid == null ? "" : algOid);
		// A null flags throws NullPointerException before anything is created.
		GammaCSP.createProfile(key, flags.toCharArray(), settings);
		return url(key);
	}

	public Boolean isProfileExists(String key) {
		return GammaCSP.profileExists(key);
	}
}
