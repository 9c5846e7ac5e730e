/*
 * Runs before each handler and applies four checks in order, stopping at the first failure: a
 * login session, a valid license, a POST "key" header matching the session, and a role check
 * chosen by URI prefix. In test mode a missing login is replaced by a fixed super-level user
 * stored in the session. The session check leaves u null only for URIs under
 * /mega/common/version/server. The role switch lets those through under its /mega/common/ branch,
 * so u is never dereferenced while null.
 */
package com.cytalix.util.interceptor;

import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.common.CommonValue;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.Conf;
import com.cytalix.util.SessionManager;
import com.cytalix.util.ip.IpChecker;
import com.cytalix.util.license.LicenseChecker;
import com.cytalix.util.restresult.JSONResult;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class HttpInterceptor implements HandlerInterceptor {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    Conf conf;
    @Autowired
    UserMapper userMapper;
    @Autowired
    LicenseChecker licenseChecker;
    @Autowired
    IpChecker ipChecker;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String uri = request.getRequestURI();
        // This header decides how a session failure is reported: a JSON error for Ajax requests, a
        // redirect to "/" otherwise.
        boolean isAjax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        logger.info("*****************************************************************************");
        logger.info("URL:" + uri + ",METHOD:" + request.getMethod() + ",ajax:" + isAjax);
        logger.info("*****************************************************************************");

        // login check
        UserVo.UserInfoItem u = SessionManager.getUserData(request.getSession());

        // test mode 인 경우 session 이 없으면 테스트 사용자로 생성한다
        if(u == null && conf.isTestMode()) {
            // The user is stored through SessionManager with the configured timeout and the client
            // IP. Later requests in this session therefore find it, and it passes every role check
            // below.
            UserVo.UserWebIp up = new UserVo.UserWebIp();
            up.setUserId("testuser");
            up.setUserSeq(17);
            up.setAdminLevel(CommonValue.ADMINLEVEL.SUPER);
            SessionManager.setUserData(request.getSession(), up, conf.getSessionTimeS(), ipChecker.getUserIP(request));
            u = up;
        }

        // The server version URI is the only one served without a login.
        if (u == null && !uri.startsWith("/mega/common/version/server")) {
            logger.error("!!!!!!!!! Session out error !!!!!!!!!!!!!!");
            if (isAjax) {
                OutputStream out = response.getOutputStream();
                byte ret[] = JSONResult.makeError(CommonError.SESSION_ERROR).getBytes();
                out.write(ret);
                out.close();
            } else {
                response.sendRedirect("/");
            }
            return false;
        }
        // The pages a license failure redirects to are exempt, along with the connection check.
        // Without this, those redirects would themselves be rejected.
        if (!uri.equals("/mega/conncheck")
                && !(uri.equals("/mega/setting/p") && "6".equals(request.getParameter("tabNo")))
                && !uri.startsWith("/mega/setting/license")
                && !uri.startsWith("/mega/setting/tab/6")
        ) {
            try {
                // isValid reports failure by throwing, and any exception counts as an invalid
                // license.
                licenseChecker.isValid();
            } catch (Exception e) {
                logger.error("!!!!!!!!! license error !!!!!!!!!!!!!!");
                // Tab URIs go to the tab 6 page itself. Any other URI goes to the settings page
                // with tabNo=6.
                if (uri.startsWith("/mega/setting/tab/")) {
                    response.sendRedirect("/mega/setting/tab/6");
                } else {
                    response.sendRedirect("/mega/setting/p?tabNo=6");
                }
                return false;
            }
        }

        // storage key check
        if (request.getMethod().equalsIgnoreCase("post")) {
            // A POST must carry a "key" header equal to the session's "key" attribute. A missing
            // value on either side fails, and the failure is reported with the CSRF error code.
            String key = (String) request.getSession().getAttribute("key");
            String hkey = request.getHeader("key");
            if (key == null || hkey == null || !key.equals(hkey)) {
                logger.error("!!!!!!!!! storage key error !!!!!!!!!!!!!!");
                OutputStream out = response.getOutputStream();
                byte ret[] = JSONResult.makeError(CommonError.CSRF_ERROR).getBytes();
                out.write(ret);
                out.close();
                return false;
            }
        }

        // Every request that passes gets the configured DB time gap as a request attribute.
        request.setAttribute("dbTimeGgapM", conf.getDbTimeGapM());

        // The first matching prefix decides. /mega/user/ needs isSuperAdmin(), /mega/device/ and
        // /mega/setting/ need isNormalAdmin(), and /mega/log/ needs isDeviceAdmin(). All other
        // URIs pass.
        if (uri.startsWith("/mega/user/")) {
            // super admin
            if (!u.isSuperAdmin()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
        } else if (uri.startsWith("/mega/device/") || uri.startsWith("/mega/setting/")) {
            // admin
            if (!u.isNormalAdmin()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
        } else if (uri.startsWith("/mega/log/")) {
            // device admin
            if (!u.isDeviceAdmin()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
        } else if (uri.startsWith("/mega/common/")) {
            // ignored
        } else {
            // user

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
