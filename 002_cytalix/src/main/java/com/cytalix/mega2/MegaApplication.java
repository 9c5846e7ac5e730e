/*
 * Starts the admin console as a Spring Boot application with scheduling enabled. It scans only the
 * console and shared util packages, and takes servlet components from com.cytalix.util. Once the
 * context is up, run asks UserService to load the locked account list.
 */
package com.cytalix.mega2;

import com.cytalix.mega2.user.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

// 관리자 콘솔. 키 관리자 (com.cytalix.keymanager) 의 bean 은 이름이 겹치므로 scan 하지 않는다.
@SpringBootApplication(scanBasePackages = { "com.cytalix.mega2", "com.cytalix.util" })
@ServletComponentScan("com.cytalix.util")
@EnableScheduling
public class MegaApplication implements ApplicationRunner {

	@Autowired
	UserService userService;

	public static void main(String[] args) {
		SpringApplication.run(MegaApplication.class, args);
	}

	// 시작시 잠긴 계정 목록을 읽는다
	@Override
	public void run(ApplicationArguments args) {
		userService.setAllLockItems();
	}
}
