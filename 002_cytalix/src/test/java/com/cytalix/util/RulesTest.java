/*
 * Unit tests that pin the rules requests and accounts must meet: id and password policy with
 * salted hashing, parameter length limits, IP allow-lists, HTML escaping of JSON bodies and query
 * parameters, and the shape of JSON replies.
 */
package com.cytalix.util;

import static org.junit.jupiter.api.Assertions.*;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.util.filter.XSSRequestWrapperForJSON;
import com.cytalix.util.filter.XSSRequestWrapperForQuery;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.restresult.JSONResult;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

// 요청과 계정이 따르는 규칙
class RulesTest {
	PasswordPolicy policy = new PasswordPolicy();

	@Test
	void idAndPasswordRules() throws Exception {
		assertTrue(policy.checkIdPolicy("admin01"));
		// Ids are refused when they start with a digit, are three characters long, or hold an
		// underscore.
		assertFalse(policy.checkIdPolicy("1admin"));
		assertFalse(policy.checkIdPolicy("adm"));
		assertFalse(policy.checkIdPolicy("admin_01"));

		// The password holds the id in upper case, and the id error is expected for it.
		assertThrows(PasswordPolicy.PasswordIDErrorException.class, () -> policy.makeHashedPassword("admin01", "x!ADMIN01zq"));
		assertThrows(PasswordPolicy.PasswordCombinationErrorException.class, () -> policy.makeHashedPassword("admin01", "Mega2580xz"));
		// This password has a letter, digit and sign but only seven characters, and it still gets
		// the combination error.
		assertThrows(PasswordPolicy.PasswordCombinationErrorException.class, () -> policy.makeHashedPassword("admin01", "M!2580x"));
		assertThrows(PasswordPolicy.PasswordSameCharErrorException.class, () -> policy.makeHashedPassword("admin01", "Mega!2580xxx"));
		assertThrows(PasswordPolicy.PasswordKeyPadErrorException.class, () -> policy.makeHashedPassword("admin01", "Mega!2580Tre"));
		// "2580" passes in the valid password below, so these refusals come from the other runs in
		// each password.
		assertThrows(PasswordPolicy.PasswordKeyPadErrorException.class, () -> policy.makeHashedPassword("admin01", "Mg!7531xz456"));

		PasswordPolicy.Password p = policy.makeHashedPassword("admin01", "Mega!2580x");
		assertTrue(policy.checkPwd("Mega!2580x", p.salt, p.pwd));
		assertFalse(policy.checkPwd("Mega!2580y", p.salt, p.pwd));
		// Hashing the same password twice gives different hashes, so each call salts afresh and
		// checkPwd needs the stored salt.
		assertNotEquals(p.pwd, policy.makeHashedPassword("admin01", "Mega!2580x").pwd);
	}

	@Test
	void parameterLengths() throws Exception {
		ParamLengthChecker pc = new ParamLengthChecker();
		// Each pair is a limit then a value; 999 fits a limit of 3 and null passes.
		pc.check(new Object[] { 5, "abcde" }, new Object[] { 3, 999 }, new Object[] { 1, null });
		assertThrows(ParamException.class, () -> pc.check(new Object[] { 5, "abcde" }, new Object[] { 3, 1000 }));
	}

	@Test
	void ipLists() {
		IpChecker ip = new IpChecker();
		// The first argument is a comma-separated allow-list, and a space after a comma is
		// tolerated.
		assertTrue(ip.check("10.0.0.1, 127.0.0.1", "127.0.0.1"));
		assertTrue(ip.check("127.0.0.1", "127.0.0.1"));
		assertFalse(ip.check("127.0.0.10,10.0.0.1", "127.0.0.1"));
		assertFalse(ip.check("", "127.0.0.1"));
	}

	@Test
	void xssIsCleanedFromJsonAndQueryButNotFromPasswords() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/mega/start/save");
		req.setContentType("application/json");
		req.setContent("{\"name\":\"<b>x</b>\",\"pwd\":\"<a>'\",\"list\":[{\"newPwd\":\"<p>\"},\"<i>\"]}".getBytes());
		JSONObject body = new JSONObject(new String(new XSSRequestWrapperForJSON(req).getInputStream().readAllBytes()));
		assertEquals("&lt;b&gt;x&lt;/b&gt;", body.getString("name"));
		// Values under "pwd" and "newPwd" stay raw, even inside array objects, while plain strings
		// in arrays are escaped.
		assertEquals("<a>'", body.getString("pwd"));
		assertEquals("<p>", body.getJSONArray("list").getJSONObject(0).getString("newPwd"));
		assertEquals("&lt;i&gt;", body.getJSONArray("list").getString(1));

		MockHttpServletRequest query = new MockHttpServletRequest("GET", "/mega/user/users");
		query.addParameter("searchValue", "\"><script>");
		query.addParameter("pwd", "<pw>");
		XSSRequestWrapperForQuery wrapped = new XSSRequestWrapperForQuery(query);
		assertEquals("&quot;&gt;&lt;script&gt;", wrapped.getParameter("searchValue"));
		// getParameterValues escapes too, so both access paths agree.
		assertEquals("&quot;&gt;&lt;script&gt;", wrapped.getParameterValues("searchValue")[0]);
		assertEquals("<pw>", wrapped.getParameter("pwd"));
	}

	@Test
	void repliesNestAnyPayloadUnderData() {
		// Both success and error replies carry their payload under "data".
		assertEquals("[1,2]", new JSONObject(JSONResult.makeOk(List.of(1, 2))).get("data").toString());
		assertEquals("[\"id\"]", new JSONObject(JSONResult.makeError(CommonError.PARAM_ERROR, List.of("id"))).get("data").toString());
	}
}
