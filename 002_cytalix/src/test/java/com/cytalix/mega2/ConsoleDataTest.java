/*
 * Exercises the console's services and mappers directly against the test database. It covers user
 * and device records with their link tables, the log search and its page size, upgrade packages,
 * login-fail locks, and event mail through an in-process GreenMail SMTP server. It also covers the
 * license checks and the control-command wrapper. Helpers build users, device-user maps and
 * packages; sql and value from the base class insert rows and read counts. Several tests leave
 * their rows behind, so all tests share one database's growing state.
 */
package com.cytalix.mega2;

import static org.junit.jupiter.api.Assertions.*;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.mega2.controller.LogController;
import com.cytalix.mega2.device.repository.DeviceMapper;
import com.cytalix.mega2.device.service.DeviceService;
import com.cytalix.mega2.device.vo.DeviceVo;
import com.cytalix.mega2.upgrade.service.UpgradeFileService;
import com.cytalix.mega2.upgrade.vo.UpgradeFileVo;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.service.UserService;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.MegaCallCommand;
import com.cytalix.util.PasswordPolicy;
import com.cytalix.util.Scheduler;
import com.cytalix.util.license.LicenseChecker;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

// 콘솔의 작업이 거치는 service 와 mapper
class ConsoleDataTest extends ConsoleTestBase {
	@Autowired UserService userService;
	@Autowired UserMapper userMapper;
	@Autowired DeviceService deviceService;
	@Autowired DeviceMapper deviceMapper;
	@Autowired UpgradeFileService upgradeFileService;
	@Autowired LogController logController;
	@Autowired LogManager logManager;
	@Autowired Conf conf;
	@Autowired PasswordPolicy passwordPolicy;
	@Autowired Scheduler scheduler;
	@Autowired LicenseChecker licenseChecker;
	@Autowired MegaCallCommand megaCallCommand;

	/**
	 * Registers a user through UserService with a fixed hash and salt. Callers read getUserSeq
	 * from this same object, so regUser must fill in the sequence.
	 */
	UserVo.UserWebIp user(String id, int level, String ip) {
		UserVo.UserWebIp u = new UserVo.UserWebIp();
		u.setUserId(id);
		u.setName(id);
		u.setPwd("hash");
		u.setSalt("salt");
		u.setAdminLevel(level);
		u.setIp(ip);
		userService.regUser(u);
		return u;
	}

	/**
	 * Builds the one-key map that modDeviceUser expects for each listed user.
	 */
	Map<String, Object> userSeq(int seq) {
		Map<String, Object> m = new HashMap<>();
		m.put("userSeq", seq);
		return m;
	}

	@Test
	void usersAreWrittenWithLoginInfoAndWebIpAndDeletedWithTheirLinks() throws Exception {
		UserVo.UserWebIp u = user("normal1", 20, "10.1.1.1");
		UserVo.UserWebIp read = userMapper.getUser(u.getUserSeq());
		assertEquals("10.1.1.1", read.getIp());
		// A new user starts with zero login failures, an ancestor JSON whose otp.keyConfirm is
		// false, and an IP among those getAllIps(30) returns.
		assertEquals(0, read.getLoginFailCnt());
		assertFalse(new JSONObject(read.getAncestor()).getJSONObject("otp").getBoolean("keyConfirm"));
		assertTrue(userMapper.getAllIps(30).contains("10.1.1.1"));

		read.setAdminLevel(30);
		read.setIp("10.9.9.9");
		userService.modUser(read);
		assertEquals("127.0.0.1", userMapper.getUserWebIps("normal1"));
		assertTrue(userMapper.getUser(u.getUserSeq()).isSuperAdmin());

		// A raw device_user row for this user, so delUser has to clear that table as well.
		sql("INSERT INTO device_user VALUES (9999, " + u.getUserSeq() + ")");
		userService.delUser(u.getUserSeq());
		assertNull(userMapper.getUser(u.getUserSeq()));
		// Each dependent table must have no rows left for the user; the table name is the
		// assertion message, so a failure says which table kept rows.
		for (String table : new String[] { "device_user", "user_web_ip", "user_login_info" }) {
			assertEquals("0", value("SELECT COUNT(*) FROM " + table + " WHERE user_seq = " + u.getUserSeq()), table);
		}
	}

