/*
 * One name/value row of the conf table, with Lombok accessors.
 */
package com.cytalix.mega2.conf.vo;

import lombok.Data;

public class ConfVo {

    @Data
    public static class ConfItem {
        String name;
        String value;
    }
}
