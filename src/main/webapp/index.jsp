<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Firma de documentos</title></head>
<body>
	<h1>${documento}</h1>
	<p>${doc_label}</p>
	<p style="color: red">${error}</p>
	<form method="post" action="Token">
		PIN del token: <input type="password" name="token">
		<input type="submit" value="Firmar">
	</form>
</body>
</html>
