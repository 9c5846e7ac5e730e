/*
 * Records audit events as database log entries and, for codes the configuration marks as mail
 * events, emails an HTML notice about them. Each event code maps to an ordered list of parameter
 * names and to a title and message template, held in two static maps filled once when the class
 * loads. A call to set passes the code, then positional values. These are stored as a JSON
 * description through the mapper, then placed into the template, which is sent to every configured
 * receiver. A failure while building or sending the mail is itself saved as a failed-notification
 * entry.
 */
package com.cytalix.util;

import com.cytalix.mega2.device.vo.DeviceVo;
import com.cytalix.mega2.log.repository.LogMapper;
import com.cytalix.mega2.log.vo.LogVo;
import com.cytalix.mega2.user.vo.UserVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean whose mapper, mail sender and configuration are injected, so set must be
 * called on the container's instance; on one built with new those fields stay null.
 */
@Component
public class LogManager {
	/**
	 * Event codes: each value is the type saved with a log entry and the key into paramInfoMap and
	 * textMap. Values are not in declaration order (2FA setup is 117, 2FA reset 110).
	 */
	public static String ADMIN_CONSOLE_LOGIN = "101";
	public static String ADMIN_CONSOLE_LOGOUT = "102";
	public static String ADMIN_CONSOLE_SESSION_TERMINATION = "103";
	public static String ADMIN_CONSOLE_SESSION_FORCE_TERMINATION = "104";
	public static String ADMIN_CONSOLE_LOGIN_ATTEMPT = "105";
	public static String ACCOUNT_LOCK = "106";
	public static String ACCOUNT_UNLOCK = "107";
	public static String ADMIN_CREATION = "108";
	public static String ADMIN_UPDATE = "109";
	public static String ADMIN_PASSWORD_CHANGE = "115";
	public static String ADMIN_2FA_SETUP = "117";
	public static String ADMIN_2FA_RESET = "110";
	public static String ADMIN_DELETION = "111";
	public static String DEVICE_REGISTRATION = "112";
	public static String DEVICE_INFORMATION_UPDATE = "113";
	public static String DEVICE_DELETION = "114";
	public static String DEVICE_ADMIN_ADD = "118";
	public static String DEVICE_ADMIN_DEL = "119";
	public static String UPGRADE_ADD = "120";
	public static String UPGRADE_DOWNLOAD = "121";
	public static String UPGRADE_MOD = "122";
	public static String UPGRADE_DEL = "123";

	public static String LICENSEKEY_CHANGED = "130";
	public static String LICENSEKEY_SYNC = "131";
	public static String LICENSEKEY_EXPIRE = "132";

	public static String NOT_ALLOWED_IP = "133";
	public static String ACCOUNT_AUTO_UNLOCK = "134";

	public static String CC_UPGRADE_ADD = "140";
	public static String CC_UPGRADE_DEL = "141";
	public static String NOT_ALLOWED_USER_IP = "142";
	public static String ANOTHER_LOGIN_CANCEL = "143";
	public static String SAME_PASSWORD_ERROR = "144";

	public static String START_PROCESS = "152";
	public static String EMAIL_NOTIFICATION_SUCCESS = "153";
	/**
	 * Also the type that set saves itself when mailing throws.
	 */
	public static String EMAIL_NOTIFICATION_FAIL = "306";
	public static String STOP_PROCESS = "169";
	/**
	 * Per event code, the names of the values that follow the code in a set call, in that order;
	 * the same names are the placeholders searched for in the textMap message.
	 */
	public static Map<String, String[]> paramInfoMap = new HashMap<>();
	/**
	 * Per event code, index 0 is the event name put into ##EVENT_NAME## and index 1 is the message
	 * template put into ##EVENT_MSG## after its placeholders are filled.
	 */
	public static Map<String, String[]> textMap = new HashMap<>();

	Logger logger = LoggerFactory.getLogger(LogManager.class);

	@Autowired
	LogMapper logMapper;

	@Autowired
	EMAIL mail;

	/**
	 * Supplies the per-code mail switch and the JSON array of receiver addresses read in set.
	 */
	@Autowired
	Conf conf;

