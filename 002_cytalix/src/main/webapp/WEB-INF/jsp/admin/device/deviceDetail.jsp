<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Device</title></head>
<body>
<h1>Device</h1>
<p>In use: ${isUsed}</p>
</body>
</html>
