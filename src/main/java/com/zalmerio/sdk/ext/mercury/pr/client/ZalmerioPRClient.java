/*
 * Sends PR aggregation requests to a ZalmeRio system through a communication channel and prints
 * HTML-style results to standard output, either for a caller or from the command line. The
 * constructor stores the properties, init builds the channel through the factory from a clone of
 * them, and connect calls init only when no channel exists yet. getAggResult and
 * getAggResultOverTime fill a GetMecuryAggResultProducerHandler, send it through an executer from
 * the channel and throw the handler's exception on error, so connect or init must run before them.
 * main turns argument pairs into properties, resolves a time window, logs to an optional debug
 * file, prints the outcome and closes the channel.
 */
package com.zalmerio.sdk.ext.mercury.pr.client;

import com.zalmerio.sdk.ext.mercury.pr.client.messaging.GetMecuryAggResultProducerHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

// It forwards all requests to ZalmeRio system
public class ZalmerioPRClient {
	/**
	 * Key that selects the channel kind handed to the factory; init falls back to http when it is
	 * absent.
	 */
	public static final String CLIENT_COMM_TYPE_ATT = "commType";
	public static final String CLIENT_COMM_TYPE_HTTP = "http";
	/**
	 * The value under this key is passed to the handler by main and is also the base that
	 * updateResultsLink puts in front of relative return links.
	 */
	public static final String CLIENT_COMM_ZALMERIO_URL = "zalmerioURL";
	
	/**
	 * Option keys as they appear after the leading dash is stripped from "-key value" argument
	 * pairs.
	 */
	public static final String IP_PARAM = "ip";
	public static final String HOST_PARAM = "host";
	public static final String USER_PARAM = "user";
	public static final String PWD_PARAM = "password";
	public static final String APPS_PARAM = "apps";
	public static final String START_PARAM = "start";
	public static final String END_PARAM = "end";
	public static final String INPUT_FILE_PARAM = "file";
	public static final String DEBUG_FILE_PARAM = "debug";
	
	/**
	 * Short and long keys for a relative window; the long key is always checked first.
	 */
	public static final String TIME_UNIT_PARAM_SHORT = "u";
	public static final String TIME_QUANTITY_PARAM_SHORT = "q";
	public static final String TIME_UNIT_PARAM = "unit";
	public static final String TIME_QUANTITY_PARAM = "quantity";
	public static final String AUTH_USER_PARAM = "authuser";
	public static final String AUTH_PWD_PARAM = "authpwd";
	public static final String APPLICATION_LOCATION_PARAM = "applicationpath";
	
	
	protected Properties prop;
	protected ZalmeRioClientCommunication comm;
	/**
	 * With "html" or null, getAggResult returns the handler's HTML string; with any other value it
	 * returns the first PRAggResult.
	 */
	protected String resultType = "html";
	
	public ZalmerioPRClient(Properties prop){
		this.prop = prop;
	}
	
	/**
	 * The channel gets a copy of the properties, so later setProperty calls on prop do not reach
	 * it; setProp after init does not rebuild the channel either.
	 */
	public void init() throws Exception{
		if (prop == null) {
			throw new Exception("No property is found");
		}
		
		String type = prop.getProperty(CLIENT_COMM_TYPE_ATT, CLIENT_COMM_TYPE_HTTP);
		
		Properties p = (Properties)prop.clone();
		comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(type, p);
		if (comm == null) {
			throw new Exception("Failed to init communication " + type);
		}
	}
	/**
	 * Repeated calls reuse the existing channel, because init runs only while comm is null and
	 * either sets comm or throws.
	 */
	public void connect() throws Exception {
		if (comm==null) {
			init();
		}
		if (comm != null) {
			comm.connect();
		}
	}
	/**
	 * Does nothing if init never ran, so it can be called from a finally block at any point.
	 */
	public void close() {
		if (comm != null) {
			comm.close();
		}
	}
	
