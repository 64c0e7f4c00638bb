/*
 * Runs the ReporteServlet example on an embedded Jetty server bound to localhost, and supplies the
 * helpers the tests reuse. iniciar builds two shared resources once: the ventas report compiled to
 * a temporary .jasper file, and a single in-memory H2 connection. The anonymous /ejemplo servlet
 * captures both and hands them to every request. main takes the port from the first argument,
 * defaulting to 8080, prints a sample URL and blocks until the server stops.
 */
package co.com.galdelia.reporte.util;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Ejemplo de una aplicacion web que usa ReporteServlet: /ejemplo pone los
 * ParametrosReporte en la sesion y pasa la peticion a /reporte, que envia el
 * archivo. Con datos=consulta el reporte lee su propio SQL de una base H2 en
 * memoria; si no, imprime una lista de objetos.
 */
public class EjemploReporte {

	/**
	 * Holds one row (name and quantity) for the list-based variant; it exposes read-only getters.
	 */
	public static class Venta {
		private String nombre;
		private Integer cantidad;

		public Venta(String nombre, Integer cantidad) {
			this.nombre = nombre;
			this.cantidad = cantidad;
		}

		public String getNombre() {
			return nombre;
		}

		public Integer getCantidad() {
			return cantidad;
		}
	}

	/**
	 * Compiles the classpath resource /ventas.jrxml into a new temporary file and returns that
	 * file's path. Each call produces a separate file, and the JVM deletes it on exit.
	 */
	public static String compilarJasper() throws Exception {
		File jasper = File.createTempFile("ventas", ".jasper");
		jasper.deleteOnExit();
		JasperCompileManager.compileReportToFile(EjemploReporte.class.getResource("/ventas.jrxml").getPath(),
				jasper.getPath());
		return jasper.getPath();
	}

	/**
	 * The URL jdbc:h2:mem: opens a new unnamed in-memory H2 database that belongs only to this
	 * connection. Every call therefore starts with an empty schema and ends with exactly two rows:
	 * Arroz 30 and Frijol 15. The caller owns the returned connection.
	 */
	public static Connection crearConexion() throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE ventas (nombre VARCHAR(40), cantidad INT)");
		st.execute("INSERT INTO ventas VALUES ('Arroz', 30), ('Frijol', 15)");
		return conn;
	}

	public static Server iniciar(int puerto) throws Exception {
		final String jasper = compilarJasper();
		final Connection conn = crearConexion();
		// Session support is required because doGet calls request.getSession() to carry the
		// parameters to /reporte.
		ServletContextHandler contexto = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contexto.addServlet(ReporteServlet.class, "/reporte");
		contexto.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				ParametrosReporte parametrosReporte = new ParametrosReporte();
				parametrosReporte.setNombreJasper(jasper);
				// tipo and nombre are copied as given and may be null; the servlet tests show the
				// file name falling back to Reporte and an unknown type producing a 500.
				parametrosReporte.setTipoArchivo(request.getParameter("tipo"));
				parametrosReporte.setNombreArchivo(request.getParameter("nombre"));
				Map<String, Object> parametros = new HashMap<String, Object>();
				parametros.put("titulo", "Informe de ventas");
				parametrosReporte.setParametros(parametros);
				// Only datos=consulta passes the shared connection, so the report runs its own
				// query and shows Arroz and Frijol. Any other value, or none, supplies the fixed
				// list of Cafe 12 and Panela 7 instead.
				if ("consulta".equals(request.getParameter("datos")))
					parametrosReporte.setConn(conn);
				else
					parametrosReporte.setListaObjetos(Arrays.asList(new Venta("Cafe", 12), new Venta("Panela", 7)));
				// The attribute must be stored under parametrosReporte before the forward, because
				// the forward target takes its input from the session.
				request.getSession().setAttribute("parametrosReporte", parametrosReporte);
				request.getRequestDispatcher("/reporte").forward(request, response);
			}
		}), "/ejemplo");
		// Port 0 lets the system choose a free port, which ReporteServletTest relies on;
		// server.getURI() then reports the port actually bound.
		Server server = new Server(new InetSocketAddress("localhost", puerto));
		server.setHandler(contexto);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Ejemplo en " + server.getURI() + "ejemplo?tipo=PDF&nombre=ventas");
		server.join();
	}
}
