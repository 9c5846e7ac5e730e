/*
 * Holds a Lombok log entry class and string constants for log sort fields and sort directions:
 * "no", "desc" and "asc".
 */
package com.cytalix.mega2.log.vo;

import lombok.Data;

public class LogVo {
    public static String SORTFIELD_TYPE = "gb";
    public static String SORTFIELD_CODE = "type";
    public static String SORTFIELD_NAME = "el_name";
    public static String SORTFIELD_DATE = "regdate";

    public static String SORTDIRECTION_NO = "no";
    public static String SORTDIRECTION_DESC = "desc";
    public static String SORTDIRECTION_ASC = "asc";

    @Data
    public static class LogItem {
        String type;
        String desc;
        String regDate;
        String gb;
        String name_ko;
        String name_en;
    }
}
