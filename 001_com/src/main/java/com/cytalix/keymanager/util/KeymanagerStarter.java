/*
 * Builds an encrypted token and launches a second JVM with -Dtype=m, using the same Java
 * executable and classpath. The token is passed as the last program argument, and the child's
 * output is appended to keymanager.log under appRoot. Any failure is printed and swallowed, so
 * start never throws.
 */
package com.cytalix.keymanager.util;

import com.belrovel.frame.crypto.Crypto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

// type p: 3분 동안 유효한 토큰을 만들어 키 서버 (type m) 를 백그라운드 프로세스로 실행한다.
public class KeymanagerStarter {
	public static final String LOG_FILE = "/keymanager/logs/keymanager.log";

	public void start(String appRoot, String password) {
		try {
			byte[] k = new byte[16];
			// The AES key is the first 16 bytes of the SHA-256 of this machine's MAC address
			// string. A process on the same machine can therefore derive the same key to read the
			// token.
			System.arraycopy(Crypto.cryptonizor.sha256(MacAddressInfo.getMacAddress().getBytes()), 0, k, 0, 16);
			// 타임스템프 + '-' + password
			String token = Hex.encodeHexString(Crypto.cryptonizor.encAes(k, DekManager.getIV(), (System.currentTimeMillis() + "-" + password).getBytes()));

			// 같은 java, 같은 jar (또는 classpath) 로 실행
			String java = ProcessHandle.current().info().command().orElse("java");
			String cp = System.getProperty("java.class.path");
			List<String> cmd = new ArrayList<>(List.of(java, "-Dtype=m", "-DappRoot=" + appRoot));
			// A classpath that is a single .jar means this process was run with -jar, so the child
			// is started the same way. For example, app.jar gives -jar app.jar, while a.jar:b
			// gives -cp a.jar:b plus the main class.
			if (cp.endsWith(".jar") && !cp.contains(File.pathSeparator)) {
				cmd.addAll(List.of("-jar", cp));
			} else {
				cmd.addAll(List.of("-cp", cp, "com.cytalix.keymanager.KeymanagerApplication"));
			}
			cmd.add(token);

			File log = new File(appRoot + LOG_FILE);
			// Creates the logs directory so that appendTo can open the file on a fresh appRoot.
			log.getParentFile().mkdirs();
			// The child is started but not waited on, so start returns while the key server keeps
			// running. The child's stderr is merged into the same log.
			new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
			System.out.println("keymanager 실행: " + log.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("keymanager 실행 실패!!!");
		}
	}
}
