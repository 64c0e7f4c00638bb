/*
 * Checks every Exporter entry point against the same compiled ventas report. Each test writes the
 * output into a byte buffer and reads the text back: page 1 through PdfTextExtractor for PDF, the
 * first sheet through POI for XLS. The compiled report and the H2 connection are created once per
 * class and shared by all tests. The exporter, the parameter map and the buffer are new for each
 * test, because JUnit creates a fresh instance per test method. List calls must show Cafe and
 * Panela, query calls the H2 rows Arroz and Frijol, and parameter-only calls just the title.
 */
package co.com.galdelia.reporte.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import co.com.galdelia.reporte.util.EjemploReporte.Venta;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ExporterTest {
	private static String jasper;
	private static Connection conn;
	private Exporter exporter = new Exporter();
	private Map<String, Object> parametros = new HashMap<String, Object>();
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private List<Venta> ventas = Arrays.asList(new Venta("Cafe", 12), new Venta("Panela", 7));

	@BeforeClass
	public static void compilar() throws Exception {
		jasper = EjemploReporte.compilarJasper();
		conn = EjemploReporte.crearConexion();
	}

	@Before
	public void preparar() {
		parametros.put("titulo", "Ventas del mes");
		// Runs before every test so the query-based variants have the H2 data; the list-based ones
		// still get the connection set.
		exporter.setConnection(conn);
	}

	static String textoPdf(InputStream in) throws IOException {
		return new PdfTextExtractor(new PdfReader(in)).getTextFromPage(1);
	}

	/**
	 * Appends each cell's displayed text plus a newline, row by row. A row holding Cafe and 12
	 * therefore yields "Cafe\n12\n", and assertions such as "Cafe\n12" check that name and
	 * quantity sit in consecutive cells.
	 */
	static String textoXls(InputStream in) throws IOException {
		StringBuilder texto = new StringBuilder();
		for (Row fila : new HSSFWorkbook(in).getSheetAt(0))
			for (Cell celda : fila)
				texto.append(new DataFormatter().formatCellValue(celda)).append('\n');
		return texto.toString();
	}

	/**
	 * Each missing value fails with a message that includes the whole extracted text, to help
	 * diagnose layout changes.
	 */
	static void contiene(String texto, String... valores) {
		for (String valor : valores)
			assertTrue(valor + " no esta en: " + texto, texto.contains(valor));
	}

	private String pdf() throws IOException {
		return textoPdf(new ByteArrayInputStream(out.toByteArray()));
	}

	private String xls() throws IOException {
		return textoXls(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void pdfDesdeLista() throws Exception {
		exporter.generarInformePDF(ventas, jasper, parametros, out);
		contiene(pdf(), "Ventas del mes", "Cafe", "12", "Panela", "7");
	}

	@Test
	public void pdfDesdeConsulta() throws Exception {
		exporter.generarInformePDFQuery(jasper, parametros, out);
		contiene(pdf(), "Ventas del mes", "Arroz", "30", "Frijol", "15");
	}

	@Test
	public void pdfSoloParametros() throws Exception {
		exporter.generarInformePDF(jasper, parametros, out);
		contiene(pdf(), "Ventas del mes");
	}

	@Test
	public void xlsDesdeLista() throws Exception {
		exporter.generarInformeExcel(ventas, jasper, parametros, out);
		contiene(xls(), "Ventas del mes", "Cafe\n12", "Panela\n7");
	}

	@Test
	public void xlsDesdeConsulta() throws Exception {
		exporter.generarInformeExcelQuery(jasper, parametros, out);
		contiene(xls(), "Ventas del mes", "Arroz\n30", "Frijol\n15");
	}

	@Test
	public void xlsSoloParametros() throws Exception {
		exporter.generarInformeExcel(jasper, parametros, out);
		contiene(xls(), "Ventas del mes");
	}

	@Test
	public void cargaReporteCompilado() throws Exception {
		// The returned report must carry the name ventas. The call must also leave a
		// JRFileVirtualizer in the caller's map under REPORT_VIRTUALIZER, so the map is modified
		// as a side effect.
		assertEquals("ventas", exporter.getCompiledReport(jasper, parametros, out).getName());
		assertTrue(parametros.get(JRParameter.REPORT_VIRTUALIZER) instanceof JRFileVirtualizer);
	}

	@Test
	public void jasperInexistente() throws Exception {
		// Both a query export and a list export must throw JRException for a missing file. The
		// empty catch blocks mean success, and fail runs only if no exception was thrown.
		try {
			exporter.generarInformePDFQuery("no-existe.jasper", parametros, out);
			fail("generarInformePDFQuery sin jasper");
		} catch (JRException e) {
		}
		try {
			exporter.generarInformeExcel(ventas, "no-existe.jasper", parametros, out);
			fail("generarInformeExcel sin jasper");
		} catch (JRException e) {
		}
	}
}
