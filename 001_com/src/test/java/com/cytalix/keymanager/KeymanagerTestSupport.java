/*
 * Test helpers that run the key manager as child JVMs and talk to its HTTP endpoints. run feeds
 * stdin and returns the merged output. startKeymanager stops any old server, prepares the key and
 * db files with c and d, launches with p, and polls /on. stopKeymanager calls /shutdown and polls
 * until /on stops answering. get turns every failure into null, and both polling loops depend on
 * that.
 */
package com.cytalix.keymanager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

// 테스트용: 스키마로 만든 데이터베이스, 키 관리자 프로세스 (type c, d, p ...) 실행
public class KeymanagerTestSupport {
	/**
	 * Connects as root with an empty password to the local server. allowMultiQueries lets the
	 * whole schema file run in one execute.
	 */
	public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/?user=root&password=&allowMultiQueries=true";

	public static void createDatabase(String name) throws Exception {
		// The path is relative to the working directory: one level up, in db/schema.sql.
		String schema = new String(Files.readAllBytes(Paths.get("../db/schema.sql")), StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection(DB_URL); Statement st = c.createStatement()) {
			// Dropping first makes every call start from an empty schema.
			st.execute("DROP DATABASE IF EXISTS " + name);
			st.execute("CREATE DATABASE " + name + " DEFAULT CHARACTER SET utf8mb4");
			st.execute("USE " + name);
			st.execute(schema);
		}
	}

	public static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db + "?user=root&password=");
	}

	// java -Dtype=type -DappRoot=appRoot ... KeymanagerApplication args, 표준 입력으로 input 을 주고 출력을 돌려준다
	public static String run(String type, File appRoot, String input, String... args) throws Exception {
		// 콘솔의 테스트에서도 키 관리자의 classpath 만 (콘솔의 application.properties 제외)
		String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !e.contains("002_cytalix")).collect(Collectors.joining(File.pathSeparator));
		// Uses the same java executable as the test JVM. get() throws if that path cannot be
		// determined.
		List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-Dtype=" + type, "-DappRoot=" + appRoot,
				"-cp", cp, KeymanagerApplication.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin ends the input, so a prompt that wants more lines sees end of stream
		// instead of blocking.
		p.getOutputStream().close();
		// Reads all output before waitFor, so a child that fills its output pipe cannot stall.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	// 키 파일 (key) 과 database 의 dbinfo.cfg 를 만들고 키 서버를 띄운다
	public static void startKeymanager(File appRoot, String key, String database) throws Exception {
		// Clears any server left over from an earlier test.
		stopKeymanager();
		run("c", appRoot, "", key);
		run("d", appRoot, "", "root", "", database, "127.0.0.1", "3306");
		run("p", appRoot, "");
		// Polls every 500 ms, up to 120 times (60 s), until /on answers true. On timeout it
		// returns without error.
		for (int i = 0; i < 120 && !"true".equals(get("/on")); i++) {
			Thread.sleep(500);
		}
	}

	public static void stopKeymanager() throws Exception {
		get("/shutdown");
		// Waits up to 40 × 250 ms = 10 s for /on to stop answering.
		for (int i = 0; i < 40 && get("/on") != null; i++) {
			Thread.sleep(250);
		}
	}

	// 키 서버 응답, 응답이 없으면 null
	public static String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8660/km/rest" + path).openConnection();
			c.setReadTimeout(5000);
			return new String(c.getInputStream().readAllBytes()).trim();
		} catch (Exception e) {
			// Any failure gives null, including a refused connection, a timeout or an error status
			// (getInputStream throws on 400 and above).
			return null;
		}
	}
}