	static {
		// Positional order matters: for a login the call is set(ADMIN_CONSOLE_LOGIN, ip, id),
		// because IP_ADDRESS is listed before ID.
		paramInfoMap.put(ADMIN_CONSOLE_LOGIN, new String[] { "IP_ADDRESS", "ID" });
		paramInfoMap.put(ADMIN_CONSOLE_LOGOUT, new String[] { "IP_ADDRESS", "ID" });
		paramInfoMap.put(ADMIN_CONSOLE_SESSION_TERMINATION, new String[] { "IP_ADDRESS", "ID" });
		paramInfoMap.put(ADMIN_CONSOLE_SESSION_FORCE_TERMINATION, new String[] { "ID_A", "ID_B", "IP_ADDRESS" });
		paramInfoMap.put(ADMIN_CONSOLE_LOGIN_ATTEMPT, new String[] { "ID", "IP_ADDRESS" });
		paramInfoMap.put(ACCOUNT_LOCK, new String[] { "ID", "IP_ADDRESS" });
		paramInfoMap.put(ACCOUNT_UNLOCK, new String[] { "ID_A", "ID_B", "TYPE_C" });
		paramInfoMap.put(ADMIN_CREATION, new String[] { "ID_A", "ID_B", "ID_B_INFO" });
		paramInfoMap.put(ADMIN_UPDATE, new String[] { "ID_A", "ID_B", "ID_B_INFO" });
		// Here the target account comes first and the actor second, the reverse of how the message
		// mentions them.
		paramInfoMap.put(ADMIN_PASSWORD_CHANGE, new String[] { "ID2", "ID" });
		paramInfoMap.put(ADMIN_2FA_SETUP, new String[] { "ID" });
		paramInfoMap.put(ADMIN_2FA_RESET, new String[] { "ID_A", "ID_B" });
		paramInfoMap.put(ADMIN_DELETION, new String[] { "ID_A", "ID_B" });

		paramInfoMap.put(DEVICE_REGISTRATION, new String[] { "DEVICE_ID", "DEVICE_INFO", "ID" });
		paramInfoMap.put(DEVICE_INFORMATION_UPDATE, new String[] { "DEVICE_ID", "DEVICE_INFO", "ID" });
		paramInfoMap.put(DEVICE_DELETION, new String[] { "DEVICE_ID", "ID" });
		paramInfoMap.put(DEVICE_ADMIN_ADD, new String[] { "DEVICE_ID", "IDS", "ID" });
		paramInfoMap.put(DEVICE_ADMIN_DEL, new String[] { "DEVICE_ID", "IDS", "ID" });
		paramInfoMap.put(EMAIL_NOTIFICATION_SUCCESS, new String[] { "EVENT_CODE" });
		paramInfoMap.put(EMAIL_NOTIFICATION_FAIL, new String[] { "ERROR_CODE" });
		paramInfoMap.put(UPGRADE_ADD, new String[] { "ID", "DEVICE_TYPE", "VERSION", "STATUS" });
		paramInfoMap.put(UPGRADE_MOD, new String[] { "ID", "DEVICE_TYPE", "VERSION", "STATUS" });
		paramInfoMap.put(UPGRADE_DEL, new String[] { "ID", "DEVICE_TYPE", "VERSION" });
		paramInfoMap.put(UPGRADE_DOWNLOAD, new String[] { "ID", "DEVICE_TYPE", "VERSION" });
		paramInfoMap.put(LICENSEKEY_CHANGED, new String[] { "ID" });
		paramInfoMap.put(LICENSEKEY_SYNC, new String[] { "ID" });
		// Codes with an empty array take no values after the code; set then skips the placeholder
		// pass.
		paramInfoMap.put(LICENSEKEY_EXPIRE, new String[] {});
		paramInfoMap.put(ACCOUNT_AUTO_UNLOCK, new String[] { "TIME_A", "ID_B" });
		paramInfoMap.put(NOT_ALLOWED_IP, new String[] { "IP" });
		paramInfoMap.put(CC_UPGRADE_ADD, new String[] { "ID", "DEVICE_TYPE", "VERSION" });
		paramInfoMap.put(CC_UPGRADE_DEL, new String[] { "ID", "DEVICE_TYPE", "VERSION" });
		paramInfoMap.put(START_PROCESS, new String[] {});
		paramInfoMap.put(NOT_ALLOWED_USER_IP, new String[] { "ID", "IP" });
		paramInfoMap.put(ANOTHER_LOGIN_CANCEL, new String[] { "ID", "IP" });
		paramInfoMap.put(SAME_PASSWORD_ERROR, new String[] { "ID", "IP" });
		paramInfoMap.put(STOP_PROCESS, new String[] {});

		// Parentheses around names in the templates are literal text and stay in the output, e.g.
		// "(ID) logged in" with ID "admin" becomes "(admin) logged in".
		textMap.put(ADMIN_CONSOLE_LOGIN,
				new String[] { "Admin Console Login", "(ID) logged in to Admin Console from (IP_ADDRESS)." });
		textMap.put(ADMIN_CONSOLE_LOGOUT,
				new String[] { "Admin Console Logout", "(ID) logged out of Admin Console from (IP_ADDRESS)." });
		textMap.put(ADMIN_CONSOLE_SESSION_TERMINATION, new String[] { "Admin Console Session Termination",
				"The Admin Console session of (ID) at (IP_ADDRESS) was terminated." });
		textMap.put(ADMIN_CONSOLE_SESSION_FORCE_TERMINATION,
				new String[] { "Admin Console Session Force Termination", "Since (ID_A) logged in, the Admin Console session of (ID_B) at (IP_ADDRESS) was terminated." });
		textMap.put(ADMIN_CONSOLE_LOGIN_ATTEMPT,
				new String[] { "Admin Console Login Attempt", "(ID) was failed to log in to Admin Console from (IP_ADDRESS)." });
		textMap.put(ACCOUNT_LOCK, new String[] { "Account Lock (Consecutive Failed Login Attempts)",
				"(ID) was locked due to consecutive failed login attempts to Admin Console from (IP_ADDRESS)." });
		textMap.put(ACCOUNT_UNLOCK, new String[] { "Account Unlock", "(ID_A) unlocked (ID_B).(Type: (TYPE_C))" });
		textMap.put(ADMIN_CREATION, new String[] { "Admin Creation", "(ID_A) added (ID_B). (ID_B_INFO)" });
		textMap.put(ADMIN_UPDATE, new String[] { "Admin Update", "(ID_A) updated (ID_B). (ID_B_INFO)" });
		textMap.put(ADMIN_PASSWORD_CHANGE, new String[] { "Admin Password Change", "(ID) changed the password for (ID2)." });
		textMap.put(ADMIN_2FA_SETUP, new String[] { "Admin 2FA Setup", "(ID) enabled their 2FA method." });
		textMap.put(ADMIN_2FA_RESET, new String[] { "Admin 2FA Reset", "(ID_A) reset (ID_B)'s 2FA method." });
		textMap.put(ADMIN_DELETION, new String[] { "Admin Deletion", "(ID_A) deleted (ID_B)." });

		textMap.put(DEVICE_REGISTRATION, new String[] { "Device Registration", "(ID) added a device (DEVICE_ID). (DEVICE_INFO)" });
		textMap.put(DEVICE_INFORMATION_UPDATE,
				new String[] { "Device Information Update", "(ID) updated the device (DEVICE_ID). (DEVICE_INFO)" });
		textMap.put(DEVICE_DELETION, new String[] { "Device Deletion", "(ID) deleted the device (DEVICE_ID)." });
		textMap.put(DEVICE_ADMIN_ADD,
				new String[] { "Device Admin Addition", "(ID) added the admins of the device (DEVICE_ID). (IDS)" });
		textMap.put(DEVICE_ADMIN_DEL,
				new String[] { "Device Admin Deletion", "(ID) deleted the admins of the device (DEVICE_ID). (IDS)" });
		// EVENT_CODE and ERROR_CODE appear without parentheses; matching finds bare names, so they
		// are still filled.
		textMap.put(EMAIL_NOTIFICATION_SUCCESS,
				new String[] { "Email Notification (Succeeded)", "An email notification was sent successfully. (Event code: EVENT_CODE)" });
		textMap.put(EMAIL_NOTIFICATION_FAIL,
				new String[] { "Email Notification (Failed)", "The email notification was failed to be sent. (Error code: ERROR_CODE)" });
		textMap.put(UPGRADE_ADD,
				new String[] { "Client Package Uploaded",
						"(ID) uploaded the client package of (DEVICE_TYPE) version (VERSION). (Released status: STATUS)" });
		textMap.put(UPGRADE_MOD,
				new String[] { "Client Package Changed",
						"(ID) changed the client package of (DEVICE_TYPE) version (VERSION). (Released status: STATUS)" });
		textMap.put(UPGRADE_DEL,
				new String[] { "Client Package Removed", "(ID) removed the client package of (DEVICE_TYPE) version (VERSION)." });
		textMap.put(UPGRADE_DOWNLOAD,
				new String[] { "Client Package Downloaded", "(ID) downloaded the client package of (DEVICE_TYPE) version (VERSION)." });
		textMap.put(LICENSEKEY_CHANGED, new String[] { "License Key Changed", "(ID) changed the license key." });
		textMap.put(LICENSEKEY_SYNC, new String[] { "License Key Synced", "(ID) synced the license key." });
		textMap.put(LICENSEKEY_EXPIRE, new String[] { "License Key Expired", "The license key expired." });
		textMap.put(ACCOUNT_AUTO_UNLOCK, new String[] { "Account Unlock (Timeout)",
				"The account lockout (TIME_A) has been lifted as the account (ID_B) lock duration has elapsed." });
		textMap.put(NOT_ALLOWED_IP, new String[] { "Admin Console Attempt Failed (Invalid Source IP Address)",
				"An unauthorized system (IP) attempted to access the Admin Console." });
		textMap.put(CC_UPGRADE_ADD,
				new String[] { "Client Package Hash value Registration",
						"(ID) registered the hash value of the client package (DEVICE_TYPE) version (VERSION)." });
		textMap.put(CC_UPGRADE_DEL,
				new String[] { "Client Package Hash value Removed",
						"(ID) removed the hash value of the client package (DEVICE_TYPE) version (VERSION)." });
		textMap.put(START_PROCESS, new String[] { "Server Process Startup", "The server process started." });

		textMap.put(NOT_ALLOWED_USER_IP,
				new String[] { "Attempted Access from an Unregistered IP Address (Administrator Web UI)",
						"An unregistered device(IP) attempted to log in to the administrator web UI.(ID)" });
		textMap.put(ANOTHER_LOGIN_CANCEL,
				new String[] { "Cancel Duplicate Login (Administrator Web UI)",
						"(ID) attempted a duplicate login on the administrator web UI but canceled (IP)." });
		textMap.put(SAME_PASSWORD_ERROR,
				new String[] { "Reuse of Authentication Information (Administrator Web UI)",
						"The reuse authentication information of (ID) were reused from (IP)." });
		textMap.put(STOP_PROCESS, new String[] { "Server Process Shutdown", "The server process stopped." });
	}