	/**
	 * Period 0 asks the handler for a single aggregate over the window; without a prior connect or
	 * init, comm is null and the executer call throws NullPointerException.
	 */
	public Object getAggResult(String ip, String apps, String filter, String extraData, 
			long startTime, long endTime, String zalmerioUrl, String authUser, String authPwd, 
			String appRootPath, String timeUnit, int timeQuantity) throws Exception {
		GetMecuryAggResultProducerHandler handler = new GetMecuryAggResultProducerHandler(ip, apps, filter, extraData, startTime, endTime, 0, timeUnit, timeQuantity);
		handler.setZalmerioUrl(zalmerioUrl);
		handler.setAuthUser(authUser);
		handler.setAuthPwd(authPwd);
		handler.setAppRootPath(appRootPath);
		handler.setTimeUnit(timeUnit);
		handler.setTimeQuantity(timeQuantity);
		handler.setResultType(resultType);
		
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		

		// Errors are checked before any result is read, so callers never get a partial result from
		// a failed request.
		if (handler.hasError()) {
			throw handler.createException();
		}
		// For a non-html result type, a null or empty result array gives null, and extra entries
		// after the first are dropped.
		if (resultType == null || resultType.equals("html")) {
			String html = handler.getHtmlResults();
			return html;
		} else {
			PRAggResult[] results = handler.getResults();
			return (results == null || results.length == 0) ? null : results[0] ;
		}
	}
	
	/**
	 * Uses the same send-and-check flow as getAggResult but passes the caller's period and sets no
	 * auth or application path; the returned links have gone through updateResultsLink.
	 */
	public PRAggResult[] getAggResultOverTime(String ip, String apps, String filter, String extraData, 
			long startTime, long endTime, long period, String zalmerioUrl, String timeUnit, int timeQuantity) throws Exception {
		GetMecuryAggResultProducerHandler handler = new GetMecuryAggResultProducerHandler(ip, apps, filter, extraData, startTime, endTime, period, timeUnit, timeQuantity);
		handler.setZalmerioUrl(zalmerioUrl);
		handler.setResultType(resultType);
		
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		
		if (handler.hasError()) {
			throw handler.createException();
		}
		
		PRAggResult[] results = handler.getResults();
		updateResultsLink(results);
		return results;
	}
	
	protected void updateResultsLink(PRAggResult[] results) {
		if (results == null || results.length == 0) {
			return;
		}
		String base = prop.getProperty(CLIENT_COMM_ZALMERIO_URL, "http://localhost:30303/");
		
		if (base.length() > 0 && !base.endsWith("/")) {
			base = base+"/";
		}
		
		for (int i = 0; i < results.length; i++) {
			String link = results[i].getReturnLink();
			if (link != null && link.length() > 0) {
				if (!link.startsWith("http")) {
					link = base + link;
					results[i].setReturnLink(link);
				}
			}
		}
	}
	
	public Properties getProp() {
		return prop;
	}

	public void setProp(Properties prop) {
		this.prop = prop;
	}