	List<Integer> linkedUsers(int deviceSeq) {
		// Sorted, so comparisons do not depend on the mapper's row order.
		return userMapper.getUsersForDevice(deviceSeq).stream().map(m -> (Integer) m.get("userSeq")).sorted().collect(Collectors.toList());
	}

	@Test
	void deviceUsersAreTheListedUsers() throws Exception {
		DeviceVo.DeviceItem d = new DeviceVo.DeviceItem();
		d.setDeviceName("dev1");
		d.setMacAddress("aa:bb:cc:00:00:01");
		d.setIp("10.2.0.1");
		deviceMapper.regDevice(d);
		int seq = deviceMapper.getDeviceByMac("aa:bb:cc:00:00:01").getDeviceSeq();
		int a = user("devuser1", 10, "").getUserSeq(), b = user("devuser2", 10, "").getUserSeq(), c = user("devuser3", 10, "").getUserSeq();

		deviceService.modDeviceUser(new ArrayList<>(List.of(userSeq(a), userSeq(b))), seq);
		// The second call replaces the first list: a is dropped, b is kept and c is added, leaving
		// [b, c].
		deviceService.modDeviceUser(new ArrayList<>(List.of(userSeq(b), userSeq(c))), seq);
		assertEquals(List.of(b, c), linkedUsers(seq));
		assertEquals(seq, deviceMapper.getDeviceForUser(c).get(0).get("deviceSeq"));

		sql("INSERT INTO current_connection (device_seq, user_seq, session_id) VALUES (" + seq + ", " + b + ", 'S1')");
		// After modCurrentConnection, the inserted session S1 counts as one connection for the
		// device and one login for b.
		deviceMapper.modCurrentConnection();
		assertEquals(1, deviceMapper.getDeviceInfo(seq).getConnCnt());
		assertEquals(1, userMapper.getLogedinCnt(b));
		// b's entry is the one read back from the mapper, so it carries sessionId S1 and is passed
		// back as it came.
		Map connected = userMapper.getUsersForDevice(seq).stream().filter(m -> m.get("userSeq").equals(b)).findFirst().get();
		assertEquals("S1", connected.get("sessionId"));
		// a connected user's link stays, listed or not
		deviceService.modDeviceUser(new ArrayList<>(List.of(connected, userSeq(a))), seq);
		// Listing b's connected entry with a gives [a, b], and c is dropped.
		assertEquals(List.of(a, b), linkedUsers(seq));
		// Listing only c drops a but keeps b while S1 is still connected, which again gives [b,
		// c].
		deviceService.modDeviceUser(new ArrayList<>(List.of(userSeq(c))), seq);
		assertEquals(List.of(b, c), linkedUsers(seq));

		// The connection row is removed first, so delDevice runs with no live session left.
		sql("DELETE FROM current_connection");
		deviceService.delDevice(seq);
		assertNull(deviceMapper.getDeviceInfo(seq));
		assertEquals("0", value("SELECT COUNT(*) FROM device_user WHERE device_seq = " + seq));
	}

