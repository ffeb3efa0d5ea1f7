package nts.com.py.util;

import java.security.GeneralSecurityException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.BasicClientConnectionManager;

public class NTSNetUtil {
	
	/**
	 * HttpsURLConnection conserva la validacion de certificados y nombres de host del JVM;
	 * un origen con certificado propio se agrega al truststore (-Djavax.net.ssl.trustStore=...).
	 */
	public static void sslIgnore() {
	}
	
	/**
	 * Para DefaultHttpClient: http y https, este ultimo validando certificado y nombre de host con el truststore del JVM.
	 */
	public static ClientConnectionManager getClientConnectionManager() throws GeneralSecurityException {
		SchemeRegistry registro = new SchemeRegistry();
		registro.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registro.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		return new BasicClientConnectionManager(registro);
	}
}