	public static void main( String[] args ) {
		Properties prop = getArgumentsAsProperties(args);
		if (prop == null) {
			System.out.println(getUsage());
			return;
		}
		
		ZalmerioPRClient client = new ZalmerioPRClient(prop);
		PrintWriter pw = null;
		String url = null;
		try {
			String file = prop.getProperty(INPUT_FILE_PARAM);
			// The file option only echoes the file and returns, so no connection is made and
			// System.exit is skipped, though finally still runs close.
			if (file != null) {
				//file from command line
				client.writeFromInputFile(file);
				return;
			}
			String debugFileStr = prop.getProperty(DEBUG_FILE_PARAM);
			File debugFile =  debugFileStr == null ? null : new File(debugFileStr);
			// If the debug file cannot be opened the error is swallowed, pw stays null and every
			// writeMessage call becomes a no-op.
			if (debugFile != null) {
				try {
					pw = new PrintWriter(new FileOutputStream(debugFile));
				} catch (FileNotFoundException e) {}
			}
			
			client.writeMessage(pw, "Running PR aggregation result with following parameters:");
			client.writeProperties(pw, prop);
			
			String ip = prop.getProperty(IP_PARAM);
			String apps = prop.getProperty(APPS_PARAM);
			String authUser = prop.getProperty(AUTH_USER_PARAM);
			String authPwd = prop.getProperty(AUTH_PWD_PARAM);
			String appPath = prop.getProperty(APPLICATION_LOCATION_PARAM);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy:HH:mm:ss");
			String startStr = prop.getProperty(START_PARAM);
			// -1 means "not given". A plain number is taken as epoch milliseconds, anything else
			// is tried against the MM/dd/yy:HH:mm:ss pattern in the default time zone, and text
			// that fits neither leaves -1.
			long start = -1;
			if (startStr != null && startStr.length() > 0) {
				try {
					start = Long.parseLong(startStr);
				} catch (Exception e) {
					//maybe a date
					try {
						Date d = sdf.parse(startStr);
						if (d != null) {
							start = d.getTime();
						}
					} catch (ParseException pe) {}
				}
			}
			String endStr = prop.getProperty(END_PARAM);
			long end = -1;
			if (endStr != null && endStr.length() > 0) {
				try {
					end = Long.parseLong(endStr);
				} catch (Exception e) {
					try {
						Date d = sdf.parse(endStr);
						if (d != null) {
							end = d.getTime();
						}
					} catch (ParseException pe) {}
				}
			}
			
			// A start with no end means "from start until now".
			if (start != -1 && end == -1) {
				end = System.currentTimeMillis();
			}
			String timeUnit = null; int tq = 0;
			boolean paramsOk = true;
			// The relative unit and quantity are read only when neither start nor end was given;
			// if only end was given, start stays -1 and no unit is required.
			if (start == -1 && end == -1) {
				timeUnit = prop.getProperty(TIME_UNIT_PARAM);
				if (timeUnit == null) {
					timeUnit = prop.getProperty(TIME_UNIT_PARAM_SHORT);
				}
				if (timeUnit == null) {
					client.writeMessage(pw, "No time unit supplied");
					paramsOk = false;
				}
				
				String timeQuantity = prop.getProperty(TIME_QUANTITY_PARAM);
				if (timeQuantity == null) {
					timeQuantity = prop.getProperty(TIME_QUANTITY_PARAM_SHORT);
				}
				if (timeQuantity == null) {
					client.writeMessage(pw, "No time quantity supplied");
					paramsOk = false;
				}
				// A missing quantity also reaches parseInt(null), which throws, so "Could not
				// parse time parameters" is logged as well.
				tq = 0;
				try {
					tq = Integer.parseInt(timeQuantity);
				} catch (Exception e) {
					client.writeMessage(pw, "Could not parse time parameters");
					paramsOk = false;
				}
			}
			client.writeMessage(pw, "start time: "+(start != -1 ? sdf.format(new Date(start)) : " na"));
			client.writeMessage(pw, "end time: "+(end != -1 ? sdf.format(new Date(end)) : " na"));
			// Bad parameters still print a Weight line with 0, so the output keeps the same shape
			// as a successful run.
			if (!paramsOk) {
				System.out.println("<br>Weight: "+0+"<br>");

				System.out.println("<br>Could not execute request<br>");
				return;
			}
			url = prop.getProperty(CLIENT_COMM_ZALMERIO_URL);
			client.connect();
			
			// Filter and extra data are always empty from the command line.
			Object result = client.getAggResult(ip, apps, "", "", start, end, url, authUser, authPwd, appPath, timeUnit, tq);
			if (result != null) {
				if (result instanceof PRAggResult) {
					PRAggResult prAggResult = (PRAggResult)result;
					String link = prAggResult.getReturnLink();
					System.out.println("<br>Weight: "+prAggResult.getWeight()+"<br>");
					System.out.println("link = <a href=\""+link+"\">"+link+"</a><br>");
				} else if (result instanceof String) {
					String html = (String)result;
					System.out.println(html);
				}
			} else {
				System.out.println("<br>Weight: "+0+"<br>");
			}
			
		} catch (Exception e) {
			// A Weight of -1 marks failure; url is still null if the exception came before it was
			// read.
			System.out.println("<br>Weight: "+(-1)+"<br>");
			System.out.println("<br>Failed to connect to "+url+"<br>");
            System.out.println("<br>"+e.getMessage()+"<br>");
			client.writeMessage(pw, "Failed to connect to " + url);
			if (pw != null) {
				e.printStackTrace(pw);
			}
		} finally {
			if (client != null) {
				client.close();
			}
			if (pw != null) {
				pw.close();
			}
		}
		// Reached only after a request ran or failed; the early returns for bad parameters and
		// file input skip it.
		System.exit(0);
	}

