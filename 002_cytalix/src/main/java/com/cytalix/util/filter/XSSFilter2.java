package com.cytalix.util.filter;

public class XSSFilter2 {

	// HTML 특수문자를 entity 로 바꾼다
	public static String cleanXSS(String value) {
		return value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// 비밀번호는 정책 검사와 hash 를 위해 그대로 둔다
	public static boolean checkPassParmaname(String name) {
		return "pwd".equals(name) || "newPwd".equals(name);
	}
}
