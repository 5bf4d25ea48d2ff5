/*
 * Wraps one JDBC connection and a single Statement that are opened lazily by the first query,
 * update or getConnection call. getCon tries a container DataSource found by JNDI name first and
 * falls back to driver settings held in ConnectionProperties, which are only read from the
 * properties file after initDriver is called with a database type. Failures are logged and
 * appended to errorLog, leaving the connection null. As a session binding listener, it closes the
 * connection when it is removed from a session.
 */
package telnebex.webclient.escc.feedback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionManager implements HttpSessionBindingListener {
	
	/**
	 * Created together with the connection in getCon and reused by every executeQuery and
	 * executeUpdate; under JDBC rules, running it again closes the previous ResultSet.
	 */
	private Connection connection;
	private Statement statement;
	
	private ConnectionProperties cp;
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Grows with each fallback attempt, collecting the properties status text, the driver name and
	 * any exception text; getS returns it.
	 */
	String errorLog = "";
	
	public ConnectionManager(String propertiesname)
	{
		// The suffix is added to the given name, so "nesstardb" loads the class-path resource
		// "nesstardb.properties".
		cp = new ConnectionProperties(propertiesname+".properties");
	}
	
	public ConnectionManager()
	{
		this("nesstardb");
	}
	
	/**
	 * The fields are not reset, so a later executeQuery or executeUpdate sees the closed
	 * connection and reopens it through getCon.
	 */
	public void close() {
		try {
			if (statement != null) 
				statement.close();
			if (connection != null && !connection.isClosed()) 
				connection.close();
		} catch (SQLException e) { 
			e.printStackTrace(); 
		}
	}
	
	/**
	 * commit, rollback and setAutoCommit act on the current connection without opening one, so a
	 * query or getConnection must come first.
	 */
	public void commit() throws SQLException {
		connection.commit();
	}
	public ResultSet executeQuery(String sql) throws SQLException{
			// Reopens when never opened or already closed, so one manager can be reused after
			// close.
			if(connection == null || connection.isClosed())
				getCon();
		
			return statement.executeQuery(sql);
		
	}
	
	public int executeUpdate(String sql) throws SQLException{
			if(connection == null || connection.isClosed())
				getCon();
			return statement.executeUpdate(sql);	
	}

	/**
	 * The container data source java:/telnebexDS is tried first. The properties file is used only
	 * when the lookup or getConnection fails.
	 */
	private void getCon()
	{
		try{
			InitialContext ctx=new InitialContext();
			DataSource ds=(DataSource)ctx.lookup("java:/telnebexDS");
			connection=ds.getConnection();
			statement = connection.createStatement();
		} catch (NamingException e) {
			log.error("Did not find jboss connection. Trying properties file");
			connection = null;
		} catch (SQLException e) {
			log.error("Did not find jboss connection. Trying properties file");
			connection = null;
		}
		
		if(connection != null) // we have found a jboss connection
			return;
		
		
		try {
			errorLog += "error:" + cp.getS();
			errorLog += "driver:"+cp.getDriver();
			// Loads the JDBC driver class so DriverManager can find it for the URL below.
			Class.forName(cp.getDriver());
			connection = DriverManager.getConnection(cp.getDbURL(),cp.getLogin(), cp.getPassword());
			statement = connection.createStatement();
		} catch (ClassNotFoundException e) {
			log.error("ConnectionManager: driver unavailable");
			connection = null;
			errorLog += e.toString();
		} catch (NullPointerException ne) {
			log.error("ConnectionManager: driver "+cp.getDriver()+" unavailable");
			connection = null;
			errorLog += ne.toString();
		} catch (SQLException e) {
			log.error("ConnectionManager: driver not loaded");
			connection = null;
			errorLog += e.toString();
		}
	}
	
	
	/**
	 * Unlike the query methods, this opens only when the field is null, not when the connection is
	 * closed.
	 */
	public Connection getConnection() {
		if (connection == null) 
			getCon();
		return connection;
	}
	
	public ConnectionProperties getConnectionProperties()
	{
		return cp;
	}
	
	public String getS()
	{
		return errorLog;
	}
	public void initDriver(String dbType) 
	{
		cp.initDriver(dbType);
	}
	
	public void rollback() throws SQLException {
		connection.rollback();
	}
	
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

		/**
		 * Runs when the manager is removed from a session or the session ends; clearing the field
		 * makes the next use reconnect.
		 */
		public void valueUnbound(HttpSessionBindingEvent event) {
			try {
				if (connection != null && !connection.isClosed()) 
					connection.close();
			} catch (SQLException e) { 
				e.printStackTrace(); 
			} finally {
				connection = null;
			}
		}
}
