package com.cytalix.keymanager.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

// 키 서버는 이 장비 (loopback) 의 요청에만 응답한다.
@Component
public class LocalIpChecker {

	public boolean check(HttpServletRequest req) {
		try {
			return InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}
}
