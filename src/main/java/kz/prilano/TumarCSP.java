/*
 * Exposes signing, verification, key-store, profile, time-stamp and certificate-status operations
 * as string-in, string-out calls over a set of helper objects. Most public methods follow one
 * path: check the shared static provider state through isProviderLoaded, clear lastError, convert
 * Base64 text or files to bytes, delegate to a helper, and Base64-encode the result. Any Throwable
 * is turned by createMessage into a localized message in lastError, and the method returns null or
 * false. init must run loadProvider before any delegating call can succeed. Certificate status
 * chains local checks, an OCSP exchange over the network sender and a CRL download over HTTP(S).
 */
package kz.prilano;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import kz.prilano.file.FileFinder;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.functions.CSPInfoFunctions;
import kz.prilano.functions.InfoFunctions;
import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.OCSPFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.ProfileFunctions;
import kz.prilano.functions.SignatureFunctions;
import kz.prilano.functions.TSPFunctions;
import kz.prilano.functions.VerifyFunctions;
import kz.prilano.functions.XMLFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.X509CRLParser;
import kz.prilano.network.request.NetworkData;
import kz.prilano.network.request.NetworkRequest;
import kz.prilano.network.sender.NetworkSender;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;
import kz.prilano.xmldsig.JCPXMLDSigInit;

/**
 * One instance owns its helper objects, its locale and its lastError, while provider state and the
 * two embedded certificates are static and shared by every instance.
 */
public class TumarCSP {
	/**
	 * Holds the provider instance registered with Security by loadProvider; unloadProvider sets it
	 * back to null.
	 */
	private static GammaTechProvider gammaTechProvider = null;
	/**
	 * Passed as the request type to createLDAPRequest when sendTspRequest sends a time-stamp
	 * request.
	 */
	public static String TSP_REQUEST = "1.3.6.1.4.1.6801.11.1.2";
	/**
	 * Passed as the request type to createLDAPRequest by sendOcspRequest, getCAUrl and
	 * getCertificateStatus.
	 */
	public static String OCSP_REQUEST = "1.3.6.1.4.1.6801.11.1.1";

	private static final long serialVersionUID = -5658473811816316822L;

	/**
	 * Must be called before any other operation, because providerState starts as
	 * PROVIDER_UNKNOWN_STATE and isProviderLoaded rejects every state but PROVIDER_LOADED.
	 */
	public void init() {
		System.out.println("Applet loading...");
		loadProvider();
		System.out.println("Applet loaded");
	}

	/**
	 * After this call providerState is PROVIDER_UNKNOWN_STATE, so every delegating method returns
	 * null or false until init runs again.
	 */
	public void destroy() {
		System.out.println("Applet unloading...");
		unloadProvider();
		System.out.println("Applet unloaded");
	}

