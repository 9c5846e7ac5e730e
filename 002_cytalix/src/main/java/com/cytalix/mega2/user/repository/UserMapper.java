/*
 * Declares the MyBatis data-access calls for user rows, web IP rows, login info, login-fail
 * counters and lock lookups. MyBatis binds each method to its SQL statement, so only the argument
 * and return types are fixed here.
 */
package com.cytalix.mega2.user.repository;

import com.cytalix.mega2.user.vo.UserVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface UserMapper {

    int getUsersCnt(Map params);

    int regUser(UserVo.UserItem user);
    int regUserLoginInfo(UserVo.UserInfoItem user);
    int regWebIp(UserVo.UserWebIp user);

    UserVo.UserInfoItem getUserForLogin(String userId);
    String getUserWebIps(String userId);
    /**
     * UserServiceImpl.check passes the keys cnt and userId here, with cnt set to 0, to clear an
     * account's fail count.
     */
    void modLoginFailCnt(Map<String, Object> params);
    void modClientLoginFailCnt(Map<String, Object> params);
    void modPwd(Map<String, String> params);
    void modOtp(Map<String, String> params);


    List<UserVo.UserItem> getUsersForList(Map<String, Object> params);
    List<Map> getUsersForDevice(int deviceSeq);
    int getUserCnt(String userId);


    void delUser(int userSeq);

    // 상세건용.
    UserVo.UserWebIp getUser(int userSeq);
    int getLogedinCnt(int userSeq);
    int modUser(UserVo.UserItem user);
    int delWebIp(int userSeq);
    int delUserLoginInfo(int userSeq);


    int getSuperUserCnt();
    UserVo.UserWebIp getUserByUserId(String userId);

    List<String> getAllIps(int userSeq);

    /**
     * The argument is the fail-count limit: setAllLockItems passes conf.getLoginMaxFailCnt() and
     * copies every returned row into its in-memory lock list.
     */
    List<UserVo.UserInfoItem> getAllLockUsers(int maxFailCnt);


}
