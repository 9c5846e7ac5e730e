<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%= com.cytalix.util.restresult.JSONResult.makeError(com.cytalix.mega2.common.CommonError.UNKNOWN) %>
