package za.co.lannelor.encryption.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;

public class EncryptionUtils {

	/**
	 * keySize is in bits. Each call makes a new pair, so a key encrypted for one pair's public
	 * half opens only with that pair's private half.
	 */
	public static KeyPair generateRsaKeyPair(int keySize) throws GeneralSecurityException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(keySize);
		return keyPairGenerator.generateKeyPair();
	}

	/**
	 * The licence server sends the book's AES key encrypted with the user's public key, in Base64.
	 * This opens it with the signed-in user's private key and returns the AES key bytes.
	 */
	public static byte[] getEpubLicenceKey(LicenceKey licenceKey) throws GeneralSecurityException {
		// Uses the signed-in user's key pair, so a licence key encrypted for another user's public
		// key will not open.
		ApplicationChecksum applicationChecksum = ApplicationChecksum.getApplicationChecksum(LannelorApplication.getInstance().getUserManager().getUserId());
		// The private key is stored as Base64 of its PKCS#8 encoding.
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(applicationChecksum.getPrivateKey())));
		// The padding must match what the key was encrypted with; a mismatch or wrong key makes
		// doFinal throw. A new Cipher per call means concurrent calls share no state.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(Base64.decodeBase64(licenceKey.getLicenceKey()));
	}
}
