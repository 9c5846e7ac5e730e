<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - First super admin</title></head>
<body>
<h1>First super admin</h1>
<p>Your IP: ${userIp}</p>
</body>
</html>
