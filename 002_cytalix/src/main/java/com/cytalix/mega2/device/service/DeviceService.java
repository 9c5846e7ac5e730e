/*
 * Device operations that change mappings and devices together.
 */
package com.cytalix.mega2.device.service;

import java.util.List;
import java.util.Map;

public interface DeviceService {

    void modDeviceUser(List<Map> list, int deviceSeq);

    int delDevice(int seq);

}
