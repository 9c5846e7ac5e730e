package com.cytalix.util;

import com.belrovel.frame.crypto.exception.ParamException;

import org.springframework.stereotype.Component;

@Component
public class ParamLengthChecker {

	// 각 항목은 {최대 길이, 값}: 값의 문자열이 최대 길이보다 길면 ParamException (null 은 통과)
	public void check(Object[]... params) throws ParamException {
		for (Object[] p : params) {
			if (p[1] != null && String.valueOf(p[1]).length() > (Integer) p[0]) {
				throw new ParamException("param length over " + p[0]);
			}
		}
	}
}
