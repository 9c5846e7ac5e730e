/*
 * Serves the admin log list page and a POST endpoint that searches, sorts and pages log entries.
 * The page handler passes log storage usage and configured thresholds to the view. The search
 * handler checks every scalar parameter and each element of the condition body, builds an ORDER BY
 * string from paired sort and direction lists, and returns one page plus the total count for the
 * same search map.
 */
package com.cytalix.mega2.controller;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.log.repository.LogMapper;
import com.cytalix.mega2.log.vo.LogVo;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.util.Conf;
import com.cytalix.util.ParamLengthChecker;
import com.cytalix.util.restresult.JSONResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LogController {
	Logger logger = LoggerFactory.getLogger(StartController.class);

	@Autowired
	LogMapper logMapper;
	
	@Autowired
	UserMapper userMapper;

	@Autowired
	Conf conf;

	@Autowired
	ParamLengthChecker pc;

	@RequestMapping(value="/log/p/{page}",method = RequestMethod.GET)
    public String getPage(@PathVariable("page") String page, HttpServletRequest req, HttpSession session) {
		if(page.equals("l")){
			// Estimates storage use as a percentage from the row count, charging 1024 bytes per
			// log: 5000 logs with a 10,240,000-byte maximum give 50. The view receives at most
			// 100.
			int per = Math.round(logMapper.getLogsCnt(new HashMap<String,Object>())*1024L*100/conf.getLogMaxByte());
			req.setAttribute("per",  per>100?100:per);
			req.setAttribute("today", System.currentTimeMillis());

			req.setAttribute("step1", conf.getLogMinorUsage());
			req.setAttribute("step2", conf.getLogMajorUsage());
			req.setAttribute("step3", conf.getLogCriticalUsage());
			return "admin/log/logList";
		}else{
			return null;
		}
	}
	
	/**
	 * The body must hold eventName, keyWord and date arrays; each date element must have sdate and
	 * edate. A missing array makes getJSONArray throw.
	 */
	@RequestMapping(value="/log/logs",method = RequestMethod.POST, produces = { "application/json; charset=utf8" })
	@ResponseBody
	public String getLogs(@RequestParam("pageNo") int pageNo,
	 				   @RequestParam("cpp") int cpp,
					   @RequestParam("andor") String andor,
					   @RequestParam("sort") String sort,
					   @RequestParam("direction") String direction,
					   @RequestParam("ssdate") String ssdate,
					   @RequestParam("eedate") String eedate,
					   @RequestBody Map condition,HttpSession session,HttpServletRequest req)  {
		logger.info(new JSONObject(condition).toString());
		
		try{
			pc.check(new Object[]{5,pageNo},
					new Object[]{3,cpp},
					new Object[]{3,andor},
					new Object[]{28,direction},
					new Object[]{28,sort},
					new Object[]{20,ssdate},
					new Object[]{20,eedate}); 
			
			// Each array element is checked on its own, so one entry that fails the check rejects
			// the whole search.
			JSONArray jarre = new JSONObject(condition).getJSONArray("eventName");
			for(int i=0;i<jarre.length();i++) {
				pc.check(new Object[][]{{20,jarre.getString(i)}});
			}
			
			jarre = new JSONObject(condition).getJSONArray("keyWord");
			for(int i=0;i<jarre.length();i++) {
				pc.check(new Object[][]{{30,jarre.getString(i)}});
			}
			
			jarre = new JSONObject(condition).getJSONArray("date");
			for(int i=0;i<jarre.length();i++) {
				pc.check(new Object[]{30,jarre.getJSONObject(i).get("sdate")},
						new Object[]{30,jarre.getJSONObject(i).get("edate")});
			}
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
		
		Map<String,Object> search=new HashMap<String,Object>();
		search.put("start",(pageNo-1)*cpp);
		search.put("cpp",cpp);
		
		search.put("eventName",condition.get("eventName"));
		search.put("date",condition.get("date"));
		search.put("keyWord",condition.get("keyWord"));
		search.put("ssdate", ssdate);
		search.put("eedate", eedate);
		search.put("andor", andor);

		// sort and direction are dash-separated lists matched by position: sort a-b with direction
		// asc-desc becomes "a asc,b desc". A column whose direction is SORTDIRECTION_NO is left
		// out.
		String sorts[] = sort.split("-");
		String directions[] = direction.split("-");

		String query = "";
		for(int i=0;i<sorts.length;i++){
			if(!directions[i].equals(LogVo.SORTDIRECTION_NO)){
				// only plain column names and asc/desc may go into the order by clause
				if(!sorts[i].matches("[A-Za-z0-9_.]+") || !directions[i].matches("(?i)asc|desc")){
					return JSONResult.makeError(CommonError.PARAM_ERROR);
				}
				if(sorts[i].equals(LogVo.SORTFIELD_NAME)){
					// The name column is stored per language, so a request in a ko locale sorts on
					// the _ko column and every other locale sorts on _en.
					sorts[i]  = sorts[i]+"_"+((req.getLocale().getLanguage().equals("ko"))? "ko" : "en");
				}
				query += "," + sorts[i] + " " + directions[i];
			}
		}
		// If every column was skipped, the order falls back to the date field descending;
		// otherwise the leading comma is removed.
		if("".equals(query))
			query+=LogVo.SORTFIELD_DATE+" "+LogVo.SORTDIRECTION_DESC;
		else
			query=query.substring(1);

		search.put("query", query);

		List<LogVo.LogItem> list = logMapper.getLogs(search);
		int cnt = logMapper.getLogsCnt(search);
		Map result = new HashMap();
		result.put("cnt", cnt);
		result.put("list", list);
			
			
		return JSONResult.makeOk(result);
	}
   
}
