/*
 * Applies upgrade file changes through UpgradeFileMapper, each public method in one transaction.
 * Setting a default, or adding a file whose isNow is "Y", first calls modAllDefaultN for the
 * file's type, so that step and the update or insert after it commit or roll back together.
 */
package com.cytalix.mega2.upgrade.service;

import com.cytalix.mega2.upgrade.repository.UpgradeFileMapper;
import com.cytalix.mega2.upgrade.vo.UpgradeFileVo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UpgradeFileServiceImpl implements UpgradeFileService {

    @Autowired
    UpgradeFileMapper upgradeFileMapper;

    @Override
    public int modDefaultY(UpgradeFileVo.UpgradeFileItem uf) {

        upgradeFileMapper.modAllDefaultN(uf.getType());
        return upgradeFileMapper.modDefault(uf);
    }


    @Override
    public int addUpgradeFile(UpgradeFileVo.UpgradeFileItem uf) {


        // isNow must not be null, or equals throws and nothing is added.
        if (uf.getIsNow().equals("Y")) {
            upgradeFileMapper.modAllDefaultN(uf.getType());

        }

        return upgradeFileMapper.addUpgradeFile(uf);

    }


    @Override
    public int delUpgradeFile(UpgradeFileVo.UpgradeFileItem uf) {
        // Reloads the stored record; if none is found nothing is deleted.
        uf = upgradeFileMapper.getUpgradeFile(uf);

        if (uf != null) {
            upgradeFileMapper.delUpgradeFile(uf);

        }
        // Returns 0 in both cases.
        return 0;
    }

}
