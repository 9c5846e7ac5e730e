/*
 * Holds the product, server and web version strings and returns each one shortened to its first
 * three dot-separated parts.
 */
package com.cytalix.util;

public class Ver {
	public final static String productver = "2.6.0.0_20240911";
	public final static String serverver = "2.2.0.13_20240911";
	public final static String webver = "2.0.0.13_20240911";
	public static String getProductVer(){
		// Splitting on a literal dot, productver gives "2", "6", "0", "0_…", so the result is
		// "2.6.0".
		String[] vers = productver.split("[.]");
		return vers[0]+"."+vers[1]+"."+vers[2];
	}
	public static String getVer(){
		String[] vers = serverver.split("[.]");
		return vers[0]+"."+vers[1]+"."+vers[2];
	}
	public static String getWebVer(){
		String[] vers = webver.split("[.]");
		return vers[0]+"."+vers[1]+"."+vers[2];
	}
}
