/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.belrovel.frame.crypto.exception;

public class EncryptException extends Exception {
	public EncryptException(String msg) {
		super(msg);
	}
}
