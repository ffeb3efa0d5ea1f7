/*
 * Builds a PKCS12 soft token with the JDK's keytool and a two-page PDF, helpers SignTest reuses
 * too, then calls Token.firmar and Token.main directly and checks the returned messages, that a
 * valid signature lands on the last page, and that failures leave no output file.
 */
package nts.com.py;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

public class TokenTest {

	/**
	 * keytool uses this as store password and, for PKCS12, as key password; TokenWrapper opens
	 * both the store and the key with the same PIN.
	 */
	static final String PIN = "123456";

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** Token blando hecho con keytool, como en el README, y puesto en la propiedad token.p12 */
	static void crearToken(File carpeta, String serie) throws Exception {
		File p12 = new File(carpeta, serie + ".p12");
		// Runs keytool from the running JVM's home; SERIALNUMBER in the subject carries serie, and
		// exit code 0 means the key pair was written.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "firma",
				"-keyalg", "RSA", "-dname", "CN=Prueba, SERIALNUMBER=" + serie, "-validity", "365", "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", PIN).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The property is JVM-wide, so the last token created is the one signing finds.
		System.setProperty("token.p12", p12.getPath());
	}

	static void crearPdf(File archivo) throws Exception {
		Document documento = new Document();
		PdfWriter.getInstance(documento, new FileOutputStream(archivo));
		documento.open();
		documento.add(new Paragraph("Pagina 1"));
		documento.newPage();
		documento.add(new Paragraph("Pagina 2"));
		documento.close();
	}

	@Test
	public void firmarDejaUnaFirmaValidaEnLaUltimaPagina() throws Exception {
		crearToken(carpeta.getRoot(), "CI123456");
		File origen = carpeta.newFile("original.pdf");
		crearPdf(origen);
		String destino = new File(carpeta.getRoot(), "firmado.pdf").getPath();

		assertEquals("ok", Token.firmar(PIN, "CI123456", origen.getPath(), destino, 265, 195, 242, 340));

		AcroFields campos = new PdfReader(destino).getAcroFields();
		String firma = campos.getSignatureNames().get(0);
		assertTrue(campos.verifySignature(firma).verify());
		// getFieldPositions gives the page first, then coordinates; 2 is the last page of the PDF
		// from crearPdf.
		assertEquals(2, campos.getFieldPositions(firma)[0], 0);
	}

	@Test
	public void firmarInformaCadaFalla() throws Exception {
		crearToken(carpeta.getRoot(), "CI999");
		File origen = carpeta.newFile("original.pdf");
		crearPdf(origen);
		File destino = new File(carpeta.getRoot(), "firmado.pdf");

		assertEquals("Firma no v\u00e1lida. Verifique", Token.firmar(PIN, null, origen.getPath(), destino.getPath(), 0, 0, 0, 0));
		assertEquals("Pin Incorrecto", Token.firmar("0000", "CI999", origen.getPath(), destino.getPath(), 0, 0, 0, 0));
		// Right PIN, but serial CI123456 against a certificate for CI999 gives the same message as
		// a null serial.
		assertEquals("Firma no v\u00e1lida. Verifique", Token.firmar(PIN, "CI123456", origen.getPath(), destino.getPath(), 0, 0, 0, 0));
		// None of the three failures may leave a signed file behind.
		assertFalse(destino.exists());
	}

	@Test
	public void mainLlegaAlTokenConSuPinFijo() throws Exception {
		crearToken(carpeta.getRoot(), "CI123456");
		PrintStream salida = System.out;
		ByteArrayOutputStream impreso = new ByteArrayOutputStream();
		System.setOut(new PrintStream(impreso));
		try {
			Token.main(new String[0]);
		} finally {
			System.setOut(salida);
		}
		// TokenWrapper answers PIN_INCORRECTO when the keystore won't open with the given PIN, so
		// main reached the token and its PIN was refused.
		assertTrue(impreso.toString().contains("PIN_INCORRECTO"));
	}
}
