/*
 * Streams a report to the browser as a file download, driven by a ParametrosReporte stored in the
 * HTTP session. service reads that object, picks defaults, and sets content type and attachment
 * headers. generarImpresionJasper then chooses the Exporter method by format and by whether a bean
 * list was supplied. Any failure is logged and rethrown as ServletException.
 */
package co.com.galdelia.reporte.util;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;

import org.apache.log4j.Logger;

public class ReporteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ReporteServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		log.info("service(ReporteServlet)");
		try {
			// getSession(false) returns null when no session exists; the getAttribute call then
			// throws NullPointerException, which ends up wrapped in a ServletException.
			HttpSession session = request.getSession(false);

			ParametrosReporte parametrosReporte = (ParametrosReporte) session.getAttribute("parametrosReporte");
			if(parametrosReporte == null){
				log.error("Los parameros para generar el reporte estan vacios.");
				throw new Exception("Los parameros para generar el reporte estan vacios.");
			}
			
			String nombreJasper = parametrosReporte.getNombreJasper(); 
			String tipoArchivo =  parametrosReporte.getTipoArchivo();
			String nombreArchivo =  parametrosReporte.getNombreArchivo();
			List listaObjetos = parametrosReporte.getListaObjetos();
			Connection conn = parametrosReporte.getConn();
			Map parametros = parametrosReporte.getParametros();
			// Exporter adds its virtualizer to this map, so a fresh HashMap is used when none was
			// supplied.
			if(parametrosReporte.getParametros() == null)
				parametros = new HashMap(); 
			
			// A blank or null name falls back to the default, so "  " gives the download
			// Reporte.pdf.
			if(nombreArchivo == null || nombreArchivo.trim().equals(""))
				nombreArchivo = "Reporte"; 

			OutputStream outputStream = response.getOutputStream();

			if (tipoArchivo.equals("PDF")) {
				log.info("Generando Archivo PDF."); 
				response.setContentType("application/pdf;charset=ISO-8859-1");
				// Headers are set before generation because the response commits once report bytes
				// are written.
				response.setHeader("Content-disposition", "attachment; filename=\"" + nombreArchivo + ".pdf\";");

				generarImpresionJasper(parametros, tipoArchivo, nombreJasper, conn, listaObjetos, outputStream);

				outputStream.flush();
				outputStream.close();
				log.info("Enviando datos al navegador.");
				log.info("Cerrando canal de comunicacion con el navegador.");
				
			} else {
				if (tipoArchivo.equals("XLS")) {
					log.info("Generando Archivo XLS."); 
					response.setContentType("application/xls;charset=ISO-8859-1");
					response.setHeader("Content-disposition", "attachment; filename=\"" + nombreArchivo + ".xls\";");
					// This later call replaces the content type set two lines above.
					response.setContentType("application/vnd.ms-excel");

					generarImpresionJasper(parametros, tipoArchivo, nombreJasper, conn, listaObjetos, outputStream);

					outputStream.flush();
					outputStream.close();
					log.info("Enviando datos al navegador.");
					log.info("Cerrando canal de comunicacion con el navegador.");
					
				} else {
					throw new Exception("El tipo de Export (" + tipoArchivo + ") no esta soportado");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error en el ImpresionServlet service().");
			throw new ServletException(e);
		}
	}

	/**
	 * A null list selects the connection-based Exporter methods; any list, even an empty one,
	 * selects the bean-list methods. Always returns null, because the report is written to
	 * outputStream.
	 */
	private byte[] generarImpresionJasper(Map parametros, String tipoArchivo, String nombreJasper,
			Connection conn, List listaObjetos, OutputStream outputStream) throws Exception {

		// A new Exporter per call keeps its virtualizer field from being shared between requests.
		Exporter exporter = new Exporter();
		exporter.setConnection(conn);

		log.info("generarImpresionJasper (ImpresionServlet).");
		
		try {
			if (tipoArchivo.equals("PDF")) {
				if (listaObjetos == null) {
					exporter.generarInformePDFQuery(nombreJasper, parametros, outputStream);

				} else {
					exporter.generarInformePDF(listaObjetos, nombreJasper, parametros, outputStream);
				}

			} else if (tipoArchivo.equals("XLS")) {
				if (listaObjetos == null) {
					exporter.generarInformeExcelQuery(nombreJasper, parametros, outputStream);
				} else { 
					exporter.generarInformeExcel(listaObjetos, nombreJasper, parametros, outputStream);
				}
			}
			
			return null;
			
		} catch (JRException e) {
			log.error("Error en ImpresionServlet generarImpresionJasper().");
			throw e;
		} catch (Exception e) {
			log.error("Error en ImpresionServlet generarImpresionJasper().");
			throw e;
		}
	}

}