	List<String> search(String andor, String sort, String direction, String condition) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Starts from empty eventName, keyWord and date lists and overrides only the keys given in
		// condition. It then asks for page 1 of 10 rows within January 2020.
		JSONObject res = new JSONObject(logController.getLogs(1, 10, andor, sort, direction, "2020-01-01 00:00:00", "2020-01-31 23:59:59",
				new JSONObject("{\"eventName\":[],\"keyWord\":[],\"date\":[]}").toMap().entrySet().stream()
						.collect(Collectors.toMap(Map.Entry::getKey, e -> new JSONObject(condition).toMap().getOrDefault(e.getKey(), e.getValue()))), null, req));
		// A refused search returns its error code as the only element, which callers compare just
		// like a list of types.
		if (!res.getBoolean("result")) {
			return List.of(res.getString("code"));
		}
		JSONArray list = res.getJSONObject("data").getJSONArray("list");
		// cnt must equal the list length, which holds while the results fit in one page of 10.
		assertEquals(list.length(), res.getJSONObject("data").getInt("cnt"));
		List<String> types = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			types.add(list.getJSONObject(i).getString("type"));
		}
		return types;
	}

	@Test
	void theLogSearchTakesEachConditionAndSort() throws Exception {
		// Four rows: three dated January 2020 and one on 2019-12-31, outside the searched range.
		// The unfiltered search therefore returns three, newest first (111, 114, 112).
		sql("INSERT INTO log (type, `desc`, regdate) VALUES ('112', '{\"ID\":\"logger1\",\"DEVICE_ID\":\"7\"}', '2020-01-01 10:00:00'),"
				+ "('114', '{\"ID\":\"logger1\"}', '2020-01-02 10:00:00'), ('111', '{\"ID_A\":\"logger2\"}', '2020-01-03 10:00:00'),"
				+ "('111', '{\"ID_A\":\"logger3\"}', '2019-12-31 10:00:00')");
		assertEquals(List.of("111", "114", "112"), search("and", "regdate", "no", "{}"));
		assertEquals(List.of("114", "112"), search("and", "regdate", "no", "{\"eventName\":[\"112\",\"114\"]}"));
		assertEquals(List.of("111"), search("and", "regdate", "no", "{\"keyWord\":[\"logger2\"]}"));
		assertEquals(List.of("114"), search("and", "regdate", "no", "{\"date\":[{\"sdate\":\"2020-01-02 00:00:00\",\"edate\":\"2020-01-02 23:59:59\"}]}"));
		// With "and", eventName narrows the rows to 112 and 114, and the keyword DEVICE_ID matches
		// only the 112 row's desc.
		assertEquals(List.of("112"), search("and", "regdate", "no", "{\"eventName\":[\"112\",\"114\"],\"keyWord\":[\"DEVICE_ID\"]}"));
		// With "or", 111 matches by event and 112 by keyword, while 114 matches neither.
		assertEquals(List.of("111", "112"), search("or", "regdate", "no", "{\"eventName\":[\"111\"],\"keyWord\":[\"DEVICE_ID\"]}"));

		assertEquals(List.of("111", "114", "112"), search("and", "el_name", "asc", "{}"));
		assertEquals(List.of("112", "114", "111"), search("and", "el_name", "desc", "{}"));
		// A compound sort, gb-regdate with asc-asc, is accepted and orders the rows oldest first.
		assertEquals(List.of("111", "112", "114"), search("and", "gb-regdate", "asc-asc", "{}"));
		// A direction with a trailing semicolon is refused, so the helper returns the code 000.2
		// in place of types.
		assertEquals(List.of("000.2"), search("and", "regdate", "desc;", "{}"));

		// the page's usage of log_max_byte (1 GiB), 1 KiB a row
		sql("INSERT INTO log (type, `desc`, regdate) SELECT '152', '{}', '2019-06-01' FROM seq_1_to_21000");
		try {
			MockHttpServletRequest req = new MockHttpServletRequest();
			logController.getPage("l", req, null);
			// 21,000 rows at 1 KiB make 21,000 KiB of 1,048,576 KiB, about 2.0 %, hence per is 2.
			assertEquals(2, req.getAttribute("per"));
		} finally {
			// The bulk rows dated 2019-06-01 are removed even when the assertion fails, so later
			// log tests do not see them.
			sql("DELETE FROM log WHERE regdate = '2019-06-01'");
		}
	}

	@Test
	void clientPackagesKeepOneDefaultPerType() throws Exception {
		for (String[] f : new String[][] { { "MEGA_LINUX", "1.0" }, { "MEGA_WINDOW", "1.0" }, { "MEGA_LINUX", "2.0" } }) {
			// Each added package asks to be the default. Linux 2.0 arrives after Linux 1.0 and
			// takes the flag, so exactly one Y per type remains.
			upgradeFileService.addUpgradeFile(pkg(f[0], f[1]));
		}
		String defaults = "SELECT GROUP_CONCAT(CONCAT(type, ' ', version) ORDER BY type) FROM upgrade_file WHERE is_now = 'Y'";
		assertEquals("MEGA_LINUX 2.0,MEGA_WINDOW 1.0", value(defaults));
		// pkg sets no sequence, so modDefaultY and delUpgradeFile must find the row by type and
		// version.
		upgradeFileService.modDefaultY(pkg("MEGA_LINUX", "1.0"));
		assertEquals("MEGA_LINUX 1.0,MEGA_WINDOW 1.0", value(defaults));
		upgradeFileService.delUpgradeFile(pkg("MEGA_LINUX", "2.0"));
		// Deleting Linux 2.0 leaves Linux 1.0 and Windows 1.0.
		assertEquals("2", value("SELECT COUNT(*) FROM upgrade_file"));
	}

	UpgradeFileVo.UpgradeFileItem pkg(String type, String version) {
		UpgradeFileVo.UpgradeFileItem f = new UpgradeFileVo.UpgradeFileItem();
		f.setType(type);
		f.setVersion(version);
		f.setIsNow("Y");
		return f;
	}

	@Test
	void aLockIsReleasedAfterTheWait() throws Exception {
		int gone = user("locked0", 20, "").getUserSeq(), old = user("locked1", 20, "").getUserSeq(), recent = user("locked2", 20, "").getUserSeq();
		// gone and old get five failures with the last one 301 s ago; recent's last failure is
		// now.
		sql("UPDATE user_login_info SET login_fail_cnt = 5, login_fail_last_date = NOW() - INTERVAL 301 SECOND WHERE user_seq IN (" + gone + ", " + old + ")");
		sql("UPDATE user_login_info SET login_fail_cnt = 5, login_fail_last_date = NOW() WHERE user_seq = " + recent);
		// isOverFailTerm is false for old's older failure and true for recent's current one.
		assertFalse(passwordPolicy.isOverFailTerm(userMapper.getUser(old)));
		assertTrue(passwordPolicy.isOverFailTerm(userMapper.getUser(recent)));

		// The locks are collected before gone is deleted, so check runs with a lock whose user no
		// longer exists.
		userService.setAllLockItems();
		// a locked account deleted before its wait ends
		userService.delUser(gone);
		userService.check();
		// check resets old's count to 0 and writes one type 134 log row naming locked1, while
		// recent keeps its 5 failures.
		assertEquals(0, userMapper.getUser(old).getLoginFailCnt());
		assertEquals(5, userMapper.getUser(recent).getLoginFailCnt());
		assertEquals("1", value("SELECT COUNT(*) FROM log WHERE type = '134' AND `desc` LIKE '%locked1%'"));

		UserVo.UserWebIp client = userMapper.getUser(recent);
		// Client-side failures live in the ancestor JSON's login object. Five failures stamped now
		// are over the term until initClientFailCnt clears them.
		client.setAncestor("{\"otp\":{\"keyConfirm\":true},\"login\":{\"fail\":5,\"last\":" + System.currentTimeMillis() + "}}");
		assertTrue(passwordPolicy.isClientOverFailTerm(client));
		client.initClientFailCnt();
		assertFalse(passwordPolicy.isClientOverFailTerm(client));
	}

	@Test
	void eventsAreMailedWhereTheirMailIsSet() throws Exception {
		// GreenMail's test SMTP setup listens on port 3025, the port the conf below points at.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.setUser("mega@localhost", "mega", "mailpw");
		greenMail.start();
		try {
			conf.save(Conf.SMTP_SERVER_HOST, "127.0.0.1");
			conf.save(Conf.SMTP_SERVER_PORT, "3025");
			conf.save(Conf.SMTP_ACCOUNT, "mega");
			// The SMTP password is stored as hex of its AES encryption with the DEK and IV, the
			// same form LicenseChecker writes.
			conf.save(Conf.SMTP_ACCOUNT_PW_ENC, Hex.encodeHexString(Crypto.cryptonizor.encAes(DekManager.getDEK(), DekManager.getIV(), "mailpw".getBytes())));
			conf.save(Conf.SMTP_SENDER_MAIL, "mega@localhost");
			conf.save(Conf.SMTP_RECEIVERS, "[\"admin@localhost\"]");
			// Enables mail for events of type 111; finally sets the flag back to 0 so other tests
			// send no mail.
			conf.save("mail_event_111", "1");
			assertTrue(conf.isMailEvent("111"));
			// the database and this JVM keep this machine's time zone
			assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000, conf.getDbTimeGapM());

			logManager.set(LogManager.ADMIN_DELETION, "mailer1", "gone1");
			assertTrue(value("SELECT `desc` FROM log WHERE type = '111' ORDER BY log_seq DESC").contains("gone1"));
			// Waits up to 10 s for one message before reading its body.
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			assertTrue(((String) greenMail.getReceivedMessages()[0].getContent()).contains("(mailer1) deleted (gone1)."));
			// A type 153 row records EVENT_CODE 111 for the mail that was sent.
			assertEquals("{\"EVENT_CODE\":\"111\"}", value("SELECT `desc` FROM log WHERE type = '153' ORDER BY log_seq DESC"));

			greenMail.stop();
			logManager.set(LogManager.ADMIN_DELETION, "mailer1", "gone2");
			// With the server stopped, the next event's mail fails, and a type 306 row records
			// ERROR_CODE SMTP.
			assertEquals("{\"ERROR_CODE\":\"SMTP\"}", value("SELECT `desc` FROM log WHERE type = '306' ORDER BY log_seq DESC"));
		} finally {
			conf.save("mail_event_111", "0");
			greenMail.stop();
		}
	}

	@Test
	void withoutALicenseTheChecksRefuseAndTheScheduleLogsTheExpiry() throws Exception {
		// The license server refuses KEY-1, so check throws before saving anything. isValid then
		// fails as well, with the code 200.0.
		Exception refused = assertThrows(Exception.class, () -> licenseChecker.check(licenseUrl, "KEY-1", true));
		assertEquals("200.3", refused.getMessage().split(" ")[0]);
		assertEquals("200.0", assertThrows(Exception.class, licenseChecker::isValid).getMessage().split(" ")[0]);

		int before = Integer.parseInt(value("SELECT COUNT(*) FROM log WHERE type = '132'"));
		scheduler.license();
		// scheduler.license adds exactly one type 132 log row while no valid license exists.
		assertEquals(before + 1, Integer.parseInt(value("SELECT COUNT(*) FROM log WHERE type = '132'")));
	}

	@Test
	void theMegaServerIsAskedThroughItsControlCommand() throws Exception {
		// The control command under mega.home must report Version: 0.0.0.
		assertEquals("0.0.0", megaCallCommand.getVersion().split("Version: ")[1]);
		assertTrue(megaCallCommand.modDevice("10.0.0.1", "aa", "10.0.0.2", "bb").contains("10.0.0.2 bb"));
		String home = System.getProperty("mega.home");
		// Pointing mega.home at a missing directory makes delDevice fail with a message naming
		// megacmd.sh. The property is restored in finally because every later test reads it.
		System.setProperty("mega.home", "/nonexistent");
		try {
			assertTrue(assertThrows(Exception.class, () -> megaCallCommand.delDevice("10.0.0.1", "aa")).getMessage().contains("megacmd.sh"));
		} finally {
			System.setProperty("mega.home", home);
		}
	}
}
