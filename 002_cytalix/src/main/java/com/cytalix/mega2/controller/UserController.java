/*
 * Serves the admin-console user pages and JSON endpoints: paged listing, create, modify, delete,
 * detail, login status, device list, and unlocking after failed logins. JSON endpoints first pass
 * their inputs to `ParamLengthChecker`, then read or write through `UserMapper`/`UserService`, and
 * each change is recorded with `LogManager` under the acting session user's ID. Create, modify and
 * unlock also need `licenseChecker.isValid()` to pass. Modify and delete keep at least one super
 * admin. When the session user demotes or deletes their own account, the session is ended and
 * `CHANGE_AUTH` is returned.
 */
package com.cytalix.mega2.controller;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.device.repository.DeviceMapper;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.service.UserService;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.ParamLengthChecker;
import com.cytalix.util.PasswordPolicy;
import com.cytalix.util.SessionManager;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.license.LicenseChecker;
import com.cytalix.util.restresult.JSONResult;

import java.util.HashMap;
import java.util.List;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UserController {
	Logger logger = LoggerFactory.getLogger(StartController.class);
	@Autowired UserMapper userMapper;
	@Autowired DeviceMapper deviceMapper;
	@Autowired PasswordPolicy passwordPolicy;
	@Autowired UserService userService;
	@Autowired Conf conf;
	@Autowired LicenseChecker licenseChecker;
	@Autowired LogManager logManager;
	@Autowired ParamLengthChecker pc;
	@Autowired IpChecker ipChecker;
	

	@RequestMapping(value = "/user/p/{page}", method = RequestMethod.GET)
	public String getPage(@PathVariable("page") String page, HttpSession session){
		// Page codes map to views: "l" list, "d" detail, "r" registration; any other code returns
		// null.
		if(page.equals("l")) return "admin/user/userList";
		else if(page.equals("d")) return "admin/user/userDetail";
		else if(page.equals("r")) return "admin/user/userReg";
		return null;
	}

	@RequestMapping(value="/user/users", method = RequestMethod.GET, produces = "application/json; charset=utf8")
	public @ResponseBody
	String getUsers(@RequestParam("pageNo") int pageNo, @RequestParam("cpp") int cpp, @RequestParam("searchValue") String searchValue, HttpSession session){ 
		try{
			pc.check(
			new Object[]{20,searchValue},
			new Object[]{5,pageNo},
			new Object[]{3,cpp});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

		Map<String,Object> search = new HashMap<String,Object>();
		// Row offset for paging: pageNo 3 with cpp 20 gives start 40; pageNo 0 would give -20.
		search.put("start", (pageNo-1)*cpp);
		search.put("cpp", cpp);
		search.put("searchValue", searchValue);
		List<UserVo.UserItem> list = userMapper.getUsersForList(search);
		// The same search map is passed to the count, giving the total that the client pages
		// through alongside the current slice.
		int cnt = userMapper.getUsersCnt(search);

		Map result = new HashMap();
		result.put("cnt", cnt);
		result.put("list", list);

		return JSONResult.makeOk(result);
	} 

	@RequestMapping(value = "/user/add", method = RequestMethod.POST, produces = "application/json; charset=utf8")
	public @ResponseBody
	String save(@RequestBody UserVo.UserWebIp userItem, HttpServletRequest req, HttpSession session){
		JSONObject logJson = new JSONObject(userItem);
		logJson.remove("pwd");
		logger.info(logJson.toString());
		try{
			pc.check(
					new Object[]{20,userItem.getUserId()}, 
					new Object[]{50,userItem.getPwd()},
					new Object[]{20,userItem.getName()});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		
		// The duplicate check uses the ID as submitted, before the lowercasing further down.
		if(userMapper.getUserCnt(userItem.getUserId())>0) return JSONResult.makeError(CommonError.USR_ALREADY);
		
		// A super admin's allowed IP is always replaced by the configured one, ignoring the
		// submitted value.
		if(userItem.isSuperAdmin()) userItem.setIp(conf.getSuperAdminWebIp()); 
		try {
			licenseChecker.isValid();
		}catch (Exception e) {
			// The license error message is split on spaces and the resulting words are passed to
			// `makeError`.
			return JSONResult.makeError(e.getMessage().split(" "));
		}
		try{
			// As in setup: an ID-policy failure reaches the generic catch and is answered as
			// `PARAM_ERROR`.
			if (!passwordPolicy.checkIdPolicy(userItem.getUserId())) throw new Exception("id 정책");
			PasswordPolicy.Password password = passwordPolicy.makeHashedPassword(userItem.getUserId(), userItem.getPwd());
			userItem.setSalt(password.salt);
			userItem.setPwd(password.pwd);
		} catch (PasswordPolicy.PasswordIDErrorException e) {
			return JSONResult.makeError(CommonError.USR_PW_ID_ERROR);
		} catch (PasswordPolicy.PasswordCombinationErrorException e) {
			return JSONResult.makeError(CommonError.USR_PW_COMBINATION_ERROR);
		} catch (PasswordPolicy.PasswordSameCharErrorException e) {
			return JSONResult.makeError(CommonError.USR_PW_SAMECHAR_ERROR);
		} catch (PasswordPolicy.PasswordKeyPadErrorException e) {
			return JSONResult.makeError(CommonError.USR_PW_KEYPAD_ERROR);
		} catch (Exception e) {
			return JSONResult.makeError(CommonError.PARAM_ERROR);  
		}
		// Lowercasing happens after hashing, so the hash was made with the ID as submitted.
		userItem.setUserId(userItem.getUserId().toLowerCase());
		userService.regUser(userItem);
		// The actor is the logged-in session user; the target is the new account.
		logManager.set(new String[]{LogManager.ADMIN_CREATION,SessionManager.getUserData(session).getUserId(),userItem.getUserId(),logManager.makeIdInfo(userItem)});
		return JSONResult.makeOk(); 	 
	}
	
	@RequestMapping(value = "/user/mod/{userSeq}", method = RequestMethod.POST, produces = "application/json; charset=utf8")
	public @ResponseBody
	String save(@PathVariable("userSeq") int userSeq, @RequestBody UserVo.UserWebIp userItem, HttpSession session, HttpServletRequest req){
		// The sequence from the path overrides any sequence in the body.
		userItem.setUserSeq(userSeq);
		JSONObject logJson = new JSONObject(userItem);
		logJson.remove("pwd");
		logger.info(logJson.toString());
		try{
			pc.check(
					new Object[]{20,userItem.getUserId()}, 
					new Object[]{50,userItem.getPwd()},
					new Object[]{20,userItem.getName()});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}		
		
		UserVo.UserItem user = userMapper.getUser(userSeq); 
		// Demoting a super admin is refused when that account is the only super admin.
		if(!userItem.isSuperAdmin() && user.isSuperAdmin() && userMapper.getSuperUserCnt()==1) return JSONResult.makeError(CommonError.LAST_SUPER_USER);
		// Only the account holder can remove super-admin rights from a super admin; other session
		// users get `NO_AUTHORITY`, after the last-super check above.
		if(!user.getUserId().equals(SessionManager.getUserData(session).getUserId()) && user.isSuperAdmin() && !userItem.isSuperAdmin()) return JSONResult.makeError(CommonError.NO_AUTHORITY);
		
		try{
			licenseChecker.isValid();
		}catch (Exception e) {
			return JSONResult.makeError(e.getMessage().split(" "));
		}
		UserVo.UserWebIp sameIdUser = userMapper.getUserByUserId(userItem.getUserId());
		// Another user with the same ID (compared before lowercasing) blocks the change; matching
		// the edited user's own sequence is allowed.
		if(userItem.getUserId()!=null && sameIdUser!=null && userSeq != sameIdUser.getUserSeq()) return JSONResult.makeError(CommonError.USR_ALREADY);
		// The IP restriction is kept only for normal admins; other levels get an empty IP.
		if(!userItem.isNormalAdmin()) userItem.setIp("");
		userItem.setUserId(userItem.getUserId().toLowerCase());
		userService.modUser(userItem); 	
		logManager.set(new String[]{LogManager.ADMIN_UPDATE,SessionManager.getUserData(session).getUserId(),userItem.getUserId(),logManager.makeIdInfo(userItem)});
		// Self-demotion: the change is already saved, then the logout is logged, the OTP key and
		// user data are cleared, and the session is replaced with a new one. `CHANGE_AUTH` is
		// returned so the client knows to log in again.
		if(user.getUserId().equals(SessionManager.getUserData(session).getUserId()) && !userItem.isSuperAdmin()){  
			logManager.set(new String[]{LogManager.ADMIN_CONSOLE_LOGOUT,ipChecker.getUserIP(req),user.getUserId()});
			SessionManager.delTmpOtpKey(session);
			SessionManager.delUserData(session, CommonValue.SESSIONENDTYPE.CHANGEDAUTH, "");  
			session.invalidate();
			session = req.getSession(true);
			return JSONResult.makeError(CommonError.CHANGE_AUTH);
		}
		return JSONResult.makeOk();  
	}
	 
	@RequestMapping(value = "/user/del", method = RequestMethod.POST, produces = "application/json; charset=utf8")
	public @ResponseBody
	String del(@RequestParam("userSeq") int userSeq, HttpSession session, HttpServletRequest req){
		logger.info(String.valueOf(userSeq));
		try{
			pc.check(new Object[][]{
				{10,userSeq}});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		// An account with an active login cannot be deleted.
		if(userMapper.getLogedinCnt(userSeq)>0) return JSONResult.makeError(CommonError.ALREADY_USED);
		UserVo.UserItem user = userMapper.getUser(userSeq);
		// The only remaining super admin cannot be deleted.
		if(user.isSuperAdmin() && userMapper.getSuperUserCnt()==1) return JSONResult.makeError(CommonError.LAST_SUPER_USER);

		userService.delUser(userSeq);
		logManager.set(new String[]{LogManager.ADMIN_DELETION,SessionManager.getUserData(session).getUserId(),user.getUserId()});
		// A user deleting their own account is logged out as in self-demotion, after the deletion.
		if(user.getUserId().equals(SessionManager.getUserData(session).getUserId())){
			logManager.set(new String[]{LogManager.ADMIN_CONSOLE_LOGOUT,ipChecker.getUserIP(req),user.getUserId()});
			SessionManager.delTmpOtpKey(session);
			SessionManager.delUserData(session, CommonValue.SESSIONENDTYPE.CHANGEDAUTH, "");

			session.invalidate();
			session = req.getSession(true);
			return JSONResult.makeError(CommonError.CHANGE_AUTH);
		}  
		return JSONResult.makeOk();  	
	}

	@RequestMapping(value="/user/userinfo", method = RequestMethod.GET, produces = "application/json; charset=utf8")
	public @ResponseBody String getUser(@RequestParam("userSeq") int userSeq, HttpSession session){
		logger.info(String.valueOf(userSeq));
		try{
			pc.check(new Object[][]{
				{10,userSeq}});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		UserVo.UserWebIp userItem = userMapper.getUser(userSeq); 
		// The password hash and salt are blanked before the record is serialised into the
		// response.
		userItem.setPwd("");
		userItem.setSalt("");
		
 		// The lock flag is true when either the console or the device failed-login term applies.
 		return JSONResult.makeOk(new JSONObject(userItem).put("isOverFailTerm", passwordPolicy.isOverFailTerm(userItem) || passwordPolicy.isClientOverFailTerm(userItem)));
	}
	
	@RequestMapping(value="/user/status", method = RequestMethod.GET, produces = "application/json; charset=utf8")
	public @ResponseBody String getUserStatus(@RequestParam("userSeq") int userSeq, HttpSession session){
		logger.info(String.valueOf(userSeq));
		try{
			pc.check(new Object[][]{
				{10,userSeq}});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
				  
		Map result = new HashMap();   
 		
		// Status is true while the user has at least one login counted by `getLogedinCnt`.
		result.put("status", userMapper.getLogedinCnt(userSeq)>0); 
		
 		return JSONResult.makeOk(result);
	}
	
	@RequestMapping(value="/user/devices", method = RequestMethod.GET, produces = "application/json; charset=utf8")
	public @ResponseBody
	String getDevicesForUser(@RequestParam("userSeq") int userSeq, HttpSession session){
		logger.info(String.valueOf(userSeq));
		try{
			pc.check(new Object[][]{
				{10,userSeq}});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		
		List<Map> list = deviceMapper.getDeviceForUser(userSeq);
		
		Map result = new HashMap();
		result.put("list", list); 
		
		return JSONResult.makeOk(result);  
	}
	
	@RequestMapping(value="/user/initFailCnt", method = RequestMethod.POST, produces = "application/json; charset=utf8")
	public @ResponseBody
	String initFailCnt(@RequestParam("userSeq") int userSeq, HttpSession session){
		try{
			pc.check(new Object[][]{
				{10,userSeq}});
		}catch(ParamException paramException){ 
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		try{
			licenseChecker.isValid();
		}catch (Exception e) {
			return JSONResult.makeError(e.getMessage().split(" "));
		}
		UserVo.UserWebIp user = userMapper.getUser(userSeq); 
		Map param = new HashMap<String, Object>();
		// Console lock: the fail count is set to 0, the lock entry is removed and the unlock is
		// logged as "console".
		if(passwordPolicy.isOverFailTerm(user)){
			param.put("cnt", 0);

			param.put("userId", user.getUserId());
			userMapper.modLoginFailCnt(param);
			userService.delLockUserId(user.getUserId()); 
			logManager.set(new String[]{LogManager.ACCOUNT_UNLOCK,SessionManager.getUserData(session).getUserId(),user.getUserId(),"console"});
		}   
		try {
			if(passwordPolicy.isClientOverFailTerm(user)){
				// The param map is reused, so "cnt" from the console reset may still be present.
				// The value from `initClientFailCnt()` is passed as "ancestor".
				param.put("userId", user.getUserId());
				param.put("ancestor", user.initClientFailCnt()); 
				userMapper.modClientLoginFailCnt(param);
				logManager.set(new String[]{LogManager.ACCOUNT_UNLOCK,SessionManager.getUserData(session).getUserId(),user.getUserId(),"device"});
			}
		} catch (Exception e) {
			logger.error("init client ip", e); 
			return JSONResult.makeError(CommonError.UNKNOWN, e.getMessage());
		}
		return JSONResult.makeOk();  
	}	
	
}
