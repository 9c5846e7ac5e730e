/*
 * MyBatis mapper for device rows and device-to-user mappings. DeviceServiceImpl uses delDeviceUser
 * before it re-adds mappings with regDeviceUser, and before it removes a device with delDevice.
 */
package com.cytalix.mega2.device.repository;

import com.cytalix.mega2.device.vo.DeviceVo;
import com.cytalix.mega2.user.vo.UserVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface DeviceMapper {

    List<UserVo.UserItem> getDevicesForList(Map<String, Object> paramMap);

    int getDevicesCnt(Map<String, Object> paramMap);

    void regDevice(DeviceVo.DeviceItem deviceVo);

    int delDevice(int seq);

    int getLogedinCnt(int devId);

    DeviceVo.DeviceItem getDeviceInfo(int devId);

    void modDevice(DeviceVo.DeviceItem deviceVo);

    List<DeviceVo.ProcessItem> getProcesses(int devId);

    void delDeviceUser(int deviceSeq);

    void regDeviceUser(Map<String, Object> paramMap);

    List<Map> getDeviceForUser(int userSeq);

    int delDeviceUserByUserId(int id);

    DeviceVo.DeviceItem getDeviceByName(String name);

    DeviceVo.DeviceItem getDeviceByMac(String mac);

    DeviceVo.DeviceItem getDeviceByIp(String ip);

    /**
     * Takes no arguments, so whatever it updates is fixed by its SQL mapping.
     */
    int modCurrentConnection();

}
