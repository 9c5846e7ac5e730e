package com.cytalix.util;

// 로그인 전 접속을 허용하는 IP 목록 (쉼표로 구분). null 이면 AllInterceptor 가 다시 만든다.
public class AllowAdminIp {
	private static String ips;

	public static String getIps() {
		return ips;
	}

	public static void setIps(String ips) {
		AllowAdminIp.ips = ips;
	}

	public static void initIps() {
		ips = null;
	}
}
