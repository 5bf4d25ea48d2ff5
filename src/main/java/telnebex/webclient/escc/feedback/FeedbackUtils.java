/*
 * Stores user feedback in a MySQL database and mails it to an admin address. The constructor
 * probes the settings and store tables, creating them with default settings if a probe fails, and
 * databaseOK then gates every later call. Each method builds a new ConnectionManager for
 * "nesstardb" with "mysql" settings and closes it before returning. registerData inserts one row,
 * then reads the settings table for the admin address and mail server and sends the message.
 */
package telnebex.webclient.escc.feedback;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import telnebex.util.Email;

public class FeedbackUtils {
	
	/**
	 * These defaults are written to feedBackSettings only when the tables are created; after that
	 * the table values are used.
	 */
	String coordemail = "feedback.admin@mail.example";
	String emailserver = "localhost";
	
	/**
	 * Set once by the constructor; when false, getSettings returns an empty table and registerData
	 * returns false without connecting.
	 */
	boolean databaseOK = false;
	/**
	 * Shared by all methods; the getSettings call inside registerData replaces it, so the later
	 * closes in registerData act on that newer manager.
	 */
	ConnectionManager connectionManager;
	
	public FeedbackUtils() {
		
		databaseOK = checkDataBaseStatus();

	}
	
	public Hashtable getSettings() {
		Hashtable<String, String> result = new Hashtable<String, String>();
		if(databaseOK) {
			connectionManager = new ConnectionManager("nesstardb");
			connectionManager.initDriver("mysql");
			try {
				ResultSet resultset = connectionManager.executeQuery("SELECT * FROM feedBackSettings");
				while(resultset.next()) {
					// Maps the first column to the second; for example the row ('emailserver',
					// 'localhost') gives the key emailserver. If a name appears twice, the last
					// row read wins.
					result.put(resultset.getString(1),resultset.getString(2));
				}
				resultset.close();
			} catch (Exception e) {
				connectionManager.close();
			}
			connectionManager.close();
		}
		return result;
	}
	
	/**
	 * Returns true only when exactly one row was inserted and sending the mail threw nothing.
	 */
	public boolean registerData(String name, String org, String email, String interest, String type, String comment, String subject) {
		if(!databaseOK) return false;
		connectionManager = new ConnectionManager("nesstardb");
		connectionManager.initDriver("mysql");
		try {
			PreparedStatement insert = connectionManager.getConnection().prepareStatement(
					"INSERT INTO feedBackStore (name, organisation, email, interest, type, comment, recieved, subject) VALUES (?,?,?,?,?,?, NOW(),?);");
			insert.setString(1, name);
			insert.setString(2, org);
			insert.setString(3, email);
			insert.setString(4, interest);
			insert.setString(5, type);
			insert.setString(6, comment);
			insert.setString(7, subject);
			
			int res = insert.executeUpdate();
			insert.close();
			// Any row count other than 1 counts as failure, and no mail is sent.
			if(res != 1) {
				connectionManager.close();
				return false;
			}
			connectionManager.close();
			Hashtable settings = getSettings();
			
			StringBuilder content = new StringBuilder();
			content.append("Name: ");
			content.append(name);
			content.append("\nOrganisation: ");
			content.append(org);
			content.append("\nE-Mail: ");
			content.append(email);
			content.append("\nInterest: ");
			content.append(interest);
			content.append("\nType of message: ");
			content.append(type);
			content.append("\nSubject: ");
			content.append(subject);
			content.append("\nMessage: ");
			content.append(comment);
			
			// The sender is the user's address, the recipient is admin_email from settings, and
			// the body is sent as iso-8859-1; if this throws, the method returns false although
			// the row is already stored.
			Email.send(email,(String)settings.get("admin_email"),null,null,"ESiF Feedback",content.toString(),null,"iso-8859-1",(String)settings.get("emailserver"),"SMTP");
		} catch(Exception exe) {
			connectionManager.close();
			return false;
		}
		connectionManager.close();
		return true;
	}
	
	private boolean checkDataBaseStatus() {
		
		connectionManager = new ConnectionManager("nesstardb");
		connectionManager.initDriver("mysql");
		// With neither connection source available, the tables are not touched and the database is
		// marked unusable.
		if(connectionManager.getConnection() == null) {
			return false;
		}
		ResultSet resultset;
		try {
			// Any SQLException from these probes, such as a missing table, leads to the create
			// step.
			resultset = connectionManager.executeQuery("SELECT * FROM feedBackSettings LIMIT 1;");
			resultset.close();
			resultset = connectionManager.executeQuery("SELECT * FROM feedBackStore LIMIT 1;");
			resultset.close();
		} catch (SQLException e) {
			// tables are missing: create them with default settings
			try {
				// The tables are created only if absent, but both settings inserts always run, so
				// an existing settings table gains duplicate rows.
				connectionManager.executeUpdate("CREATE TABLE IF NOT EXISTS feedBackSettings (name varchar(250) NOT NULL, val varchar(250) NOT NULL) ENGINE=MyISAM;");
				connectionManager.executeUpdate("INSERT INTO feedBackSettings VALUES ('emailserver', '"+emailserver+"');");
				connectionManager.executeUpdate("INSERT INTO feedBackSettings VALUES ('admin_email', '"+coordemail+"');");
				connectionManager.executeUpdate("CREATE TABLE IF NOT EXISTS feedBackStore (id int NOT NULL auto_increment, name varchar(250) NOT NULL, organisation varchar(250), email varchar(250) NOT NULL, interest varchar(250) NOT NULL, type varchar(250) NOT NULL, comment longtext NOT NULL, recieved DATETIME NOT NULL,response longtext, subject varchar(250) NOT NULL, PRIMARY KEY(id) ) ENGINE=MyISAM;");
				// Probing again confirms the store table can be read before reporting success.
				resultset = connectionManager.executeQuery("SELECT * FROM feedBackStore LIMIT 1;");
				resultset.close();
			}catch (SQLException ex) {
				connectionManager.close();
				return false;
			}
			connectionManager.close();
			return true;
		}
		connectionManager.close();
		return true;
	}

}
