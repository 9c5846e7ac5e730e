/*
 * Row holders for devices and the processes registered on them, with Lombok accessors. A
 * ProcessItem refers to its device through deviceSeq.
 */
package com.cytalix.mega2.device.vo;

import lombok.Data;

public class DeviceVo {

    @Data
    public static class DeviceItem {
        int deviceSeq;
        String deviceName;
        String macAddress;
        String ip;
        String description;
        int connCnt;
        String regDate;
    }

    @Data
    public static class ProcessItem {
        int processSeq;
        int deviceSeq;
        String processName;
        String processPath;
    }
}
