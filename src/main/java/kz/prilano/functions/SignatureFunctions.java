package kz.prilano.functions;

import java.security.SignatureException;

import kz.prilano.Test2;

public class SignatureFunctions {

	/** The raw GOST signature of data by the active (else newest) key of the store. */
	public byte[] generateSign(byte[] data, String location, String flags, String dev) throws Exception {
		KeyStoreFunctions.Store store = KeyStoreFunctions.openStore(dev, location, flags);
		byte[] signature = Test2.SetSign(data, store.getKey(store.resolve("")));
		if (signature == null) {
			throw new SignatureException("Bad signature data: signing failed");
		}
		return signature;
	}

	/** Whether signature is data's signature by the key of the Base64 certificate. */
	public Boolean verifySign(byte[] data, byte[] signature, String certificate) throws Exception {
		return Test2.VerSign(data, signature, VerifyFunctions.toCertificate(certificate.getBytes()).getPublicKey());
	}
}
