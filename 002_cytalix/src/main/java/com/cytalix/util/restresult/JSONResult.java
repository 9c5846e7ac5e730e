/*
 * Builds the JSON reply strings sent to REST callers. Each method makes an object with a boolean
 * result flag, plus a code and a message taken from a two-element array: OK for success, or the
 * caller's array for errors. It may add a data payload, then logs the serialized string at info
 * level and returns it. Success and error builders share the same key constants, so both kinds of
 * reply have the same shape.
 */
package com.cytalix.util.restresult;

import static com.cytalix.mega2.common.CommonError.OK;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONResult {
	static Logger log = LoggerFactory.getLogger(JSONResult.class.getName());
	/**
	 * These key names are shared by every builder, so renaming one changes the JSON shape all
	 * callers receive.
	 */
	final static String RESULT = "result";
	final static String CODE = "code";
	final static String MSG = "msg";
	final static String DATA = "data";

	public static String makeOk() {
		String result = new JSONObject().put(RESULT, true).put(CODE, OK[0])
				.put(MSG, OK[1]).toString();
		log.info(result);
		return result;
	}

	/**
	 * A JSONObject or Map payload is nested under the data key.
	 */
	public static String makeOk(Object data) {
		if (data instanceof Map) {
			String result = new JSONObject().put(RESULT, true)
					.put(CODE, OK[0]).put(MSG, OK[1]).put(DATA, (Map) data)
					.toString();
			log.info(result);
			return result;
		}
		String result = new JSONObject().put(RESULT, true).put(CODE, OK[0])
				.put(MSG, OK[1]).put(DATA, data).toString();
		log.info(result);
		return result;
	}

	/**
	 * error must hold at least two elements: index 0 becomes code and index 1 becomes msg.
	 */
	public static String makeError(String[] error) {
		String result = new JSONObject().put(RESULT, false)
				.put(CODE, error[0]).put(MSG, error[1]).toString();
		log.info(result);
		return result;
	}

	public static String makeError(String[] error, Object data) {
		// A String payload is not nested; it is appended to the message, so {"E1","Bad input"}
		// with "id" gives msg "Bad input:id" and no data key.
		if (data instanceof String) {
			String result = new JSONObject().put(RESULT, false)
					.put(CODE, error[0])
					.put(MSG, error[1] + ":" + data).toString();
			log.info(result);
			return result;
		}
		if (data instanceof Map) {
			String result = new JSONObject().put(RESULT, false)
					.put(CODE, error[0]).put(MSG, error[1])
					.put(DATA, (Map) data).toString();
			log.info(result);
			return result;
		}
		String result = new JSONObject().put(RESULT, false).put(CODE, error[0])
				.put(MSG, error[1]).put(DATA, data).toString();
		log.info(result);
		return result;
	}
}
