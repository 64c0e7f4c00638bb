/*
 * Turns compiled JasperReports files into PDF or XLS written to a caller's output stream. Rows
 * come from one of three sources: a list of beans, a JDBC connection set beforehand with
 * setConnection, or the parameter map alone. Each fill first puts a file-backed virtualizer into
 * the caller's parameter map under REPORT_VIRTUALIZER. That virtualizer keeps at most
 * minPageMemory pages in memory, swaps the rest to tmpPath, and is cleaned up after the export.
 * The three Excel methods share one set of XLS exporter settings. The three PDF methods open the
 * compiled file through getCompiledReportAsStream and close it in a finally block.
 */
package co.com.galdelia.reporte.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

public class Exporter {
  /**
   * Replaced by the PDF methods, the bean-list Excel method and getCompiledReport on each call;
   * the other two Excel methods use a local virtualizer instead.
   */
  private JRFileVirtualizer virtualizer;
  private Connection connection;
  /**
   * Most filled pages the virtualizer holds in memory before writing the rest to files under
   * tmpPath.
   */
  private int minPageMemory;
  private String tmpPath;

  /**
   * Holds only one page in memory and swaps the others to the JVM temporary directory, trading
   * speed for low heap use on large reports.
   */
  public Exporter() {
    setMinPageMemory(1);
    setTmpPath(System.getProperty("java.io.tmpdir"));
  }

  public Exporter(int minPageMemory, String tmpPath) {
    setMinPageMemory(minPageMemory);
    setTmpPath(tmpPath);
  }

  /**
   * Fills the compiled report file with one detail row per bean, fields read through getters, and
   * writes XLS. An empty list gives no detail rows. parametros must be non-null and writable
   * because the virtualizer is added to it, and that entry stays in the caller's map afterwards.
   */
  public void generarInformeExcel(List<?> listaObjetos, final String fileReporte,
      Map<String, Object> parametros, final OutputStream outputStream)
      throws JRException {
    try {
      System.err.println(fileReporte);
      virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);
      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);

      JasperPrint jasperprint = JasperFillManager.fillReport(fileReporte, parametros, new JRBeanCollectionDataSource(listaObjetos));

