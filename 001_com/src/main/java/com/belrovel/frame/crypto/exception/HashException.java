/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.belrovel.frame.crypto.exception;

public class HashException extends Exception {
	public HashException(String msg) {
		super(msg);
	}

}
