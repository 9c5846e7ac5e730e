/*
 * Wraps JDK cryptography behind one shared instance: random bytes, PBKDF2 key derivation, AES-CBC
 * encryption and decryption, and SHA-256. Each public operation catches any exception from the JDK
 * and rethrows it as its own checked type (HashException, EncryptException or DecryptException).
 * The new exception carries only the original message, so callers handle one exception type per
 * operation.
 */
package com.belrovel.frame.crypto;

import com.belrovel.frame.crypto.exception.DecryptException;
import com.belrovel.frame.crypto.exception.EncryptException;
import com.belrovel.frame.crypto.exception.HashException;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// 제품 전체가 사용하는 암호 기능 (JDK 구현)
public class Crypto {

	/**
	 * Shared instance used across the code base. Its only instance field is the SecureRandom, so
	 * one object can serve every caller.
	 */
	public static final Crypto cryptonizor = new Crypto();

	private final SecureRandom random = new SecureRandom();

	/**
	 * Returns length fresh random bytes. A length of 0 gives an empty array.
	 */
	public byte[] getSecureRandom(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}

	// PBKDF2 (HMAC-SHA256) 로 password 에서 length 바이트의 키를 만든다.
	public byte[] makeKey(String password, byte[] salt, int iterations, int length) throws HashException {
		try {
			// PBEKeySpec takes the key length in bits, so a length of 16 bytes is passed as 128.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, length * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new HashException("makeKey error: " + e.getMessage());
		}
	}

	// AES-CBC, PKCS5 padding
	public byte[] encAes(byte[] key, byte[] iv, byte[] data) throws EncryptException {
		try {
			return aes(Cipher.ENCRYPT_MODE, key, iv, data);
		} catch (Exception e) {
			throw new EncryptException("encAes error: " + e.getMessage());
		}
	}

	public byte[] decAes(byte[] key, byte[] iv, byte[] data) throws DecryptException {
		try {
			return aes(Cipher.DECRYPT_MODE, key, iv, data);
		} catch (Exception e) {
			throw new DecryptException("decAes error: " + e.getMessage());
		}
	}

	/**
	 * Shared by encAes and decAes. A new Cipher is made on each call, so no cipher state carries
	 * over between calls. AES needs a 16, 24 or 32 byte key and a 16 byte IV.
	 */
	private byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// PKCS5 padding always adds 1 to 16 bytes. For example, 6 bytes of plaintext give 16 bytes
		// of ciphertext.
		return cipher.doFinal(data);
	}

	public byte[] sha256(byte[] data) throws HashException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new HashException("sha256 error: " + e.getMessage());
		}
	}
}
