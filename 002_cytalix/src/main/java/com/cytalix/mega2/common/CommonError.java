/*
 * Holds the response codes used by the controllers. Each constant is a two-element array: the
 * first element is a dotted code string and the second is a short message, and controllers pass
 * these arrays to makeError when a request fails. The leading digits group the codes: 000 for
 * general errors and 999 for session and request checks. Codes 100 to 102 cover users and
 * passwords, 200 covers licenses, and 300 covers devices and upgrades.
 */
package com.cytalix.mega2.common;

public class CommonError {
	/**
	 * 000.0 is the success code, and none of the error constants below reuses it.
	 */
	public static final String[] OK = {"000.0", "OK."};
	
	public static final String[] UNKNOWN = {"000.1", "unknown server error."};
	public static final String[] PARAM_ERROR = {"000.2", "param error."};
	public static final String[] NETWORK_ERROR = {"000.7", "network error."};
	public static final String[] NO_AUTHORITY = {"000.9", "no authority."};	
	public static final String[] ALREADY_DATA = {"000.6", "there is data already"};
	public static final String[] NO_DATA = {"000.5", "there is no data."};
	public static final String[] CSRF_ERROR = {"999.7", "csrf error."};
	public static final String[] SESSION_ERROR = {"999.9", "session error."};
	public static final String[] WEB_PARITY_ERROR = {"999.8", "web parity error."};
	public static final String[] CHANGE_AUTH = {"999.6", "change Auth."};
	
	/**
	 * The user group is not in numeric order, because 102.1 and 102.3 sit among the 100.x and
	 * 101.x entries. Scan the whole group before picking a new number.
	 */
	public static final String[] USR_ALREADY  = {"100.1", "there is same user already"};
	public static final String[] USR_NO  = {"100.2", "there no user."};
	public static final String[] USR_INVALID_PWD_LOGIN  = {"100.3", "invalid password"};
	public static final String[] USR_SAMEPW  = {"102.3", "reuse login info"};
	public static final String[] USR_INVALID_OTP  = {"100.4", "invalid otp"};
	public static final String[] USR_PW_OVER  = {"100.5", "password term is over"};
	public static final String[] USR_ANOTHER_LOGINED  = {"100.6", "Another user is loged in"};
	public static final String[] USR_PW_INIT  = {"100.7", "password must be changed."};
	/**
	 * This shares its message text with USR_INVALID_PWD_LOGIN but has a different code, 101.8
	 * against 100.3. The password change in CommonController returns this one when the current
	 * password does not match.
	 */
	public static final String[] USR_INVALID_PWD  = {"101.8", "invalid password"};
	public static final String[] USR_PW_EXPIRED = {"101.2", "password is expired."};
	public static final String[] USR_PW_SAME_ERROR  = {"101.3", "same plassword is used."};
	public static final String[] USR_PW_ID_ERROR = {"101.4", "same id."};
	public static final String[] USR_PW_COMBINATION_ERROR = {"101.5", "combination error."}; 
	public static final String[] USR_PW_SAMECHAR_ERROR = {"101.6", "continue char error."};
	public static final String[] USR_PW_KEYPAD_ERROR  = {"101.7", "continue keypad error."};
	public static final String[] USR_INVALID_USERIP  = {"100.8", "invalid user IP"};
	public static final String[] USR_NO_OTP  = {"100.9", "there no OTP."};
	public static final String[] ALREADY_USED  = {"101.0", "already used."};
	public static final String[] LAST_SUPER_USER  = {"101.1", "last super user"};
	public static final String[] CANT_MOD_SELF  = {"102.1", "cannot delete or modify self"};
	public static final String[] INVALID_SECRETKEY = {"101.9", "invalid key"};
	
	
	public static final String[] LICENSE_FILE_ERROR  = {"200.0", "license file error!"};
	public static final String[] LICENSE_DEVICE_ERROR  = {"200.1", "license device error!"};
	public static final String[] LICENSE_DATE_ERROR  = {"200.2", "license date error!"};
	public static final String[] LICENSE_KEY_ERROR  = {"200.3", "license key error!"};
	public static final String[] LICENSE_KEY_INVALID_ERROR  = {"200.4", "invaild"};
	public static final String[] LICENSE_KEY_ABUSE_ERROR  = {"200.5", "abuse"};
	public static final String[] LICENSE_KEY_KEYFILE_ERROR  = {"200.6", "keyfile error"};
	
	/**
	 * Device and upgrade errors share the 300 prefix, so 300.3 belongs to upgrades even though it
	 * follows the device codes.
	 */
	public static final String[] DEVICE_SAME_NAME_ERROR  = {"300.0", "device same name error!"};
	public static final String[] DEVICE_SAME_IP_ERROR  = {"300.1", "device same ip error!"};
	public static final String[] DEVICE_SAME_MAC_ERROR  = {"300.2", "device same mac error!"};
	
	public static final String[] UPGRADE_SAME_VERSION_ERROR  = {"300.3", "same version error!"};
}
