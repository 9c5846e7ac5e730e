/*
 * Handles shared admin web requests: a dashboard redirect chosen by admin type, two error pages, a
 * server version query, and two user actions, OTP reset and password change. Each user action
 * first checks its path and body values with the parameter checker. It then reads the logged-in
 * user from the session, letting super admins act on any user and others only on themselves.
 * Writes go through UserMapper as a map of values, the session copy is refreshed when the acting
 * user is also the target, and each success is recorded through LogManager.
 */
package com.cytalix.mega2.controller;

import static com.cytalix.mega2.common.CommonError.*;
import static com.cytalix.util.restresult.JSONResult.*;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.device.repository.DeviceMapper;
import com.cytalix.mega2.device.service.DeviceService;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.vo.UserVo.UserInfoItem;
import com.cytalix.mega2.user.vo.UserVo.UserItem;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.MegaCallCommand;
import com.cytalix.util.ParamLengthChecker;
import com.cytalix.util.PasswordPolicy;
import com.cytalix.util.PasswordPolicy.Password;
import com.cytalix.util.PasswordPolicy.PasswordCombinationErrorException;
import com.cytalix.util.PasswordPolicy.PasswordIDErrorException;
import com.cytalix.util.PasswordPolicy.PasswordKeyPadErrorException;
import com.cytalix.util.PasswordPolicy.PasswordSameCharErrorException;
import com.cytalix.util.SessionManager;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.license.LicenseChecker;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CommonController {
	Logger logger = LoggerFactory.getLogger(StartController.class);
	
	@Autowired UserMapper userMapper;
	@Autowired DeviceMapper deviceMapper;
	@Autowired DeviceService deviceService;
	@Autowired PasswordPolicy passwordPolicy;
	@Autowired LogManager logManager;
	@Autowired LicenseChecker licenseChecker;
	@Autowired MegaCallCommand megaCallCommand;
	@Autowired ParamLengthChecker pc;
	@Autowired IpChecker ipChecker;
	@Autowired Conf conf;

	@RequestMapping(value="/common/dashboard", method=RequestMethod.GET)	
	public String getPage(HttpSession session, HttpServletRequest req) {
    	UserInfoItem u = SessionManager.getUserData(session);
    	// Normal admins land on the device list, and every other user lands on the log list.
    	if(u.isNormalAdmin()) return "redirect:/mega/device/p/l";
    	else return "redirect:/mega/log/p/l";
	}
	
	@RequestMapping(value="/common/checksumerror/e", method=RequestMethod.GET)	
	public String errorChecksum(HttpSession session, HttpServletRequest req) {
    	return "admin/common/errorChecksum";
	}
	
	@RequestMapping(value="/common/error/e", method=RequestMethod.GET)	
	public String error(HttpSession session, HttpServletRequest req) {
    	return "admin/common/error";
	}
	
	@ResponseBody
	@RequestMapping(value="/common/initOtp/{userSeq}", method=RequestMethod.POST, produces="application/json; charset=utf8")
	public String initOtp(@PathVariable("userSeq") int userSeq, HttpSession session, HttpServletRequest req) {
		// Each checker row pairs a number with the value to check, and a ParamException becomes
		// PARAM_ERROR before the session is read.
		try{pc.check(new Object[][]{{10, userSeq}});}catch(ParamException e1){return makeError(PARAM_ERROR);}
    	UserInfoItem u = SessionManager.getUserData(session);
    	if(u == null) return makeError(SESSION_ERROR);
    	if(!u.isSuperAdmin() && userSeq != u.getUserSeq()) return makeError(NO_AUTHORITY);
    	
    	try {
    		licenseChecker.isValid();
    	}
    	catch(Exception e) {
    		// The exception message is split at each space, and the pieces are passed as the error
    		// array, which is the same parameter type as the CommonError constants.
    		return makeError(e.getMessage().split(" "));
    	}
    	
    	// invalidate
    	UserItem u2 = userMapper.getUser(userSeq);
    	Map map = new HashMap();
    	map.put( "totpSecretKey", "");
    	map.put( "userSeq", userSeq);
    	// The map keys name the mapper's parameters: the secret key is cleared to an empty string
    	// for this userSeq.
    	map.put( "ancestor", u2.confirmClientOtp(false));    	
    	userMapper.modOtp(map);
    	
    	u2.setTotpSecretKey("");
    	// Only a user who resets their own OTP gets their session reloaded from the database, so
    	// the session no longer holds the old key.
    	if(userSeq == u.getUserSeq()) {
	    	SessionManager.setUserData(session, userMapper.getUser(userSeq), conf.getSessionTimeS(), ipChecker.getUserIP(req));
    	}
    	
    	// The log entry lists the acting user first and then the target user.
    	logManager.set(new String[] {LogManager.ADMIN_2FA_RESET, u.getUserId(), u2.getUserId()});
    	
		return makeOk();
	}
	
	
	@ResponseBody
	@RequestMapping(value="/common/version/server", method=RequestMethod.GET, produces="application/json; charset=utf8")
	public String getVersion(HttpSession session) {
    	SessionManager.getUserData(session);
    	
    	try {
    		// Only the text after the first "Version: " is returned, so "X Version: Y" yields "Y".
    		// If the marker is missing, s has one element and s[1] throws, which the catch turns
    		// into UNKNOWN.
    		String[] s = megaCallCommand.getVersion().toString().split("Version: ");
    		Map map = new HashMap();
    		map.put("serverVersion", s[1]);
    		return makeOk(map);
    	}
    	catch(Exception e) {
    		logger.error("db error", e);
    		return makeError(UNKNOWN, e.getMessage());
    	}
	}
	
	@ResponseBody
	@RequestMapping(value="/common/pw/{userSeq}/{isMenu}", method=RequestMethod.POST, produces="application/json; charset=utf8")
	public String modPw(@PathVariable("userSeq") int userSeq, @PathVariable("isMenu") String isMenu, @RequestBody Map<String, String> params, HttpSession session) {
		// passwords are kept out of the log
		JSONObject logParams = new JSONObject(params);
		logParams.remove("pwd");
		logParams.remove("newPwd");
		logger.info(logParams.toString());
		try{pc.check(new Object[][]{{10, userSeq}});}catch(ParamException e1){return makeError(PARAM_ERROR);}
		if("true".equals(isMenu)) {
			// The current password is length-checked only on the menu path, and the "target" field
			// tells the client which input failed.
			try{pc.check(new Object[][]{{50, params.get("pwd")}});}catch(ParamException e1){return makeError(PARAM_ERROR, new JSONObject().put("target", "pwd"));}
		}
		try{pc.check(new Object[][]{{50, params.get("newPwd")}});}catch(ParamException e1){return makeError(PARAM_ERROR, new JSONObject().put("target", "newPwd"));}
    	
    	UserInfoItem u = SessionManager.getUserData(session);
    	if(u == null) return makeError(SESSION_ERROR);
    	if(!u.isSuperAdmin() && userSeq != u.getUserSeq()) return makeError(NO_AUTHORITY);
    	
    	String pwd = params.get( "pwd");
    	String newPwd = params.get( "newPwd");
    	// pwd must be present even on the admin reset path, because it is compared with newPwd on
    	// the next line.
    	if(pwd == null ||newPwd == null) return makeError(PARAM_ERROR);
    	if(pwd.equals(newPwd)) return makeError(USR_PW_SAME_ERROR);

		if("true".equals(isMenu)) {
			// The current password is checked against the session user's salt and hash, not
			// against the target user's record.
			if(!passwordPolicy.checkPwd(pwd, u.getSalt(), u.getPwd())) return makeError(USR_INVALID_PWD);
		}
		else {
			if(!u.isSuperAdmin()) return makeError(NO_AUTHORITY);
		}
		
    	UserItem u2 = userMapper.getUser(userSeq);
    	Password p = null;
    	try {
    		// The policy receives the target's user id along with the new password. Each policy
    		// exception maps to its own USR_PW code, and any other failure becomes PARAM_ERROR.
    		p = passwordPolicy.makeHashedPassword(u2.getUserId(), newPwd);
    	}
    	catch(PasswordIDErrorException pide) {
    		return makeError(USR_PW_ID_ERROR);
    	}
    	catch(PasswordCombinationErrorException pce) {
    		return makeError(USR_PW_COMBINATION_ERROR);
    	}
    	catch(PasswordSameCharErrorException psce) {
    		return makeError(USR_PW_SAMECHAR_ERROR);
    	}
    	catch(PasswordKeyPadErrorException pkpe) {
    		return makeError(USR_PW_KEYPAD_ERROR);
    	}
    	catch(Exception e) {
    		return makeError(PARAM_ERROR);
    	}
    	
    	Map map = new HashMap();
    	map.put( "pwd", p.pwd);
    	map.put( "salt", p.salt);
    	map.put( "userSeq", userSeq);
    	// pwdInitalYn is "N" after the user's own change and "Y" after an admin reset.
    	map.put( "pwdInitalYn", "true".equals(isMenu)?"N":"Y");    	
    	userMapper.modPwd(map);
    	
    	// only the logged-in user's own session data follows the new password
    	if(userSeq == u.getUserSeq()) {
	    	// Keeping the session salt and hash in step means a later menu change checks the
	    	// current password against the new hash.
	    	u.setSalt(p.salt);
	    	u.setPwd(p.pwd);
    	}
    	
    	// Unlike the OTP reset log, this entry lists the target user first and the acting user
    	// second.
    	logManager.set(new String[] {LogManager.ADMIN_PASSWORD_CHANGE, u2.getUserId(), u.getUserId()});
		return makeOk();
	}
}
