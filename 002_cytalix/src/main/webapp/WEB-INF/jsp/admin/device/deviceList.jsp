<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Devices</title></head>
<body>
<h1>Devices</h1>
</body>
</html>
