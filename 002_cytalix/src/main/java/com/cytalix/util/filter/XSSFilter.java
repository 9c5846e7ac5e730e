package com.cytalix.util.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

// JSON 요청은 body 를, 그 외 요청은 파라미터를 XSS 제거해서 넘긴다
@WebFilter(urlPatterns = "/*")
public class XSSFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		String type = req.getContentType();
		if (type != null && type.toLowerCase().startsWith("application/json")) {
			chain.doFilter(new XSSRequestWrapperForJSON(req), response);
		} else {
			chain.doFilter(new XSSRequestWrapperForQuery(req), response);
		}
	}

	// HTML 특수문자를 entity 로 바꾼다
	public static String cleanXSS(String value) {
		return value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// 비밀번호는 정책 검사와 hash 를 위해 그대로 둔다
	public static boolean checkPassParamName(String name) {
		return "pwd".equals(name) || "newPwd".equals(name);
	}
}
