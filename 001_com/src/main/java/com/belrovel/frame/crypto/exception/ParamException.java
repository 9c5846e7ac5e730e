/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.belrovel.frame.crypto.exception;

public class ParamException extends Exception {
	public ParamException(String msg) {
		super(msg);
	}
}
