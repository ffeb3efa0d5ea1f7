/*
 * STAND-IN del firmador de la libreria org.datosparaguay (no se sirve en ningun registro):
 * firma con la clave y la cadena del TokenWrapper, delegando el trabajo en OpenPDF.
 */
package org.datosparaguay;

import java.io.FileOutputStream;
import java.io.OutputStream;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

public class FirmaPDF {

	private final TokenWrapper token;

	public FirmaPDF(TokenWrapper token) {
		this.token = token;
	}

	/**
	 * checkFields, cantidadFirmas y el noveno argumento solo se reciben.
	 */
	public void signWithTokenFromFile(String src, String dest, boolean checkFields, boolean bloquear, String fieldName,
			int cantidadFirmas, boolean visible, boolean lastPage, boolean otro, float lly, float llx, float ury, float urx)
			throws Exception {
		PdfReader reader = new PdfReader(src);
		try (OutputStream out = new FileOutputStream(dest)) {
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0');
			PdfSignatureAppearance apariencia = stamper.getSignatureAppearance();
			apariencia.setCrypto(token.getPrivateKey(), token.getChain(), null, PdfSignatureAppearance.WINCER_SIGNED);
			if( bloquear ){
				apariencia.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}
			if( visible ){
				apariencia.setVisibleSignature(new Rectangle(llx, lly, urx, ury), lastPage ? reader.getNumberOfPages() : 1, fieldName);
			}
			stamper.close();
		} finally {
			reader.close();
		}
	}
}
