/*
 * One log row holding the event type code and a description, with Lombok accessors.
 */
package com.cytalix.keymanager.logs.vo;

import lombok.Data;

public class LogVo {

    @Data
    public static class LogItem {
        String type;
        String desc;
    }
}
