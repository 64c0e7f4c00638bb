/*
 * Starts the example application once per class on a free port and stops it afterwards. Each test
 * checks a real HTTP response from ReporteServlet: status code, content type, the file name in
 * Content-disposition, and the document text, read with ExporterTest's extractors.
 */
package co.com.galdelia.reporte.util;

import static co.com.galdelia.reporte.util.ExporterTest.contiene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReporteServletTest {
	private static Server server;

	@BeforeClass
	public static void iniciar() throws Exception {
		server = EjemploReporte.iniciar(0);
	}

	@AfterClass
	public static void detener() throws Exception {
		server.stop();
	}

	/**
	 * Paths are relative, with no leading slash, and resolved against the server root URI. The
	 * request is sent only when a response method such as getResponseCode is first called.
	 */
	private HttpURLConnection pedir(String ruta) throws IOException {
		return (HttpURLConnection) server.getURI().resolve(ruta).toURL().openConnection();
	}

	@Test
	public void pdfDesdeLista() throws Exception {
		HttpURLConnection http = pedir("ejemplo?tipo=PDF&nombre=ventas");
		assertEquals(200, http.getResponseCode());
		// startsWith tolerates a charset or other suffix after application/pdf.
		assertTrue(http.getContentType().startsWith("application/pdf"));
		contiene(http.getHeaderField("Content-disposition"), "filename=\"ventas.pdf\"");
		contiene(ExporterTest.textoPdf(http.getInputStream()), "Informe de ventas", "Cafe", "Panela");
	}

	@Test
	public void xlsDesdeConsulta() throws Exception {
		HttpURLConnection http = pedir("ejemplo?tipo=XLS&nombre=ventas&datos=consulta");
		assertEquals("application/vnd.ms-excel", http.getContentType());
		contiene(http.getHeaderField("Content-disposition"), "filename=\"ventas.xls\"");
		contiene(ExporterTest.textoXls(http.getInputStream()), "Arroz\n30", "Frijol\n15");
	}

	@Test
	public void erroresYValoresPorDefecto() throws Exception {
		// Without nombre the file name falls back to Reporte. An unsupported tipo and a direct
		// /reporte request, which has no session parameters, must both answer 500.
		contiene(pedir("ejemplo?tipo=PDF").getHeaderField("Content-disposition"), "filename=\"Reporte.pdf\"");
		assertEquals(500, pedir("ejemplo?tipo=DOC").getResponseCode());
		assertEquals(500, pedir("reporte").getResponseCode());
	}
}
