/*
 * Wraps a JSON request so later readers get a copy of the body with XSS-cleaned string values. The
 * constructor reads the original stream once, parses it as an array or an object, cleans nested
 * strings recursively, and stores the serialized result. getInputStream and getReader then serve
 * that stored text, so the body can be read any number of times.
 */
package com.cytalix.util.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class XSSRequestWrapperForJSON extends XSSRequestWrapperForQuery {
	
	private final String payload;

	public XSSRequestWrapperForJSON(HttpServletRequest request) throws IOException {
		super(request);
		
		// The original input stream is fully consumed here, so the stored payload is the only body
		// available afterwards; malformed JSON makes the org.json constructors throw and the
		// wrapper is not created.
		String body = getRequestBody(request);
		Object o = parseJson(body);
		if(o instanceof JSONArray){
			JSONArray jrr = (JSONArray)o;
			cleanXSSInJson(jrr);
			payload = o == null ? null : jrr.toString();
		}else{
			JSONObject jrr = (JSONObject)o;
			cleanXSSInJson(jrr);
			payload =  o == null? null : jrr.toString();
		}

	}

	/**
	 * Each call builds a fresh stream over the cleaned payload, always encoded as UTF-8, whatever
	 * charset the request body was read with.
	 */
	public ServletInputStream getInputStream() throws IOException {

		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				payload.getBytes(StandardCharsets.UTF_8));

		ServletInputStream servletInputStream = new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return byteArrayInputStream.read();
			}

			@Override
			public boolean isFinished() {
				// Reads come from memory, so finished means every byte has been read; isReady is
				// always true and a read listener is never needed.
				if (byteArrayInputStream.available() == 0) {
					return true;
				}
				return false;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}
		};

		return servletInputStream;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
	}

	private String getRequestBody(HttpServletRequest request) throws IOException {
		try (InputStream inputStream = request.getInputStream()) {
			return IOUtils.toString(inputStream, request.getCharacterEncoding());
		}
	}

	/**
	 * A null or empty body becomes an empty object, which serializes to "{}".
	 */
	private Object parseJson(String requestBody) {
		if (requestBody == null || "".equals(requestBody)) {
			return new JSONObject();
		}
		// Leading whitespace is ignored when choosing: " [1]" parses as an array, everything else
		// as an object.
		if (requestBody.trim().startsWith("[")) {
      return new JSONArray(requestBody);
		}

		return new JSONObject(requestBody);
	}

	private void cleanXSSInJson(JSONArray jsonElement) {
		for(int i =0;i < jsonElement.length();i++) {
			Object o = jsonElement.get(i);
			if(o instanceof JSONObject) {
				cleanXSSInJson((JSONObject)o);
			}else if(o instanceof JSONArray) {
				cleanXSSInJson((JSONArray)o);
			}else if(o instanceof String) {
				jsonElement.put(i, XSSFilter.cleanXSS((String)o));
			}
		}
	}
	private void cleanXSSInJson(JSONObject jsonElement) {
  	// jsonElement 로부터 Iterator을 얻음
		Iterator<String> ji = jsonElement.keys();
		while(ji.hasNext()){
			String key = ji.next();
			Object o = jsonElement.get(key);
			if(o instanceof JSONObject) {
				cleanXSSInJson((JSONObject)o);
			}else if(o instanceof JSONArray) {
				cleanXSSInJson((JSONArray)o);
			}else if(o instanceof String) {
				// Object values under a name that checkPassParamName accepts are kept unchanged;
				// strings inside arrays are always cleaned. For {"a":"x","b":[{"c":"y"}]} the code
				// cleans "x", then walks into the array and the inner object to reach "y".
				if(!XSSFilter.checkPassParamName(key)) {
					jsonElement.put(key, XSSFilter.cleanXSS((String)o));
				}
			}
		}
	}
}
