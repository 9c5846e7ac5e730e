/*
 * Tracks at most one logged-in normal-admin session in static fields and stores login-stage data,
 * OTP keys, user data and WebSocket lists as HttpSession attributes. Login moves through
 * TMPUSERDATA1, then TMPUSERDATA2 (which drops step 1), then USERDATA via setUserData, which first
 * wipes all earlier keys. delUserData ends a login, telling the session's WebSockets why, and
 * unregisters it if it was the tracked session. Most accessors log and swallow exceptions,
 * returning null where a value is expected.
 */
package com.cytalix.util;

import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.user.vo.UserVo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class SessionManager {
	static Logger logger = LoggerFactory.getLogger(SessionManager.class);
	
	/**
	 * Shared across all requests; stays set until the same session is deleted, cancelled, or found
	 * invalid on access.
	 */
	private static HttpSession logedinSession;
	private static String logedIp;
	
	public static final String TMPOTPKEY = "TMPOTPKEY";
	public static final String USERDATA = "USERDATA";
	public static final String TMPUSERDATA1 = "TMPUSERDATA1"; // When Login step 1
	public static final String TMPUSERDATA2 = "TMPUSERDATA2"; // when Login step 2
	public static final String WEBSOCKET = "WEBSOCKET";

	public synchronized static void registerLoginedSession (HttpSession session, String ip){
		logedinSession = session;
		logedIp = ip;
	}
	/**
	 * The session argument is not used: the registered session is the one ended, and its
	 * WebSockets receive "ANOTHERUSER newUserId"; the reference is nulled here as well, in case
	 * delUserData failed before its own reset.
	 */
	public synchronized static void cancelLoginedSession (HttpSession session, String newUserId){
		try{
			delUserData(logedinSession, CommonValue.SESSIONENDTYPE.ANOTHERUSER, newUserId);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
		logedinSession = null;
	}
	/**
	 * True only when the caller is a normal admin, a different session is registered, and that
	 * session still holds USERDATA; the caller's own session never counts as a conflicting login.
	 */
	public static boolean isLogedin(HttpSession session, boolean isNormalAdmin){
		try{
			if(isNormalAdmin==false){
				return false;
			}
			// An invalidated session throws IllegalStateException on access, which the catch below
			// treats as logged out and forgets.
			if(logedinSession == null || session.getId().equals(logedinSession.getId())){
				return false;
			}
			Object userData = logedinSession.getAttribute(USERDATA);  // userData가 삭제되면 로그아웃으로 판단한다.
			if(userData == null){
				return false;
			}
		}catch(Exception e){
			logger.error("sessionError",e);
			logedinSession = null;
			return false;
		}
		return true;
	}
	/**
	 * getId is called only to provoke the exception for a null or invalidated session, so callers
	 * get null instead of a dead session.
	 */
	public static HttpSession getLogedInSession(){
		try{
			logedinSession.getId(); //session 객체가 유효한지 판단, 유효하지 않으면 예외 발생한다.
		}catch(Exception e){
			logger.error("sessionError",e);
			logedinSession = null;
		}
		return logedinSession;
	}
	public static String getLogedInIp(){
		return logedIp;
	}
	
	public static UserVo.UserInfoItem getTmpUserData1(HttpSession session){
		try{
			return (UserVo.UserInfoItem)session.getAttribute(TMPUSERDATA1);
		}catch(Exception e){
			logger.error("sessionError",e);
			return null;
		}
	}
	public static void setTmpUserData1(HttpSession session, UserVo.UserInfoItem u){
		try{
			session.setAttribute(TMPUSERDATA1, u);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	public static UserVo.UserInfoItem getTmpUserData2(HttpSession session){
		try{
			return (UserVo.UserInfoItem)session.getAttribute(TMPUSERDATA2);
		}catch(Exception e){
			logger.error("sessionError",e);
			return null;
		}
	}
	/**
	 * Removing step 1 here keeps at most one login-stage record in the session.
	 */
	public static void setTmpUserData2(HttpSession session, UserVo.UserInfoItem u){
		try{
			session.removeAttribute(TMPUSERDATA1);
			session.setAttribute(TMPUSERDATA2, u);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	
	public static UserVo.UserInfoItem getUserData(HttpSession session){
		try{
			return (UserVo.UserInfoItem)session.getAttribute(USERDATA);
		}catch(Exception e){
			logger.error("sessionError",e);
			return null;
		}
	}
	/**
	 * Clearing first with TRASHCLEAR drops leftover temporary keys and old WebSockets (they
	 * receive "TRASHCLEAR " with an empty message) and unregisters this session if it was tracked,
	 * before re-registering it below for a normal admin. sessionTime is in seconds, as
	 * setMaxInactiveInterval expects.
	 */
	public static void setUserData(HttpSession session, UserVo.UserInfoItem u, int sessionTime, String ip){
		try{
			delUserData(session, CommonValue.SESSIONENDTYPE.TRASHCLEAR, "");
			session.setAttribute(USERDATA, u);
			session.setMaxInactiveInterval(sessionTime);
			if(u.isNormalAdmin()){
				registerLoginedSession(session, ip);
			}
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	/**
	 * code and message are sent to each WebSocket as one text, code then a space then message.
	 */
	public static void delUserData(HttpSession session, String code, String message){
		try{
			session.removeAttribute(TMPOTPKEY);
			session.removeAttribute(TMPUSERDATA1);
			session.removeAttribute(TMPUSERDATA2);
			session.removeAttribute(USERDATA);
			// When loging out, clear websocket information
			List<WebSocketSession> list = (List<WebSocketSession>)session.getAttribute(WEBSOCKET);
			if(list != null){
				try{
					for(WebSocketSession ws : list){
						ws.sendMessage(new TextMessage(code+" "+message));
					}
				}catch(Exception e){
					logger.error("sessionError",e);
				}
			}
			session.removeAttribute(WEBSOCKET);
			// Compared by reference, so only the exact registered session object unregisters
			// itself.
			if(session == logedinSession){
				logedinSession = null;
			}
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	
	public static void setTmpOtpKey(HttpSession session, String otpKey){
		try{
			session.setAttribute(TMPOTPKEY, otpKey);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	public static String getTmpOtpKey(HttpSession session){
		try{
			return (String)session.getAttribute(TMPOTPKEY);
		}catch(Exception e){
			logger.error("sessionError",e);
			return null;
		}
	}
	public static void delTmpOtpKey(HttpSession session){
		try{
			session.removeAttribute(TMPOTPKEY);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	/**
	 * Synchronized so two concurrent registrations cannot each create a list and lose one; the
	 * copy-on-write list lets delUserData iterate while sockets are added or removed.
	 */
	public synchronized static void setWebsocket(HttpSession session, WebSocketSession wsession){
		try{
			List<WebSocketSession> list = (List<WebSocketSession>)session.getAttribute(WEBSOCKET);
			if(list == null){
				list = new CopyOnWriteArrayList<>();
				session.setAttribute(WEBSOCKET, list);
			}
			list.add(wsession);
		}catch(Exception e){
			logger.error("sessionError",e);
		}
	}
	public static List<WebSocketSession> getWebsocket(HttpSession session){
		try{
			return (List<WebSocketSession>)session.getAttribute(WEBSOCKET);
		}catch(Exception e){
			logger.error("sessionError",e);
			return null;
		}
	}
	/**
	 * If no list exists, the exception is swallowed and nothing happens.
	 */
	public static void delWebSocket(HttpSession hs, WebSocketSession session){
		try{
			List<WebSocketSession> list = (List<WebSocketSession>)hs.getAttribute(WEBSOCKET);
			list.remove(session);
		}catch(Exception e){
		}
	}
}
