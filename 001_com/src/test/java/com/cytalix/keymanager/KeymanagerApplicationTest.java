/*
 * Drives the key manager end to end as child processes through KeymanagerTestSupport. Type c makes
 * the key file, d writes encrypted database settings, s1 encrypts the SSL password, p starts the
 * key server, and m is the server started with a token. Each test gets a fresh temporary appRoot.
 * The server test also needs a local MySQL and an in-process GreenMail SMTP server. Stored values
 * are checked by decrypting them with the DEK recovered from the key file.
 */
package com.cytalix.keymanager;

import static com.cytalix.keymanager.KeymanagerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DekInfoFileCreator;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.keymanager.util.MacAddressInfo;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeymanagerApplicationTest {
	/**
	 * Database that the server test drops and rebuilds from the schema.
	 */
	static final String DB = "mega_test_km";

	@TempDir
	File appRoot;

	/**
	 * Points the shared static key file path at this test's appRoot before reading, then recovers
	 * the DEK with this machine's MAC address.
	 */
	byte[] dekOfKeyFile() throws Exception {
		KeymanagerApplication.DEKINFO_PATH = appRoot + "/keymanager/config/dekinfo.cfg";
		return new DekInfoFileCreator().getDek(MacAddressInfo.getMacAddress());
	}

	/**
	 * Reverses the stored encoding: the value is hex of AES ciphertext under the DEK and
	 * DekManager's fixed IV.
	 */
	String dec(byte[] dek, String hex) throws Exception {
		return new String(Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(hex)));
	}

	@Test
	void keyFileIsMadeOnceFromTheGivenKey() throws Exception {
		assertTrue(run("c", appRoot, "", "testkey").contains("키파일 생성 완료"));
		// The 7 character key is right-padded with '0' to 16 bytes, giving testkey000000000.
		assertArrayEquals("testkey000000000".getBytes(), dekOfKeyFile());
		// A second c run with a different key leaves the existing file and its DEK unchanged.
		assertTrue(run("c", appRoot, "", "other").contains("키파일 이미 존재함"));
		assertArrayEquals("testkey000000000".getBytes(), dekOfKeyFile());
	}

	@Test
	void keyAskedTwiceRefusesAMismatch() throws Exception {
		// With no key argument, the key is read twice from stdin. The pair abc/abd mismatches, so
		// it asks again, and the pair abc/abc is accepted.
		String out = run("c", appRoot, "abc\nabd\nabc\nabc\n");
		assertTrue(out.contains("확인을 위한 암호키가 일치하지 않습니다."));
		// abc is padded with thirteen '0' characters to 16 bytes.
		assertArrayEquals("abc0000000000000".getBytes(), dekOfKeyFile());
	}

	@Test
	void dbInfoAndSslPasswordAreEncryptedWithTheDek() throws Exception {
		// Both d and s1 refuse to run before a key file exists.
		assertTrue(run("d", appRoot, "", "root", "", "mega", "127.0.0.1", "3306").contains("키파일이 존재하지 않습니다."));
		assertTrue(run("s1", appRoot, "", "sslpw").contains("키파일이 존재하지 않습니다."));

		run("c", appRoot, "", "testkey");
		assertTrue(run("d", appRoot, "", "dbid", "dbpw", "mega", "127.0.0.1", "3306").contains("db 파일 생성 완료"));
		// DBConfig.getFile runs in this JVM rather than in a child process, so appRoot is set
		// here.
		System.setProperty("appRoot", appRoot.getPath());
		Map<String, String> conf = DBConfig.getFile();
		byte[] dek = dekOfKeyFile();
		// Every stored value, including the port, is AES under the DEK, encoded as hex.
		assertEquals("dbid", dec(dek, conf.get("id")));
		assertEquals("dbpw", dec(dek, conf.get("pw")));
		assertEquals("3306", dec(dek, conf.get("port")));

		assertTrue(run("s1", appRoot, "", "sslpw").contains("ssl 인증서 패스워드 암호화 성공"));
		// The file holds a single pw=<hex> line. Trimming drops the newline.
		String ssl = Files.readString(new File(appRoot, "conf/sslpw.cfg").toPath()).trim();
		assertEquals("sslpw", dec(dek, ssl.substring("pw=".length())));

		// Type k is expected to print nothing.
		assertEquals("", run("k", appRoot, "").trim());
	}

	@Test
	void keyServerServesTheDekAndLogsItsStartAndStop() throws Exception {
		// Starts from an empty schema, so the log rows checked below come only from this run.
		createDatabase(DB);
		byte[] dek = "testkey000000000".getBytes();
		// GreenMail's test SMTP setup listens on 3025, which matches smtp_server_port below.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.setUser("km@localhost", "km", "mailpw");
		greenMail.start();
		try (Connection c = connect(DB); Statement st = c.createStatement()) {
			// Enables mail only for code 152, the start event. The SMTP password is stored
			// encrypted with the same DEK the server will hold, so the server can decrypt it.
			st.execute("INSERT INTO conf VALUES ('mail_event_152','1'),('smtp_server_host','127.0.0.1'),('smtp_server_port','3025'),"
					+ "('smtp_account','km'),('smtp_account_pw_enc','" + Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), "mailpw".getBytes())) + "'),"
					+ "('smtp_sender_mail','km@localhost'),('smtp_sender_name','km'),('smtp_receivers','[\"admin@localhost\"]')");

			startKeymanager(appRoot, "testkey", DB);
			assertEquals("true", get("/on"));
			assertEquals("2.2.0", get("/ver"));
			assertEquals("2.2.0.13_20240911", get("/fver"));
			// getDEKFromHttp asks the running server. getDEK is expected to return the same bytes.
			assertArrayEquals(dek, DekManager.getDEKFromHttp());
			assertArrayEquals(dek, DekManager.getDEK());

			// Waits up to 10 s for the single start mail.
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			assertTrue(greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString().contains("<admin@localhost>"));
			// After /stoplog, the log table is expected to hold 152 and then 169 in log_seq order.
			assertTrue(get("/stoplog").contains("true"));
			ResultSet rs = st.executeQuery("SELECT type FROM log ORDER BY log_seq");
			assertTrue(rs.next());
			assertEquals("152", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("169", rs.getString(1));
		} finally {
			// Runs even when an assertion fails, so no server is left answering on port 8660 for
			// later tests.
			stopKeymanager();
			greenMail.stop();
		}
		// null means no response, which shows the server is down.
		assertNull(get("/on"));
	}

	@Test
	void tokenOlderThanThreeMinutesStopsTheStart() throws Exception {
		run("c", appRoot, "", "testkey");
		String mac = MacAddressInfo.getMacAddress();
		byte[] k = new byte[16];
		// Rebuilds the starter's token key: the first 16 bytes of SHA-256 over the MAC string.
		System.arraycopy(Crypto.cryptonizor.sha256(mac.getBytes()), 0, k, 0, 16);
		// The timestamp is 240000 ms old, which is past the three-minute limit.
		String token = Hex.encodeHexString(Crypto.cryptonizor.encAes(k, DekManager.getIV(), ((System.currentTimeMillis() - 4 * 60 * 1000) + "-" + mac).getBytes()));
		assertTrue(run("m", appRoot, "", token).contains("password timeout error"));
	}
}
