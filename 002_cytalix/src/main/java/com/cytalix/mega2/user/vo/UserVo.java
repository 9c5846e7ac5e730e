/*
 * Row holders for console users. UserItem also answers admin-level checks and edits its ancestor
 * JSON, and each subclass adds login or IP fields on top of its parent.
 */
package com.cytalix.mega2.user.vo;

import com.cytalix.mega2.common.CommonValue;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.json.JSONObject;

public class UserVo {

    @Data
    public static class UserItem {
        int userSeq;
        String userId;
        String name;
        String pwd;
        String salt;
        int adminLevel;
        String totpSecretKey;
        // 클라이언트 정보 {"otp":{"keyConfirm":false},"login":{"fail":0,"last":0}}
        String ancestor;
        String pwdInitalYn;
        String regDate;

        public boolean isSuperAdmin() {
            // Each level check passes for any level at or above the named constant.
            return adminLevel >= CommonValue.ADMINLEVEL.SUPER;
        }

        public boolean isNormalAdmin() {
            return adminLevel >= CommonValue.ADMINLEVEL.NORMAL;
        }

        public boolean isDeviceAdmin() {
            return adminLevel >= CommonValue.ADMINLEVEL.DEVICE;
        }

        // 클라이언트 OTP 키 확인 여부를 바꾸고 새 ancestor 를 돌려준다
        public String confirmClientOtp(boolean keyConfirm) {
            // Throws a JSONException if ancestor is not JSON or lacks an otp object. The field
            // changes only when parsing succeeds.
            JSONObject j = new JSONObject(ancestor);
            j.getJSONObject("otp").put("keyConfirm", keyConfirm);
            ancestor = j.toString();
            return ancestor;
        }

        // 클라이언트 로그인 실패 횟수를 0 으로 하고 새 ancestor 를 돌려준다
        public String initClientFailCnt() {
            JSONObject j = new JSONObject(ancestor);
            // For example, {"login":{"fail":3,"last":5}} becomes fail 0. The last value and the
            // otp part are kept.
            j.getJSONObject("login").put("fail", 0);
            ancestor = j.toString();
            return ancestor;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class UserInfoItem extends UserItem {
        int loginFailCnt;
        String loginFailLastDate;
        String lastLoginDate;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class UserWebIp extends UserInfoItem {
        // 접속 허용 IP (쉼표로 구분)
        String ip;
    }
}
