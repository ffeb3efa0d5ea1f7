/*
 * Receives a GET whose encoded rp parameter carries the document id, type, code, download URL,
 * title and label. It decodes rp, stores rp and the display strings in the session, and downloads
 * the PDF into the working directory as id-original.pdf. It then forwards to the context root. The
 * Token servlet later reads the same session rp and that file to sign it, so this GET must run
 * first in the same session.
 */
package nts.com.py;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nts.com.py.util.NTSNetUtil;
import nts.com.py.util.URLUtil;

import org.apache.commons.io.FileUtils;

public class Sign extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		/**
		 * PARAMETROS QUE LLEGAN EN EL GET (codificados en rp):
		 * 	id
		 * 	tipo
		 * 	codigo
		 * 	URL_DOWNLOAD
		 * 	titulo
		 * 	label
		 */
		String rp = request.getParameter("rp");
		
		// When decoding yields null, the method returns without touching the session or writing
		// any response.
		String decoded = URLUtil.decode(rp);
		if( decoded == null ){
			return;
		}
		
		// VALIDAR PARAMETROS y OBTENER VALORES
		decoded = decoded.replace("?", "");
		String id = URLUtil.getURLParam("id", decoded);
		String tipo = URLUtil.getURLParam("tipo", decoded);
		String codigo = URLUtil.getURLParam("codigo", decoded);
		String urlDownload = URLUtil.getURLParam("URL_DOWNLOAD", decoded);
		
		String titulo = URLUtil.getURLParam("titulo", decoded);
		String label = URLUtil.getURLParam("label", decoded);
		
		urlDownload = URLUtil.decodeUTF8(urlDownload);
		
		// AGREGAR ATRIBUTOS EN SESION
		request.getSession().setAttribute("rp", rp);
		// Clears any error message left in this session by an earlier signing attempt.
		request.getSession().setAttribute("error", "");
		
	
	// FIN VALIDACION de PARAMETROS
		if( urlDownload != null ){
			// buscar referencia a la pagina/app de origen: parametro u
			try {
				int pos = urlDownload.indexOf("&u=");
				if( pos > 0 ){
					request.getSession().setAttribute("urlApp", urlDownload.substring(pos+3));
				}
			} catch (Exception e) {
			}
			
			// The document name falls back from titulo to the upper-cased tipo to "DOCUMENTO". For
			// example, tipo "cota" with no titulo gives "COTA".
			if( titulo != null ){
				request.getSession().setAttribute("documento", titulo);
			} else if( tipo != null && !"".equals(tipo) ){
				request.getSession().setAttribute("documento", tipo.toUpperCase());
			} else {
				request.getSession().setAttribute("documento", "DOCUMENTO");
			}
			
			
			if( label != null ){
				request.getSession().setAttribute("doc_label", label );
			} else if( codigo != null && !"".equals(codigo) ){
				// Builds the label from the name chosen above. For example, documento "COTA" and
				// codigo "15" give "NRO. DE COTA: 15".
				request.getSession().setAttribute("doc_label", "NRO. DE "+request.getSession().getAttribute("documento")+": "+codigo );
			} else {
				request.getSession().setAttribute("doc_label", "");
			}
			
			NTSNetUtil.sslIgnore();
			// guardar documento original, para firmar
			String fileName = id+"-original.pdf";
			// Stops when the id would place the file outside the working directory, as with id
			// "../x".
			if( !enCarpetaBase(fileName) ){
				return;
			}
			// Removes any copy left from an earlier request, and its result is not checked.
			deleteFile(fileName);
			File file = new File(fileName);
		    // Adds tipo with "&", so the download URL is expected to already have a query string.
		    urlDownload += "&tipo="+tipo;
		    URL url = new URL( urlDownload );
		    FileUtils.copyURLToFile(url, file);
		    
		    
		    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
	        dispatcher.forward(request, response);
		    return;
		}
		
	}
	
	
	public void saveUrl(final String filename, final String urlString) throws MalformedURLException, IOException {
	    BufferedInputStream in = null;
	    FileOutputStream fout = null;
	    try {
	        in = new BufferedInputStream(new URL(urlString).openStream());
	        fout = new FileOutputStream(filename);

	        final byte data[] = new byte[1024];
	        int count;
	        while ((count = in.read(data, 0, 1024)) != -1) {
	            fout.write(data, 0, count);
	        }
	    } finally {
	        if (in != null) {
	            in.close();
	        }
	        if (fout != null) {
	            fout.close();
	        }
	    }
	}
	
	/**
	 * Resolves both the working directory and the file to canonical paths, so ".." segments are
	 * removed. It then requires the file to sit under the directory plus a separator. With base
	 * "/srv/app", "/srv/app2/x" is rejected. The base directory itself is rejected too.
	 */
	private static boolean enCarpetaBase(String pathFile) throws IOException {
		String base = new File("").getCanonicalPath();
		String prefijo = base.endsWith(File.separator) ? base : base + File.separator;
		String ruta = new File(pathFile).getCanonicalPath();
		return ruta.startsWith(prefijo);
	}
	
	/**
	 * Returns false when the file is missing or cannot be removed. Any exception is printed and
	 * also yields false.
	 */
	private boolean deleteFile(String pathFile){
		try {
			File file = new File(pathFile);
			return file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