	/**
	 * Sends any resulting mail through the plain send call; args[0] is the event code, the rest
	 * are its values.
	 */
	public synchronized void set(String... args) {
		set(false, args);
	}

	/**
	 * Same as set but mails through sendSyncEmail.
	 */
	public synchronized void setSync(String... args) {
		set(true, args);
	}

	/**
	 * All three entry points lock this instance, so events are saved and mailed one at a time; the
	 * delegating calls re-enter the same lock. The code must have an entry in paramInfoMap, since
	 * the loop reads its length.
	 */
	public synchronized void set(boolean isSync, String... args) {
		String type = args[0];
		LogVo.LogItem logItem = new LogVo.LogItem();
		logItem.setType(type);
		String[] attr = paramInfoMap.get(type);
		JSONObject j = new JSONObject();
		// Extra values beyond the listed names are ignored. A missing value raises an index error,
		// which is caught, logged under the parameter name and stored as "".
		for (int i = 0; i < attr.length; i++) {
			try {
				j.put(attr[i], args[i + 1]);
			} catch (Exception e) {
				logger.error(attr[i], e);
				j.put(attr[i], "");
			}
		}
		// E.g. set(DEVICE_DELETION, "7", "admin") saves type "114" with desc
		// {"DEVICE_ID":"7","ID":"admin"} (key order as JSONObject prints it).
		logItem.setDesc(j.toString());
		this.save(logItem);

		// The entry is saved before this check, so an event is recorded whether or not mail
		// follows.
		if (conf.isMailEvent(type))
			try {
				// The regex pass below replaces each matched name with its value from j. The value
				// is HTML-escaped because the text lands in the email body, and quoted so a $ or \
				// in it is taken literally. The pass is skipped when the code has no names,
				// because an empty pattern matches at every position and j has no empty key to
				// read.
				String txt = textMap.get(type)[1];
				// longer placeholders first, so e.g. ID_B_INFO is not cut by ID_B
				String[] names = paramInfoMap.get(type).clone();
				// The array is cloned because sorting in place would reorder the shared
				// paramInfoMap entry and shift how later calls pair values with names. Arrays.sort
				// on objects is stable, so ADMIN_CREATION's {ID_A, ID_B, ID_B_INFO} becomes
				// {ID_B_INFO, ID_A, ID_B}, with ties keeping their order.
				Arrays.sort(names, (left, right) -> right.length() - left.length());
				// in one pass, so a name inside an inserted value is not replaced again
				if (names.length > 0)
					txt = Pattern.compile(String.join("|", names)).matcher(txt).replaceAll(m -> Matcher.quoteReplacement(escapeHtml(j.getString(m.group()))));

				// The two notification-result codes are only stored, never mailed, even when the
				// configuration marks them as mail events.
				if (!type.equals(EMAIL_NOTIFICATION_SUCCESS) && !type.equals(EMAIL_NOTIFICATION_FAIL)) {
					// The receiver setting is parsed as a JSON array of address strings. Each
					// address is passed as both of the first two send arguments, and each receiver
					// gets the same title and body.
					JSONArray jarr = new JSONArray(conf.getSmtpReceiverEmail());
					for (int i = 0; i < jarr.length(); i++) {
						// The flag only picks which mail call is used; the content is identical
						// either way.
						if (isSync)
							mail.sendSyncEmail(jarr.getString(i), jarr.getString(i), title, contents.replace("##EVENT_MSG##", txt).replace("##EVENT_NAME##", textMap.get(type)[0]), type);
						else
							mail.sendEmail(jarr.getString(i), jarr.getString(i), title, contents.replace("##EVENT_MSG##", txt).replace("##EVENT_NAME##", textMap.get(type)[0]), type);

					}
				}
			} catch (Exception e) {
				// Any exception from templating, parsing the receiver list or sending ends the
				// loop, so receivers after the failing one get no mail.
				logger.error("mail", e);
				LogVo.LogItem logItem1 = new LogVo.LogItem();
				logItem1.setType(EMAIL_NOTIFICATION_FAIL);
				// Saved directly rather than through set, so this failure entry never tries to
				// send mail itself.
				logItem1.setDesc(new JSONObject().put("ERROR_CODE", "QUEUE_P").toString());
				this.save(logItem1);
			}
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character as
	 * is, e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The input must be non-null.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static final String title = "MEGA EVENT MAIL";
	/**
	 * The HTML body for every event mail; set replaces ##EVENT_NAME## and ##EVENT_MSG## in it once
	 * per receiver.
	 */
	static final String contents = "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'><html xmlns='http://www.w3.org/1999/xhtml'><head>  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />  <title>HTML Email Template</title>  <meta name='viewport' content='width=device-width, initial-scale=1.0' /></head><style type='text/css'>  body, #bodyTable { width:100% !important; height:100% !important; margin:0; padding:0; }  #bodyTable { padding: 20px 0 30px 0; background-color: #ffffff; }  img, a img { border:0; outline:none; text-decoration:none; }  .imageFix { display:block; }  table, td { border-collapse:collapse; } .ReadMsgBody{ width: 100%; } .ExternalClass{ width: 100%; } .ExternalClass, .ExternalClass p, .ExternalClass span, .ExternalClass font, .ExternalClass td, .ExternalClass div { line-height: 100%; }  table, td { mso-table-lspace: 0pt; mso-table-rspace: 0pt; }  img { -ms-interpolation-mode: bicubic; }  body, table, td, p, a, li, blockquote { -ms-text-size-adjust: 100%; -webkit-text-size-adjust: 100%; }</style><body>   <table border='0' cellpadding='0' cellspacing='0' width='100%' id='bodyTable'>    <tr>      <td align='center'>       <table border='0' cellpadding='0' cellspacing='0' width='500'>          <tr>            <td style='letter-spacing: -0.6px; padding: 20px 20px 50px; font-family: 'malgun gothic'; font-size: 14px;     line-height: 22px;' align=''>              <strong style='font-size: 18px; line-height:38px;'>              ##EVENT_NAME##</strong><br />              ##EVENT_MSG##<br />            </td>          </tr>          <tr>            <td style='padding:20px; font-size: 13px; border-top: 1px solid #dddddd;' align=''>              Do not reply to this email.<br />              This email is sent from the account used for sending messages only.<br />              <strong style='font-size: 14px; line-height:38px;'>FilingBox MEGA2 v2</strong>            </td>          </tr>        </table>      </td>    </tr>  </table></body></html>";

	/**
	 * Returns whatever the mapper's regLog returns for the insert.
	 */
	int save(LogVo.LogItem l) {
		return logMapper.regLog(l);
	}

	public String makeIdInfo(UserVo.UserWebIp u) {
		StringBuffer sb = new StringBuffer();
		sb.append(u.getUserId()).append(",");
		sb.append(u.getName()).append(",");
		sb.append(u.getAdminLevel()).append(",");
		sb.append(u.getIp());
		return sb.toString();
	}

	/**
	 * Joins device sequence, name, MAC address, IP and description with commas in that order; a
	 * null field is appended as "null".
	 */
	public static String makeDeviceInfo(DeviceVo.DeviceItem d) {
		StringBuffer sb = new StringBuffer();
		sb.append(d.getDeviceSeq()).append(",");
		sb.append(d.getDeviceName()).append(",");
		sb.append(d.getMacAddress()).append(",");
		sb.append(d.getIp()).append(",");
		sb.append(d.getDescription());
		return sb.toString();
	}
}
