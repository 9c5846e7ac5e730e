/*
 * Asks a license server over HTTP to accept a key, then stores the granted expiry date, device
 * count and receipt time as hex of their DEK encryption under the configured home. On each later
 * check it decrypts that file into a cached JSON object. Once a read succeeds, isValid and
 * getDeviceCnt reuse that cached copy. A new save by check is seen only after makeObject(true)
 * rereads the file.
 */
package com.cytalix.util.license;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.util.Conf;
import com.cytalix.util.HTTPS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 라이선스 서버가 허가한 라이선스 {"expire":"yyyy-MM-dd","deviceCnt":n} 를 DEK 로 암호화해서
// mega.home/web/conf/pkey.pem 에 보관하고 (synced: 받은 시각), 요청마다 유효성을 검사한다.
@Component
public class LicenseChecker {
	Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

	@Autowired
	Conf conf;

	@Autowired
	HTTPS https;

	/**
	 * Cached decrypted license. It is null when the file could not be read or decrypted, which
	 * makes the next makeObject(false) try again.
	 */
	JSONObject license;

	File licenseFile() {
		return new File(conf.getMegaHome() + "/web/conf/pkey.pem");
	}

	// url 의 라이선스 서버에 key 를 확인한다. 거부되면 "<code> <msg>" 예외
	public void check(String url, String key, boolean save) throws Exception {
		JSONObject res = new JSONObject(https.post(url + "license", new JSONObject().put("key", key).toString()));
		if (!res.optBoolean("result")) {
			logger.error("license refused: " + res.optString("msg"));
			throw new Exception(CommonError.LICENSE_KEY_ERROR[0] + " " + CommonError.LICENSE_KEY_ERROR[1]);
		}
		if (save) {
			JSONObject granted = new JSONObject().put("expire", res.getString("expire")).put("deviceCnt", res.getInt("deviceCnt"))
					.put("synced", System.currentTimeMillis());
			byte[] dek = DekManager.getDEK();
			// Creates the conf directory if it is absent, so the first save can write its file.
			licenseFile().getParentFile().mkdirs();
			Files.writeString(licenseFile().toPath(), Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), granted.toString().getBytes(StandardCharsets.UTF_8))));
			DekManager.destoryVariable(dek);
		}
	}

	// 보관된 라이선스를 읽는다 (reload 가 false 이면 이미 읽은 것을 쓴다)
	public synchronized void makeObject(boolean reload) {
		if (!reload && license != null) {
			return;
		}
		byte[] dek = null;
		try {
			dek = DekManager.getDEK();
			byte[] enc = Hex.decodeHex(Files.readString(licenseFile().toPath()).trim());
			license = new JSONObject(new String(Crypto.cryptonizor.decAes(dek, DekManager.getIV(), enc), StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.info("no license: " + e.getMessage());
			license = null;
		}
		DekManager.destoryVariable(dek);
	}

	// 유효한 라이선스가 없으면 "<code> <msg>" 예외
	public void isValid() throws Exception {
		makeObject(false);
		JSONObject l = license;
		String[] error = null;
		if (l == null) {
			error = CommonError.LICENSE_FILE_ERROR;
		} else if (LocalDate.parse(l.getString("expire")).isBefore(LocalDate.now())) {
			error = CommonError.LICENSE_DATE_ERROR;
		} else if (l.getLong("synced") + CommonValue.LICENSE.KEYFILELIFE_D * 24L * 60 * 60 * 1000 < System.currentTimeMillis()) {
			error = CommonError.LICENSE_KEY_KEYFILE_ERROR;
		}
		if (error != null) {
			throw new Exception(error[0] + " " + error[1]);
		}
	}

	// 허가된 장비 수 (0: 제한 없음)
	public int getDeviceCnt() throws Exception {
		isValid();
		return license.getInt("deviceCnt");
	}

	public static boolean isWindow() {
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}
}
