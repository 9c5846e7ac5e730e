/*
 * MyBatis mapper that lists configuration items, inserts or updates one, and reads a GMT time gap
 * as text and the current storage info.
 */
package com.cytalix.mega2.conf.repository;

import com.cytalix.mega2.conf.vo.ConfVo;
import com.cytalix.mega2.storage.vo.StorageVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ConfMapper {

	List<ConfVo.ConfItem> getConfs();

	int regConf(ConfVo.ConfItem ci);

	int modConf(ConfVo.ConfItem ci);

	String getGapTimeWithGmt();

	StorageVo.StorageItem getCurrentStorageInfo();

}
