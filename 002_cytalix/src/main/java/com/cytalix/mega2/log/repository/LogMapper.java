/*
 * MyBatis mapper for reading logs and their count from a parameter map, and inserting one log.
 */
package com.cytalix.mega2.log.repository;

import com.cytalix.mega2.log.vo.LogVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface LogMapper {

    List<LogVo.LogItem> getLogs(Map paramMap);

    int getLogsCnt(Map paramMap);

    int regLog(LogVo.LogItem logVo);

}
