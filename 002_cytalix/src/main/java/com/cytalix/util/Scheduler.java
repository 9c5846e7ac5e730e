/*
 * Runs two periodic Spring jobs: an hourly license check that records a LICENSEKEY_EXPIRE entry
 * through LogManager when validation throws, and a call to userService.check() every ten seconds.
 */
package com.cytalix.util;

import com.cytalix.mega2.controller.StartController;
import com.cytalix.mega2.user.service.UserService;
import com.cytalix.util.license.LicenseChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Scheduler{

	Logger logger = LoggerFactory.getLogger(StartController.class);
	
	@Autowired
	LicenseChecker licenseChecker;
	
	@Autowired
	LogManager logManager;
	
	@Autowired
	MegaCallCommand megaCallCommand;

	@Autowired
	UserService userService;
	
	@Autowired
	HTTPS https;
	
	@Autowired
	Conf conf;
	
	/**
	 * fixedDelay counts from the end of the previous run, so checks are at least an hour apart and
	 * never overlap; only exceptions from isValid are caught, so a failure in makeObject ends the
	 * run without the expiry entry.
	 */
	@Scheduled(fixedDelay = 60 * 60 * 1000)
	public void license() {
	   logger.info("============================= LICENSE CHECKING START ================================");
	   licenseChecker.makeObject(true);
	   try{
			licenseChecker.isValid();
	   }catch(Exception e) {
		   logManager.set(new String[]{LogManager.LICENSEKEY_EXPIRE});
	   }
	   logger.info("============================= LICENSE CHECKING END ================================");
	}
	@Scheduled(fixedDelay = 10 * 1000)
	public void loginFailInitialize() {
		userService.check();
	}
	
}
