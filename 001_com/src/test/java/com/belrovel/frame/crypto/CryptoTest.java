/*
 * Checks the Crypto singleton: an AES round trip, the padded length, rejection under a wrong key,
 * and SHA-256 and PBKDF2 against known vectors.
 */
package com.belrovel.frame.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.belrovel.frame.crypto.exception.DecryptException;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class CryptoTest {
	Crypto c = Crypto.cryptonizor;

	@Test
	void aesRoundTripAndWrongKeyFails() throws Exception {
		byte[] key = c.getSecureRandom(16);
		byte[] iv = c.getSecureRandom(16);
		byte[] enc = c.encAes(key, iv, "secret".getBytes());
		// The six bytes of "secret" are padded to one 16 byte block.
		assertEquals(16, enc.length);
		assertEquals("secret", new String(c.decAes(key, iv, enc)));
		// A full 16 byte block gains a whole padding block. Decrypting it under a fresh random key
		// is expected to fail the padding check and raise DecryptException.
		assertThrows(DecryptException.class, () -> c.decAes(c.getSecureRandom(16), iv, c.encAes(key, iv, new byte[16])));
	}

	@Test
	void hashAndKeyDerivationGiveTheStandardValues() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex.encodeHexString(c.sha256("abc".getBytes())));
		// PBKDF2-HMAC-SHA256, password / salt, 1 iteration
		assertEquals("124217e283f1063619c71675210b3689", Hex.encodeHexString(c.makeKey("password", "salt".getBytes(), 1, 16)));
	}
}
