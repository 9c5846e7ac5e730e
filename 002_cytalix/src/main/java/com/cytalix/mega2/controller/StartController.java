/*
 * Runs first-time setup of the admin console: license activation, then creation of the first super
 * admin. `getPage` picks the view from the license state in `conf.getIsCloudLicenseType()` and
 * from whether any user exists. A type of 0 means no license yet, and only then does `license`
 * accept a request. `save` only accepts a request while the user table is empty. After a license
 * failure the type is written back as "0", so the GET page shows the license form again.
 */
package com.cytalix.mega2.controller;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.service.UserService;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.MegaCallCommand;
import com.cytalix.util.ParamLengthChecker;
import com.cytalix.util.PasswordPolicy;
import com.cytalix.util.Scheduler;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.license.LicenseChecker;
import com.cytalix.util.restresult.JSONResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StartController {
	Logger logger = LoggerFactory.getLogger(StartController.class);
	@Autowired UserMapper userMapper;
	@Autowired IpChecker ipChecker;
	@Autowired UserService userService;
	@Autowired PasswordPolicy passwordPolicy;
	@Autowired LogManager logManager;
	@Autowired Conf conf;
	@Autowired LicenseChecker license;
	@Autowired MegaCallCommand megaCallCommand;
	@Autowired ParamLengthChecker pc;
	/**
	 * Fallback server address used when a type-2 (cloud) license is registered; the
	 * `license.cloudurl` system property overrides it.
	 */
	@Value("#{systemProperties['license.cloudurl'] ?: 'https://activation.example:443/'}") String licenseUrl="";
	String licenseEnckey;
	String licenseBackup;
	@Autowired Scheduler scheduler;

	/**
	 * Runs once after injection, because `conf` is not yet set in the constructor; both paths sit
	 * under the configured home directory.
	 */
	@PostConstruct
	public void setLicenseFile(){
		licenseEnckey = new StringBuilder(String.valueOf(conf.getMegaHome())).append("/web/conf/pkey.pem").toString();
		licenseBackup = new StringBuilder(String.valueOf(conf.getMegaHome())).append("/web/conf/backup.pem").toString();
	}

	@RequestMapping(value = "/start", method = RequestMethod.GET)
	public String getPage(HttpServletRequest req){
		// Order of checks: with no license (0) the license form is shown even if users exist; once
		// licensed, any existing user sends the caller to login, so the setup form appears only
		// when licensed and the user table is empty.
		int licenceType = conf.getIsCloudLicenseType();
		if(licenceType==0){
			return "admin/start/license";
		}else{
			if(userMapper.getUsersCnt(new HashMap<String,Object>())>0) return "redirect:/mega/login";
		}
		req.setAttribute("userIp", ipChecker.getUserIP(req)); 
		return "admin/start/start";
	}

	@RequestMapping(value = "/start/save", method = RequestMethod.POST, produces="application/json; charset=utf8")
	public @ResponseBody String save(@RequestBody UserVo.UserWebIp userWebIp, HttpServletRequest req){
		// The request body is logged with `pwd` removed, so the plaintext password never reaches
		// the log.
		JSONObject logJson = new JSONObject(userWebIp);
		logJson.remove("pwd");
		logger.info(logJson.toString());
		try{
			// Each pair gives a limit followed by the value it applies to; any `ParamException`
			// from the checker becomes `PARAM_ERROR`.
			pc.check(
					new Object[]{20,userWebIp.getUserId()}, 
					new Object[]{50,userWebIp.getPwd()},
					new Object[]{20,userWebIp.getName()});
		}catch(ParamException paramException){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

		// Setup creates exactly one account: once any user exists, later calls get `ALREADY_DATA`.
		if(userMapper.getUsersCnt(new HashMap<String,Object>())>0) return JSONResult.makeError(CommonError.ALREADY_DATA);
		try {
			// An ID-policy failure throws a plain `Exception`, so it is answered by the last catch
			// as `PARAM_ERROR`, not `USR_PW_ID_ERROR`.
			if(!passwordPolicy.checkIdPolicy(userWebIp.getUserId())) throw new Exception("id 정책");
			// Hashing also enforces the password rules, each rule's exception mapping to its own
			// error code below; it receives the ID before lowercasing.
			PasswordPolicy.Password password = passwordPolicy.makeHashedPassword(userWebIp.getUserId(), userWebIp.getPwd());
			userWebIp.setSalt(password.salt);
			userWebIp.setPwd(password.pwd);
		}catch(PasswordPolicy.PasswordIDErrorException e){
			return JSONResult.makeError(CommonError.USR_PW_ID_ERROR);
		}catch(PasswordPolicy.PasswordCombinationErrorException e){
			return JSONResult.makeError(CommonError.USR_PW_COMBINATION_ERROR);
		}catch(PasswordPolicy.PasswordSameCharErrorException e){
			return JSONResult.makeError(CommonError.USR_PW_SAMECHAR_ERROR);
		}catch(PasswordPolicy.PasswordKeyPadErrorException e){
			return JSONResult.makeError(CommonError.USR_PW_KEYPAD_ERROR);
		}catch(Exception e){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		userWebIp.setUserId(userWebIp.getUserId().toLowerCase());
		// Level and allowed IP are forced here, whatever the request sent: the first account is
		// always a super admin bound to the configured web IP.
		userWebIp.setAdminLevel(CommonValue.ADMINLEVEL.SUPER);
		userWebIp.setIp(conf.getSuperAdminWebIp()); 

		userService.regUser(userWebIp);
		// The new user is recorded as both actor and target, since no session user exists during
		// setup.
		logManager.set(new String[]{LogManager.ADMIN_CREATION, userWebIp.getUserId(),userWebIp.getUserId(),logManager.makeIdInfo(userWebIp)});
		return JSONResult.makeOk(); 	 
	}

	@RequestMapping(value = "/start/license", method = RequestMethod.POST, produces="application/json; charset=utf8")
	public @ResponseBody
	String license(@RequestBody Map licenseMap, HttpServletRequest req){
		logger.info(new JSONObject(licenseMap).toString());
		if(conf.getIsCloudLicenseType()!=0) return JSONResult.makeError(CommonError.ALREADY_DATA);
		// Missing map values become the text "null" through string concatenation, so the
		// empty-string checks only catch fields sent as "", and a missing or non-numeric type
		// throws `NumberFormatException` here, outside the try block.
		int type = Integer.parseInt(""+licenseMap.get("type"));
		String domain = ""+licenseMap.get("domain");
		String key = ""+licenseMap.get("key");
		// Type 0 is rejected; type 1 also needs a domain; every other nonzero type needs a key.
		if(type!=0){
			if(type==1 && "".equals(domain)){
				return JSONResult.makeError(CommonError.PARAM_ERROR); 
			}
			else if("".equals(key)) return JSONResult.makeError(CommonError.PARAM_ERROR);
		}else return JSONResult.makeError(CommonError.PARAM_ERROR);		
		
		// type 2 uses the configured cloud license server
		if(type==2){
			domain = licenseUrl;
		}else{
			domain = new StringBuilder("https://").append(domain).append("/").toString();
		}
		try{
			// Validation runs before anything is written, so a rejected key leaves the backup file
			// and the configuration unchanged.
			license.check(domain, key, true);
			
			File backupFile = new File(licenseBackup); 
			if(backupFile.exists()){
				backupFile.delete();
			}
			conf.save("license_url", domain);
			conf.save("license_type", new StringBuilder().append(type).toString());
			conf.save("license_key", key);
			license.makeObject(true);
			if(!LicenseChecker.isWindow()) megaCallCommand.modLicense();
		}catch(Exception e){
			logger.error("라이선스 에허", e);
			// Any failure, including one after the saves above, sets the type back to "0";
			// `license_url` and `license_key` already saved stay as written.
			conf.save("license_type", "0");
			return JSONResult.makeError(CommonError.LICENSE_KEY_ERROR, e.getMessage());
		} 
		return JSONResult.makeOk(); 
	}
}
