<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Выход из портала</title>
<link rel="stylesheet" href="css/portal.css">
</head>
<body class="portal-login">
<img class="portal-logo" src="logo" alt="">
<p>Вы вышли из портала.</p>
<p><a href="portal">Войти снова</a></p>
</body>
</html>
