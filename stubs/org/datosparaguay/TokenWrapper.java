/*
 * STAND-IN del dispositivo token PKCS#11 (la libreria org.datosparaguay no se sirve en ningun registro).
 * El "dispositivo" es un archivo PKCS#12 indicado por la propiedad del sistema token.p12 y el pin es su clave.
 */
package org.datosparaguay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class TokenWrapper {

	public enum RESULTADOS_TOKEN { INICIALIZADO, PIN_INCORRECTO, PIN_INVALIDO, DISPOSITIVO_NO_ENCONTRADO, CERTIFICADO_EXPIRADO }

	private String[] driverPath;
	private PrivateKey clave;
	private Certificate[] chain;

	public void setDriverPath(String[] driverPath) {
		this.driverPath = driverPath;
	}

	public RESULTADOS_TOKEN initToken(String pin) throws GeneralSecurityException {
		if( pin == null || pin.isBlank() ){
			return RESULTADOS_TOKEN.PIN_INVALIDO;
		}
		String archivo = System.getProperty("token.p12");
		if( archivo == null || !new File(archivo).isFile() ){
			return RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO;
		}
		try (InputStream in = new FileInputStream(archivo)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pin.toCharArray());
			for( String alias : Collections.list(ks.aliases()) ){
				if( ks.isKeyEntry(alias) ){
					((X509Certificate) ks.getCertificate(alias)).checkValidity();
					clave = (PrivateKey) ks.getKey(alias, pin.toCharArray());
					chain = ks.getCertificateChain(alias);
					return RESULTADOS_TOKEN.INICIALIZADO;
				}
			}
			return RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return RESULTADOS_TOKEN.CERTIFICADO_EXPIRADO;
		} catch (IOException e) {
			return RESULTADOS_TOKEN.PIN_INCORRECTO;
		}
	}

	public Certificate[] getChain() {
		return chain;
	}

	public PrivateKey getPrivateKey() {
		return clave;
	}

	public void destroy() {
		clave = null;
		chain = null;
	}
}
