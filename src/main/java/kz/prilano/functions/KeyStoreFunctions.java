/*
 * Opens key stores of three types through Test2's loaders and reads keys and certificates from
 * them. Two static maps are shared by every instance and by PKCSFunctions. lastStores remembers,
 * per store type, the location and flags of the last successful open, so a later call with empty
 * flags reopens that store. activeAliases holds the alias chosen by setKeysActiveState, which
 * Store.resolve falls back to when no alias is given.
 */
package kz.prilano.functions;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;

import kz.prilano.Test2;
import kz.prilano.tumarcsp.params.StoreObjectParam;

public class KeyStoreFunctions {

	// per store type: the alias made active, and the location and password it was last opened with
	private static final Map<String, String> activeAliases = new HashMap<String, String>();
	/**
	 * Each value is {location, flags}, keyed by store type.
	 */
	private static final Map<String, String[]> lastStores = new HashMap<String, String[]>();

	/** An opened key store with the password its keys are read with. */
	static class Store {
		final KeyStore keyStore;
		final String type;
		/**
		 * This is the flags string the store was opened with; it is also the password for every
		 * key entry read or written through this Store.
		 */
		final String password;

		Store(KeyStore keyStore, String type, String password) {
			this.keyStore = keyStore;
			this.type = type;
			this.password = password;
		}

		/** The entry alias for an alias or subject DN; empty = the active key, else the newest. */
		String resolve(String alias) throws Exception {
			// A blank alias means the active key of this store type if it is still in the store;
			// otherwise it means the entry created last.
			if (alias == null || alias.trim().length() == 0) {
				alias = activeAliases.get(type);
				if (alias == null || !keyStore.containsAlias(alias)) {
					alias = null;
					Date newest = null;
					for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
						// The cast requires every element of aliases() to be a StoreObjectParam.
						// Its sn is the entry alias and its timeCreate the creation date.
						StoreObjectParam sop = (StoreObjectParam) e.nextElement();
						// The comparison is strict, so when two entries were created at the same
						// time the one enumerated first is kept.
						if (newest == null || sop.timeCreate.after(newest)) {
							newest = sop.timeCreate;
							alias = sop.sn;
						}
					}
					if (alias == null) {
						throw new KeyStoreException("Key not found: the key store is empty");
					}
				}
			}
			// A name that is not an entry alias is tried next as a subject DN through
			// Test2.getCertificate. When a certificate is found, that certificate's own alias is
			// returned.
			if (keyStore.containsAlias(alias)) {
				return alias;
			}
			try {
				Certificate certificate = Test2.getCertificate(alias, keyStore, password);
				if (certificate != null) {
					return keyStore.getCertificateAlias(certificate);
				}
			} catch (IllegalArgumentException e) {
				// not a DN either
			}
			throw new KeyStoreException("Key not found: " + alias);
		}

		PrivateKey getKey(String sn) throws Exception {
			PrivateKey key = (PrivateKey) keyStore.getKey(sn, password.toCharArray());
			// A null from getKey, for example for an entry without a key, becomes a "Key not
			// found" error that InfoFunctions can translate.
			if (key == null) {
				throw new KeyStoreException("Key not found: " + sn);
			}
			return key;
		}

