/*
 * Reads the client address of a request and tests whether an address appears in a comma-separated
 * list.
 */
package com.cytalix.util.ip;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class IpChecker {

	public String getUserIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	// ips: 쉼표로 구분한 IP 목록
	public boolean check(String ips, String ip) {
		// Entries are trimmed, so "a, b" matches "b"; a null list matches nothing.
		return ips != null && Arrays.stream(ips.split(",")).map(String::trim).anyMatch(ip::equals);
	}
}
