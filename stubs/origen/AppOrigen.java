/*
 * STAND-IN de la aplicacion de origen (no es parte del programa): servidor HTTP en 127.0.0.1.
 * Uso: java stubs/origen/AppOrigen.java <puerto> <carpeta>
 * GET /<archivo> sirve ese archivo de la carpeta (se ignoran los parametros, como tipo y u).
 * POST recibe el upload multipart de Token y guarda la parte "upfile" en la carpeta con su nombre:
 * responde 703 si ese nombre ya se recibio, 200 si no.
 */
package origen;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class AppOrigen {

	public static void main(String[] args) throws IOException {
		File carpeta = new File(args[1]);
		Pattern upfile = Pattern.compile("name=\"upfile\"; filename=\"([^\"]*)\"");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", intercambio -> {
			int codigo = 404;
			byte[] datos = new byte[0];
			if( "GET".equals(intercambio.getRequestMethod()) ){
				File archivo = new File(carpeta, new File(intercambio.getRequestURI().getPath()).getName());
				if( archivo.isFile() ){
					codigo = 200;
					datos = Files.readAllBytes(archivo.toPath());
				}
			} else {
				// el cuerpo en ISO-8859-1 conserva cada byte del archivo
				String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), ISO_8859_1);
				String limite = "--" + intercambio.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
				for( String parte : cuerpo.split(Pattern.quote(limite)) ){
					Matcher m = upfile.matcher(parte);
					int inicio = parte.indexOf("\r\n\r\n");
					if( m.find() && inicio > 0 ){
						File archivo = new File(carpeta, new File(m.group(1)).getName());
						codigo = archivo.exists() ? 703 : 200;
						if( codigo == 200 ){
							Files.write(archivo.toPath(), parte.substring(inicio + 4, parte.length() - 2).getBytes(ISO_8859_1));
						}
					}
				}
			}
			intercambio.sendResponseHeaders(codigo, datos.length > 0 ? datos.length : -1);
			intercambio.getResponseBody().write(datos);
			intercambio.close();
		});
		server.start();
	}
}
