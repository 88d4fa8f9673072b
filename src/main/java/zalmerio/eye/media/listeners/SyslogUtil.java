/*
 * Loads syslog date patterns from property files once, when the class loads, and uses them to
 * split the header off a received syslog event. parseDate finds the timestamp and tries each
 * pattern in turn. On the first match it sets the event's date and trims the message, then passes
 * the event to parseHost, which takes the host word. For structured messages, parseApplicationName
 * then takes the application name and process id into a SyslogEventInfo.
 */
package zalmerio.eye.media.listeners;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;

import zalmerio.config.Configuration;
import zalmerio.syslog.server.SyslogDatePattern;

public class SyslogUtil {	
	
	/**
	 * Date pattern files are read from under the ZALMERIO root path, so the value depends on
	 * Configuration being set up before this class loads.
	 */
	public static final String SYSLOG_PROP_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/syslog.prop";
	public static final String SYSLOG_CUSTOM_PROP_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/syslog.custom.prop";
	public static final String SYSLOG_USER_PROP_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/syslog.user.prop";
	public static final String SEP_PROPERTY = "sep";
	public static final String DATE_PATTERN_PREFIX_PROPERTY = "datePattern";
	
	protected static final String DEFAULT_SEP = ";";
	
	/**
	 * Patterns are tried in list order and the first match wins. Entries from the custom or
	 * default file come first, then those from the user file. Within one file the order follows
	 * Properties' hash iteration, not line order.
	 */
	protected static List<SyslogDatePattern> datePatterns = new ArrayList<>();
	
	protected final static Logger log = Logger.getLogger(SyslogUtil.class);
	
	static {
		initSyslogDatePatterns();
	}

	/**
	 * The custom file replaces the default one rather than adding to it, and the user file is read
	 * afterwards in every case.
	 */
	protected static void initSyslogDatePatterns() {
		File custom = new File(SYSLOG_CUSTOM_PROP_FILE);
		if (custom.exists()) {
			initSyslogDatePatterns(new File(SYSLOG_CUSTOM_PROP_FILE));
		} else {
			initSyslogDatePatterns(new File(SYSLOG_PROP_FILE));
		}
		initSyslogDatePatterns(new File(SYSLOG_USER_PROP_FILE));
	}

	protected static void initSyslogDatePatterns(File datePatternsFile) {
		// A missing file is skipped silently. A read failure is logged, and patterns added before
		// it stay in the list.
		if(datePatternsFile != null && datePatternsFile.exists()) {
			FileInputStream in = null;
			try {
    		  	in = new FileInputStream(datePatternsFile);
    		  	Properties prop = new Properties();
    		  	prop.load(in);
    		  	Iterator it = prop.entrySet().iterator();
    		  	// The separator is reset per file and applies to every pattern in that file,
    		  	// wherever the "sep" entry is placed.
    		  	String sep = prop.getProperty(SEP_PROPERTY, DEFAULT_SEP);
    		  	while(it.hasNext()) {
    		  		Map.Entry e = (Map.Entry)it.next();
    		  		String key = (String)e.getKey();
    		  		String value = (String)e.getValue();
    		  		if(key == null || value == null)
    		  			continue;
    		  		if(key.equals(SEP_PROPERTY)) {
    		  			sep = value;
    		  		} else if(key.startsWith(DATE_PATTERN_PREFIX_PROPERTY)) {
    		  			addDatePattern(key, sep, value);
    		  		}
    		  	}
			} catch(Exception e) {
				log.error("Failed to load date patterns file " + datePatternsFile, e);
			} finally {
				try {
        		  	if(in != null)
        		  		in.close();
				} catch(Exception e) {}
			}
		}
	}
	
	protected static void addDatePattern(String datePatternKey, String sep, String datePatternValue) {
		// Patterns that createDatePattern returns as null are dropped.
		SyslogDatePattern syslogDatePattern = SyslogDatePattern.createDatePattern(datePatternKey, sep, datePatternValue);
		if(syslogDatePattern != null) {
			if(datePatterns == null)
				datePatterns = new ArrayList<SyslogDatePattern>();
			datePatterns.add(syslogDatePattern);
		}
	}
	
