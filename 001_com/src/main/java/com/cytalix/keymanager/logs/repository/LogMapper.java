/*
 * MyBatis mapper that inserts one log record, returning the affected row count.
 */
package com.cytalix.keymanager.logs.repository;

import com.cytalix.keymanager.logs.vo.LogVo;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface LogMapper 
{
	public int regLog(LogVo.LogItem item);
}
