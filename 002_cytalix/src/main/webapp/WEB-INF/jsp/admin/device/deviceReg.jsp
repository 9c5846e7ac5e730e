<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Device registration</title></head>
<body>
<h1>Device registration</h1>
</body>
</html>
