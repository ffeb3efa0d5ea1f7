/*
 * Handles the POST that carries the token PIN. It re-decodes the rp stored in the session by the
 * Sign GET, checks the PIN and id, and derives the signature rectangle. firmar opens the hardware
 * token through TokenWrapper, checks the certificate's serial number against uv, and signs
 * id-original.pdf into id.pdf with FirmaPDF. uploadFile then posts the signed file as multipart.
 * After that, the working files are deleted and the user is redirected to the stored urlApp or
 * forwarded to documento.jsp.
 */
package nts.com.py;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nts.com.py.util.Constantes;
import nts.com.py.util.NTSNetUtil;
import nts.com.py.util.NTSUtil;
import nts.com.py.util.URLUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.datosparaguay.FirmaPDF;
import org.datosparaguay.TokenWrapper;

/**
 * Servlet implementation class Token
 */
public class Token extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public Token() {
		super();
	}

	/**
	 * @throws IOException
	 * @throws ServletException
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Any exception in this flow, such as a bad coordinate or a failed upload, ends in the
		// catch below. That catch sets "Error al firmar" and forwards to the root.
		try {
			
			/**
			 * PARAMETROS QUE LLEGAN EN LA SESSION:
			 * 
			 * 	rp:	id
			 * 		tipo
			 * 		uv (usuario valido)
			 *  	URL_UPLOAD
			 * 		LLY
			 * 		LLX
			 * 		URY
			 * 		URX
			 */
			String rp = (String) request.getSession().getAttribute("rp");
			
			// rp comes from the session, not from this request. When decoding it yields null, the
			// method returns without any response.
			String decoded = URLUtil.decode(rp);
			if( decoded == null ){
				return;
			}
			decoded = decoded.replace("?", "");
			
			String id = URLUtil.getURLParam("id", decoded);
			String tipo = URLUtil.getURLParam("tipo", decoded);
			String usuarioValido = URLUtil.getURLParam("uv", decoded);
			String urlUpload = URLUtil.getURLParam("URL_UPLOAD", decoded);
			
			String pLLY = URLUtil.getURLParam("LLY", decoded);
			String pLLX = URLUtil.getURLParam("LLX", decoded);
			String pURY = URLUtil.getURLParam("URY", decoded);
			String pURX = URLUtil.getURLParam("URX", decoded);
			
			urlUpload = URLUtil.decodeUTF8(urlUpload);
			
			if( urlUpload.contains("?") ){
				urlUpload += "&tipo="+tipo;
			} else {
				urlUpload += "?tipo="+tipo;
			}
			
			// OBTENER PIN DEL REQUEST
			String token = request.getParameter("token");
			
			// solo validamos localmente; el pin no se guarda en la sesion
			if( !validar(token, request) ){
				// validar has already stored the error message, so the root page is shown again.
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
		        dispatcher.forward(request, response);
		        return;
			}
			/**
			 * LA VALIDACION DE LOS PARAMETROS LA HAREMOS EN FIRMAR/UPDLOADFILE
			 * ACA SOLO VALIDAMOS LA EXISTENCIA DE id
			 * 
			 */
			if( id == null ){
				request.getSession().setAttribute("error", "Documento no valido");
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
		        dispatcher.forward(request, response);
		        return;
			}
			
			// The three names share the id. The first is the original downloaded by the Sign GET,
			// the second is the signed output, and the third is a temporary name that is only
			// checked and deleted here.
			String pathOrigen = id + "-original.pdf";
			String pathDestino = id + ".pdf";
			String pathTemporal = id + ".pdf_temp";
			
			// Every path must resolve inside the working directory. An id like "../etc" fails
			// here.
			if( !enCarpetaBase(pathOrigen) || !enCarpetaBase(pathDestino) || !enCarpetaBase(pathTemporal) ){
				request.getSession().setAttribute("error", "Documento no valido");
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
		        dispatcher.forward(request, response);
		        return;
			}
			
			// POSICION DE LA FIRMA: valores por tipo, o los recibidos por parametro
			float LLY = 0;
			// Coordinates start at zero when tipo is neither "cota" nor "guia". These two presets
			// are matched case-insensitively.
			float LLX = 0;
			float URY = 0;
			float URX = 0;
			//COTA
			if( "cota".equalsIgnoreCase(tipo) ){
				LLY = 265;
				LLX = 195;
				URY = 242;
				URX = 340; 
			} else if( "guia".equalsIgnoreCase(tipo) ){
				LLY = 245;
				LLX = 50;
				URY = 200;
				URX = 220;
			}
			
			// Each coordinate given in rp replaces only its own preset. For example, tipo "guia"
			// with LLX=60 gives LLY 245, LLX 60, URY 200 and URX 220. Non-numeric text throws
			// NumberFormatException into the outer catch.
			LLY = pLLY!=null?Float.parseFloat(pLLY):LLY;
			LLX = pLLX!=null?Float.parseFloat(pLLX):LLX;
			URY = pURY!=null?Float.parseFloat(pURY):URY;
			URX = pURX!=null?Float.parseFloat(pURX):URX;
			
			String resp = firmar(token, usuarioValido, pathOrigen, pathDestino, LLY, LLX, URY, URX );
			// Any text other than "ok" is a user-facing message from firmar. The signed output is
			// deleted after the forward, in case signing left a partial file.
			if( !"ok".equalsIgnoreCase(resp) ){
				request.getSession().setAttribute("error", resp);
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
		        dispatcher.forward(request, response);
		        deleteFile(pathDestino);
		        return;
			}
			
			// MANDAR POR HTTP:POST, UPLOAD FILE ******************************
			String respuesta = uploadFile(pathDestino, urlUpload);
			
			// BORRAR TODOS LOS ARCHIVOS
			deleteFile(pathOrigen);
			// All three files are removed whatever the upload returned. Their deletion results are
			// ignored.
			deleteFile(pathDestino);
			deleteFile(pathTemporal);
			
			// This constant is the only non-null value uploadFile returns, and it means the
			// receiving service reports the document as already signed.
			if( respuesta != null && respuesta.equals(Constantes.ERROR_COD_DOC_FIRMADO)){
				request.getSession().setAttribute("doc_tittle", "ERROR: EL DOCUMENTO YA SE FIRMO ANTERIORMENTE");
			} else {
				request.getSession().setAttribute("doc_tittle", "Documento Firmado");
			}
			
			String urlApp = null;
			if( request.getSession().getAttribute("urlApp") != null ){
				urlApp = request.getSession().getAttribute("urlApp").toString();
			}
			
			// urlApp was taken by the Sign GET from the "&u=" part of the download URL. Without
			// it, the result page documento.jsp is shown instead.
			if( urlApp != null ){
				response.sendRedirect(urlApp);
			} else {
			
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/documento.jsp");
				dispatcher.forward(request, response);
			}
			
			// Only the session is changed here, after the redirect or forward has run.
			request.getSession().setAttribute("error", "");
		} catch (Exception e) {
			e.printStackTrace();
			request.getSession().setAttribute("error", "Error al firmar");
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
	        dispatcher.forward(request, response);
		}
	}
	
	

	/**
	 * Only checks that the PIN is non-empty. The token itself verifies the PIN in firmar.
	 */
	private boolean validar(String token, HttpServletRequest request) {
		if( token != null && !"".equals(token) ){
			return true;
		} else {
			request.getSession().setAttribute("error", "Token no v\u00e1lido");
			return false;
		}
	}

	/**
	 * Posts the file in the "upfile" part, under its own name, plus a fixed "text" part. The
	 * handler maps a status equal to the constant to the constant itself. Statuses from 200 to 302
	 * return the body, and any other status throws. Every failure is rethrown as IOException with
	 * a user-facing message.
	 */
	private String uploadFile(String fileName, String url) throws IOException {
		try {
			HttpClient httpClient = new DefaultHttpClient( NTSNetUtil.getClientConnectionManager());
	    	
	    	File file = new File(fileName);
	        String message = "This is a multipart post";
	    	
	        HttpEntity data = MultipartEntityBuilder.create()
	                										.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
	                										// This attaches the file to the POST:
	                										.addBinaryBody("upfile", file, ContentType.DEFAULT_BINARY, file.getName() )
	                										.addTextBody("text", message, ContentType.DEFAULT_BINARY)
	                										.build();
		    
	        HttpUriRequest request = RequestBuilder.post( url ).setEntity(data).build();
	        System.out.println("Executing request " + request.getRequestLine());
	        
	        // Create a custom response handler
	        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

	            @Override
	            public String handleResponse(
	                    final HttpResponse response) throws ClientProtocolException, IOException {
	                int status = response.getStatusLine().getStatusCode();
	                // The constant must parse as an integer status code, or every response will
	                // throw here.
	                if (status == Integer.parseInt(Constantes.ERROR_COD_DOC_FIRMADO)) {
	                    return Constantes.ERROR_COD_DOC_FIRMADO;	                    
	                } else if (status >= 200 && status <= 302) {
	                    HttpEntity entity = response.getEntity();
	                    return entity != null ? EntityUtils.toString(entity) : null;
	                } else {
	                    throw new ClientProtocolException("Unexpected response status: " + status);
	                }
	            }

	        };
	        String responseBody = httpClient.execute(request, responseHandler);
	        System.out.println("----------------------------------------");
	        System.out.println(responseBody);
	        
	        // A success body whose text equals the constant is also reported as already signed.
	        // Every other outcome returns null.
	        if( responseBody != null && responseBody.equals(Constantes.ERROR_COD_DOC_FIRMADO) ){
	        	return Constantes.ERROR_COD_DOC_FIRMADO;
	        } else {
	        	return null;
	        }
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("No se pudo enviar el documento firmado", e);
		}
	}
	
	private static boolean enCarpetaBase(String pathFile) throws IOException {
		String base = new File("").getCanonicalPath();
		String prefijo = base.endsWith(File.separator) ? base : base + File.separator;
		String ruta = new File(pathFile).getCanonicalPath();
		return ruta.startsWith(prefijo);
	}
	
	private boolean deleteFile(String pathFile){
		try {
			File file = new File(pathFile);
			return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * RETORNA 'ok' en caso de exito. O un mensaje para mostrar a usuario
	 */
	public static String firmar(String pass, String usuarioValido, String pathOrigen, String pathDestino, float lly, float llx, float ury, float urx ){
		
		// A missing uv is rejected before the token is opened.
		if( usuarioValido == null  ){
			return "Firma no v\u00e1lida. Verifique";
		}
		
		// The token is created outside the try so the finally can destroy it on every exit path.
		// This includes the early returns that already call destroy.
		TokenWrapper token = new TokenWrapper();

        try {
			String LIBS[] = NTSUtil.getLibrary();
			
			// A null library list ends with the operating-system message, and no token is
			// initialised.
			if( LIBS == null ){
				return "Sistema Operativo no v\u00e1lido.";
			}
			
			token.setDriverPath(LIBS);
			
			// 1 - Devemos inicializar el token, o por lo menos antes de
			// generar la
			// firma
			TokenWrapper.RESULTADOS_TOKEN resultadoInicializacion = token.initToken(pass);
			System.out.println(resultadoInicializacion);

			// Each known failure of initToken maps to its own message. Any result other than
			// INICIALIZADO ends in the generic error.
			if (TokenWrapper.RESULTADOS_TOKEN.PIN_INCORRECTO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Pin Incorrecto";
			}
			if (TokenWrapper.RESULTADOS_TOKEN.PIN_INVALIDO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Pin Invalido";
			}
			if (TokenWrapper.RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Dispositivo no encontrado";
			}

			if (TokenWrapper.RESULTADOS_TOKEN.CERTIFICADO_EXPIRADO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Certificado Expirado";
			}
			
			// Si devolvio "true" - inicializado, posteriormente podemos firmar
			if (TokenWrapper.RESULTADOS_TOKEN.INICIALIZADO.equals(resultadoInicializacion) == false) {
				token.destroy();
				return "Error al intentar firmar";
			}
			
			//VALIDAR USUARIO FIRMANTE
			// DATOS DEL CERTIFICADO
			Certificate chain[]= token.getChain();	
			// Only the first certificate of the chain is checked, and only when it is an
			// X509Certificate. The first value of its subject serialNumber must equal uv exactly,
			// for example "CI123456". If the subject has no serialNumber, indexing fails and the
			// catch returns the generic error.
			if( chain.length > 0){
				Certificate x = chain[0];
				if( x instanceof X509Certificate ){
					X509Certificate cert = (X509Certificate) x;
					X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
					RDN doc = subject.getRDNs(BCStyle.SERIALNUMBER)[0];
					String firmante = IETFUtils.valueToString(doc.getFirst().getValue());
					
					// VALIDAR USUARIO FIRMANTE
					if( !usuarioValido.equals(firmante) ){
						return "Firma no v\u00e1lida. Verifique";// no debe firmar
					}
				}
			}

			// Fixed options: one visible, locked signature on the last page, with no named field.
			boolean visible = true;

			boolean lastPage = true;
			int cantidadFirmas = 1;
			String fieldName = null;
			boolean bloquear = true;
			
			FirmaPDF firmador = new FirmaPDF(token);
			// Writes the signed copy of pathOrigen to pathDestino, with the rectangle passed in
			// lly, llx, ury, urx order.
			firmador.signWithTokenFromFile(
					pathOrigen, // fileToSign
					pathDestino,
					true, // check Fields
					bloquear,
					fieldName,
					cantidadFirmas,
					visible,
					lastPage,
					false, 
					lly,
					llx,
					ury,
					urx);
			
		} catch(Exception e ){
			e.printStackTrace();
			return "Error al intentar firmar";
		} finally{
			token.destroy();
		}
			
			// Reached only when no check returned early and signing did not throw.
			return "ok";
	}

	/**
	 * Calls firmar directly with fixed paths, user and zero coordinates, without the servlet. Its
	 * result is discarded.
	 */
	public static void main(String[] args) {
		String pass = "<PIN>";
		
        String fileToSign = "/Users/demo/virtual/compartido/cota/cota-public.pdf";
        String fileDestino = "/Users/demo/virtual/compartido/cota/cota-public-FIRMADO.pdf";
        String usuarioValido = "CI123456";
		
        float LLY = 0;
		float LLX = 0;
		float URY = 0;	
		float URX = 0; 
		
		Token.firmar(pass, usuarioValido, fileToSign, fileDestino, LLY, LLX, URY, URX );

	}

}
