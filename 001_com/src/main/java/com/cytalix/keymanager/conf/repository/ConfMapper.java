/*
 * MyBatis mapper for name/value settings: getConf reads one value by name, regConf inserts an item
 * and modConf updates one, returning the affected row count.
 */
package com.cytalix.keymanager.conf.repository;

import com.cytalix.keymanager.conf.vo.ConfVo;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ConfMapper 
{
	public String getConf(String name);
  public int regConf(ConfVo.ConfItem item);
  public int modConf(ConfVo.ConfItem item);
}
