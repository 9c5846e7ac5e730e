/*
 * Serves the admin pages and JSON endpoints that list, register, edit and delete devices and
 * assign users to them. Each JSON handler first runs its inputs through the ParamLengthChecker and
 * answers PARAM_ERROR on a ParamException. Writes then check the license, reject name or MAC
 * clashes with other devices, and keep the database and the external MegaCallCommand in step.
 * Every successful change is recorded through LogManager with the acting user's id, read from the
 * session.
 */
package com.cytalix.mega2.controller;

import com.belrovel.frame.crypto.exception.ParamException;
import com.cytalix.mega2.common.CommonError;
import com.cytalix.mega2.device.repository.DeviceMapper;
import com.cytalix.mega2.device.service.DeviceService;
import com.cytalix.mega2.device.vo.DeviceVo;
import com.cytalix.mega2.user.repository.UserMapper;
import com.cytalix.mega2.user.vo.UserVo;
import com.cytalix.util.Conf;
import com.cytalix.util.LogManager;
import com.cytalix.util.MegaCallCommand;
import com.cytalix.util.ParamLengthChecker;
import com.cytalix.util.SessionManager;
import com.cytalix.util.license.LicenseChecker;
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
public class DeviceController {
	Logger logger = LoggerFactory.getLogger(StartController.class);
	
    @Autowired
    UserMapper userMapper;

	@Autowired
	DeviceMapper deviceMapper;
	
    @Autowired
    DeviceService deviceService;
	
    @Autowired
    LogManager logManager;
    
	@Autowired
	Conf conf;

    @Autowired
    LicenseChecker licenseChecker;

    @Autowired
    MegaCallCommand megaCallCommand;

    /**
     * Each check call takes number-and-value pairs, either as separate arrays or as one
     * two-dimensional array. A failed check throws ParamException, which every handler turns into
     * PARAM_ERROR.
     */
    @Autowired
    ParamLengthChecker pc;
	
