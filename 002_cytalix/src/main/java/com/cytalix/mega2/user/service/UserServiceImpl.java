/*
 * Writes user accounts through UserMapper and keeps a static in-memory list of locked accounts.
 * Registration, update and deletion each run in one transaction, write the user, web IP and
 * login-info rows, and call AllowAdminIp.initIps after the IP rows change. setAllLockItems loads
 * the accounts that getAllLockUsers returns for the configured fail limit. check later removes
 * each entry whose wait time has passed, and resets the stored fail count to zero when it is still
 * at the limit.
 */
package com.cytalix.mega2.user.service;

import com.cytalix.mega2.device.repository.DeviceMapper;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.AllowAdminIp;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService{

    private Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Static, so all instances share one list; Vector synchronizes each add and remove call on its
     * own.
     */
    private static Vector<UserVo.UserInfoItem> LOCKACCOUNTSTORAGE = new Vector<UserVo.UserInfoItem>();

    String allIps = "";

    @Autowired
    UserMapper userMapper;
    @Autowired
    DeviceMapper deviceMapper;

    @Autowired
    Conf conf;

    @Autowired
    LogManager logManager;

    @Override
    @Transactional
    public int regUser(UserVo.UserWebIp userInfoItem) {
        // Every new account starts with this JSON: the OTP key is unconfirmed and the login fail
        // and last values are 0.
        userInfoItem.setAncestor("{\"otp\":{\"keyConfirm\":false},\"login\":{\"fail\":0,\"last\":0}}");

        userMapper.regUser(userInfoItem);
        // A super admin's submitted IP is replaced by the configured one before regWebIp stores
        // it; modUser does the same.
        if(userInfoItem.isSuperAdmin()){
            userInfoItem.setIp(conf.getSuperAdminWebIp());
        }
        userMapper.regWebIp(userInfoItem);
        AllowAdminIp.initIps();
        // The caller receives only the row count from the login-info insert.
        return userMapper.regUserLoginInfo(userInfoItem);
    }

    @Override
    @Transactional
    public int modUser(UserVo.UserWebIp userInfoItem) {
        if(userInfoItem.isSuperAdmin()){
            userInfoItem.setIp(conf.getSuperAdminWebIp());
        }
        // The old IP rows are deleted and the request's IP is inserted in their place; a runtime
        // exception rolls both writes back together.
        userMapper.delWebIp(userInfoItem.getUserSeq());
        userMapper.regWebIp(userInfoItem);

        AllowAdminIp.initIps();
        return userMapper.modUser(userInfoItem);
    }

    @Override
    @Transactional
    public int delUser(int userSeq) {
        userMapper.delUser(userSeq);
        userMapper.delWebIp(userSeq);
        deviceMapper.delDeviceUserByUserId(userSeq);

        AllowAdminIp.initIps();
        return userMapper.delUserLoginInfo(userSeq);
    }


    @Override
    public void addLockUser(UserVo.UserInfoItem u){
        LOCKACCOUNTSTORAGE.add(u);
    }
    @Override
    public void delLockUser(UserVo.UserInfoItem u){
        LOCKACCOUNTSTORAGE.remove(u);
    }
    @Override
    public void delLockUserId(String userId){
        // Filters a copy of the shared list, so removals happen after the copy is read; every
        // entry with this id goes, duplicates included.
        List<UserVo.UserInfoItem> ls = new ArrayList<>(LOCKACCOUNTSTORAGE).stream().filter(u->u.getUserId().equals(userId)).collect(Collectors.toList());
        ls.forEach(ul->delLockUser(ul));
    }
    @Override
    public void check(){
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis()/1000;
        List<UserVo.UserInfoItem> ls = new ArrayList<>(LOCKACCOUNTSTORAGE).stream().filter(u->{
            try {
                // Compares in epoch seconds: a last failure at second 1000 with a 300-second wait
                // is selected once now exceeds 1300. An unparsable date keeps the entry in the
                // list.
                if(sdf.parse(u.getLoginFailLastDate()).getTime()/1000 + conf.getLoginFailWaitSec() < now){
                    return true;
                }
            } catch (ParseException e) {
            }
            return false;
        }).collect(Collectors.toList());
        ls.forEach(ul->{
            // Re-reads the account so the decision uses the stored fail count, not the snapshot
            // held in the list.
            UserVo.UserInfoItem u = userMapper.getUserByUserId(ul.getUserId());
            if(u == null) { // 지워진 계정
                delLockUser(ul);
                return;
            }
            // If the stored count is still at or above the limit, it is reset to 0 and the unlock
            // is logged; if it is lower, the entry is only dropped.
            if(u.getLoginFailCnt() >= conf.getLoginMaxFailCnt()) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("cnt", 0);
                param.put("userId", ul.getUserId());
                userMapper.modLoginFailCnt(param); // 자동 풀기..
                logManager.set(LogManager.ACCOUNT_AUTO_UNLOCK, conf.getLoginFailWaitSec()+"", ul.getUserId());
                logger.debug("================================ " + ul.getUserId() + " lock released.");
            }else{
                logger.debug("================================ " + ul.getUserId() + " removed lock stack.: "+u.getLoginFailCnt());
            }
            // Every selected entry leaves the list, whether or not the count was reset.
            delLockUser(ul);
        });

    }

    @Override
    public synchronized void setAllLockItems(){
        // Rows are appended to the shared list, which is not cleared first.
        List<UserVo.UserInfoItem> listuser = userMapper.getAllLockUsers(conf.getLoginMaxFailCnt());
        logger.info("============================= STACK OVER LOGIN FAIL START :" + listuser.size() + "================================");
        for(UserVo.UserInfoItem u : listuser){
            LOCKACCOUNTSTORAGE.add(u);
        }
        logger.info("============================= STACK OVER LOGIN FAIL END ================================");
    }

}
