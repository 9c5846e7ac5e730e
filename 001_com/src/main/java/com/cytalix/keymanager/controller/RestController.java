/*
 * Serves plain-text and JSON replies to HTTP GET requests under /km/rest. The dek endpoint returns
 * the in-memory DEK, AES-encrypted under a key taken from the SHA-256 of this host's MAC address,
 * which DekManager.getDEKFromHttp reverses on the client side. Every endpoint except ver and fver
 * first asks LocalIpChecker to accept the request and returns a failure reply if it does not. The
 * shutdown endpoint ends the whole process, and stoplog records a stop entry through LogManager.
 */
package com.cytalix.keymanager.controller;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.logs.LogManager;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.keymanager.util.LocalIpChecker;
import com.cytalix.keymanager.util.MacAddressInfo;
import com.cytalix.keymanager.util.Ver;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RestController {

	Logger logger = LoggerFactory.getLogger(RestController.class);
	
	@Autowired
	Ver ver;
	
	/**
	 * While true, the dek endpoint refuses every request before the IP check is even made.
	 */
	boolean stopDek=false;

	@Autowired
	LogManager logManager;

	@Autowired
	LocalIpChecker localIpChecker;
	
	// Dek정보 제공 (MAC주소 기반 키로 암호화)
	@RequestMapping(value = "/km/rest/dek", method = RequestMethod.GET)
	@ResponseBody
	public String getDek(HttpServletRequest req) {
		if(stopDek)
		{
			return "{\"result\": false, \"key\":\"\"}";
		}
		if(!localIpChecker.check(req))
		{
			return "{\"result\": false, \"key\":\"\"}";
		}
			
		try {
			logger.info("start:" + new SimpleDateFormat ("hh:mm:ss").format(new Date()).toString());
	        // The AES-128 key is the first 16 of the 32 SHA-256 bytes of the MAC address string,
	        // so only a caller that derives the same MAC string can decrypt the reply.
	        byte [] enckey = new byte[16];
	        String mac = MacAddressInfo.getMacAddress(false);
			System.arraycopy(Crypto.cryptonizor.sha256(mac.getBytes()), 0, enckey, 0, 16);

			byte [] dek = DekManager.getDEK();
			// Uses the same shared IV as every other AES call here. The hex output contains only
			// 0-9 and a-f, so joining it into the JSON text needs no escaping.
			String keyStr = Hex.encodeHexString(Crypto.cryptonizor.encAes(enckey, DekManager.getIV(), dek));
			return "{\"result\": true, \"key\":\"" + keyStr +  "\"}";
		} catch (Exception e) {
			logger.error("key Encoding error!!!",e);
			return "{\"result\": false, \"key\":\"\"}";
		}
	}
	
	/**
	 * After the local check, System.exit ends the JVM, so no response body is written to the
	 * caller.
	 */
	@RequestMapping(value = "/km/rest/shutdown", method = RequestMethod.GET)
	@ResponseBody
	public String shutdown(HttpServletRequest req) {
		if(!localIpChecker.check(req))
		{
			return "{\"result\": false, \"key\":\"\"}";
		}
		try {
			logger.error("======================================= shutdown ===================================== ");
			System.exit(0);
		} catch (Exception e) {
			logger.error("======================================= shutdown ===================================== ", e);
			System.exit(0);
		}
		
		return null;
	}

	/**
	 * Liveness probe for local callers, answering plain "true" or "false".
	 */
	@RequestMapping(value = "/km/rest/on", method = RequestMethod.GET)
	@ResponseBody
	public String on(HttpServletRequest req) {
		if(!localIpChecker.check(req))
		{
			return "false";
		}
		
		return "true";
	}
	
	

	// VER 정보 
	@RequestMapping(value = "/km/rest/ver", method = RequestMethod.GET)
	@ResponseBody
	public String ver() {
		return ver.getVer();
	}
	
	@RequestMapping(value = "/km/rest/fver", method = RequestMethod.GET)
	@ResponseBody
	public String fver() {
		return ver.getVerWithPatch();
	}
	
	/**
	 * Writes a STOP_PROCESS record through LogManager. The reply carries a trailing newline.
	 */
	@RequestMapping(value = "/km/rest/stoplog", method = RequestMethod.GET)
	@ResponseBody
	public String stoplog(HttpServletRequest req) {
		if(!localIpChecker.check(req))
		{
			return "{\"result\": false, \"key\":\"\"}";
		}
		logManager.save(LogManager.STOP_PROCESS);

		return "{\"result\": true}\n";
	}
}
