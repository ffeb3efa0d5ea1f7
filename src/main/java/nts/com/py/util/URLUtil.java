package nts.com.py.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class URLUtil {
	
	/**
	 * Texto cuyo Base64 es rp (un query string como ?id=7&tipo=cota...); null si rp es null o no es Base64.
	 */
	public static String decode(String rp) {
		if( rp == null ){
			return null;
		}
		try {
			return new String(Base64.getDecoder().decode(rp), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * Valor sin decodificar del parametro name en query (a=1&b=2); null si no esta.
	 */
	public static String getURLParam(String name, String query) {
		for( String par : query.split("&") ){
			if( par.startsWith(name + "=") ){
				return par.substring(name.length() + 1);
			}
		}
		return null;
	}
	
	public static String decodeUTF8(String s) {
		if( s == null ){
			return null;
		}
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
