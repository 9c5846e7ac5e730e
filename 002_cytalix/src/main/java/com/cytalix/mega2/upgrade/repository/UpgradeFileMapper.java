/*
 * MyBatis mapper for upgrade file records: listing and count from a parameter map, single lookup,
 * add, delete, and the modAllDefaultN and modDefault pair that UpgradeFileServiceImpl calls for
 * one type to move the default.
 */
package com.cytalix.mega2.upgrade.repository;

import com.cytalix.mega2.upgrade.vo.UpgradeFileVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface UpgradeFileMapper {

    int getUpgradeFilesCnt(Map paramMap);

    List<UpgradeFileVo.UpgradeFileItem> getUpgradeFiles(Map paramMap);

    UpgradeFileVo.UpgradeFileItem getUpgradeFile(UpgradeFileVo.UpgradeFileItem upgradeFileItem);

    int addUpgradeFile(UpgradeFileVo.UpgradeFileItem upgradeFileItem);

    int delUpgradeFile(UpgradeFileVo.UpgradeFileItem upgradeFileItem);

    int modAllDefaultN(String type);

    int modDefault(UpgradeFileVo.UpgradeFileItem upgradeFileItem);

}
