/*
 * Loads a properties resource from the class path and, on initDriver, picks the driver, URL, login
 * and password from keys ending in a database type, so "mysql" reads driver_mysql, dbURL_mysql and
 * so on. Load errors are not thrown but kept in the status text. The setters can override the URL,
 * login and password afterwards.
 */
package telnebex.webclient.escc.feedback;

import java.io.InputStream;
import java.util.Properties;

public class ConnectionProperties {

	private String driver="";
	private String dbURL="";
	private String login="";
	private String password="";
	private Properties props;
	
	/**
	 * Holds any load exception text followed by a summary of each initDriver call.
	 */
	String status = "";
	
	public ConnectionProperties( String propname)
	{
		try {
			props = new Properties( );
			ClassLoader classloader = this.getClass().getClassLoader();
			// A missing resource yields a null stream, which Properties.load rejects with an
			// exception that is caught below and stored in status.
			try (InputStream inputstream = classloader.getResourceAsStream(propname)) {
				props.load(inputstream);
			}
		} catch (Exception exception) {
			this.status = exception.toString();
		}
	}
	
	public ConnectionProperties( )
	{
		this("nesstardb");
	}
	
	public void setDbURL(String url) {
		dbURL = url;
	}
	
	public void setLogin(String login)
	{
		this.login = login;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	
	public String getDbURL() {
		return dbURL;
	}

	public String getDriver() {
		return driver;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
	
	public String getS()
	{
		return status;
	}
	
	
	// init the driver infomation
	public void initDriver(String dbType)
	{
		initDriverInfo(dbType);
	}

	private void initDriverInfo(String dbType)
	{
		// A key that is absent gives null, replacing the empty-string default.
		driver = props.getProperty("driver_"+dbType);
		dbURL = props.getProperty("dbURL_"+dbType);
		login = props.getProperty("login_"+dbType);
		password = props.getProperty("password_"+dbType);

		// the password itself is masked in the status text
		status+= "d:"+driver+"u:"+dbURL+"l:"+login+"p:"+(password == null ? "null" : "****")+"  password_"+dbType+"   ";
	}
}
