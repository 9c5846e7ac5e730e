package com.cytalix.util;

import com.belrovel.frame.crypto.Crypto;
import com.belrovel.frame.crypto.exception.HashException;
import com.cytalix.mega2.user.vo.UserVo;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordPolicy {

	// 연속된 키보드 배열 (3자 이상 연속이면 거부)
	static final String[] KEYPAD = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };

	@Autowired
	Conf conf;

	public static class Password {
		public String salt;
		public String pwd;
	}

	public static class PasswordIDErrorException extends Exception {
	}

	public static class PasswordCombinationErrorException extends Exception {
	}

	public static class PasswordSameCharErrorException extends Exception {
	}

	public static class PasswordKeyPadErrorException extends Exception {
	}

	// 영문자로 시작하는 4~20자의 영문자, 숫자
	public boolean checkIdPolicy(String id) {
		return id != null && id.matches("[a-zA-Z][a-zA-Z0-9]{3,19}");
	}

	// 정책을 검사하고 salt 와 hash 를 만든다
	public Password makeHashedPassword(String id, String pwd) throws PasswordIDErrorException, PasswordCombinationErrorException,
			PasswordSameCharErrorException, PasswordKeyPadErrorException, HashException {
		String lower = pwd.toLowerCase();
		// 아이디 포함
		if (id != null && !id.isEmpty() && lower.contains(id.toLowerCase())) {
			throw new PasswordIDErrorException();
		}
		// 9자 이상, 영문자, 숫자, 특수문자 조합
		if (pwd.length() < 9 || !pwd.matches(".*[a-zA-Z].*") || !pwd.matches(".*[0-9].*") || !pwd.matches(".*[^a-zA-Z0-9].*")) {
			throw new PasswordCombinationErrorException();
		}
		// 같은 문자 3자 이상 연속
		if (pwd.matches(".*(.)\\1\\1.*")) {
			throw new PasswordSameCharErrorException();
		}
		// 키보드 배열 3자 이상 연속 (정방향, 역방향)
		for (int i = 0; i + 3 <= lower.length(); i++) {
			String part = lower.substring(i, i + 3);
			String reversed = new StringBuilder(part).reverse().toString();
			for (String row : KEYPAD) {
				if (row.contains(part) || row.contains(reversed)) {
					throw new PasswordKeyPadErrorException();
				}
			}
		}
		Password p = new Password();
		byte[] salt = Crypto.cryptonizor.getSecureRandom(16);
		p.salt = Hex.encodeHexString(salt);
		p.pwd = hash(pwd, salt);
		return p;
	}

	String hash(String pwd, byte[] salt) throws HashException {
		return Hex.encodeHexString(Crypto.cryptonizor.makeKey(pwd, salt, 1000, 32));
	}

	public boolean checkPwd(String pwd, String salt, String hashed) {
		try {
			return MessageDigest.isEqual(hash(pwd, Hex.decodeHex(salt)).getBytes(), hashed.getBytes());
		} catch (Exception e) {
			return false;
		}
	}

	// 콘솔 로그인 실패가 최대 횟수에 이르고 대기 시간이 지나지 않았다
	public boolean isOverFailTerm(UserVo.UserInfoItem user) {
		if (user.getLoginFailCnt() < conf.getLoginMaxFailCnt()) {
			return false;
		}
		try {
			long last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(user.getLoginFailLastDate()).getTime();
			return last + conf.getLoginFailWaitSec() * 1000L > System.currentTimeMillis();
		} catch (Exception e) {
			return true;
		}
	}

	// 클라이언트 로그인 실패 (ancestor 의 login.fail, login.last) 가 최대 횟수에 이르고 대기 시간이 지나지 않았다
	public boolean isClientOverFailTerm(UserVo.UserInfoItem user) {
		JSONObject login = new JSONObject(user.getAncestor()).getJSONObject("login");
		return login.getInt("fail") >= conf.getLoginMaxFailCnt()
				&& login.getLong("last") + conf.getLoginFailWaitSec() * 1000L > System.currentTimeMillis();
	}
}