      JRXlsExporter exporterXLS = new JRXlsExporter();
      exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, jasperprint);
      exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);

      // Pages flow into one sheet rather than one sheet per page, numbers and dates become typed
      // cells, and page background, margins and blank gaps between rows are dropped.
      exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
      // The legacy XLS format caps a sheet at 65,536 rows, so each sheet stops at 65,530 and a new
      // one starts; 70,000 rows give sheets of 65,530 and 4,470 rows.
      exporterXLS.setParameter(JRXlsExporterParameter.MAXIMUM_ROWS_PER_SHEET, new Integer(65530));
      exporterXLS.setParameter(JRXlsExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
      exporterXLS.exportReport();

      // Placed after exportReport because the exporter reads virtualized pages until it returns.
      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    }
  }

  /**
   * Same XLS settings, but the fill gets no data source or connection, so rows come only from the
   * report design and parametros.
   */
  public void generarInformeExcel(final String fileReporte,
      Map<String, Object> parametros, final OutputStream outstream)
      throws JRException {
    try {
      System.err.println(fileReporte);
      JRFileVirtualizer virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);
      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);

      JasperPrint print = JasperFillManager.fillReport(fileReporte, parametros);

      JRXlsExporter exporterXLS = new JRXlsExporter();
      exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, print);
      exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outstream);

      exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
      exporterXLS.setParameter(JRXlsExporterParameter.MAXIMUM_ROWS_PER_SHEET, new Integer(65530));
      exporterXLS.setParameter(JRXlsExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
      exporterXLS.exportReport();

      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    }
  }

  /**
   * Rows come from the report's query run on the connection from setConnection, which must be
   * called first. Non-JRException failures, such as a null map, are wrapped into JRException.
   */
  public void generarInformeExcelQuery(final String fileReporte,
      Map<String, Object> parametros, final OutputStream outputStream)
      throws JRException {
    try {
      System.err.println(fileReporte);
      JRFileVirtualizer virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);
      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);

      JasperPrint print = JasperFillManager.fillReport(fileReporte, parametros, getConnection());
      JRXlsExporter exporterXLS = new JRXlsExporter();

      exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, print);
      exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
      exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
      exporterXLS.setParameter(JRXlsExporterParameter.MAXIMUM_ROWS_PER_SHEET, new Integer(65530));
      exporterXLS.setParameter(JRXlsExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);

      exporterXLS.exportReport();
      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    } catch (Exception e) {
      throw new JRException(e);
    }
  }

  /**
   * Fills and exports to PDF in one JasperRunManager call from the bean list. The report stream is
   * closed in finally even on failure. A missing file yields a null stream, which is passed on as
   * is.
   */
  public void generarInformePDF(List<?> listaObjetos, final String fileReporte,
      Map<String, Object> parametros, final OutputStream outputStream)
      throws IOException, JRException {
    InputStream informeInputStream = null;
    try {
      informeInputStream = getCompiledReportAsStream(fileReporte);
      virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);
      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);
      if (informeInputStream == null) {
        System.err.println("REPORT NULO");
      } else {
        System.err.println("REPORT OBJETO");
      }

      System.err.println(fileReporte);

      JasperRunManager.runReportToPdfStream(informeInputStream, outputStream, parametros, new JRBeanCollectionDataSource(listaObjetos));
      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    } finally {
      if (informeInputStream != null) {
        informeInputStream.close();
      }
    }
  }

  /**
   * PDF with neither bean list nor connection. Runtime errors become JRException, while an
   * IOException from closing the stream propagates as declared.
   */
  public void generarInformePDF(final String fileReporte,
      Map<String, Object> parametros, final OutputStream outputStream)
      throws IOException, JRException {
    InputStream informeInputStream = null;
    try {
      System.err.println(fileReporte);
      informeInputStream = getCompiledReportAsStream(fileReporte);

      virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);

      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);
      JasperRunManager.runReportToPdfStream(informeInputStream, outputStream,parametros);
      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    } catch (Exception e) {
      throw new JRException(e);
    } finally {
      if (informeInputStream != null) {
        informeInputStream.close();
      }
    }
  }

  /**
   * PDF filled through the connection from setConnection. The inner try only logs diagnostics, so
   * a failure there is printed and the export still goes ahead.
   */
  public void generarInformePDFQuery(final String fileReporte,
      Map<String, Object> parametros, final OutputStream outputStream)
      throws IOException, JRException {
    InputStream informeInputStream = null;
    try {
      informeInputStream = getCompiledReportAsStream(fileReporte);
      try {
        if ((parametros == null) || (parametros.isEmpty()))
          System.err.println("PARAMETROS NULO-VACIO");
        else {
          System.err.println("PARAMETROS OBJETO");
        }

        if (informeInputStream == null) {
          System.err.println("REPORT NULO");
        } else {
          System.err.println("REPORT OBJETO");
        }

        System.err.println(fileReporte);
      } catch (Exception ec)
      {
        ec.printStackTrace();
      }

      virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
      virtualizer.setReadOnly(false);
      // A null parametros was only logged above; here put throws NullPointerException, which the
      // outer catch rethrows as JRException.
      parametros.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);
      JasperRunManager.runReportToPdfStream(informeInputStream, outputStream,parametros, getConnection());
      virtualizer.cleanup();
    } catch (JRException e) {
      throw e;
    } catch (Exception e) {
      throw new JRException(e);
    } finally {
      if (informeInputStream != null)
        informeInputStream.close();
    }
  }

  /**
   * Installs a new virtualizer into parameters and deserializes the compiled report from the path.
   * The cast throws ClassCastException if the file holds another object. Nothing is filled or
   * exported.
   */
  public JasperReport getCompiledReport(String report, Map parameters, OutputStream outputStream)
      throws JRException {
    virtualizer = new JRFileVirtualizer(getMinPageMemory(), getTmpPath());
    virtualizer.setReadOnly(false);
    parameters.put(net.sf.jasperreports.engine.JRParameter.REPORT_VIRTUALIZER, virtualizer);

    File reportFile = new File(report);

    JasperReport jasperReport = (JasperReport) JRLoader.loadObject(reportFile);

    return jasperReport;
  }

  /**
   * Returns null instead of throwing when no file exists at the path. FileNotFoundException can
   * still occur if the file exists but cannot be opened. The caller must close the stream.
   */
  public InputStream getCompiledReportAsStream(String fileReporte) throws JRException, FileNotFoundException {
    File file = new File(fileReporte);
    InputStream reportStream = null;
    if (file.exists())
      reportStream = new FileInputStream(file);

    return reportStream;
  }

  public void setMinPageMemory(int minPageMemory) {
    this.minPageMemory = minPageMemory;
  }

  public int getMinPageMemory() {
    return this.minPageMemory;
  }

  public void setTmpPath(String tmpPath) {
    this.tmpPath = tmpPath;
  }

  public String getTmpPath() {
    return this.tmpPath;
  }

  public Connection getConnection()
  {
    return this.connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }
}
