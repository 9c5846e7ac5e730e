/*
 * Rewrites a device's user mappings and deletes devices through DeviceMapper. Each public method
 * runs in one Spring transaction, so the mapping delete and the inserts or device delete after it
 * commit or roll back together.
 */
package com.cytalix.mega2.device.service;

import com.cytalix.mega2.device.repository.DeviceMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DeviceServiceImpl implements DeviceService {

    @Autowired
    DeviceMapper deviceMapper;

    @Transactional
    @Override
    public void modDeviceUser(List<Map> list, int deviceSeq) {

        // 기존 매핑된 유저 삭제
        deviceMapper.delDeviceUser(deviceSeq);

        // 유저 매핑
        for (int i = 0; i < list.size(); i++) {
            // Only entries with a null or empty sessionId are registered, so entries that carry a
            // session id drop out after the delete above.
            if (list.get(i).get("sessionId") == null || "".equals(list.get(i).get("sessionId"))) {
                // Changes the caller's map in place.
                list.get(i).put("deviceSeq", deviceSeq);
                deviceMapper.regDeviceUser(list.get(i));
            }
        }
    }

    @Override
    public int delDevice(int deviceSeq) {
        // Mappings go first so none is left for the deleted device.
        deviceMapper.delDeviceUser(deviceSeq);
        return deviceMapper.delDevice(deviceSeq);
    }
}
