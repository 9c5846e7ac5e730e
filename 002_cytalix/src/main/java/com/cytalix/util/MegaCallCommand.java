package com.cytalix.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// MEGA 서버 (장비를 제어하는 서버) 의 제어 명령 mega.home/service/megacmd.sh 를 실행한다
@Component
public class MegaCallCommand {

	@Autowired
	Conf conf;

	// 명령의 출력을 돌려주고, 실패하면 출력을 메시지로 예외
	String call(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("sh", conf.getMegaHome() + "/service/megacmd.sh"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		if (p.waitFor() != 0) {
			throw new Exception(out);
		}
		return out;
	}

	// 출력에 "Version: <version>" 이 있다
	public String getVersion() throws Exception {
		return call("version");
	}

	public String delDevice(String ip, String mac) throws Exception {
		return call("deldevice", ip, mac);
	}

	public String modDevice(String oldIp, String oldMac, String newIp, String newMac) throws Exception {
		return call("moddevice", oldIp, oldMac, newIp, newMac);
	}

	// 새 라이선스를 읽게 한다
	public String modLicense() throws Exception {
		return call("license");
	}
}
