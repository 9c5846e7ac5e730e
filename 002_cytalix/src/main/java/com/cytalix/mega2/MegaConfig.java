/*
 * Web setup for the console. It builds the DataSource from the DEK fetched from the running key
 * manager during context startup, so the key manager must be answering then. It also registers a
 * view resolver whose redirects are not prefixed with the context path, and two interceptors.
 * Finally, it registers a WebSocket endpoint that links each socket to its HTTP session in
 * SessionManager.
 */
package com.cytalix.mega2;

import com.cytalix.keymanager.DBConfig;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.util.SessionManager;
import com.cytalix.util.interceptor.AllInterceptor;
import com.cytalix.util.interceptor.HttpInterceptor;
import com.cytalix.util.interceptor.WebSocketInterceptor;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Configuration
@EnableWebSocket
public class MegaConfig implements WebMvcConfigurer, WebSocketConfigurer {

	@Autowired
	AllInterceptor allInterceptor;

	@Autowired
	HttpInterceptor httpInterceptor;

	// 실행 중인 키 관리자에서 DEK 를 받아 (메모리에 보관) appRoot/conf/dbinfo.cfg 를 복호화한다
	// (static: interceptor 들이 이 DataSource 를 쓰는 mapper 에 의존한다)
	@Bean
	public static DataSource dataSource() throws Exception {
		// The DEK goes straight to DBConfig.datasource and is not kept in this class.
		return new DBConfig().datasource(DekManager.getDEKFromHttp());
	}

	// 컨트롤러의 redirect: 대상은 이미 context path (/mega) 를 포함한다
	@Bean
	public InternalResourceViewResolver defaultViewResolver(WebMvcProperties mvcProperties) {
		// Keeps the view prefix and suffix from the spring.mvc.view settings.
		InternalResourceViewResolver resolver = new InternalResourceViewResolver(mvcProperties.getView().getPrefix(), mvcProperties.getView().getSuffix());
		// With false, redirect:/mega/x goes to /mega/x rather than /mega/mega/x.
		resolver.setRedirectContextRelative(false);
		return resolver;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// allInterceptor is registered first, so it runs before httpInterceptor on every path.
		registry.addInterceptor(allInterceptor).addPathPatterns("/**");
		// The start pages and the two error pages skip httpInterceptor but still pass through
		// allInterceptor.
		registry.addInterceptor(httpInterceptor).addPathPatterns("/**")
				.excludePathPatterns("/start/**", "/common/error/e", "/common/checksumerror/e");
	}

	// 세션 종료 알림 (SessionManager.delUserData) 을 받는 WebSocket
	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		// The handler relies on WebSocketInterceptor having put the HttpSession under
		// SESSIONOBJECT during the handshake.
		registry.addHandler(new SessionSocketHandler(), "/websocket").addInterceptors(new WebSocketInterceptor());
	}

	/**
	 * Ignores incoming messages and only registers and removes sockets.
	 */
	static class SessionSocketHandler extends TextWebSocketHandler {
		@Override
		public void afterConnectionEstablished(WebSocketSession session) {
			SessionManager.setWebsocket((HttpSession) session.getAttributes().get("SESSIONOBJECT"), session);
		}

		@Override
		public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
			SessionManager.delWebSocket((HttpSession) session.getAttributes().get("SESSIONOBJECT"), session);
		}
	}
}
