<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Event log</title></head>
<body>
<h1>Event log</h1>
<p>Log usage: ${per}% (minor ${step1}%, major ${step2}%, critical ${step3}%)</p>
<p>Today: ${today}, database time gap: ${dbTimeGgapM} minutes</p>
</body>
</html>
