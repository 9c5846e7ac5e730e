<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>MEGA - Error</title></head>
<body>
<h1>Error</h1>
</body>
</html>
