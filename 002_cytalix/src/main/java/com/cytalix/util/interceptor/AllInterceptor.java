/*
 * Screens each request before its handler runs, in two stages. On POST it compares a per-session
 * "_csrf" token with the cookie of the same name, then issues a fresh token. Then, for every URI
 * except the error page, it checks the client IP against an allow list and pins the session to the
 * first IP it saw. The allow list comes from the user's own list when logged in, or from a cached
 * admin list otherwise. Any failure ends the request with a JSON error body or a 403 status, and
 * the handler is not run.
 */
package com.cytalix.util.interceptor;

import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.service.UserService;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.AllowAdminIp;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.SessionManager;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.restresult.JSONResult;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class AllInterceptor implements HandlerInterceptor {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    Conf conf;
    @Autowired
    UserMapper userMapper;
    @Autowired
    IpChecker ipChecker;
    @Autowired
    UserService userService;
    @Autowired
    LogManager logManager;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {

        // Only POST requests take part in the token exchange. The token is replaced on every POST
        // that passes, so each POST must carry the cookie set by the previous one.
        if (request.getMethod().equalsIgnoreCase("POST")) {
            // Clearing the stored token on the password login POST leaves _csrf null below, so
            // that request skips the comparison and just receives a new token.
            if (request.getRequestURI().equals("/mega/login/pw"))
                request.getSession().removeAttribute("_csrf");

            Cookie cookie = null;
            // getCookies returns null when the request has no cookies, hence the guard.
            if (request.getCookies() != null) {
                for (Cookie c : request.getCookies()) {
                    if ("_csrf".equals(c.getName())) {
                        cookie = c;
                        break;
                    }
                }

            }

            String _csrf = (String) request.getSession().getAttribute("_csrf");
            logger.info("==============>CSRF !!!! [_csrf:" + (_csrf == null ? "" : "***") + "][cookie:" + (cookie == null ? "" : "***") + "] ");
            // A session with no stored token passes, for example its first POST. Otherwise a
            // missing cookie or a different value is rejected.
            if (_csrf != null) {
                if (cookie == null || !_csrf.equals(cookie.getValue())) {
                    logger.error("CSRF_ERROR!!!! [_csrf:" + "***" + "][cookie:" + (cookie == null ? "" : "***") + "] ");
                    // The error JSON is written straight to the response body, and false stops the
                    // chain.
                    OutputStream out = response.getOutputStream();
                    byte ret[] = JSONResult.makeError(CommonError.CSRF_ERROR).getBytes();
                    out.write(ret);
                    out.close();
                    return false;
                }
            }
            // setHeader replaces any Set-Cookie header already on the response. The cookie is
            // HttpOnly, Secure and SameSite=Strict.
            String random = UUID.randomUUID().toString();
            request.getSession().setAttribute("_csrf", random);
            response.setHeader("Set-Cookie", "_csrf=" + random + "; Path=/; Secure; SameSite=Strict; HttpOnly");
        }

        // login check
        UserVo.UserInfoItem u = SessionManager.getUserData(request.getSession());
        String userIp = ipChecker.getUserIP(request);
        // Requests to the error URI skip the IP and session-IP checks entirely.
        if (!request.getRequestURI().equals("/mega/common/error/e")) {


            if (u != null) {
                // 설정된 Ip와 아닌 ip 접근
                String ipsStr = null;
                // Super admins are checked against the configured list. Other users are checked
                // against their own comma-separated list from the mapper.
                if (u.isSuperAdmin()) {
                    ipsStr = conf.getSuperAdminWebIp();
                } else {
                    ipsStr = userMapper.getUserWebIps(u.getUserId());
                }

                boolean isZero = Arrays.stream(ipsStr.split(",")).anyMatch("0.0.0.0"::equals);
                if (!isZero && !ipChecker.check(ipsStr, userIp)) {
                    logger.info(ipsStr + "/" + userIp + "(" + isZero + ")");
                    logManager.set(new String[]{LogManager.NOT_ALLOWED_USER_IP, u.getUserId(), userIp});
                    // The login data is removed from the session before the 403, so the user must
                    // sign in again.
                    SessionManager.delUserData(request.getSession(), "", "");
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return false;
                }
            } else {
                // Requests without a login are checked against the joined IPs of all super-level
                // users plus the configured super admin list. This list is built once and then
                // cached in AllowAdminIp.
                String ips = AllowAdminIp.getIps();
                if (ips == null) {
                    List<String> list = userMapper.getAllIps(CommonValue.ADMINLEVEL.SUPER);
                    list.add(conf.getSuperAdminWebIp());
                    ips = list.stream()
                            .filter(n -> !"".equals(n))
                                .collect(Collectors.joining(","));
                    AllowAdminIp.setIps(ips);
                }

                boolean isZero = Arrays.stream(ips.split(",")).anyMatch("0.0.0.0"::equals);
                if (!isZero && !ipChecker.check(ips, userIp)) {
                    logger.info(ips + "/" + userIp + "(" + isZero + ")");
                    logManager.set(new String[]{LogManager.NOT_ALLOWED_IP, userIp});
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return false;
                }
            }


            // session IP check
            HttpSession session = request.getSession();
            logger.info("session_IP ====>" + session.getAttribute("_IP"));
            // The first request seen in a session records its IP. Any later request from a
            // different IP gets a 403, and a logged-in user is also logged out.
            if (session.getAttribute("_IP") == null) {
                session.setAttribute("_IP", userIp);

            } else if (!userIp.equals(session.getAttribute("_IP"))) {
                if (u == null) {
                    logManager.set(new String[]{LogManager.NOT_ALLOWED_IP, userIp});
                } else {
                    logManager.set(new String[]{LogManager.NOT_ALLOWED_USER_IP, u.getUserId(), userIp});
                    SessionManager.delUserData(request.getSession(), "", "");
                }
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }

        }

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object object, Exception ex) throws Exception {

    }
}
