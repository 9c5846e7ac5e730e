/*
 * Lombok data class holding storage totals, usage, rates, interval and status.
 */
package com.cytalix.mega2.storage.vo;

import lombok.Data;

public class StorageVo {

    @Data
    public static class StorageItem {

        long storage_total;
        long storage_usage;
        int storage_maximum_rate;
        int storage_restart_rate;
        int storage_interval;
        int storage_status;
    }
}
