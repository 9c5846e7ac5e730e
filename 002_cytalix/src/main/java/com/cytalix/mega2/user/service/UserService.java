/*
 * Defines user registration, update and deletion, plus an account-lock list that setAllLockItems
 * fills, check drains and the add and delete methods edit.
 */
package com.cytalix.mega2.user.service;

import com.cytalix.mega2.user.vo.UserVo;

public interface UserService {


    int regUser(UserVo.UserWebIp user);
    int modUser(UserVo.UserWebIp user);
    int delUser(int userSeq);

    public void setAllLockItems();

    /***
     * 계정잠금
     */
    void check();

    void addLockUser(UserVo.UserInfoItem u);
    void delLockUser(UserVo.UserInfoItem u);
    void delLockUserId(String userId);

}