	/**
	 * Maps a one-letter page code to a view: l for the list, d for the detail, r for registration;
	 * any other code returns null. Only d reads a deviceSeq request parameter.
	 */
	@RequestMapping(value="/device/p/{page}",method = RequestMethod.GET)
    public String getPage(@PathVariable("page") String page,HttpSession session, HttpServletRequest req) {
		if(page.equals("l")){
			return "admin/device/deviceList";
		}else if(page.equals("d")){		
			// isUsed is true when the device's logged-in count is above zero, so the detail view
			// can tell whether the device is in use.
			req.setAttribute("isUsed", deviceMapper.getLogedinCnt(Integer.parseInt(req.getParameter("deviceSeq")))>0);
			return "admin/device/deviceDetail";
		}else if(page.equals("r")){
			return "admin/device/deviceReg";
		}else{
			return null;
		}
	}
	 /**
	  * Returns one page of devices plus the total match count for the same search. Both queries
	  * use one map, so cnt and list agree on the filter.
	  */
	 @RequestMapping(value="/device/devices",method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
	 @ResponseBody 
	 public String getDevices(@RequestParam("pageNo") int pageNo,@RequestParam("cpp") int cpp,@RequestParam("searchValue") String searchValue,HttpSession session)  {
		 try{
			pc.check(new Object[]{20,searchValue},new Object[]{5,pageNo},new Object[]{3,cpp}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		} 
			 
  		// Runs on every list request, before the page and count queries.
  		deviceMapper.modCurrentConnection();
		Map<String,Object> search=new HashMap<String,Object>();
		// Converts the 1-based page number to a row offset: pageNo 3 with cpp 20 gives start 40.
		search.put("start",(pageNo-1)*cpp);
		search.put("cpp",cpp);
		search.put("searchValue",searchValue);
		List<UserVo.UserItem> list = deviceMapper.getDevicesForList(search);
		int cnt = deviceMapper.getDevicesCnt(search);
		Map result = new HashMap();
		result.put("cnt", cnt);
		result.put("list", list);

		return JSONResult.makeOk(result);
	}

    /**
     * Registration goes in a fixed order: input checks, MAC lower-casing, license validity, device
     * quota, duplicate name, duplicate MAC, insert, then a log entry.
     */
    @RequestMapping(value = "/device/add", method = RequestMethod.POST, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String save(@RequestBody DeviceVo.DeviceItem deviceItem,HttpSession session) {
        logger.info(new JSONObject(deviceItem).toString());
        
        try{
			pc.check(new Object[]{20,deviceItem.getDeviceName()},new Object[]{17,deviceItem.getMacAddress()},new Object[]{15,deviceItem.getIp()},new Object[]{100,deviceItem.getDescription()}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
        
        // mac 주소는 소문자로 바꾼다.
        deviceItem.setMacAddress(deviceItem.getMacAddress().toLowerCase());
        
        try {
            licenseChecker.isValid();
        } catch (Exception e) {
            // The license error message is split on spaces, and the words are passed to makeError.
            return JSONResult.makeError(e.getMessage().split(" "));
        }

        try {
            // A licensed device count of zero skips the quota. Otherwise, with a count of 10 and
            // 10 devices already stored, the new device is refused. Any exception while checking
            // also yields LICENSE_DEVICE_ERROR.
            if (licenseChecker.getDeviceCnt() != 0) {
                int cnt = deviceMapper.getDevicesCnt(new HashMap());
                if (cnt >= licenseChecker.getDeviceCnt())
                    return JSONResult.makeError(CommonError.LICENSE_DEVICE_ERROR);
            }
        } catch (Exception e) {
            logger.error("license error", e);
            return JSONResult.makeError(CommonError.LICENSE_DEVICE_ERROR);
        }
        
        // Both lookups use the lower-cased MAC, so two MACs that differ only in letter case count
        // as duplicates.
        DeviceVo.DeviceItem di = deviceMapper.getDeviceByName(deviceItem.getDeviceName());
        if (di != null)
            return JSONResult.makeError(
                    CommonError.DEVICE_SAME_NAME_ERROR);

        di = deviceMapper.getDeviceByMac(deviceItem.getMacAddress());
        if (di != null)
            return JSONResult.makeError(
                    CommonError.DEVICE_SAME_MAC_ERROR);

        deviceMapper.regDevice(deviceItem);
        // The device is read back by MAC to obtain the deviceSeq the insert assigned, which the
        // log entry needs.
        deviceItem = deviceMapper.getDeviceByMac(deviceItem.getMacAddress());
        logManager.set(new String[]{
				LogManager.DEVICE_REGISTRATION,
				deviceItem.getDeviceSeq()+"",
				LogManager.makeDeviceInfo(deviceItem),
				SessionManager.getUserData(session).getUserId()});
		
        return JSONResult.makeOk();
    }
    
    @RequestMapping(value = "/device/del", method = RequestMethod.POST, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String del(@RequestParam("deviceSeq") int deviceSeq,HttpSession session) {
        logger.info(deviceSeq+"");
        try{
			pc.check(new Object[][]{{10,deviceSeq}}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		} 
        if (deviceMapper.getLogedinCnt(deviceSeq) > 0)
                return JSONResult.makeError(CommonError.ALREADY_USED);

        DeviceVo.DeviceItem d = deviceMapper.getDeviceInfo(deviceSeq);
        try {
            megaCallCommand.delDevice(d.getIp(), d.getMacAddress());
        } catch (Exception e) {
            return JSONResult.makeError(CommonError.UNKNOWN,e.getMessage());
        }
        // The database delete runs only after the external call returns without an exception, so a
        // failed external delete leaves both sides unchanged.
        deviceService.delDevice(deviceSeq);
        logManager.set(new String[]{
				LogManager.DEVICE_DELETION,
				deviceSeq+"",
				SessionManager.getUserData(session).getUserId()});
    	return JSONResult.makeOk();
    }

    /**
     * Returns the stored device as JSON, or NO_DATA when no row matches deviceSeq.
     */
    @RequestMapping(value = "/device/deviceinfo", method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String getDevice(@RequestParam("deviceSeq") int deviceSeq,HttpSession session) {
        logger.info(deviceSeq+"");
        try{
			pc.check(new Object[][]{{10,deviceSeq}}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
        DeviceVo.DeviceItem di = deviceMapper.getDeviceInfo(deviceSeq);
        if (di == null)
            return JSONResult.makeError(CommonError.NO_DATA);
        return JSONResult.makeOk(new JSONObject(di));
    }

    @RequestMapping(value = "/device/status", method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String getDeviceStatus(@RequestParam("deviceSeq") int deviceSeq, HttpSession session) {
        logger.info(deviceSeq+"");

        try{
			pc.check(new Object[][]{{10,deviceSeq}}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

        Map result = new HashMap();
        // status is true when at least one login is recorded on the device, the same test that
        // blocks deletion.
        result.put("status", deviceMapper.getLogedinCnt(deviceSeq) > 0);
        return JSONResult.makeOk(result);
    }

    @RequestMapping(value = "/device/mod", method = RequestMethod.POST, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String mod(@RequestBody DeviceVo.DeviceItem deviceItem,HttpSession session) {
        logger.info(new JSONObject(deviceItem).toString());
        
        try{
			pc.check(new Object[]{10,deviceItem.getDeviceSeq()},new Object[]{20,deviceItem.getDeviceName()},new Object[]{17,deviceItem.getMacAddress()},new Object[]{100,deviceItem.getDescription()},new Object[]{15,deviceItem.getIp()}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}
        
        // mac 주소는 소문자로 바꾼다.
        deviceItem.setMacAddress(deviceItem.getMacAddress().toLowerCase());

        try {
            licenseChecker.isValid();
        } catch (Exception e) {
            return JSONResult.makeError(e.getMessage().split(" "));
        }

        DeviceVo.DeviceItem tdi = deviceMapper.getDeviceByName(deviceItem.getDeviceName());
        if (tdi != null)
            if (tdi.getDeviceSeq() != deviceItem.getDeviceSeq())
                return JSONResult.makeError(
                        CommonError.DEVICE_SAME_NAME_ERROR);

        tdi = deviceMapper.getDeviceByMac(deviceItem.getMacAddress());
        if (tdi != null)
            if (tdi.getDeviceSeq() != deviceItem.getDeviceSeq())
                return JSONResult.makeError(
                        CommonError.DEVICE_SAME_MAC_ERROR);

        // The stored record supplies the old IP and MAC, which the external call needs to find the
        // device.
        tdi = deviceMapper.getDeviceInfo(deviceItem.getDeviceSeq());

         try {
        	 // The external modify runs only when the MAC or IP changes; edits to name or
        	 // description touch only the database. Old values are passed first, then new. For
        	 // example, if only the IP changes, the old pair and the new IP with the same MAC go
        	 // out together.
        	 if (!tdi.getMacAddress().equals(deviceItem.getMacAddress())||!tdi.getIp().equals(deviceItem.getIp())) {
        		 megaCallCommand.modDevice(tdi.getIp(), tdi.getMacAddress(), deviceItem.getIp(), deviceItem.getMacAddress());
        	 }
        } catch (Exception e) {
            return JSONResult.makeError(CommonError.UNKNOWN, e.getMessage());
        }
        // The database update follows the external call, so a failed external update leaves the
        // stored row unchanged.
        deviceMapper.modDevice(deviceItem);

        logManager.set(new String[]{
				LogManager.DEVICE_INFORMATION_UPDATE,
				deviceItem.getDeviceSeq()+"",
				LogManager.makeDeviceInfo(deviceItem),
				SessionManager.getUserData(session).getUserId()});

        return JSONResult.makeOk();
    }

    /**
     * Lists the processes the mapper holds for one device.
     */
    @RequestMapping(value = "/device/processes", method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String getProcesses(@RequestParam("deviceSeq") int deviceSeq, HttpSession session) {
        logger.info(deviceSeq+"");

        try{
			pc.check(new Object[][]{{10,deviceSeq}}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

        List<DeviceVo.ProcessItem> list = deviceMapper.getProcesses(deviceSeq);
        Map result = new HashMap();
        result.put("list", list);
        return JSONResult.makeOk(result);
    }
    
    /**
     * Lists the users currently assigned to the device. saveDeviceUser also uses this list as the
     * before-state for its change log.
     */
    @RequestMapping(value="/device/getUsersForDevice",method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String getUsersForDevice(@RequestParam("deviceSeq") int deviceSeq,HttpSession session) {
    	logger.info(deviceSeq+"");

    	try{
			pc.check(new Object[][]{{10,deviceSeq}}); 
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

        List<Map> list = userMapper.getUsersForDevice(deviceSeq);
        Map result = new HashMap();
        result.put("list", list);
        return JSONResult.makeOk(result);
    }

    @RequestMapping(value="/device/users",method = RequestMethod.GET, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String getUsers(HttpSession session) {
        Map<String,Object> search=new HashMap<String,Object>();
        search.put("start",0);
        // Offset 0, a page size of 2100000000 and an empty search value fetch all users in one
        // page for the assignment picker.
        search.put("cpp",2100000000);
        search.put("searchValue","");
        List<UserVo.UserItem> list = userMapper.getUsersForList(search);
        Map result = new HashMap();
        result.put("list", list);
        return JSONResult.makeOk(result);
    }

    @RequestMapping(value="/device/deviceuser",method = RequestMethod.POST, produces = { "application/json; charset=utf8" })
    @ResponseBody
    public String saveDeviceUser(@RequestParam("deviceSeq") int deviceSeq, @RequestBody List<Map> list, HttpSession session) {
        logger.info(new JSONArray(list).toString());
        
        try {
        	pc.check(new Object[][]{{10,deviceSeq}});
        	for(Map m:list) {
        		pc.check(new Object[][]{{10,m.get("userSeq")}});
        	}
		}catch(ParamException e1){
			return JSONResult.makeError(CommonError.PARAM_ERROR);
		}

        try {
            licenseChecker.isValid();
        } catch (Exception e) {
            return JSONResult.makeError(e.getMessage().split(" "));
        }

        // The old assignments must be read before modDeviceUser runs; reading them afterwards
        // would return the new list, and no change would be logged.
        List<Map> oldList = userMapper.getUsersForDevice(deviceSeq);
        deviceService.modDeviceUser(list, deviceSeq);

        String addids="";
        String delids="";
        for(Map m:list) {
			// userSeq values are compared as strings so that a number and its text form match.
			// With old {1,2} and new {2,3}, user 3 lands in addids and user 1 in delids.
			if(!oldList.stream().anyMatch(m2 -> String.valueOf(m2.get("userSeq")).equals(String.valueOf(m.get("userSeq"))))){
				addids+=","+userMapper.getUser(Integer.parseInt(String.valueOf(m.get("userSeq")))).getUserId();
			}
		}
        for(Map m:oldList) {
			if(!list.stream().anyMatch(m2 -> String.valueOf(m2.get("userSeq")).equals(String.valueOf(m.get("userSeq"))))){
				delids+=","+userMapper.getUser(Integer.parseInt(String.valueOf(m.get("userSeq")))).getUserId();
			}
		}

        // Each id string starts with a comma, and substring(1) strips it. An empty string means no
        // change of that kind, so no entry is written.
        if(!addids.equals("")) {
        	logManager.set(new String[] { LogManager.DEVICE_ADMIN_ADD,
    			deviceSeq + "", addids.substring(1), SessionManager.getUserData(session).getUserId() });
        }
        if(!delids.equals("")) {
        	logManager.set(new String[] { LogManager.DEVICE_ADMIN_DEL,
    			deviceSeq + "", delids.substring(1), SessionManager.getUserData(session).getUserId() });
        }
        
        return JSONResult.makeOk();
    }
}
