package com.cytalix.mega2.log.vo;

import lombok.Data;

public class LogVo {
    public static String SORTFIELD_TYPE = "gb";
    public static String SORTFIELD_CODE = "type";
    public static String SORTFIELD_NAME = "el_name";
    public static String SORTFIELD_DATE = "regdate";

    public static String SORTDERECTION_NO = "no";
    public static String SORTDERECTION_DESC = "desc";
    public static String SORTDERECTION_AESC = "asc";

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