		X509Certificate getCertificate(String sn) throws Exception {
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(sn);
			if (certificate == null) {
				throw new KeyStoreException("Certificate not found: " + sn);
			}
			return certificate;
		}
	}

	/**
	 * Opens the GAMMA key store dev (empty = PKS) from location with password flags, through
	 * Test2's loaders. Empty flags with an empty or the same location reopen the store of that
	 * type opened last.
	 */
	static Store openStore(String dev, String location, String flags) throws Exception {
		// A blank dev means PKS; surrounding spaces are trimmed, and type names are
		// case-sensitive.
		String type = dev == null || dev.trim().length() == 0 ? "PKS" : dev.trim();
		location = location == null ? "" : location;
		flags = flags == null ? "" : flags;
		String[] last = lastStores.get(type);
		// For example, after opening GKS at "/a" with "pw", a call with ("GKS", "", "") reuses
		// "/a" and "pw". A call with ("GKS", "/b", "") opens "/b" with empty flags, because the
		// location differs.
		if (flags.length() == 0 && last != null && (location.length() == 0 || location.equals(last[0]))) {
			location = last[0];
			flags = last[1];
		}
		KeyStore keyStore;
		if (type.equals("PKS")) {
			// The PKS loader takes no location or flags, but both are still recorded below.
			keyStore = Test2.loadKeyStore();
		} else if (type.equals("GKS")) {
			keyStore = Test2.loadKeyStore(location, flags);
		} else if (type.equals("PKCS12")) {
			keyStore = Test2.loadKeyStorep12(location, flags);
		} else {
			throw new IllegalArgumentException("Illegal argument: " + dev);
		}
		// The store is recorded only after a successful load, so a failed open keeps the previous
		// entry.
		lastStores.put(type, new String[]{location, flags});
		return new Store(keyStore, type, flags);
	}

	public void setKeysActiveState(String dev, String alias) throws Exception {
		// The active alias is resolved against the store of that type opened last; if none was
		// opened yet, empty location and flags are used.
		Store store = openStore(dev, "", "");
		// The choice is stored per type, not per location, so it also applies to other stores of
		// the same type.
		activeAliases.put(store.type, store.resolve(alias));
	}

	public byte[] getCertificate(String dev, String location, String flags) throws Exception {
		return getCertificate(dev, location, flags, false, "");
	}

	public byte[] getCertificate(String dev, String location, String flags, boolean checkDateFlag, String alias) throws Exception {
		Store store = openStore(dev, location, flags);
		X509Certificate certificate = store.getCertificate(store.resolve(alias));
		if (checkDateFlag) {
			// Validity is checked only when checkDateFlag asks for it.
			VerifyFunctions.checkValidity(certificate);
		}
		return certificate.getEncoded();
	}

	/** A line per entry (with useFullPackage, per certificate of its chain): 0 alias, 1 subject, 2 serial, 3 end of validity. */
	public List<String> getCertificatesInfo(String dev, String location, int index, String flags, boolean checkFlag, boolean useFullPackage) throws Exception {
		// The index is checked before any store is opened.
		if (index < 0 || index > 3) {
			throw new IllegalArgumentException("Illegal argument: " + index);
		}
		Store store = openStore(dev, location, flags);
		List<String> info = new ArrayList<String>();
		for (Enumeration e = store.keyStore.aliases(); e.hasMoreElements();) {
			String sn = ((StoreObjectParam) e.nextElement()).sn;
			Certificate[] chain = store.keyStore.getCertificateChain(sn);
			if (chain == null) {
				// An entry without a chain is treated as a one-certificate chain.
				// store.getCertificate throws when the entry has no certificate at all.
				chain = new Certificate[]{store.getCertificate(sn)};
			}
			if (checkFlag) {
				// Only the first certificate, the entry's own, is checked. An expired or
				// not-yet-valid entry is left out entirely, chain included.
				try {
					((X509Certificate) chain[0]).checkValidity();
				} catch (Exception invalid) {
					continue;
				}
			}
			// With useFullPackage there is one line per chain certificate, so index 0 repeats the
			// alias on each of them.
			for (int i = 0; i < (useFullPackage ? chain.length : 1); i++) {
				X509Certificate certificate = (X509Certificate) chain[i];
				switch (index) {
					case 0:
						info.add(sn);
						break;
					case 1:
						// The subject is formatted by Bouncy Castle's X500Name from the encoded
						// principal, in the RDN order of the encoding.
						info.add(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).toString());
						break;
					case 2:
						// Upper-case hex without leading zeros: serial 255 becomes "FF".
						info.add(certificate.getSerialNumber().toString(16).toUpperCase());
						break;
					default:
						// Date.toString, in the default time zone of the JVM.
						info.add(certificate.getNotAfter().toString());
				}
			}
		}
		return info;
	}
}
