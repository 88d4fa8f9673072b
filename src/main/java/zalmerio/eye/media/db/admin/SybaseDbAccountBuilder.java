/*
 * Sets Sybase defaults, port 5000 and a fixed user name, on top of the simple builder. main is a
 * standalone check: it opens a JDBC connection with the Advantage driver and prints the first
 * column of every row of one table.
 */
package zalmerio.eye.media.db.admin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Builder for the SYBASE platform
 * 
 */
public class SybaseDbAccountBuilder extends SimpleDBAccountBuilder {

	@Override
	public void initDefaults() {
		// The parent runs first, so the port and user set after it replace the parent's defaults.
		super.initDefaults();
		setPort("5000");
		setUserName("adssys");
	}

	public static void main(String[] args) throws Exception {
		String	con = "jdbc:extendedsystems:advantage://localhost:5000;catalog=c:\\sybase\\db2\\db2.add";
	    Class.forName("com.extendedsystems.jdbc.advantage.ADSDriver");
	    Connection conn = DriverManager.getConnection(con, "adssys", "");
	    Statement  stmt = conn.createStatement();
	    ResultSet  rs   = stmt.executeQuery("SELECT * FROM name");

	    while(rs.next())
	        System.out.println(rs.getString(1));

	    rs.close();
	    stmt.close();
	}
}
