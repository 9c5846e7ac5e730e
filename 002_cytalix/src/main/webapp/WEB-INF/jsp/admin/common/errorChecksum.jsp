<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Checksum error</title></head>
<body>
<h1>Checksum error</h1>
</body>
</html>
