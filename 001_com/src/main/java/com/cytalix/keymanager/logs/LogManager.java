/*
 * Records key-server events as rows in the log table through LogMapper, writing the row before any
 * mail. When the conf table enables mail for the event code, it sends a start or stop message to
 * each configured receiver. Mail errors are logged and never reach the caller.
 */
package com.cytalix.keymanager.logs;

import com.cytalix.keymanager.conf.Conf;
import com.cytalix.keymanager.logs.repository.LogMapper;
import com.cytalix.keymanager.logs.vo.LogVo;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 키 서버의 이벤트 로그 (콘솔과 같은 log 테이블, 같은 코드)
@Component
public class LogManager {
	/**
	 * Event codes stored as the log type. After a start and then a stop, the table is expected to
	 * hold 152 followed by 169.
	 */
	public static final String START_PROCESS = "152";
	public static final String STOP_PROCESS = "169";

	static final String title = "MEGA EVENT MAIL";

	Logger logger = LoggerFactory.getLogger(LogManager.class);

	@Autowired
	LogMapper logMapper;

	@Autowired
	EMAIL mail;

	@Autowired
	Conf conf;

	public void save(String code) {
		LogVo.LogItem logItem = new LogVo.LogItem();
		logItem.setType(code);
		logItem.setDesc("{}");
		logMapper.regLog(logItem);

		if (conf.isMailEvent(code)) {
			// Only START_PROCESS gets the start text. Any other enabled code is reported as a
			// stop.
			String contents = START_PROCESS.equals(code) ? "The server process started." : "The server process stopped.";
			try {
				// The receiver setting is a JSON array of addresses, such as ["admin@localhost"].
				// A malformed value throws here and is caught below, so no mail is sent.
				JSONArray receivers = new JSONArray(conf.getSmtpReceiverEmail());
				for (int i = 0; i < receivers.length(); i++) {
					mail.sendEmail(receivers.getString(i), receivers.getString(i), title, contents);
				}
			} catch (Exception e) {
				logger.error("mail", e);
			}
		}
	}
}
