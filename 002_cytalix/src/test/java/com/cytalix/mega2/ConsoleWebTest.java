/*
 * Drives the running console over HTTP and WebSocket on a random port. It covers the start pages,
 * license and first-admin saves, test-mode routing, error views, the admin IP allow list and
 * session end notices. Tests change conf rows, so settings resets test_mode, license_type and
 * super_admin_web_ip after every test. It also reloads the allowed IPs, so each later test starts
 * from the defaults.
 */
package com.cytalix.mega2;

import static org.junit.jupiter.api.Assertions.*;

import com.cytalix.keymanager.util.DekManager;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.util.AllowAdminIp;
import com.cytalix.util.restresult.JSONResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

// 요청 경로 전체 (filter, interceptor, controller, view)
class ConsoleWebTest extends ConsoleTestBase {

	@Autowired
	TestRestTemplate rest;

	@LocalServerPort
	int port;

	@AfterEach
	void settings() throws Exception {
		sql("UPDATE conf SET value = '0' WHERE name IN ('test_mode', 'license_type')");
		sql("UPDATE conf SET value = '127.0.0.1' WHERE name = 'super_admin_web_ip'");
		// Called after the reset, so the allowed list it loads reflects the restored row.
		AllowAdminIp.initIps();
	}

	/**
	 * Sends a JSON POST. cookie becomes the Cookie header when it is given, and ajax adds
	 * X-Requested-With, which errorsEndInTheErrorViews uses to get a JSON error body.
	 */
	ResponseEntity<String> post(String path, String json, String cookie, boolean ajax) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON);
		if (cookie != null) {
			h.add(HttpHeaders.COOKIE, cookie);
		}
		if (ajax) {
			h.add("X-Requested-With", "XMLHttpRequest");
		}
		return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(json, h), String.class);
	}

	String code(ResponseEntity<String> res) {
		return new JSONObject(res.getBody()).getString("code");
	}

	@Test
	void startsWithTheKeyManagersDekAndShowsTheLicensePage() throws Exception {
		// The DEK loaded from the key manager that the base class started must equal these 16
		// bytes.
		assertArrayEquals("testkey000000000".getBytes(), DekManager.getDEK());
		assertTrue(rest.getForObject("/start", String.class).contains("<title>MEGA - License registration</title>"));
	}

	@Test
	void withALicenseTypeAndAnAdministratorTheStartPageSendsToTheLogin() throws Exception {
		sql("UPDATE conf SET value = '2' WHERE name = 'license_type'");
		sql("INSERT IGNORE INTO user (user_id, pwd, salt, admin_level) VALUES ('admin1', 'x', 'x', 30)");
		// The JDK client does not follow redirects unless it is told to, so the 302 stays visible.
		// The path carries the /mega prefix itself because this client has no root URI.
		HttpResponse<Void> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mega/start")).build(),
				HttpResponse.BodyHandlers.discarding());
		assertEquals(302, res.statusCode());
		// A ;jsessionid suffix may follow the path, so only the part before ';' is compared.
		assertEquals("/mega/login", URI.create(res.headers().firstValue("Location").get()).getPath().split(";")[0]);
	}

	@Test
	void onlyTheFirstSuperAdminIsSaved() throws Exception {
		sql("DELETE FROM user");
		String admin = "{\"userId\":\"First1\",\"pwd\":\"Mega!2580x\",\"name\":\"first\"}";
		ResponseEntity<String> first = post("/start/save", admin, null, false);
		assertEquals(CommonError.OK[0], code(first));
		// The id is stored in lowercase, so "First1" is found as "first1".
		assertEquals("30", value("SELECT admin_level FROM user WHERE user_id = 'first1'"));
		// Once any user exists, a different id is refused as well.
		assertEquals(CommonError.ALREADY_DATA[0], code(post("/start/save", admin.replace("First1", "Second2"), null, false)));

		// in a session, a second POST without the CSRF cookie the first one set
		String session = rest.getForEntity("/start", String.class).getHeaders().get(HttpHeaders.SET_COOKIE).get(0).split(";")[0];
		// The first POST in this session still reaches the controller and gets ALREADY_DATA.
		assertEquals(CommonError.ALREADY_DATA[0], code(post("/start/save", admin, session, false)));
		// The identical second POST is stopped with CSRF_ERROR instead.
		assertEquals(CommonError.CSRF_ERROR[0], code(post("/start/save", admin, session, false)));
	}

	@Test
	void aRefusedLicenseKeyLeavesTheLicensePage() throws Exception {
		ResponseEntity<String> res = post("/start/license", "{\"type\":2,\"domain\":\"\",\"key\":\"KEY-1\"}", null, false);
		assertEquals(CommonError.LICENSE_KEY_ERROR[0], code(res));
		// A refused key leaves license_type at 0, so /start still shows the registration page.
		assertEquals("0", value("SELECT value FROM conf WHERE name = 'license_type'"));
		assertTrue(rest.getForObject("/start", String.class).contains("License registration"));
		// Type 0 with an empty domain and key is refused as a parameter error.
		assertEquals(CommonError.PARAM_ERROR[0], code(post("/start/license", "{\"type\":0,\"domain\":\"\",\"key\":\"\"}", null, false)));
	}

	@Test
	void inTestModeGuardedAddressesEndAtTheLicenseCheck() throws Exception {
		sql("UPDATE conf SET value = '1' WHERE name = 'test_mode'");
		// sent on to /mega/setting/p, an address of the larger product
		for (String path : new String[] { "/user/p/l", "/device/devices?pageNo=1&cpp=10&searchValue=", "/log/p/l", "/common/dashboard" }) {
			ResponseEntity<String> res = rest.getForEntity(path, String.class);
			// GET redirects are followed by this client, so the 404 belongs to the target; the
			// POSTs below show the redirect itself.
			assertEquals(HttpStatus.NOT_FOUND, res.getStatusCode(), path);
			assertTrue(res.getBody().contains("<title>MEGA - Error</title>"), path);
		}
		// deletions are POSTs; a GET ends in the error view before the guards
		for (String path : new String[] { "/user/del?userSeq=1", "/device/del?deviceSeq=1" }) {
			assertEquals(HttpStatus.FOUND, rest.postForEntity(path, null, String.class).getStatusCode(), path);
			assertEquals(HttpStatus.OK, rest.getForEntity(path, String.class).getStatusCode(), path);
		}
	}

	@Test
	void errorsEndInTheErrorViews() {
		ResponseEntity<String> page = rest.getForEntity("/start/nowhere", String.class);
		assertEquals(HttpStatus.NOT_FOUND, page.getStatusCode());
		assertTrue(page.getBody().contains("<title>MEGA - Error</title>"));
		assertTrue(rest.getForObject("/common/checksumerror/e", String.class).contains("Checksum error"));
		// the license request without a type fails in the controller
		ResponseEntity<String> ajax = post("/start/license", "{}", null, true);
		// The whole trimmed body must equal what JSONResult.makeError builds for UNKNOWN.
		assertEquals(JSONResult.makeError(CommonError.UNKNOWN), ajax.getBody().trim());
	}

	@Test
	void anAddressOutsideTheAllowedIpsIsRefusedAndLogged() throws Exception {
		sql("UPDATE conf SET value = '10.0.0.1' WHERE name = 'super_admin_web_ip'");
		AllowAdminIp.initIps();
		String before = value("SELECT COUNT(*) FROM log WHERE type = '133'");
		assertEquals(HttpStatus.FORBIDDEN, rest.getForEntity("/start", String.class).getStatusCode());
		// A refused request adds exactly one type 133 log row.
		assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(value("SELECT COUNT(*) FROM log WHERE type = '133'")));
	}

	@Test
	void theSessionsWebSocketGetsItsEndNotice() throws Exception {
		// The session cookie from GET /start makes the WebSocket and the later GET share one
		// session.
		String session = rest.getForEntity("/start", String.class).getHeaders().get(HttpHeaders.SET_COOKIE).get(0).split(";")[0];
		BlockingQueue<String> messages = new ArrayBlockingQueue<>(10);
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		headers.add(HttpHeaders.COOKIE, session);
		WebSocketSession ws = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession s, TextMessage message) {
				// Messages arrive on the client's thread, so a bounded queue hands them to the
				// test thread.
				messages.add(message.getPayload());
			}
		}, headers, URI.create("ws://127.0.0.1:" + port + "/mega/websocket")).get(10, TimeUnit.SECONDS);

		// the test mode's user is put in this session, which ends what it held before
		sql("UPDATE conf SET value = '1' WHERE name = 'test_mode'");
		HttpHeaders h = new HttpHeaders();
		h.add(HttpHeaders.COOKIE, session);
		rest.exchange("/common/dashboard", HttpMethod.GET, new HttpEntity<>(h), String.class);
		// poll waits up to 10 s and returns null on timeout, which then fails the comparison with
		// the expected notice.
		assertEquals("E000 ", messages.poll(10, TimeUnit.SECONDS));
		ws.close();
	}
}
