/*
 * Copies the servlet HTTP session of a WebSocket upgrade request into the handshake attributes map
 * under "SESSIONOBJECT", so the WebSocket handler can reach it. It never creates a session and
 * never rejects a handshake.
 */
package com.cytalix.util.interceptor;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

public class WebSocketInterceptor implements HandshakeInterceptor {

    /**
     * The logger is registered under the HttpSessionHandshakeInterceptor class name, so its output
     * appears under that category rather than this class.
     */
    private static final Log logger = LogFactory.getLog(HttpSessionHandshakeInterceptor.class);
    private Collection<String> attributeNames;


    /**
     * Default constructor.
     */
    public WebSocketInterceptor() {
        // The no-argument form stores null as the attribute names.
        this(null);
    }


    /**
     * @param attributeNames the names of HTTP session attributes
     */
    public WebSocketInterceptor(Collection<String> attributeNames) {
        this.attributeNames = attributeNames;
    }


    /**
     * Exposes the existing HTTP session (or null) to the WebSocket session
     * attributes under "SESSIONOBJECT".
     */
    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {

        // Requests that are not servlet-backed get no "SESSIONOBJECT" entry at all.
        if (request instanceof ServletServerHttpRequest) {
            ServletServerHttpRequest servletRequest = (ServletServerHttpRequest) request;
            // Passing false means no session is created when none exists, so null is stored in
            // that case.
            HttpSession session = servletRequest.getServletRequest().getSession(false);
            attributes.put("SESSIONOBJECT", session);
        }
        // Returning true lets every handshake proceed, whether or not a session was found.
        return true;

    }

    /**
     * Nothing is done once the handshake is complete.
     */
    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler wsHandler, Exception exception) {
    }


}
