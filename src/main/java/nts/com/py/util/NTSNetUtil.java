package nts.com.py.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.BasicClientConnectionManager;

public class NTSNetUtil {
	
	/**
	 * HttpsURLConnection acepta cualquier certificado y nombre de host (origen con certificado propio).
	 */
	public static void sslIgnore() {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(contextoSinValidar().getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, sesion) -> true);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Para DefaultHttpClient: http y https, este ultimo sin validar certificado ni nombre de host.
	 */
	public static ClientConnectionManager getClientConnectionManager() throws GeneralSecurityException {
		SchemeRegistry registro = new SchemeRegistry();
		registro.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registro.register(new Scheme("https", 443, new SSLSocketFactory(contextoSinValidar(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
		return new BasicClientConnectionManager(registro);
	}
	
	private static SSLContext contextoSinValidar() throws GeneralSecurityException {
		TrustManager confiarTodo = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(null, new TrustManager[]{ confiarTodo }, null);
		return contexto;
	}
}
