/*
 * Stand-in for the GAMMA key stores. PKS is the CSP's own store (tumarcsp.home/pks.store), GKS a
 * profile (load with the bytes of "profile://NAME"), PKCS12 a key file (load with the bytes of its
 * path). Like a device, each change is written at once; files are AES-GCM encrypted under the
 * store password, each key again under its own password. aliases() enumerates StoreObjectParam.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;

import kz.prilano.tumarcsp.params.StoreObjectParam;

public abstract class GammaKeyStore extends KeyStoreSpi {

	private static final byte[] HEADER = {'G', 'K', 'S', '1'};

	private static class Entry {
		Date created;
		byte[] key;
		Certificate[] chain = new Certificate[0];
	}

	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private File file;
	private char[] password;

	public static class PKS extends GammaKeyStore {
		protected File locate(InputStream stream) {
			return new File(GammaCSP.home(), "pks.store");
		}
	}

	public static class GKS extends GammaKeyStore {
		protected File locate(InputStream stream) throws IOException {
			String url = readLocation(stream);
			if (!url.startsWith(GammaCSP.PROFILE_PREFIX) || !GammaCSP.profileExists(url)) {
				throw new IOException("Profile not found: " + url);
			}
			return GammaCSP.profileFile(url);
		}
	}

	public static class PKCS12 extends GammaKeyStore {
		protected File locate(InputStream stream) throws IOException {
			return new File(readLocation(stream));
		}
	}

	private String location = "";

	/** The store file that the load stream names. */
	protected abstract File locate(InputStream stream) throws IOException;

	protected String readLocation(InputStream stream) throws IOException {
		if (stream != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = stream.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			location = new String(out.toByteArray()).trim();
		}
		if (location.length() == 0) {
			throw new IOException("No key store location given");
		}
		return location;
	}

	/**
	 * A null stream does not give an empty store, as KeyStore documents for load(null, password):
	 * PKS still reads pks.store, while GKS and PKCS12 reuse the location of the previous load or
	 * throw IOException if there was none.
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
		entries.clear();
		this.password = password == null ? new char[0] : password.clone();
		this.file = locate(stream);
		if (!file.isFile()) {
			return;
		}
		byte[] sealed = Files.readAllBytes(file.toPath());
		if (!isStoreFile(sealed)) {
			throw new IOException("Not a key store file");
		}
		byte[] plain;
		try {
			plain = crypt(Cipher.DECRYPT_MODE, java.util.Arrays.copyOfRange(sealed, HEADER.length, sealed.length), this.password);
		} catch (GeneralSecurityException e) {
			throw new IOException("Wrong password", new UnrecoverableKeyException("Wrong password"));
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String alias = in.readUTF();
			Entry entry = new Entry();
			entry.created = new Date(in.readLong());
			entry.key = readBytes(in);
			entry.chain = new Certificate[in.readInt()];
			for (int c = 0; c < entry.chain.length; c++) {
				entry.chain[c] = factory.generateCertificate(new ByteArrayInputStream(readBytes(in)));
			}
			entries.put(alias, entry);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			out.write(bytes);
		}
	}

	private byte[] encode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		try {
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeLong(e.getValue().created.getTime());
				writeBytes(out, e.getValue().key);
				out.writeInt(e.getValue().chain.length);
				for (Certificate c : e.getValue().chain) {
					writeBytes(out, c.getEncoded());
				}
			}
		} catch (CertificateException e) {
			throw new IOException(e);
		}
		out.flush();
		return bytes.toByteArray();
	}

	static boolean isStoreFile(byte[] bytes) {
		return bytes.length > HEADER.length && java.util.Arrays.equals(HEADER, java.util.Arrays.copyOf(bytes, HEADER.length));
	}

	/** The store's file contents: the header, then the entries encrypted under password. */
	private byte[] seal(char[] password) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(HEADER);
			out.write(crypt(Cipher.ENCRYPT_MODE, encode(), password));
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	void save(File target, char[] password) throws IOException {
		Files.write(target.toPath(), seal(password));
	}

	private void persist() throws KeyStoreException {
		if (file == null) {
			throw new KeyStoreException("Uninitialized keystore");
		}
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			save(file, password);
		} catch (IOException e) {
			throw new KeyStoreException("Cannot write key store: " + e.getMessage(), e);
		}
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException {
		char[] pwd = password == null ? this.password : password;
		if (stream == null) {
			save(file, pwd);
		} else {
			stream.write(seal(pwd));
		}
	}

	/** AES-GCM under a PBKDF2 key; the output is salt | iv | ciphertext. */
	static byte[] crypt(int mode, byte[] data, char[] password) throws GeneralSecurityException {
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		if (mode == Cipher.ENCRYPT_MODE) {
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
		} else {
			if (data.length < 28) {
				throw new GeneralSecurityException("Data too short");
			}
			System.arraycopy(data, 0, salt, 0, 16);
			System.arraycopy(data, 16, iv, 0, 12);
		}
		byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
		if (mode == Cipher.DECRYPT_MODE) {
			return cipher.doFinal(data, 28, data.length - 28);
		}
		byte[] sealed = cipher.doFinal(data);
		byte[] out = new byte[28 + sealed.length];
		System.arraycopy(salt, 0, out, 0, 16);
		System.arraycopy(iv, 0, out, 16, 12);
		System.arraycopy(sealed, 0, out, 28, sealed.length);
		return out;
	}

	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		Entry entry = entries.get(alias);
		if (entry == null || entry.key == null) {
			return null;
		}
		try {
			return GostPrivateKey.decode(crypt(Cipher.DECRYPT_MODE, entry.key, password == null ? new char[0] : password));
		} catch (GeneralSecurityException e) {
			throw new UnrecoverableKeyException("Wrong password");
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Entry entry = entries.get(alias);
		return entry == null || entry.chain.length == 0 ? null : entry.chain.clone();
	}

	public Certificate engineGetCertificate(String alias) {
		Entry entry = entries.get(alias);
		return entry == null || entry.chain.length == 0 ? null : entry.chain[0];
	}

	public Date engineGetCreationDate(String alias) {
		Entry entry = entries.get(alias);
		return entry == null ? null : entry.created;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("Only private keys can be stored");
		}
		Entry entry = new Entry();
		try {
			entry.key = crypt(Cipher.ENCRYPT_MODE, GostPrivateKey.of((PrivateKey) key).getEncoded(),
					password == null ? new char[0] : password);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		put(alias, entry, chain);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Protected key bytes are not supported");
	}

	/**
	 * Replaces any entry under the alias, a key entry included, whereas the KeyStore contract
	 * throws KeyStoreException when the alias already names an entry that is not a trusted
	 * certificate.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		put(alias, new Entry(), new Certificate[]{cert});
	}

	private void put(String alias, Entry entry, Certificate[] chain) throws KeyStoreException {
		Entry old = entries.get(alias);
		entry.created = old != null ? old.created : new Date();
		entry.chain = chain == null ? new Certificate[0] : chain.clone();
		entries.put(alias, entry);
		persist();
	}

	/** The subject as "C=KZ,O=...,CN=..." in the certificate's order. */
	private static String subject(Certificate certificate) {
		return X500Name.getInstance(((X509Certificate) certificate).getSubjectX500Principal().getEncoded()).toString();
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (entries.remove(alias) != null) {
			persist();
		}
	}

	public Enumeration engineAliases() {
		List<StoreObjectParam> params = new ArrayList<StoreObjectParam>();
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			Certificate[] chain = e.getValue().chain;
			params.add(new StoreObjectParam(e.getKey(), chain.length > 0 ? subject(chain[0]) : "", e.getValue().created));
		}
		return Collections.enumeration(params);
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		Entry entry = entries.get(alias);
		return entry != null && entry.key != null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		Entry entry = entries.get(alias);
		return entry != null && entry.key == null;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			if (e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) {
				return e.getKey();
			}
		}
		return null;
	}
}
