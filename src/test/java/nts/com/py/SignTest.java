/*
 * Runs the Sign and Token servlets in an embedded Jetty server and drives them with one Apache
 * HttpClient, while AppOrigen, on another local port, serves the PDF to download and receives the
 * signed upload. Each flow is a GET to Sign carrying rp, then a POST of the PIN to Token. The
 * client keeps Jetty's session cookie, so both requests and Pagina share one session.
 */
package nts.com.py;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

import origen.AppOrigen;

public class SignTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** En lugar de index.jsp ("/") y documento.jsp: muestran error y doc_tittle de la sesion */
	static class Pagina extends HttpServlet {
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// A request ending in documento.jsp reads doc_tittle; any other path, "/" included,
			// reads error.
			String atributo = request.getRequestURI().endsWith("documento.jsp") ? "doc_tittle" : "error";
			response.getWriter().print(request.getSession().getAttribute(atributo));
		}
	}

	@Test
	public void firmaElDocumentoYLoEnviaAlOrigen() throws Exception {
		// Serial CI123456 matches uv in rp, and the call points the token.p12 property, which
		// TokenWrapper reads, at the new file.
		TokenTest.crearToken(carpeta.getRoot(), "CI123456");
		File recibidos = carpeta.newFolder("origen");
		TokenTest.crearPdf(new File(recibidos, "doc.pdf"));
		int puerto;
		// Port 0 lets the system pick a free port; the socket closes after this block so AppOrigen
		// can bind it.
		try (ServerSocket libre = new ServerSocket(0)) {
			puerto = libre.getLocalPort();
		}
		AppOrigen.main(new String[]{ "" + puerto, recibidos.getPath() });
		String urlOrigen = "http://127.0.0.1:" + puerto + "/";

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler contexto = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contexto.addServlet(Sign.class, "/Sign");
		contexto.addServlet(Token.class, "/Token");
		// Mapped at "/", Pagina answers every path not taken by /Sign or /Token, documento.jsp
		// included.
		contexto.addServlet(new ServletHolder(new Pagina()), "/");
		server.setHandler(contexto);
		server.start();
		String app = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
		// The default client stores cookies, so every request below runs in one session.
		HttpClient navegador = HttpClients.createDefault();
		try {
			String sinU = urlOrigen + "doc.pdf?id=9";
			// Kept so the check after the first Sign request can show the JVM default verifier was
			// not replaced.
			HostnameVerifier verificador = HttpsURLConnection.getDefaultHostnameVerifier();
			// el upload falla (405): se muestra el error y se conserva el original
			pedir(navegador, new HttpGet(app + "Sign?rp=" + rp(sinU, app + "Sign")));
			assertSame(verificador, HttpsURLConnection.getDefaultHostnameVerifier());
			assertEquals("Error al firmar", pedir(navegador, postPin(app, TokenTest.PIN)));
			// Relative path: it is looked for in the JVM working directory, not the temporary
			// folder, and carries the id 9 from rp.
			assertTrue(new File("9-original.pdf").exists());

			assertEquals("", pedir(navegador, new HttpGet(app + "Sign?rp=" + rp(sinU, urlOrigen))));
			// An empty PIN is turned away; TokenWrapper answers PIN_INVALIDO for a blank PIN.
			assertEquals("Token no v\u00e1lido", pedir(navegador, postPin(app, "")));
			assertEquals("Documento Firmado", pedir(navegador, postPin(app, TokenTest.PIN)));
			// AppOrigen stored the upfile part as 9.pdf; it must hold at least one signature.
			assertFalse(new PdfReader(new File(recibidos, "9.pdf").getPath()).getAcroFields().getSignatureNames().isEmpty());

			// el mismo documento otra vez, ahora con u: vuelve a la app de origen
			String conU = sinU + "&u=" + app + "documento.jsp";
			// Since 9.pdf is already in the origin folder, AppOrigen answers this upload with 703.
			pedir(navegador, new HttpGet(app + "Sign?rp=" + rp(conU, urlOrigen)));
			HttpResponse respuesta = navegador.execute(postPin(app, TokenTest.PIN));
			// Consuming the body hands the connection back to the client before the next request.
			EntityUtils.consume(respuesta.getEntity());
			assertEquals(app + "documento.jsp", respuesta.getFirstHeader("Location").getValue());
			assertEquals("ERROR: EL DOCUMENTO YA SE FIRMO ANTERIORMENTE", pedir(navegador, new HttpGet(app + "documento.jsp")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void saveUrlGuardaElContenido() throws Exception {
		File origen = carpeta.newFile("origen.pdf");
		TokenTest.crearPdf(origen);
		File destino = new File(carpeta.getRoot(), "copia.pdf");
		new Sign().saveUrl(destino.getPath(), origen.toURI().toString());
		assertArrayEquals(Files.readAllBytes(origen.toPath()), Files.readAllBytes(destino.toPath()));
	}

	private static String rp(String urlDownload, String urlUpload) {
		// The inner URLs are encoded so their own ? and & don't split this query: conU's u=...
		// would otherwise become a parameter of its own when URLUtil.getURLParam splits on &.
		String query = "?id=9&tipo=cota&uv=CI123456&URL_DOWNLOAD=" + URLEncoder.encode(urlDownload, StandardCharsets.UTF_8)
				+ "&URL_UPLOAD=" + URLEncoder.encode(urlUpload, StandardCharsets.UTF_8);
		// The query, leading ? included, becomes UTF-8 Base64, which URLUtil.decode reverses; the
		// outer encoding protects the +, / and = that Base64 can produce.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	private static HttpPost postPin(String app, String pin) throws Exception {
		HttpPost post = new HttpPost(app + "Token");
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("token", pin)), StandardCharsets.UTF_8));
		return post;
	}

	private static String pedir(HttpClient navegador, org.apache.http.client.methods.HttpUriRequest pedido) throws Exception {
		return EntityUtils.toString(navegador.execute(pedido).getEntity());
	}
}
