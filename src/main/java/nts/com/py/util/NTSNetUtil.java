package nts.com.py.util;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.BasicClientConnectionManager;

public class NTSNetUtil {
	
	/**
	 * HttpsURLConnection conserva la validacion de certificados y nombres de host del JVM;
	 * un origen con certificado propio se agrega al truststore (-Djavax.net.ssl.trustStore=...).
	 */
	public static void sslIgnore() {
	}
	
	/**
	 * Para DefaultHttpClient: el registro por defecto (http, y https validando certificado y nombre de host con el truststore del JVM).
	 */
	public static ClientConnectionManager getClientConnectionManager() {
		return new BasicClientConnectionManager();
	}
}
