/*
 * Wraps a request so that each parameter value read through getParameter or getParameterValues
 * comes back with HTML special characters turned into entities. Values of the password parameters
 * that XSSFilter names pass through unchanged.
 */
package com.cytalix.util.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

// query 와 form 파라미터의 XSS 제거
public class XSSRequestWrapperForQuery extends HttpServletRequestWrapper {

	public XSSRequestWrapperForQuery(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return clean(name, super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = clean(name, values[i]);
		}
		return cleaned;
	}

	/**
	 * A null value stays null, so a parameter that is absent still reads as absent.
	 */
	private String clean(String name, String value) {
		return value == null || XSSFilter.checkPassParamName(name) ? value : XSSFilter.cleanXSS(value);
	}
}
