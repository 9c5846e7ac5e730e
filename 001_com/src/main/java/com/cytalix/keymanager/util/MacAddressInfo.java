package com.cytalix.keymanager.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

// 이 장비의 MAC 주소 (12자리 hex). 키 파일과 키 서버의 암호키가 이 값에서 만들어지므로
// 같은 장비의 모든 프로세스가 같은 값을 얻어야 한다: 동작 중인 인터페이스 우선, 그 다음 index 순.
public class MacAddressInfo {

	private static String mac;

	public static String getMacAddress() throws SocketException {
		return getMacAddress(true);
	}

	// cached 가 false 이면 인터페이스를 다시 조회한다.
	public static synchronized String getMacAddress(boolean cached) throws SocketException {
		if (cached && mac != null) {
			return mac;
		}
		List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
		list.sort(Comparator.comparing((NetworkInterface ni) -> !isUp(ni)).thenComparingInt(NetworkInterface::getIndex));
		for (NetworkInterface ni : list) {
			byte[] hw = ni.getHardwareAddress();
			if (!ni.isLoopback() && hw != null && hw.length == 6 && !Hex.encodeHexString(hw).equals("000000000000")) {
				mac = Hex.encodeHexString(hw);
				return mac;
			}
		}
		throw new SocketException("no MAC address");
	}

	private static boolean isUp(NetworkInterface ni) {
		try {
			return ni.isUp();
		} catch (SocketException e) {
			return false;
		}
	}
}
