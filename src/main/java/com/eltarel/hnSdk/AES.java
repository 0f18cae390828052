/*
 * Encrypts and decrypts strings with AES-128 in ECB mode under a key derived from a passphrase,
 * carrying ciphertext as Base64 text. All state is static and shared: setKey must run first, and
 * encrypt and decrypt hand back their results only through the stored strings, which the next call
 * overwrites. Any exception is swallowed, so a failed call leaves the previous stored result in
 * place.
 */
package com.eltarel.hnSdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

public class AES {
	private static SecretKeySpec secretKey;
	private static byte[] key;
	private static String decryptedString;
	private static String encryptedString;

	/**
	 * Derives the key from the passphrase: its UTF-8 bytes go through SHA-1, giving a 20-byte
	 * digest, which is then cut to its first 16 bytes for an AES-128 key. The same passphrase
	 * therefore always gives the same key.
	 */
	public static void setKey(String myKey) {

		try {
			key = myKey.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			secretKey = new SecretKeySpec(key, "AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}

	public static String getDecryptedString() {
		return decryptedString;
	}

	public static void setDecryptedString(String decryptedString) {
		AES.decryptedString = decryptedString;
	}

	public static String getEncryptedString() {
		return encryptedString;
	}

	public static void setEncryptedString(String encryptedString) {
		AES.encryptedString = encryptedString;
	}

	// The result is stored via setEncryptedString; the return value is always null
	public static String encrypt(String strToEncrypt) {

		try {
			// PKCS5 padding rounds up to whole 16-byte blocks: the 12-character sample text
			// becomes 16 ciphertext bytes, and a 16-character text becomes 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] encryptedbytes = cipher
					.doFinal(strToEncrypt.getBytes("UTF-8"));
			setEncryptedString(Base64.encodeBase64String(encryptedbytes));
		} catch (Exception e) {
		}

		return null;

	}

	/**
	 * These two helpers are a plain Base64 round trip in the platform default charset and do not
	 * use the cipher key.
	 */
	public static String encodeBase64String(String string) {
		return new String(Base64.encodeBase64(string.getBytes()));
	}

	public static String decodeBase64String(String string) {
		return new String(Base64.decodeBase64(string.getBytes()));
	}

	// The result is stored via setDecryptedString; the return value is always null
	public static String decrypt(String strToDecrypt) {

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decryptedstrbytes = Base64.decodeBase64(strToDecrypt);
			setDecryptedString(new String(cipher.doFinal(decryptedstrbytes)));
		} catch (Exception e) {
		}

		return null;
	}

	public static void main(String args[]) {
		String secretKey = "YOUR_SECRET_KEY";
		String plainText = "YOUR_API_KEY";
		AES.setKey(secretKey);
		String escryptedString = AES.encrypt(plainText.trim());
		String decryptedString = AES.decrypt(getEncryptedString().trim());
	}

}