	/**
	 * The state check means a second call while loaded does not register another provider
	 * instance. On any Throwable the state becomes PROVIDER_NOT_LOADED, which selects the
	 * description telling the user to check the installation and library path.
	 */
	private static void loadProvider() {
		try {
			// providerState is an Integer, and equals autoboxes the int constant, so the
			// comparison is by value.
			if (!providerState.equals(PROVIDER_LOADED)) {
				gammaTechProvider = new GammaTechProvider();
				Security.addProvider(gammaTechProvider);
				JCPXMLDSigInit.init();
				// Set only after both registration and XML signature initialisation succeed; if
				// JCPXMLDSigInit.init throws, the catch sets PROVIDER_NOT_LOADED instead.
				providerState = PROVIDER_LOADED;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			providerState = PROVIDER_NOT_LOADED;
		}
	}

	/**
	 * Removes the provider by its registered name and leaves the state as PROVIDER_UNKNOWN_STATE
	 * whatever it was before, including PROVIDER_NOT_LOADED.
	 */
	private static void unloadProvider() {
		try {
			if (providerState.equals(PROVIDER_LOADED)) {
				Security.removeProvider(GammaTechProvider.PROVIDER_NAME);
				gammaTechProvider = null;
				providerState = PROVIDER_UNKNOWN_STATE;
			}
			providerState = PROVIDER_UNKNOWN_STATE;
		} catch (Throwable t) {
			t.printStackTrace();
			providerState = PROVIDER_UNKNOWN_STATE;
		}
	}

	/**
	 * Selector PROVIDER_STATE returns the Integer state itself, and PROVIDER_STATE_DESCRIPTION
	 * uses the state code as an index into the locale's description array. For example, state 2
	 * with locale 1 returns PROVIDER_STATES_DESCRIPTIONS_RU[2], the Russian unknown-state text. An
	 * unknown locale or selector throws, and isProviderLoaded catches it.
	 */
	private Object getProviderLoadInformation(int objectVariantIndex, int locale) throws Exception {
		switch (objectVariantIndex) {
			case PROVIDER_STATE:
				return providerState;
			case PROVIDER_STATE_DESCRIPTION:
				switch (locale) {
					case 0:
						return PROVIDER_STATES_DESCRIPTIONS_EN[providerState];
					case 1:
						return PROVIDER_STATES_DESCRIPTIONS_RU[providerState];
					case 2:
						return PROVIDER_STATES_DESCRIPTIONS_KZ[providerState];
					default:
						throw new IllegalArgumentException("Wrong locale type. Illegal argument: " + locale);
				}
			default:
				throw new Exception("Provider state bad param: " + objectVariantIndex);
		}
	}

	/**
	 * Per-instance error text read through getLastError. Delegating methods reset it to "" only
	 * after the provider check, so a provider-state message set by isProviderLoaded survives a
	 * rejected call.
	 */
	private String lastError = "";
	private ProfileFunctions profileFunctions = null;
	private PKCSFunctions pkcsFunctions = null;
	private FileSystemFunctions fileSystemFunctions = null;
	private FileFinder fileFinder = null;
	private XMLFunctions xmlFunctions = null;
	private TSPFunctions tspFunctions = null;
	private OCSPFunctions ocspFunctions = null;
	private KeyStoreFunctions keyStoreFunctions = null;
	private VerifyFunctions verifyFunctions = null;
	private CSPInfoFunctions cspInfoFunctions = null;
	private InfoFunctions infoFunctions = null;
	private SignatureFunctions signatureFunctions = null;

	/**
	 * The three state codes 0, 1 and 2 double as indexes into the PROVIDER_STATES_DESCRIPTIONS
	 * arrays, so the constants and the array order must stay aligned.
	 */
	public static final int PROVIDER_NOT_LOADED = 0;

	public static final int PROVIDER_LOADED = 1;

	public static final int PROVIDER_UNKNOWN_STATE = 2;

	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_EN = "TumarCSP provider is not loaded in applet. Please, verify that TumarCSP provider is installed on your operating system and verify that TumarCSP provider setted in the environment variable PATH(for Windows), LD_LIBRARY_PATH(for *nix), LD_LIBRARY_PATH_64(for *nix), SHLIB_PATH(for *nix)";

	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP не был загружен апплетом. Пожалуйста, проверьте что криптопровайдер TumarCSP установлен в вашей операционной системе, и что путь к нему прописан в переменной окружения PATH(для Windows), LD_LIBRARY_PATH(для *nix), LD_LIBRARY_PATH_64(для *nix), SHLIB_PATH(для *nix)";

	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_KZ = "KZ Криптопровайдер TumarCSP не был загружен апплетом. Пожалуйста, проверьте что криптопровайдер TumarCSP установлен в вашей операционной системе, и что путь к нему прописан в переменной окружения PATH(для Windows), LD_LIBRARY_PATH(для *nix), LD_LIBRARY_PATH_64(для *nix), SHLIB_PATH(для *nix)";

	private static final String PROVIDER_LOADED_DESCRIPTION_EN = "TumarCSP provider loaded";

	private static final String PROVIDER_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP загружен";

	private static final String PROVIDER_LOADED_DESCRIPTION_KZ = "KZ Криптопровайдер TumarCSP загружен";

	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN = "TumarCSP Provider state is unknown. Please, try to load TumarCSP provider.";

	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU = "Состояние криптопровайдера TumarCSP неизвестно. Пожалуйста, попробуйте загрузить криптопровайдер TumarCSP";

	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ = "KZ Состояние криптопровайдера TumarCSP неизвестно. Пожалуйста, попробуйте загрузить криптопровайдер TumarCSP";

	/**
	 * Indexed by state code: position 0 is not loaded, 1 is loaded, 2 is unknown. The RU and KZ
	 * arrays follow the same order.
	 */
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_EN = new String[]{
			PROVIDER_NOT_LOADED_DESCRIPTION_EN, PROVIDER_LOADED_DESCRIPTION_EN, PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN
	};

	public static final String[] PROVIDER_STATES_DESCRIPTIONS_RU = new String[]{
			PROVIDER_NOT_LOADED_DESCRIPTION_RU, PROVIDER_LOADED_DESCRIPTION_RU, PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU
	};

	public static final String[] PROVIDER_STATES_DESCRIPTIONS_KZ = new String[]{
			PROVIDER_NOT_LOADED_DESCRIPTION_KZ, PROVIDER_LOADED_DESCRIPTION_KZ, PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ,
	};

	/**
	 * Public, static and mutable, so it is shared by all instances and changed only through
	 * loadProvider and unloadProvider in the shown code.
	 */
	public static Integer providerState = PROVIDER_UNKNOWN_STATE;

	/**
	 * Selectors for getProviderLoadInformation.
	 */
	public static final int PROVIDER_STATE = 0;

	public static final int PROVIDER_STATE_DESCRIPTION = 1;

	/**
	 * dataType codes: STRING means the argument holds the content itself, and FILE_NAME means it
	 * is a path whose bytes fileSystemFunctions.readData supplies.
	 */
	public static final int STRING = 0;

	public static final int FILE_NAME = 1;

	/**
	 * Locale index: 0 English, 1 Russian, 2 Kazakh, matching the switch in
	 * getProviderLoadInformation. It also selects the language createMessage asks for.
	 */
	private int appletLocale = 1;

	/**
	 * Only creates helpers; the provider is loaded separately by init.
	 */
	public TumarCSP() {
		profileFunctions = new ProfileFunctions();
		pkcsFunctions = new PKCSFunctions();
		fileSystemFunctions = new FileSystemFunctions();
		xmlFunctions = new XMLFunctions();
		tspFunctions = new TSPFunctions();
		ocspFunctions = new OCSPFunctions();
		keyStoreFunctions = new KeyStoreFunctions();
		verifyFunctions = new VerifyFunctions();
		cspInfoFunctions = new CSPInfoFunctions();
		infoFunctions = new InfoFunctions();
		signatureFunctions = new SignatureFunctions();
		fileFinder = new FileFinder();
	}

	/**
	 * On a state other than PROVIDER_LOADED it stores the localized description in lastError,
	 * passed through getReadableInfo when that works and raw otherwise, and returns false. It
	 * never clears lastError on success; each caller does that itself.
	 */
	public Boolean isProviderLoaded() {
		try {
			// The cast is valid because selector PROVIDER_STATE returns providerState itself.
			if (!((Integer) getProviderLoadInformation(PROVIDER_STATE, appletLocale)).equals(PROVIDER_LOADED)) {
				try {
					lastError = infoFunctions.getReadableInfo((String) getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale), appletLocale);
				} catch (Exception e1) {
					lastError = (String) getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale);
				}
				return false;
			}
		} catch (Throwable t) {
			createMessage(t);
			return false;
		}
		return true;
	}

	public String getProfileName(String key, boolean withVerify) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			// Cleared after the provider check so that a provider-state message written by
			// isProviderLoaded is not wiped.
			lastError = "";
			return profileFunctions.getProfileName(key, withVerify);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Logs each argument before delegating key generation and PKCS#10 creation.
	 */
	public String genKeyAndGetPKCS10(String dn, String certTemplate, String profile, String alias, String flags, String dev, String password) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			System.out.println("dn: " + dn);
			System.out.println("certTemplate: " + certTemplate);
			System.out.println("profile: " + profile);
			System.out.println("algOid: " + flags);
			System.out.println("dev: " + dev);
			// A non-empty password is printed as asterisks; null or empty is printed as is, so the
			// log shows only whether one was given.
			System.out.println("param: " + (password == null || password.length() == 0 ? password : "********"));
			return pkcsFunctions.genKeyAndGetPKCS10(dn, certTemplate, profile, alias, flags, dev, password);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Joins profile names with delimiter and then removes the trailing one. For example, ["a","b"]
	 * with ";" builds "a;b;" of length 5, and setLength(4) gives "a;b". An empty list gives "".
	 */
	public String getProfileNames(String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> keys = profileFunctions.getProfiles();
			StringBuffer buffer = new StringBuffer();
			for (String key : keys) {
				buffer.append(key).append(delimiter);
			}
			// Skips the trim when nothing was appended, which would otherwise set a negative
			// length.
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * A null alias becomes "" before it reaches profileFunctions; the other arguments pass
	 * unchanged.
	 */
	public String createProfile(String key, String dev, String user, String alias, String algOid, String certTemplate, int exchType, int signType) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			if (alias == null) {
				alias = "";
			}
			System.out.println("name: " + key);
			System.out.println("dev: " + dev);
			System.out.println("user: " + user);
			System.out.println("param: " + algOid);
			System.out.println("cont: " + certTemplate);
			System.out.println("algExch: " + exchType);
			System.out.println("algSign: " + signType);
			return profileFunctions.createProfile(key, dev, user, alias, algOid, certTemplate, exchType, signType);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * A null flags value becomes ""; this overload delegates to the four-argument createProfile.
	 */
	public String createProfile(String key, String dev, String flags, String algOid) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			if (flags == null) {
				flags = "";
			}
			System.out.println("name: " + key);
			System.out.println("dev: " + dev);
			System.out.println("param: " + algOid);
			lastError = "";
			return profileFunctions.createProfile(key, dev, flags, algOid);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns null, not false, when the provider is missing or the lookup throws, so callers can
	 * tell failure from absence.
	 */
	public Boolean isProfileExists(String key) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return profileFunctions.isProfileExists(key);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Like the other file methods, it needs the loaded provider even though it only touches the
	 * file system.
	 */
	public Boolean createFile(String filePath) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.createFile(filePath);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns the keys path reported by fileSystemFunctions.getKeysPath.
	 */
	public String getDefaultFileaAbPath() {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.getKeysPath();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String getUserHomePath() {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.getUserHomePath();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String getSecondKeysPath() {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.getSecondKeysPath();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Decodes the Base64 text and passes a fixed index of 26. Because the return type is
	 * primitive, a failure and a false import result both return false.
	 */
	public boolean importPKCS7(String exchangePart, String dev, String alias) {
		try {
			if (!isProviderLoaded()) {
				return false;
			}
			lastError = "";
			return pkcsFunctions.importPKCS7(Base64.decode(exchangePart.getBytes()), dev, alias, 26);
		} catch (Throwable t) {
			createMessage(t);
			return false;
		}
	}

	/**
	 * Same as the overload above with a caller-chosen index; the Boolean result is null on
	 * failure, so it differs from a false import result.
	 */
	public Boolean importPKCS7(String exchangePart, String dev, String alias, int index) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return pkcsFunctions.importPKCS7(Base64.decode(exchangePart.getBytes()), dev, alias, index);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * true only means setKeysActiveState did not throw; a failure returns null with lastError set.
	 */
	public Boolean setKeysActiveState(String dev, String alias) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			keyStoreFunctions.setKeysActiveState(dev, alias);
			return true;
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Turns data into bytes by dataType, signs through pkcsFunctions and returns Base64 text. For
	 * example, dataType FILE_NAME with "doc.txt" reads that file's bytes. Any other dataType
	 * throws IllegalArgumentException, which the catch turns into null plus lastError.
	 */
	public String createPKCS7(String data, int dataType, String charsetName, String location, boolean encode, String alias, String dev, String flags, boolean checkDateFlag) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] dataInBytes = null;
			switch (dataType) {
				case STRING: {
					// trim makes a blank name like "  " count as missing, and getBytes() then uses
					// the platform default charset.
					if (charsetName == null || charsetName.trim().equals("")) {
						dataInBytes = data.getBytes();
					} else {
						dataInBytes = data.getBytes(charsetName);
					}
					break;
				}
				case FILE_NAME: {
					dataInBytes = fileSystemFunctions.readData(data);
					break;
				}
				default:
					throw new IllegalArgumentException("Illegal argument: " + dataType);
			}
			byte[] pkcs7 = pkcsFunctions.createPKCS7(dataInBytes, location, encode, alias, dev, flags, checkDateFlag);
			return new String(Base64.encode(pkcs7));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/*
	 * Works with CMS messages.
	 */
	public String signString(String data, String location, String alias, String dev, String flags, boolean checkDateFlag) {
		// Always encodes the string with the platform default charset and passes true for encode.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] pkcs7 = pkcsFunctions.createPKCS7(data.getBytes(), location, true, alias, dev, flags, checkDateFlag);
			return new String(Base64.encode(pkcs7));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Takes dev before alias, unlike the nine-argument overload, and calls the createPKCS7 variant
	 * that has no flags or date check.
	 */
	public String createPKCS7(String message, int dataType, String location, String dev, String alias, boolean encode, String charsetName) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] dataInBytes = null;
			switch (dataType) {
				case STRING: {
					if (charsetName == null || charsetName.trim().equals("")) {
						dataInBytes = message.getBytes();
					} else {
						dataInBytes = message.getBytes(charsetName);
					}
					break;
				}
				case FILE_NAME: {
					dataInBytes = fileSystemFunctions.readData(message);
					break;
				}
				default:
					throw new IllegalArgumentException("Illegal argument: " + dataType);
			}
			byte[] pkcs7 = pkcsFunctions.createPKCS7(dataInBytes, location, dev, alias, encode);
			return new String(Base64.encode(pkcs7));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/*
	 * Works with CMS messages.
	 */
	public String verifyString(String message, String attachedMessage) {
		// Returns the verification result as the text "true" or "false" rather than a Boolean.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] verifiedData = null;
			// A null message leaves verifiedData null, and pkcsFunctions.verifyPKCS7 then gets no
			// separate data, only the decoded signed message.
			if (message != null) {
				verifiedData = message.getBytes();
			}
			return pkcsFunctions.verifyPKCS7(verifiedData, Base64.decode(attachedMessage.getBytes())).toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Only the data side takes a charset; attachedData is always Base64-decoded from its
	 * platform-default bytes.
	 */
	public Boolean verifyPKCS7(String verifiedData, String attachedData, String charsetName) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] verifiedDataInBytes = null;
			if (verifiedData != null) {
				if (charsetName == null || charsetName.trim().equals("")) {
					verifiedDataInBytes = verifiedData.getBytes();
				} else {
					verifiedDataInBytes = verifiedData.getBytes(charsetName);
				}
			}
			byte[] verifiedPKCS7 = Base64.decode(attachedData.getBytes());
			return pkcsFunctions.verifyPKCS7(verifiedDataInBytes, verifiedPKCS7);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Each side is read by its own type. A STRING signed message is Base64-decoded, while a
	 * FILE_NAME one is read as raw bytes without decoding. A null argument on either side stays
	 * null.
	 */
	public Boolean verifyPKCS7(String verifiedData, int dataType, String attachedData, int attachedDataType, String charsetName) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] verifiedDataInBytes = null;
			if (verifiedData != null) {
				switch (dataType) {
					case STRING: {
						if (charsetName == null || charsetName.trim().equals("")) {
							verifiedDataInBytes = verifiedData.getBytes();
						} else {
							verifiedDataInBytes = verifiedData.getBytes(charsetName);
						}
						break;
					}
					case FILE_NAME: {
						verifiedDataInBytes = fileSystemFunctions.readData(verifiedData);
						break;
					}
					default:
						throw new IllegalArgumentException("Data. Illegal argument: " + dataType);
				}
			}
			byte[] verifiedPKCS7 = null;
			if (attachedData != null) {
				switch (attachedDataType) {
					case STRING: {
						verifiedPKCS7 = Base64.decode(attachedData.getBytes());
						break;
					}
					case FILE_NAME: {
						verifiedPKCS7 = fileSystemFunctions.readData(attachedData);
						break;
					}
					default:
						throw new IllegalArgumentException("Signed data. Illegal argument: " + attachedData);
				}
			}
			return pkcsFunctions.verifyPKCS7(verifiedDataInBytes, verifiedPKCS7);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Passes every argument to xmlFunctions.signXmlDS, including the charset and the date-check
	 * flag.
	 */
	public String createXMLDSig(String xmlData, String charsetName, String location, boolean checkDateFlag, String alias, String flags, String dev) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return xmlFunctions.signXmlDS(xmlData, charsetName, location, checkDateFlag, alias, flags, dev);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Fixes the charset to UTF-8 and checkDateFlag to true.
	 */
	public String signXmlDS(String xmlData, String location, String alias, String flags, String dev) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return xmlFunctions.signXmlDS(xmlData, "UTF-8", location, true, alias, flags, dev);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * For STRING the XML is used as given, and charsetName only affects how file bytes are
	 * decoded; in both cases it is also passed to the five-argument signXmlDS, which takes no dev
	 * or date flag.
	 */
	public String createXMLDSig(String data, int dataType, String charsetName, String location, String alias, String flags) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			String xmlData = null;
			switch (dataType) {
				case STRING: {
					xmlData = data;
					break;
				}
				case FILE_NAME: {
					byte[] bytes = fileSystemFunctions.readData(data);
					if (charsetName == null || charsetName.trim().equals("")) {
						xmlData = new String(bytes);
					} else {
						xmlData = new String(bytes, charsetName);
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Illegal argument: " + dataType);
			}
			return xmlFunctions.signXmlDS(xmlData, charsetName, location, alias, flags);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns the certificate bytes from keyStoreFunctions as Base64 text.
	 */
	public String getCertificate(String dev, String location, String flags) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] certificate = keyStoreFunctions.getCertificate(dev, location, flags);
			return new String(Base64.encode(certificate));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Same as above, with the date check and alias passed through.
	 */
	public String getCertificate(String dev, String location, String flags, boolean checkDateFlag, String alias) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] certificate = keyStoreFunctions.getCertificate(dev, location, flags, checkDateFlag, alias);
			return new String(Base64.encode(certificate));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}
	/**
	 * This method returns the Base64-encoded certificate from the key store
	 * @param dev - key store device
	 * @param location - location where place key
	 * @param flags - authorize flags (if Activekey uses short flags - PIN, else long - device dependence)
	 * @param alias - key alias
	 * @return certificate
	 * */
	public String getCertificate(String dev, String location, String flags, String alias) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			// Calls the five-argument key-store lookup with checkDateFlag fixed to true.
			return new String(Base64.encode(keyStoreFunctions.getCertificate(dev, location, flags, true, alias)));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Fixes the charset to UTF-8; verifyXMLDSig lets the caller choose it.
	 */
	public Boolean verifyXmlDS(String xmlDocument) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return xmlFunctions.verifyXmlDS(xmlDocument, "UTF-8");
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public Boolean verifyXMLDSig(String xmlDocument, String charsetName) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return xmlFunctions.verifyXmlDS(xmlDocument, charsetName);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Decodes the Base64 signed message, extracts the certificate and returns it Base64-encoded
	 * again.
	 */
	public String getCertificateFromPKCS7(String pkcs7) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] certificateBytes = pkcsFunctions.getCertificateFromPKCS7(Base64.decode(pkcs7.getBytes()));
			return new String(Base64.encode(certificateBytes));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Extracts the signing certificate assuming UTF-8; getCertificateFromXMLDSig takes the
	 * charset.
	 */
	public String getCertificateFromXmlDs(String xmlDs) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] certificateBytes = xmlFunctions.getCertificateFromXmlDs(xmlDs, "UTF-8");
			return new String(Base64.encode(certificateBytes));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String getCertificateFromXMLDSig(String xmlDs, String charsetName) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] certificateBytes = xmlFunctions.getCertificateFromXmlDs(xmlDs, charsetName);
			return new String(Base64.encode(certificateBytes));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * This method check users certificate
	 * @param verifiedCertificate - certificate to verify
	 * @param caCertificate - CA certificate 
	 * @return check result
	 * */
	public Boolean verifyCertificate(String verifiedCertificate, String caCertificate) {
		// Both certificates are passed as the bytes of their text, not Base64-decoded;
		// checkCertificateSign receives them in that form.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return verifyFunctions.checkCertificateSign(verifiedCertificate.getBytes(), caCertificate.getBytes());
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Runs without the provider check, leaves lastError alone and lets exceptions reach the
	 * caller. The certificate is parsed through the standard X.509 CertificateFactory only when
	 * infoVariant is non-null. The accepted variants are "dn", "alg", "algoid", "type" and "ku";
	 * any other value, or null, returns null.
	 */
	public String getCertificateInfo(String base64Certificate, String infoVariant) throws Exception {
		if (infoVariant != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(base64Certificate.getBytes()));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
			if ("dn".equals(infoVariant)) {
				return cert.getSubjectDN().getName();
			}
			if ("alg".equals(infoVariant)) {
				return cert.getSigAlgName();
			}
			if ("algoid".equals(infoVariant)) {
				return cert.getSigAlgOID();
			}
			if ("type".equals(infoVariant)) {
				return cert.getType();
			}
			if ("ku".equals(infoVariant)) {
				// Joins the key usage flags with commas. For example, [true,false,true] builds
				// ",true,false,true", and substring(1) gives "true,false,true". An absent or empty
				// array gives "".
				boolean[] keyUsages = cert.getKeyUsage();
				StringBuilder keyUsageBuilder = new StringBuilder();
				// certificates without the key usage extension give no array
				if (keyUsages != null) {
					for (boolean keyUsage : keyUsages) {
						keyUsageBuilder.append(",").append(keyUsage);
					}
				}
				if (keyUsageBuilder.length() > 0) {
					return keyUsageBuilder.substring(1);
				}
				return "";
			}
		}
		return null;
	}

	public String getTumarCSPVersion() {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return cspInfoFunctions.getTumarCSPVersion();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Joins the strings from cspInfoFunctions with delimiter, removing the trailing delimiter the
	 * same way getProfileNames does.
	 */
	public String getAlgorithmsInfo(int infoVariantIndex, int param, int algToSearchBy, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> algs = cspInfoFunctions.getAlgorithmsInfo(infoVariantIndex, param, algToSearchBy);
			StringBuffer buffer = new StringBuffer();
			for (String algorithm : algs) {
				buffer.append(algorithm).append(delimiter);
			}
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	@Deprecated
	public String getRevokeReasons(int infoVariantIndex, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> reasons = infoFunctions.getRevokeReasons(infoVariantIndex);
			StringBuffer buffer = new StringBuffer();
			for (String reason : reasons) {
				buffer.append(reason).append(delimiter);
			}
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Passes infoLocale straight to infoFunctions and joins the reasons with delimiter.
	 */
	public String getRevokeReasons(int infoVariantIndex, int infoLocale, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> reasons = infoFunctions.getRevokeReasons(infoVariantIndex, infoLocale);
			StringBuffer buffer = new StringBuffer();
			for (String reason : reasons) {
				buffer.append(reason).append(delimiter);
			}
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Joins the CSP information list with delimiter.
	 */
	public String getCspInfo(int typeIndex, int infoVariantIndex, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> info = cspInfoFunctions.getCspInfo(typeIndex, infoVariantIndex);
			StringBuffer buffer = new StringBuffer();
			for (String i : info) {
				buffer.append(i).append(delimiter);
			}
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Each of the three overloads returns the revocation PKCS#7 from pkcsFunctions as Base64 text.
	 */
	public String createRevCertRequest(String dev, String location, String flags, String comment, String algOid, String keyType, int typeForHashing) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytesToEncode = pkcsFunctions.createRevCertPKCS7(dev, location, flags, comment, algOid, keyType, typeForHashing);
			return new String(Base64.encode(bytesToEncode));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * The comment is turned into bytes with the platform default charset.
	 */
	public String createRevCertRequest(String dev, String location, String flags, String comment, int serial) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytesToEncode = pkcsFunctions.createRevCertPKCS7(dev, location, flags, comment.getBytes(), serial);
			return new String(Base64.encode(bytesToEncode));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String createRevCertRequest(String dev, String location, String flags, int serial) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytesToEncode = pkcsFunctions.createRevCertPKCS7(dev, location, flags, serial);
			return new String(Base64.encode(bytesToEncode));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns "" after a call that succeeded past the provider check, otherwise the message of the
	 * latest failure on this instance.
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * Joins the certificate descriptions from keyStoreFunctions with delimiter.
	 */
	public String getCertificatesInfo(String dev, String location, int index, String flags, boolean checkFlag, boolean useFullPackage, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			List<String> certificatesInfo = keyStoreFunctions.getCertificatesInfo(dev, location, index, flags, checkFlag, useFullPackage);
			StringBuffer buffer = new StringBuffer();
			for (String item : certificatesInfo) {
				buffer.append(item).append(delimiter);
			}
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - delimiter.length());
			}
			return buffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Return build of Tumar CSP.
	 * */
	public String getTumarCspBuild() {
		// Delegates to cspInfoFunctions.getTumarCspBuild.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return cspInfoFunctions.getTumarCspBuild();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Return bit of Tumar CSP.
	 * */
	public Integer getTumarCspBit() {
		// Delegates to cspInfoFunctions.getTumarCspBit; the result is null on failure.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return cspInfoFunctions.getTumarCspBit();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/*
	 * Return ocsp request
	 */
	public String createOcspRequest(String certificate, String namePart, String delimiter) {
		// Passes the certificate's text bytes, a fixed 1 and the caller's delimiter, and
		// Base64-encodes the DER form of the request. getCertificateStatus passes "UTF-8" as the
		// delimiter.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytesToEncode = ocspFunctions.createRequest(certificate.getBytes(), 1, namePart, delimiter).getDEREncoded();
			return new String(Base64.encode(bytesToEncode));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Decodes the Base64 request and sends it through the LDAP sender with type OCSP_REQUEST, no
	 * authentication and empty credentials.
	 */
	public String sendOcspRequest(String request, String url) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			NetworkSender sender = new NetworkSender();
			NetworkData result = sender.sendLDAPRequest(sender.createLDAPRequest(Base64.decode(request.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", ""));
			// No response gives null while lastError stays "", unlike a thrown error, which sets
			// it.
			if (result == null) {
				return null;
			}
			byte[] data = result.getData();
			return new String(Base64.encode(data));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns the status code parsed from the decoded response; getCertificateStatus treats 0 as
	 * good.
	 */
	public Integer getOCSPStatus(String ocspResponse) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return ocspFunctions.getOCSPStatus(Base64.decode(ocspResponse.getBytes()));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String getCAUrl(final String urls, final String ldapPort) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				if (!isProviderLoaded()) {
					return "";
				}
				lastError = "";
				// StringTokenizer skips empty tokens, so "a;;b" probes only a and b.
				StringTokenizer st = new StringTokenizer(urls, ";");
				while (st.hasMoreTokens()) {
					String current = st.nextToken();
					try {
						NetworkSender sender = new NetworkSender();
						if (sender.checkLDAPConnection(sender.createLDAPRequest(null, OCSP_REQUEST, NetworkRequest.AUTH_NONE, "ldap://" + current + ":" + ldapPort, "", ""))) {
							return current;
						}
					} catch (Exception e) {
					}
				}
				return "";
			}
		});
	}

	/**
	 * Runs the checks in a fixed order and returns the code of the first failure as a string,
	 * using the code list in the comments below. Once the local checks pass, OCSP status 0 returns
	 * "0". Otherwise the CRLs are read: a listed serial gives "7", and any download or parse error
	 * gives "6". With no listing the result is "8" if there was no OCSP response and "0" if the
	 * response had a nonzero status.
	 */
	public String getCertificateStatus(final String certificate, final String namePart, final String ocspUrl, final String crlUrl) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					if (!isProviderLoaded()) {
						return null;
					}
					lastError = "";
					//1 - срок действия не наступил
					//2 - срок действия закончен
					//3 - сертификат не является ГОСТоВским
					//4 - сертификат не является сертификатом подписи с необратимостью
					//5 - сертификат некорректный ненадежный
					//6 - не удалось загрузиться СОС
					//7 - сертификат отозван (в списке)
					//8 - не удалось получить OCSP ответ
					try {
						// Only the two date exceptions map to codes here; any other exception
						// reaches the outer catch and gives null.
						verifyFunctions.checkCertificateValidity(certificate.getBytes());
					} catch (CertificateNotYetValidException e) {
						return "1";
					} catch (CertificateExpiredException e) {
						return "2";
					}
					if (!verifyFunctions.checkCertificateIsGost(certificate.getBytes())) {
						return "3";
					}
					if (!verifyFunctions.checkCertificateIsForDSAndNonRepudiatiopn(certificate.getBytes())) {
						return "4";
					}
					try {
						// The certificate is checked against the static rootCert, and a throw
						// counts the same as a failed check.
						if (!verifyFunctions.checkCertificateSign(certificate.getBytes(), rootCert.getBytes())) {
							return "5";
						}
					} catch (Exception e1) {
						return "5";
					}
					// createOcspRequest does its own provider check and returns null on failure,
					// writing lastError.
					String ocspReq = createOcspRequest(certificate, namePart, "UTF-8");
					String ocspRes = null;
					if (ocspUrl != null && ocspUrl.length() > 0) {
						// Any error here, including a null request from the line above, is
						// swallowed and leaves ocspRes null, so the CRL path decides.
						try {
							NetworkSender sender = new NetworkSender();
							NetworkData result = sender.sendLDAPRequest(sender.createLDAPRequest(Base64.decode(ocspReq.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, ocspUrl, "", ""));
							if (result != null) {
								byte[] bytesOcspRes = result.getData();
								ocspRes = new String(Base64.encode(bytesOcspRes));
								System.out.println("OCSP response: " + ocspRes);
							}
						} catch (Throwable e) {
						}
					}
					String status = "0";
					if (ocspRes == null) {
						status = "8";
					}
					// A null status, whether from no response or a response that could not be
					// parsed, makes the CRL branch run.
					Integer ocspStatus = ocspRes == null ? null : getOCSPStatus(ocspRes);
					System.out.println("OCSP status: " + ocspStatus);
					if (ocspStatus != null && ocspStatus == 0) {
						return status;
					} else {
						try {
							X509CRLParser parser = new X509CRLParser();
							// httpUrl rejects any address that is not http or https before
							// connecting, and the connect timeout is 5000 milliseconds.
							URLConnection urlc = httpUrl(crlUrl).openConnection();
							urlc.setConnectTimeout(5000);
							InputStream is = urlc.getInputStream();
							try {
								parser.engineInit(is);
								Collection result = parser.engineReadAll();
								System.out.println("CRLParser returnes elements: " + result.size());
								for (Iterator i = result.iterator(); i.hasNext();) {
									X509CRL next = (X509CRL) i.next();
									// The serial check gets the Base64-decoded certificate, while
									// the earlier checks get its text bytes.
									if (verifyFunctions.checkCertificateSnInCRL(Base64.decode(certificate.getBytes()), next.getEncoded())) {
										return "7";
									}
								}
							} finally {
								// Closes the stream on every exit from the loop, including the
								// early "7" return.
								is.close();
							}
						} catch (Throwable e) {
							return "6";
						}
					}
					return status;
				} catch (Throwable t) {
					createMessage(t);
					return null;
				}
			}
		});
	}

	/**
	 * Same checks and codes as getCertificateStatus, returned as an Integer. It calls
	 * sendOcspRequest, so a failed exchange can leave its message in lastError even when a status
	 * is returned. CRLs come from fetchCRLs, which reports every failure as an IOException, so a
	 * download or parse failure gives 6.
	 */
	public Integer getCertificateStatus2(String certificate, String namePart, String ocspUrl, String crlUrl) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			//1 - срок действия не наступил
			//2 - срок действия закончен
			//3 - сертификат не является ГОСТоВским
			//4 - сертификат не является сертификатом подписи с необратимостью
			//5 - сертификат некорректный ненадежный
			//6 - не удалось загрузиться СОС
			//7 - сертификат отозван (в списке)
			//8 - не удалось получить OCSP ответ
			try {
				verifyFunctions.checkCertificateValidity(certificate.getBytes());
			} catch (CertificateNotYetValidException e) {
				return 1;
			} catch (CertificateExpiredException e) {
				return 2;
			}
			if (!verifyFunctions.checkCertificateIsGost(certificate.getBytes())) {
				return 3;
			}
			if (!verifyFunctions.checkCertificateIsForDSAndNonRepudiatiopn(certificate.getBytes())) {
				return 4;
			}
			try {
				if (!verifyFunctions.checkCertificateSign(certificate.getBytes(), rootCert.getBytes())) {
					return 5;
				}
			} catch (Exception e1) {
				return 5;
			}
			String ocspReq = createOcspRequest(certificate, namePart, "UTF-8");
			// No OCSP address skips the exchange, and status then becomes 8 unless a CRL lists the
			// certificate.
			String ocspRes = ocspUrl != null && ocspUrl.length() > 0 ? sendOcspRequest(ocspReq, ocspUrl) : null;
			int status = 0;
			if (ocspRes == null) {
				status = 8;
			}
			Integer ocspStatus = ocspRes == null ? null : getOCSPStatus(ocspRes);
			if (ocspStatus == null || ocspStatus != 0) {
				try {
					List<X509CRL> allCrls = fetchCRLs(crlUrl);
					for (X509CRL crl : allCrls) {
						if (verifyFunctions.checkCertificateSnInCRL(Base64.decode(certificate.getBytes()), crl.getEncoded())) {
							return 7;
						}
					}
				} catch (IOException io) {
					return 6;
				}
			}
			return status;
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Never throws: any failure is printed and gives an empty list, so callers cannot tell a
	 * failed download from a CRL source that lists nothing.
	 */
	protected List<X509CRL> loadCRLs(final String url) {
		try {
			return fetchCRLs(url);
		} catch (Throwable e) {
			e.printStackTrace();
			return new ArrayList<X509CRL>();
		}
	}

	/**
	 * The download runs inside doPrivileged. A checked exception from run arrives wrapped in
	 * PrivilegedActionException and is rewrapped as IOException, and a runtime failure such as a
	 * failed X509CRL cast is wrapped too, so callers only have to handle IOException.
	 */
	private List<X509CRL> fetchCRLs(final String url) throws IOException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<List<X509CRL>>() {
				public List<X509CRL> run() throws Exception {
					List<X509CRL> result = new ArrayList<X509CRL>();
					X509CRLParser parser = new X509CRLParser();
					// The same HTTP(S) check and 5000 millisecond connect timeout as in
					// getCertificateStatus apply.
					URLConnection urlc = httpUrl(url).openConnection();
					urlc.setConnectTimeout(5000);
					InputStream is = urlc.getInputStream();
					try {
						parser.engineInit(is);
						Collection someResult = parser.engineReadAll();
						System.out.println("CRLParser returnes elements: " + someResult.size());
						for (Object obj : someResult) {
							result.add((X509CRL) obj);
						}
					} finally {
						is.close();
					}
					return result;
				}
			});
		} catch (PrivilegedActionException e) {
			throw new IOException(e.getException());
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	// A CRL point is an HTTP(S) address
	private static URL httpUrl(String address) throws IOException {
		// An address with no known protocol already fails here with MalformedURLException, a
		// subclass of IOException.
		URL url = new URL(address);
		if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
			throw new IOException("Not an HTTP address: " + address);
		}
		return url;
	}

	/*
	 * Return tsp request
	 */

	public String createTspRequest(String contentBody, String charsetName) {
		// Encodes contentBody with the given charset, or the platform default when it is blank,
		// and returns the encoded time-stamp request as Base64.
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytesToStamp = null;
			if (charsetName == null || charsetName.trim().equals("")) {
				bytesToStamp = contentBody.getBytes();
			} else {
				bytesToStamp = contentBody.getBytes(charsetName);
			}
			TimeStampRequest request = tspFunctions.createRequest(bytesToStamp);
			byte[] bytesToEncode = request.getEncoded();
			return new String(Base64.encode(bytesToEncode));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Runs privileged and sends the bytes of tspReq as they are, without Base64 decoding, with
	 * type TSP_REQUEST. A null or empty url, or no response, gives null.
	 */
	public String sendTspRequest(final String tspReq, final String url) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					if (!isProviderLoaded()) {
						return null;
					}
					lastError = "";
					if (url != null && url.length() > 0) {
						NetworkSender sender = new NetworkSender();
						NetworkData result = sender.sendLDAPRequest(sender.createLDAPRequest(tspReq.getBytes(), TSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", ""));
						if (result == null) {
							return null;
						}
						byte[] data = result.getData();
						return new String(Base64.encode(data));
					}
					return null;
				} catch (Throwable t) {
					createMessage(t);
					return null;
				}
			}
		});
	}

	/**
	 * Base64 certificate that checkTSPResponce(String) uses to check responses; being public and
	 * non-final, it can be replaced at run time.
	 */
	public static String tspCert = "MIIDYDCCAumgAwIBAgIgy29kYf633Jcq2m/HxqpI/HSQIyhkEEwEV/dqrJ/OIBEwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMB4XDTExMTEzMDA1MjMyN1oXDTEyMTEzMDA1MjMyN1owMTELMAkGA1UEBhMCS1oxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQwwCgYDVQQDEwNUU1AwYzAOBgorBgEEAbURAQUIBQADUQAGAgAAOqoAAABFQzEAAgAAsiH2752GtaGaMWnJlTl/FU5Dva6HTwPWZ5D95akGYENubQBWAgQEquG2DlwoPlwL0eW+MOLBsAUsY9ZhJyMwPqOCAXswggF3MAwGA1UdEwQFMAMCAQAwCwYDVR0PBAQDAgbAMCAGA1UdHwQZMBcwFaAToBGGDzE5Mi4xNjguMTczLjEwMDAWBgNVHSUBAf8EDDAKBggrBgEFBQcDCDApBgNVHQ4EIgQgy29kYf633Jcq2m/HxqpI/HSQIyhkEEwEV/dqrJ/OIBEwgc4GA1UdIwSBxjCBw4AgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7mhfaR7MHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktagiApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuTAkBgooAAyCbbJigkMgBBYMFNCV0KHQrdCU0J4g0JPQniDQoNCaMA4GCisGAQQBtREBAgIFAANhAJuT6kCIM0wvnYHJdri08vMc2lHw+wPnZfgMpGFM2kcWzTmuNE7FJptzX0MMWSUH63g0vOchPxySUbZ424hjYsh6PHIIzzRAK9/PFzh05MvxA4iQrEAIivUJ2zeWrkYTnA==";

	/**
	 * Base64 root certificate that both certificate-status methods verify the user's certificate
	 * against.
	 */
	public static String rootCert = "MIIDlDCCAx2gAwIBAgIgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMCIYDzIwMDUxMTMwMTMwNjQ2WhgPMjAxNTExMzAyMzU5NTlaMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMIGDMA4GCisGAQQBtREBAgIFAANxAAYCAAA8qgAAAEVDMQADAACosBfa3cEWV9CGcUp1DdKb92RtR26ZXRrgJGqkK1/7pl3cajveiO1BFXqPpIhO7EjOnsRRJ68fVbIyFKOZc89QNBNwxuvau0jbSM2oiILNSaDadG32F9BqHRUq5I7GjKGjggFCMIIBPjBVBgNVHSMETjBMgCApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuaEGhwSsEAb6giApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuTApBgNVHQ4EIgQgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwCwYDVR0PBAQDAgAGMB4GA1UdEgQXMBWgEwYJKwYBBAG1EQIKoAYEBAAAAAAwDwYDVR0TBAgwBgEBAQIBAzB8BgNVHSAEdTBzMHEGCisGAQQBtRELARQwYzAYBggrBgEFBQcCARYMd3d3LmdhbW1hLmt6MEcGCCsGAQUFBwICMDswFxYQw+Ds7OAg0uX17e7r7uPo6DADAgEBGiDQ5ePr4Ozl7fIg0+Tu8fLu4uXw//755ePuINbl7fLw4DAOBgorBgEEAbURAQICBQADYQCAu/uWZffbL4nHSum8H0dz2wH4YroawrEEfGrnsyjtCxk48v6+urx3FUG5CxGv1SIIvsTm65ofcz5wUczrdZxNmzxRRqT3TFJBcZ+TzIMmYJj4H0l5pvWEDq/3VZXRxxM=";

	/**
	 * Decodes the response and returns the time from tspFunctions as its toString text.
	 */
	public String getTSPTime(String tspResponse) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return tspFunctions.getTspTime(Base64.decode(tspResponse.getBytes())).toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Both the response and the certificate arrive as Base64 and are decoded before the check; the
	 * parameter hides the static tspCert.
	 */
	public Boolean checkTSPResponce(String response, String tspCert) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return tspFunctions.checkTSPResponce(Base64.decode(response.getBytes()), Base64.decode(tspCert.getBytes()));
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Uses the embedded static tspCert.
	 */
	public Boolean checkTSPResponce(String response) {
		return checkTSPResponce(response, tspCert);
	}

	/**
	 * Only the response is decoded; data and encoding pass to tspFunctions as given.
	 */
	public Boolean checkTSPData(String response, String data, String encoding) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return tspFunctions.checkTspData(Base64.decode(response.getBytes()), data, encoding);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Both the input and the returned signature are Base64, so callers must encode raw data first.
	 */
	public String generateSign(String data, String location, String flags, String dev) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytes = Base64.encode(signatureFunctions.generateSign(Base64.decode(data.getBytes()), location, flags, dev));
			return new String(bytes);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Data and signature are Base64-decoded, and the certificate string is passed as given.
	 */
	public Boolean verifySign(String data, String signature, String certificate) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return signatureFunctions.verifySign(Base64.decode(data.getBytes()), Base64.decode(signature.getBytes()), certificate);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	public String getPkcs10Info(String binaryPKCS10, int pkcs10Encoding, int infoIndex) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			byte[] bytes = pkcsFunctions.getPkcs10Info(binaryPKCS10, pkcs10Encoding, infoIndex);
			// The returned bytes are decoded with Java's Cp1251 charset, not the platform default.
			return new String(bytes, "Cp1251");
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Collects the parent directory of each file found, so two matches in one folder list that
	 * folder twice.
	 */
	public String findFileAndGetPaths(String directory, String fileName, String extension, String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			StringBuffer stringBuffer = new StringBuffer();
			for (File file : fileFinder.find(directory, fileName, extension)) {
				stringBuffer.append(file.getParent()).append(delimiter);
			}
			if (stringBuffer.length() > 0) {
				stringBuffer.setLength(stringBuffer.length() - delimiter.length());
			}
			return stringBuffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Joins only the charset names, the map keys, in the map's iteration order.
	 */
	public String getAvailableCharsetNames(String delimiter) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			Map charsets = infoFunctions.getAvailableCharsets();
			StringBuffer stringBuffer = new StringBuffer();
			for (Map.Entry entry : (Set<Map.Entry>) charsets.entrySet()) {
				stringBuffer.append(entry.getKey()).append(delimiter);
			}
			if (stringBuffer.length() > 0) {
				stringBuffer.setLength(stringBuffer.length() - delimiter.length());
			}
			return stringBuffer.toString();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns null rather than false when the provider is missing or the check throws.
	 */
	public Boolean isFileExists(String path) {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.isFileExists(path);
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Returns the directory from fileSystemFunctions.selectDirectory.
	 */
	public String selectDirectory() {
		try {
			if (!isProviderLoaded()) {
				return null;
			}
			lastError = "";
			return fileSystemFunctions.selectDirectory();
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
	}

	/**
	 * Accepts only 0, 1 or 2. Any other value leaves the locale unchanged, returns null and writes
	 * the error in the current locale; it does not need the provider.
	 */
	public Boolean setAppletLocale(int locale) {
		try {
			switch (locale) {
				case 0: {
					appletLocale = locale;
					break;
				}
				case 1: {
					appletLocale = locale;
					break;
				}
				case 2: {
					appletLocale = locale;
					break;
				}
				default: {
					throw new IllegalArgumentException("Wrong locale type. Illegal argument: " + locale);
				}
			}
		} catch (Throwable t) {
			createMessage(t);
			return null;
		}
		return true;
	}

	/**
	 * Asks infoFunctions for a localized, readable form of the exception message; if that fails
	 * the raw message is stored, which may be null. The stack trace is printed in both cases.
	 */
	private void createMessage(Throwable t) {
		try {
			lastError = infoFunctions.getReadableInfo(t.getMessage(), appletLocale);
		} catch (Throwable t1) {
			lastError = t.getMessage();
		}
		t.printStackTrace();
	}

}
