/*
 * Carries everything one report download needs: compiled report path, output type, download name,
 * JDBC connection, fill parameters and an optional bean list. The servlet reads it from the
 * session attribute parametrosReporte.
 */
package co.com.galdelia.reporte.util;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class ParametrosReporte {
	private String nombreJasper;
	/**
	 * Must be exactly PDF or XLS; the servlet compares case-sensitively and rejects any other
	 * value.
	 */
	private String tipoArchivo;
	private String nombreArchivo;
	private Connection conn;
	private Map parametros;
	/**
	 * When null, the servlet fills through conn instead of a bean list.
	 */
	private List listaObjetos;

	public String getNombreJasper() {
		return nombreJasper;
	}

	public void setNombreJasper(String nombreJasper) {
		this.nombreJasper = nombreJasper;
	}

	public String getTipoArchivo() {
		return tipoArchivo;
	}

	public void setTipoArchivo(String tipoArchivo) {
		this.tipoArchivo = tipoArchivo;
	}

	public String getNombreArchivo() {
		return nombreArchivo;
	}

	public void setNombreArchivo(String nombreArchivo) {
		this.nombreArchivo = nombreArchivo;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public Map getParametros() {
		return parametros;
	}

	public void setParametros(Map parametros) {
		this.parametros = parametros;
	}

	public List getListaObjetos() {
		return listaObjetos;
	}

	public void setListaObjetos(List listaObjetos) {
		this.listaObjetos = listaObjetos;
	}

}
