/*
 * Reads and writes the console's name/value settings in the conf table through ConfMapper. Every
 * getter reloads all rows and scans for the name, so nothing is cached and a change is seen on the
 * next call. A missing name or a null value reads as an empty string, and numeric settings fall
 * back to 0 when they cannot be parsed. The SMTP password is decrypted with the DEK from
 * DekManager.
 */
package com.cytalix.util;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.mega2.conf.repository.ConfMapper;
import com.cytalix.mega2.conf.vo.ConfVo;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// conf 테이블의 설정 (smtp_*, mail_event_<code> 는 키 관리자와 같은 이름)
@Component
public class Conf {

    Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    ConfMapper confMapper;

    public static final String SMTP_ACCOUNT = "smtp_account";
    public static final String SMTP_ACCOUNT_PW_ENC = "smtp_account_pw_enc";
    public static final String SMTP_SERVER_HOST = "smtp_server_host";
    public static final String SMTP_SERVER_PORT = "smtp_server_port";
    public static final String SMTP_SENDER_MAIL = "smtp_sender_mail";
    public static final String SMTP_SENDER_NAME = "smtp_sender_name";
    public static final String SMTP_RECEIVERS = "smtp_receivers";
    public static final String LICENSE_TYPE = "license_type";
    public static final String SUPER_ADMIN_WEB_IP = "super_admin_web_ip";
    public static final String LOGIN_MAX_FAIL_CNT = "login_max_fail_cnt";
    public static final String LOGIN_FAIL_WAIT_SEC = "login_fail_wait_sec";
    public static final String SESSION_TIME_S = "session_time_s";
    public static final String LOG_MAX_BYTE = "log_max_byte";
    public static final String LOG_MINOR_USAGE = "log_minor_usage";
    public static final String LOG_MAJOR_USAGE = "log_major_usage";
    public static final String LOG_CRITICAL_USAGE = "log_critical_usage";
    public static final String TEST_MODE = "test_mode";

    private String getString(String name) {
        // Linear scan over a fresh getConfs() result. The first row with a matching name wins.
        for (ConfVo.ConfItem c : confMapper.getConfs()) {
            if (name.equals(c.getName())) {
                return c.getValue() == null ? "" : c.getValue();
            }
        }
        return "";
    }

    /**
     * For example, "30" gives 30, while "abc" or a missing setting gives 0.
     */
    private long getLong(String name) {
        try {
            return Long.parseLong(getString(name));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSmtpAccount() {
        return getString(SMTP_ACCOUNT);
    }

    public String getSmtpServerHost() {
        return getString(SMTP_SERVER_HOST);
    }

    public int getSmtpServerPort() {
        return (int) getLong(SMTP_SERVER_PORT);
    }

    public String getSmtpSenderName() {
        return getString(SMTP_SENDER_NAME);
    }

    public String getSmtpSenderEmail() {
        return getString(SMTP_SENDER_MAIL);
    }

    // JSON 배열
    public String getSmtpReceiverEmail() {
        return getString(SMTP_RECEIVERS);
    }

    /**
     * Hex-decodes the stored value and AES-decrypts it with the DEK and DekManager's fixed IV. Any
     * failure is logged and gives an empty password.
     */
    public String getSmtpPw() {
        String enc = getString(SMTP_ACCOUNT_PW_ENC);
        String mailSenderPw = null;
        byte[] key = null;
        try {
            key = DekManager.getDEK();
            mailSenderPw = new String(Crypto.cryptonizor.decAes(key, DekManager.getIV(), Hex.decodeHex(enc)));
        } catch (Exception e) {
            log.error("mailpassword dec error!!!", e);
            mailSenderPw = "";
        }
        // Runs on both the success and failure paths. key is still null when getDEK itself failed.
        DekManager.destoryVariable(key);
        return mailSenderPw;
    }

    public boolean isMailEvent(String code) {
        // For example, code 152 reads mail_event_152, and only the value 1 enables mail.
        return "1".equals(getString("mail_event_" + code));
    }

    // CommonValue.LICENSE (NONE, COUSTOM, CLOUD)
    public int getIsCloudLicenseType() {
        return (int) getLong(LICENSE_TYPE);
    }

    public String getSuperAdminWebIp() {
        return getString(SUPER_ADMIN_WEB_IP);
    }

    public int getLoginMaxFailCnt() {
        return (int) getLong(LOGIN_MAX_FAIL_CNT);
    }

    public int getLoginFailWaitSec() {
        return (int) getLong(LOGIN_FAIL_WAIT_SEC);
    }

    public int getSessionTimeS() {
        return (int) getLong(SESSION_TIME_S);
    }

    public long getLogMaxByte() {
        return getLong(LOG_MAX_BYTE);
    }

    public int getLogMinorUsage() {
        return (int) getLong(LOG_MINOR_USAGE);
    }

    public int getLogMajorUsage() {
        return (int) getLong(LOG_MAJOR_USAGE);
    }

    public int getLogCriticalUsage() {
        return (int) getLong(LOG_CRITICAL_USAGE);
    }

    public boolean isTestMode() {
        return "1".equals(getString(TEST_MODE));
    }

    // 데이터베이스 시간과 GMT 의 차이 (분)
    public int getDbTimeGapM() {
        // Unlike the other getters, this queries the mapper directly and throws if the value is
        // not an integer.
        return Integer.parseInt(confMapper.getGapTimeWithGmt());
    }

    public String getMegaHome() {
        return System.getProperty("mega.home", "/cytalix");
    }

    public void save(String name, String value) {
        ConfVo.ConfItem c = new ConfVo.ConfItem();
        c.setName(name);
        c.setValue(value);

        // Updates first and inserts only when no row matched, so save acts as an upsert.
        if (confMapper.modConf(c) == 0) {
            confMapper.regConf(c);
        }
    }
}
