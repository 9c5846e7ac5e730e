/*
 * Encrypts a password with AES under a caller-supplied DEK and DekManager's fixed IV, then stores
 * the result as hex.
 */
package com.cytalix.keymanager.util;

import com.belrovel.frame.crypto.Crypto;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.codec.binary.Hex;

public class PasswordEncoder {
	public static final String SSLPW_FILE = "/conf/sslpw.cfg";

	// SSL 인증서 패스워드를 DEK 로 암호화해서 appRoot/conf/sslpw.cfg 에 저장
	public void encode(String appRoot, byte[] dek, String password) throws Exception {
		File file = new File(appRoot + SSLPW_FILE);
		file.getParentFile().mkdirs();
		// FileWriter replaces any earlier file, so the file holds exactly one pw= line.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("pw=" + Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), password.getBytes())) + "\n");
		} finally {
			// Runs even when encryption or writing throws, so the DEK is always handed to
			// destoryVariable.
			DekManager.destoryVariable(dek);
		}
	}
}