	/**
	 * Unit h means 3600 seconds and m means 60, compared without case. Example: quantity 2, unit h
	 * gives span 2*1000*3600 = 7,200,000 ms, and start = now - 7,200,000. The cast to long happens
	 * before the multiplication, so large quantities do not overflow int. Missing or bad input
	 * logs a message and returns null.
	 */
	protected long[] getStartAndEnd(PrintWriter pw, Properties prop) {
		if (prop == null) {
			writeMessage(pw, "No time unit and quantity supplied");
			return null;
		}
		String timeUnit = prop.getProperty(TIME_UNIT_PARAM);
		if (timeUnit == null) {
			timeUnit = prop.getProperty(TIME_UNIT_PARAM_SHORT);
		}
		if (timeUnit == null) {
			writeMessage(pw, "No time unit supplied");
			return null;
		}
		
		int tu = timeUnit.equalsIgnoreCase("h") ? 3600 : timeUnit.equalsIgnoreCase("m") ? 60 : 0;
		if (tu == 0) {
			writeMessage(pw, "Wrong time unit supplied");
			return null;
		}
		
		String timeQuantity = prop.getProperty(TIME_QUANTITY_PARAM);
		if (timeQuantity == null) {
			timeQuantity = prop.getProperty(TIME_QUANTITY_PARAM_SHORT);
		}
		if (timeQuantity == null) {
			writeMessage(pw, "No time quantity supplied");
			return null;
		}
		int tq = 0;
		try {
			tq = Integer.parseInt(timeQuantity);
		} catch (Exception e) {
			writeMessage(pw, "Could not parse time parameters");
			return null;
		}
		long span = (long) tq * 1000 * tu; //to milli
		Date d = new Date();
		long end = d.getTime();
		long start = end - span;
		
		return new long[] {start, end};
	}
	 
	
	
	private void writeMessage(PrintWriter pw, String message) {
		if (pw != null) {
			pw.write(message+"\n");
		}
	}

	private static Properties getArgumentsAsProperties(String[] args) {
		// An odd count or no arguments returns null, which makes main print usage. Example: "-apps
		// a,b" stores apps=a,b; only one leading dash is removed, and a repeated key keeps its
		// last value.
		if (args == null || args.length == 0 || args.length %2 == 1) {
			return null;
		}
		Properties prop = new Properties();
		for (int i=0; i < args.length-1; i+=2) { //run over pairs
			String key = args[i];
			if (key != null && key.startsWith("-")) { //remove "-"
				key = key.substring(1);
			}
			String value = args[i+1];
			prop.setProperty(key, value);
		}
		return prop;
	}
	
	private static String getUsage() {
		StringBuffer sb = new StringBuffer();
		sb.append("Usage: zalmerioPRClient -zalmerioURL <zalmerioUrl> <options>\n");
		sb.append("Where zalmerioUrl is the URL of the ZalmeRio to connect to\n");
		sb.append("and possible options include:\n");
		sb.append("  -ip <ip of host>\n");
		sb.append("  -user <user name to connect to ZalmeRio server>\n");
		sb.append("  -password <password to connect to ZalmeRio server>\n");
		sb.append("  -apps <application ids - comma seperated>\n");
		sb.append("  -start <start time in milliseconds or in format MM/dd/yy:HH:mm:ss>\n");
		sb.append("  -end <end time in milliseconds or in format MM/dd/yy:HH:mm:ss>\n");
		sb.append("  -quantity <time quantity for \"last\"; used in combination with unit\n");
		sb.append("  -unit <time unit for \"last\": h for hours, m for minutes>\n");
		sb.append("  -end <end time in milliseconds or in format MM/dd/yy:HH:mm:ss>\n");
		sb.append("  -file <input file to read results from. No connection will be established>\n");
		sb.append("  -debug < file to write debug information to>\n");
		sb.append("  -authuser <user name for connecting to application host>\n");
		sb.append("  -authpwd <password for connecting to application host>\n");
		sb.append("  -applicationpath <application path>\n");
		return sb.toString();
	}
	
	/**
	 * Echoes each line with a trailing <br> using the platform default charset; read failures are
	 * printed as HTML messages instead of being thrown.
	 */
	protected void writeFromInputFile(String file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
			String line = null;
			System.out.println("<br>");
			while((line = br.readLine()) != null) {
				System.out.println(line+"<br>");
			}
		} catch (FileNotFoundException e) {
			System.out.println("<br>File "+file+" not found<br>");
		} catch (IOException e) {
			System.out.println("<br>Failed to read line from file "+file+"<br>");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
	}
	
	protected void writeProperties(PrintWriter pr, Properties prop) {
		if (pr == null || prop == null || prop.isEmpty()) {
			return;
		}
		// Trims the braces from Hashtable's toString, so {a=1, b=2} is written as "a=1, b=2", in
		// hash order rather than argument order.
		String propStr = prop.toString();
		if (propStr.startsWith("{")) {
			propStr = propStr.substring(1);
		}
		if (propStr.endsWith("}")) {
			propStr = propStr.substring(0,propStr.length()-1);
		}
		pr.write(propStr+"\n");
	}
}
