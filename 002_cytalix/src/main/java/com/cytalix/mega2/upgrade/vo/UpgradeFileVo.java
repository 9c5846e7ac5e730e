/*
 * Holds one upgrade-file record in a nested Lombok data class whose string fields get generated
 * accessors and equality.
 */
package com.cytalix.mega2.upgrade.vo;

import lombok.Data;

public class UpgradeFileVo {

    @Data
    public static class UpgradeFileItem {
        String type;
        String productNm;
        String version;
        String packageName;
        String realFilePath;
        String isNow;
        String createDt;
        String hash;
        String processHash;
    }


}