	/**
	 * Mutates the event at each step. A null return does not mean the event is unchanged: an
	 * unstructured message still gets its date, and possibly its host, set.
	 */
	public static SyslogEventInfo parseDate(SyslogServerEventIF event) { 
		String message = event.getMessage();
		try {
			int index = message.indexOf(' ');
			boolean isStructured = false;
			if(index > -1) {
				String dateString = null;
				String fullDateString = null;
				int fullDateStringIndex = 0;
				// A leading space marks the message as structured, and the date token is then the
				// second word.
				if (index == 0) {
					index = message.indexOf(' ', 1);
					if (index > 1) {
						isStructured = true;
						dateString = message.substring(1, index).trim();
						fullDateString = message.substring(1);
						fullDateStringIndex = 1;
					}
				} else {
					dateString = message.substring(0, index).trim();
					fullDateString = message;
					// A first word of one to three characters starting with a digit is skipped and
					// the message is treated as structured. For example, "1 T h a p m" gives
					// dateString "T", fullDateString "T h a p m" and fullDateStringIndex 2.
					if (dateString.length() >= 1 && dateString.length() <= 3 && Character.isDigit(dateString.charAt(0))) {
						isStructured = true;
						int index2 = index;
						index = message.indexOf(' ', index2 + 1);
						if (index > -1) {
							dateString = message.substring(index2 + 1, index).trim();
							fullDateString = message.substring(index2 + 1);
							fullDateStringIndex = index2 + 1;
						} else {
							dateString = null;
						}
					}
				}
				if (dateString != null) {
					Date d = null;
					if (datePatterns != null) {
						SyslogDatePattern.SyslogDatePatternQuery query = new SyslogDatePattern.SyslogDatePatternQuery(dateString);
						SyslogDatePattern.SyslogDatePatternQuery fullquery = null;
						for (int i = 0; i < datePatterns.size(); i++) {
							SyslogDatePattern datePattern = datePatterns.get(i);
							// These patterns match the first getMinDateStringLength() characters
							// of fullDateString. A match also needs a space at or after that
							// length; that space's position, shifted back by fullDateStringIndex,
							// marks the end of the date in the original message. If no such space
							// exists, the match is dropped and the next pattern is tried.
							if (datePattern.hasSpace()) {
								if (fullDateString == null)
									continue;
								int len = datePattern.getMinDateStringLength();
								if (len >= fullDateString.length())
									continue;
								// The prefix query is reused across consecutive patterns that
								// share a minimum length.
								if (fullquery == null || fullquery.getDateStringLength() != len) {
									fullquery = new SyslogDatePattern.SyslogDatePatternQuery(fullDateString.substring(0, len));
								}
								d = datePattern.getDate(fullquery);
								if (d != null) {
									int index2 = fullDateString.indexOf(' ', len);
									if (index2 >= 0) {
										index = index2 + fullDateStringIndex;
									} else {
										d = null;
									}
								}
							} else {
								d = datePattern.getDate(query);
							}
							if (d != null) {
								event.setDate(d);
								// index points at the space that ends the date, so the message
								// becomes everything after it.
								event.setMessage(message.substring(index+1));
								return parseHost(event, isStructured);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			log.warn("Failed to parse date from " + message, e);
		}
		return null;
	}
	
	protected static SyslogEventInfo parseHost(SyslogServerEventIF event, boolean isStructured) {
		String message = event.getMessage();
		int i = message.indexOf(' ');
		if(i > -1) {
			String hostName = event.getHost();
			String providedHost = message.substring(0, i).trim();
			// For an unstructured message, the first word counts as the host only if it equals the
			// event's host ignoring case. Otherwise it stays in the message.
			if(isStructured || providedHost.equalsIgnoreCase(hostName)) {
				message = message.substring(i+1);
				//provided host (in the message) should be preferred!
				event.setHost(providedHost);
				event.setMessage(message);
				// Unstructured messages stop here, so parseDate returns null for them.
				if (isStructured) {
					return parseApplicationName(event);
				}
			}
		}
		return null;
	}

	protected static SyslogEventInfo parseApplicationName(SyslogServerEventIF event) {
		String message = event.getMessage();
		int i = message.indexOf(' ');
		String applicationName = null;
		// A message with no space has no application name, and the method returns null.
		if (i > -1) {
			applicationName = message.substring(0, i).trim();
		}

		// only this application is treated as carrying structured data
		if (applicationName != null && applicationName.equals("xpologext_logstash_json")) {
			SyslogEventInfo syslogEventInfo = new SyslogEventInfo();
			syslogEventInfo.setApplicationName(applicationName);

			message = message.substring(i + 1);
			i = message.indexOf(' ');
			// If no space follows the process id, neither the id nor the event's message is
			// updated, so the application name stays in the message.
			if (i > -1) {
				String processId = message.substring(0, i).trim();
				syslogEventInfo.setProcessId(processId);
				message = message.substring(i + 1);
				event.setMessage(message);
			}
			return syslogEventInfo;
		}
		return null;
	}

}
