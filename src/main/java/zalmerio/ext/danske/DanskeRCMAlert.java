/*
 * Command-line alert job. main turns "key~value" arguments into properties layered over an
 * optional properties file, then run picks a CSV search or a chain of database queries by the
 * "type" property. Both paths write the values they find back into the shared prop, expand [key]
 * placeholders in mail templates through updateParams, and send plain-text mails with Jakarta
 * Mail. The mail Session is built from the same properties. Later steps depend on values stored by
 * earlier ones, so the order of jobs and lookups matters.
 */
package zalmerio.ext.danske;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DanskeRCMAlert {

	
	/**
	 * Shared mutable state: runCSV and runJob2/runJob3 add values here that later placeholder
	 * expansion and later queries read.
	 */
	protected Properties prop = new Properties();
	
	public DanskeRCMAlert(Properties prop) {
		init(prop);
	}
	
	/**
	 * Values from the file are loaded first and the given properties are added on top, so a
	 * command-line key overrides a file key. A missing file is skipped without output, and a load
	 * error is printed while startup continues. The path is resolved against the working
	 * directory.
	 */
	public void init(Properties prop) {
		FileInputStream in = null; 
		Properties p = new Properties();
		try {
			
			File f = new File("bin/scripts/danske.properties");
			if(f.exists()) {
				in = new FileInputStream(f);
				p.load(in);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try{in.close();} catch(Exception e) {}
			}
		}
		
		p.putAll(prop);
		this.prop = p;
	}
	
	public void run() {
		// Mask the database password before printing the properties
		Properties printable = new Properties();
		printable.putAll(prop);
		if(printable.containsKey("db.password")) {
			printable.setProperty("db.password", "****");
		}
		System.out.println("prop = " + printable);
		
		// The type is matched case-insensitively, so "CSV" and "Db" also select a path.
		String type = prop.getProperty("type"); 
		if(type != null) {
			if(type.equalsIgnoreCase("csv")) {
				runCSV();
			} else if(type.equalsIgnoreCase("db")) {
				runDB();
			} else {
				System.out.println("Incorrect running type " + type);
			}
		} else {
			System.out.println("No running type was definied");
		}
	}
	
	public void runCSV() {
		String fileStr = prop.getProperty("csv.file"); 
		if(fileStr == null || fileStr.length() == 0) {
			System.out.println("No csv file was defined");
			return;
		}
		File f = new File(fileStr).getAbsoluteFile();
		if(!f.exists()) {
			System.out.println("File " + f + " doesn't exists");
			return;
		}			
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			
			String searchForStr =  prop.getProperty("csv.searchFor");
			if(searchForStr == null || searchForStr.length() == 0) {
				System.out.println("No search for was defined");
				return;
			}
			String searchFor = updateParams(searchForStr);
			// An unchanged string means no placeholder was filled, so the search would be for the
			// raw template. For example, csv.searchFor "[user]" with the argument user~jdoe
			// becomes "jdoe" and passes this check.
			if(searchFor.equals(searchForStr)) {
				System.out.println("Search for was not update with parameters " + searchFor);
				return;
			}
			
			String fileFormat = prop.getProperty("csv.fileFormat");
			
			if(fileFormat == null || fileFormat.length() == 0) {
				System.out.println("No file format was defined");
				return;
			}
			System.out.println("Search for " + searchFor);
			// Fields are mapped by position. With fileFormat "{0},{1}" and csv.column.1=station,
			// the second field of the matched line is stored as property "station".
			MessageFormat format = new MessageFormat(fileFormat);
			String stopRow = prop.getProperty("csv.StopRow");
			// An empty stop row is treated as if it were absent.
			if(stopRow != null && stopRow.length() == 0) {
				stopRow = null;
			}
			String line = null;
			// Set only when a matching line was parsed; end of file or stop row means user not found
			boolean runFlag = false;
			while((line = reader.readLine()) != null) {
				// A line matches when it contains the search text anywhere. The first line that
				// also parses wins, and lines that fail to parse are logged and skipped.
				if(line.indexOf(searchFor) >= 0) {
					line = line.trim();
					// Parsing with a ParsePosition returns null on failure instead of throwing,
					// which selects the else branch.
					Object[] data = format.parse(line, new ParsePosition(0));
					if(data != null ) {
						for(int i=0; i<data.length; i++) {
							Object object = data[i];
							String colName = prop.getProperty("csv.column." + i);
							// Column values overwrite existing properties of the same name, so the
							// station lookup and the templates below see the values from the file.
							if(colName != null && colName.length() > 0 && object != null) {
								prop.setProperty(colName, object.toString());
							}
						}
						runFlag = true;
						break;
					} else {
						System.out.println("Incorrect file format for line " + line);
						continue;
					}	
				} else if(stopRow != null && line.equals(stopRow)) {
					runFlag = false;
					break;
				}
			}
			if(runFlag) {
				String userMail = prop.getProperty("userMail");
				String subject = prop.getProperty("csv.userMessage.subject","");
				subject = updateParams(subject);
				String msg = prop.getProperty("csv.userMessage.message","");
				msg = updateParams(msg);
				
				
				String enabledStr = prop.getProperty("csv.userMessage.enabled","");
				// Only the exact lower-case string "true" enables the user mail.
				boolean enabled = enabledStr != null && enabledStr.equals("true") ;
				
				double station = -1d;
				// A missing or non-numeric station leaves -1, which skips the group search.
				try {
					String stationStr = prop.getProperty("station");
					if(stationStr != null) {
						station = Double.parseDouble(stationStr);
					}
				} catch(Exception e) {
					
				}
			    boolean foundGroup = false;
				if(enabled && station >= 0) {
					// Groups are numbered contiguously from 1. The first group without a stations
					// key ends the scan, and the first group whose ranges contain the station
					// supplies its overrides. For example, group1.stations "1-10,15" matches
					// station 15.
					for(int i=1; i<10000; i++) {
						String prefix = "csv.userMessage.group" + i + ".";
						String stations = prop.getProperty(prefix + "stations");
						if(stations == null || stations.length() == 0) {
							break;
						}
						HashSet set = updateDescreteRanges(stations);
						boolean inRange = set != null && inRange(set, station);
						if(inRange) {
							foundGroup = true;
							String tmpEnabled = prop.getProperty(prefix + "enabled");	
							if(tmpEnabled != null && tmpEnabled.length() > 0) {
								enabled = tmpEnabled.equals("true");
							}
							String tmpSubject = prop.getProperty(prefix + "subject");
							if(tmpSubject != null && tmpSubject.length() > 0 ) {
								subject = updateParams(tmpSubject);
							}
							
							String tmpMessage = prop.getProperty(prefix + "message");
							if(tmpMessage != null && tmpMessage.length() > 0) {
								msg = updateParams(tmpMessage);
							}
							String tmpUserMail = prop.getProperty(prefix + "userMail");
							if(tmpUserMail != null && tmpUserMail.length() > 0) {
								userMail = tmpUserMail;
							}
							System.out.println("found user group " + i);
							break;
						}
					}
				}
				// This runs whenever no group matched, including when the search was skipped. A
				// non-empty useDefault value then decides whether the user mail is sent, even if
				// it was disabled before.
				if(!foundGroup) {
					enabledStr = prop.getProperty("csv.userMessage.groupNotFound.useDefault","");
					if(enabledStr != null && enabledStr.length() > 0) {
						enabled = enabledStr.equals("true");
					}
				}
				
				System.out.println("subject = " + subject +  "user mail = " + userMail);
				
				
				if(enabled) {
					sendMail(userMail, subject, msg);
					System.out.println("sending mail " + userMail);
				} else {
					System.out.println("send user mail for " + userMail +  " was disabled");
				}
				// The alert to the team recipients is sent after every match, whether the user
				// mail was sent or not.
				String tmgTo = prop.getProperty("tmg.to");
				subject = prop.getProperty("csv.tmg.alert.subject","");
				subject = updateParams(subject);
				msg = prop.getProperty("csv.tmg.alert.message","");
				msg = updateParams(msg);
				sendMail(tmgTo, subject, msg);
			} else {
				// The end of the file or the stop row was reached without a parsed match.
				String tmgTo = prop.getProperty("tmg.to");
				String subject = prop.getProperty("csv.tmg.userNotFound.subject","");
				subject = updateParams(subject);
				String msg = prop.getProperty("csv.tmg.userNotFound.message","");
				msg = updateParams(msg);
				sendMail(tmgTo, subject, msg);
			}
		} catch(Exception e) {
			// Any failure, including a mail send error, is printed and not rethrown, so the second
			// mail is skipped if the first one throws.
			e.printStackTrace();
		} finally  {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Jobs run in order. Query 1 acts as a gate, query 2 resolves the user id, and query 3 fetches
	 * the contact details. The user and team mails go out only when all three succeed, and a
	 * failure of query 2 sends the "user not found" mail instead.
	 */
	public void runDB() {
		Connection conn = null;
		try {
			conn = connect();
			if(conn != null) {
				System.out.println("connection successful");
				if(runJob1(conn)){ 
					System.out.println("return true");
					if(runJob2(conn)) {
						if(runJob3(conn)) {
							String userMail = prop.getProperty("db.userMail");
							String subject = prop.getProperty("db.userMessage.subject","");
							subject = updateParams(subject);
							String msg = prop.getProperty("db.userMessage.message","");
							msg = updateParams(msg);
							System.out.println("subject = " + subject +  "user mail = " + userMail);
							sendMail(userMail, subject, msg);
							
							String tmgTo = prop.getProperty("tmg.to");
							subject = prop.getProperty("db.tmg.alert.subject","");
							subject = updateParams(subject);
							msg = prop.getProperty("db.tmg.alert.message","");
							msg = updateParams(msg);
							sendMail(tmgTo, subject, msg);
						}
					} else {
						String tmgTo = prop.getProperty("tmg.to");
						String subject = prop.getProperty("db.tmg.userNotFound.subject","");
						subject = updateParams(subject);
						String msg = prop.getProperty("db.tmg.userNotFound.message","");
						msg = updateParams(msg);
						sendMail(tmgTo, subject, msg);
					}	
				
				} else {
					// When query 1 fails, only "fail" is printed and no mail is sent; a failure of
					// query 3 likewise sends nothing.
					System.out.println("fail");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(conn != null) {
				try {conn.close();}catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Returns null when the driver or connection string is missing. Credentials are passed only
	 * when the user name is not blank.
	 */
	protected Connection connect() throws Exception {
		Connection conn = null;
		String driverName = prop.getProperty("db.driverName");
		String connString = prop.getProperty("db.connString"); 
		String user = prop.getProperty("db.user"); 
		String password = prop.getProperty("db.password");
		if(driverName == null || driverName.length() == 0) {
			System.out.println("no driver name");
			return null;
		}
		if(connString == null || connString.length() == 0) {
			System.out.println("no connection string");
			return null;
		}
		// Loading the driver class lets it register with DriverManager before getConnection is
		// called.
		Class.forName (driverName).newInstance ();
		// This local Properties object hides the field and holds only the connection credentials.
		Properties prop = new Properties();
		if(user != null && user.trim().length() > 0) {
			prop.put("user", user);
			prop.put("password",password);
		}
		conn = DriverManager.getConnection(connString, prop);
		if(conn == null) {
			System.out.println("connection failure");
			return null;
		}
		return conn;
	}
	
	// Replaces every [key] placeholder with the value of the matching property
	protected String updateParams(String query) {
		// Every property is tried as a placeholder, and values are inserted literally through
		// quoteReplacement. For example, "Hello [firstName]" with firstName=Ann gives "Hello Ann".
		// Placeholders that match no property stay in the text.
		Iterator iterator = prop.keySet().iterator();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			String value = prop.getProperty(key);
			query = query.replaceAll("\\[" + key + "\\]", Matcher.quoteReplacement(value));
		}
		return query;
	}
	
	// Turns every [key] placeholder (quoted or not) that has a matching property into a bound parameter
	private PreparedStatement prepareQuery(Connection conn, String query) throws SQLException {
		// The first alternative absorbs the surrounding single quotes, so the bound value replaces
		// the whole literal. For example, "where name='[user]' and id=[iUserId]" becomes "where
		// name=? and id=?", with both values bound in order. Keys with no property stay in the SQL
		// verbatim.
		Matcher m = Pattern.compile("'\\[([^\\[\\]]+)\\]'|\\[([^\\[\\]]+)\\]").matcher(query);
		List values = new ArrayList();
		StringBuffer sql = new StringBuffer();
		while(m.find()) {
			String key = m.group(1) != null ? m.group(1) : m.group(2);
			String value = prop.getProperty(key);
			if(value == null) {
				m.appendReplacement(sql, Matcher.quoteReplacement(m.group()));
			} else {
				m.appendReplacement(sql, "?");
				values.add(value);
			}
		}
		m.appendTail(sql);
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		try {
			for(int i=0; i<values.size(); i++) {
				// All values are bound as strings, so the database driver does any conversion,
				// such as turning iUserId back into a number.
				stmt.setString(i + 1, (String)values.get(i));
			}
		} catch(SQLException e) {
			// The statement is closed here because the caller never receives it when binding
			// fails.
			try {stmt.close();} catch(Exception ex) {}
			throw e;
		}
		return stmt;
	}
	
	/**
	 * A missing query counts as success. Otherwise the result is true only when the statement
	 * returns a result set with at least one row; an update count or an exception gives false.
	 */
	protected boolean runJob1(Connection conn) throws Exception {
		String query = prop.getProperty("db.query.1");
		if(query == null || query.length() == 0) {
			return true;
		}
		
		System.out.println("run query = " + query);
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = prepareQuery(conn, query);
			
			if(stmt.execute()) {
				rs = stmt.getResultSet();
				return rs.next();
			}	
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {}
			
			}
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception e) {}
			
			}
		}
		return false;
	}
	
	/**
	 * Query 2 is required. The first column of its first row is read as a long and stored as
	 * iUserId, so query 3 can reference [iUserId].
	 */
	protected boolean runJob2(Connection conn) throws Exception {
		String query = prop.getProperty("db.query.2");
		if(query == null || query.length() == 0) {
			System.out.println("no query.2");
			return false;
		}
		
		System.out.println("run query 2 = " + query);
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = prepareQuery(conn, query);
			if(stmt.execute()) {
				rs = stmt.getResultSet();
				if(rs.next()) {
					long userId = rs.getLong(1);
					prop.setProperty("iUserId", String.valueOf(userId));
					return true;
				}
			}	
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {}
			
			}
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception e) {}
			
			}
		}
		return false;
	}
	
	/**
	 * Columns 1 to 3 are read as first name, last name and mail address, and a blank address
	 * counts as not found. A null name makes Properties.setProperty throw, which the catch turns
	 * into false.
	 */
	protected boolean runJob3(Connection conn) throws Exception {
		String query = prop.getProperty("db.query.3");
		if(query == null || query.length() == 0) {
			System.out.println("no query.3");
			return false;
		}
		
		System.out.println("run query 3 = " + query);
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = prepareQuery(conn, query);
			if(stmt.execute()) {
				rs = stmt.getResultSet();
				if(rs.next()) {
					String firstName = rs.getString(1);
					String lastName = rs.getString(2);
					String userMail = rs.getString(3);
					if(userMail == null || userMail.length() == 0) {
						return false;
					}
					prop.setProperty("firstName", firstName);
					prop.setProperty("lastName", lastName);
					prop.setProperty("userMail", userMail);
					
					return true;
				}
			}	
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {}
			
			}
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception e) {}
			
			}
		}
		return false;
	}
	
	
	 /**
	  * Each argument is split at its first "~". For example, "type~csv" sets type=csv and "key~"
	  * sets an empty value, while arguments with no "~" or with "~" first are ignored.
	  */
	 private static Properties getArgumentsAsProperties(String[] args) {
		 if (args == null || args.length == 0) {
			 return new Properties();
		 }
		 Properties prop = new Properties();
	     for (int i = 0; i < args.length; i++) {
	        String param = args[i];
	        int index = param.indexOf("~");
	        if (index > 0) {
	            String key = param.substring(0, index);
	            String value = ((param.length() > (index + 1)) ? param.substring(index + 1) : "");
	            prop.setProperty(key, value);
	        }
	     }
		 return prop;
	}
	 
	 
	/**
	 * The recipient list is split on ";" in prepareHeader, and Transport.send uses the session
	 * configured from prop.
	 */
	public void sendMail(String to, String subject, String message) throws Exception {
		Message msg = prepareHeader(to, subject);
		msg.setContent(message, "text/plain");
		Transport.send(msg); 
		System.out.println("mail was sanded to " + to + " , subject = " + subject + " message = " + message);
	 }
	
	 protected Message prepareHeader(String to, String subject) throws Exception {
		String from = prop.getProperty("mail.from");
		if (from == null || from.length() == 0) {
			throw new Exception("no mail from");
		}
		String fromDisplay = prop.getProperty("mail.from.display", from);
		// Because the session gets every property, mail transport keys such as the SMTP host can
		// go in the same file or on the command line.
		Session session = Session.getInstance(prop, null);
		Message msg = new MimeMessage(session);
		String[] toAddrs = to.split(";");
		InternetAddress[] addr = new InternetAddress[toAddrs.length];
		for (int i = 0; i < addr.length; i++) {
			addr[i] = new InternetAddress(toAddrs[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addr);
		// Set the from address
		String emailAddrss = from;
		int index = -1;
		// From a ";"-separated sender list, only the first address is kept after a leading ";" is
		// dropped. For example, ";A;B" becomes "A".
		if (null != emailAddrss && (index = emailAddrss.indexOf(";")) >= 0) {
			if (index == 0) {
				emailAddrss = emailAddrss.substring(1);
				index = emailAddrss.indexOf(";");
			}
			if (index > 0) {
				emailAddrss = emailAddrss.substring(0, index);
			}
		}
		InternetAddress from_addr = new InternetAddress(emailAddrss,
				fromDisplay);
		msg.setFrom(from_addr);
		msg.setSubject(subject);
		return msg;
	}
	 
	 /**
	  * Parses a comma-separated list of single numbers or "from-to" ranges into [from, to] pairs.
	  * A leading "-" is treated as a sign, so "-5--2" gives [-5, -2] and "15" gives [15, 15]. Text
	  * that is not numeric throws NumberFormatException.
	  */
	 protected HashSet updateDescreteRanges(String stringValue) {
			HashSet descreteRanges = new HashSet();
			String[] r = stringValue.split(",");
			for (int i=0; i<r.length; i++) {
				int index = r[i].startsWith("-") ? 1 : 0;
				index = r[i].indexOf("-",index);
				double[] rDouble = new double[2];
				rDouble[0] = Double.parseDouble((index == -1 ? r[i] : r[i].substring(0, index)));
				rDouble[1] = index == -1 ? rDouble[0] : Double
						.parseDouble(r[i].substring(index + 1));
				descreteRanges.add(rDouble);
			}
			return descreteRanges;
	    }
	 
		/**
		 * Bounds are inclusive, and NaN matches only an entry whose start is also NaN.
		 */
		public boolean inRange(HashSet descreteRanges, double v) {
	        for (Iterator it = descreteRanges.iterator(); it.hasNext();) {
	            double[] r = (double[]) it.next();
	            double from = r[0], to = r[1];
	            if (v >= from && v <= to || Double.isNaN(v) && Double.isNaN(from)) {
	                return true;
	            }
	        }
	        return false;
	    }
	
	public static void main(String[] args) {
		try {
			Properties prop = getArgumentsAsProperties(args);
			if(prop == null) {
				System.out.println("No properties");
			}
			
			DanskeRCMAlert alert = new DanskeRCMAlert(prop);
			
			alert.run();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		// The process exits with status 0 even after an error was printed.
		System.exit(0);
		
	}
}
