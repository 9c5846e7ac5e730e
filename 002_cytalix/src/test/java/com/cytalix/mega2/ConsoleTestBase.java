/*
 * Shared setup for the console's Spring Boot tests. A static initializer creates the mega_test
 * database, starts a key manager in a temporary directory, and launches a license server script as
 * a child JVM on a free port. It then sets the system properties that point the application at
 * them and waits until that server answers. sql and value run statements on the same database,
 * each through its own connection.
 */
package com.cytalix.mega2;

import static com.cytalix.keymanager.KeymanagerTestSupport.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.boot.test.context.SpringBootTest;

// 콘솔 테스트: 스키마로 만든 mega_test, 실행 중인 키 관리자, 라이선스 서버 stand-in, MEGA 제어 명령 stand-in
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ConsoleTestBase {
	public static final String DB = "mega_test";
	public static String licenseUrl;

	static {
		try {
			createDatabase(DB);
			File appRoot = Files.createTempDirectory("mega").toFile();
			startKeymanager(appRoot, "testkey", DB);
			int port;
			// Port 0 asks the OS for a free port; the socket is closed before the child binds that
			// port.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Process licenseServer = new ProcessBuilder(ProcessHandle.current().info().command().get(), "../stubs/LicenseServer.java", "" + port).inheritIO().start();
			licenseUrl = "http://127.0.0.1:" + port + "/";
			System.setProperty("appRoot", appRoot.getPath());
			System.setProperty("mega.home", new File("../stubs/mega").getAbsolutePath());
			System.setProperty("license.cloudurl", licenseUrl);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				licenseServer.destroy();
				try {
					stopKeymanager();
				} catch (Exception ignored) {
				}
			}));
			// Polls up to 40 times at 250 ms, about 10 s, then carries on even if the server never
			// answered.
			for (int i = 0; i < 40 && !get(licenseUrl); i++) {
				Thread.sleep(250);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean get(String url) {
		try {
			new java.net.URL(url).openStream().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void sql(String sql) throws Exception {
		try (Connection c = connect(DB); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	// 첫 행의 첫 값
	public static String value(String sql) throws Exception {
		try (Connection c = connect(DB); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
