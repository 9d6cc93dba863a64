package kz.prilano.functions;

import java.util.List;

public class ProfileFunctions {

	public String getProfileName(String key, boolean withVerify) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public List<String> getProfiles() {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public String createProfile(String key, String dev, String user, String alias, String algOid, String certTemplate, int exchType, int signType) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public String createProfile(String key, String dev, String flags, String algOid) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}

	public Boolean isProfileExists(String key) {
		throw new UnsupportedOperationException("Not implemented yet (issue 3)");
	}
}
