<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Firma de documentos</title></head>
<body>
	<h1>${doc_tittle}</h1>
	<p>${documento}</p>
</body>
</html>
