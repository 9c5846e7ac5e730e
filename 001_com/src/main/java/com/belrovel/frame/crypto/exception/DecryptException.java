/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.belrovel.frame.crypto.exception;

public class DecryptException extends Exception {
	public DecryptException(String msg) {
		super(msg);
	}
}
