/*
 * Reports the key manager version, either as the full string or as its first three dot-separated
 * parts.
 */
package com.cytalix.keymanager.util;

import org.springframework.stereotype.Component;

@Component
public class Ver {
	public final static String keymanagerver = "2.2.0.13_20240911";

	public String getVer() {
		String[] vers = keymanagerver.split("[.]");
		return vers[0] + "." + vers[1] + "." + vers[2];
	}

	public String getVerWithPatch() {
		return keymanagerver;
	}
}
