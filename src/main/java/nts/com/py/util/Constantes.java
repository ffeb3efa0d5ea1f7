/*
 * Holds a single shared public string constant.
 */
package nts.com.py.util;

public class Constantes {
	
	public static final String ERROR_COD_DOC_FIRMADO = "703";
	
}
