/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.belrovel.frame.crypto.exception;

public class PkiException extends Exception {
	public PkiException(String msg) {
		super(msg);
	}
}
