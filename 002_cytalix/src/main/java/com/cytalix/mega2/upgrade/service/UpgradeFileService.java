/*
 * Upgrade file changes, each made through UpgradeFileMapper in UpgradeFileServiceImpl.
 */
package com.cytalix.mega2.upgrade.service;

import com.cytalix.mega2.upgrade.vo.UpgradeFileVo;

public interface UpgradeFileService {

    int modDefaultY(UpgradeFileVo.UpgradeFileItem upgradeFileItem);

    int delUpgradeFile(UpgradeFileVo.UpgradeFileItem uf);

    int addUpgradeFile(UpgradeFileVo.UpgradeFileItem uf);

}
