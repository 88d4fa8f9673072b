/*
 * Reads a java.util.logging properties file and produces the list of log file infos it describes.
 * parseConfiguration loads the properties and splits the handlers value into names. Each name is
 * matched by suffix against handlersMap, and the matching parser class is created through the
 * wizard's class loader. The parser gets this configurator and repLogId and then appends its infos
 * to the shared list.
 */
package zalmerio.wizardsExt.javaLogging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;

public class LoggingConfigurator extends WizardConfigurator {
	protected static Logger logger = Logger.getLogger(LoggingConfigurator.class);
	static final String HANDLERS = "handlers";
	static final String HANDLER_PACKAGE = "java.util.logging.FileHandler";
	static final String HANDLER_PACKAGE_CATALINA = "org.apache.juli.FileHandler";
	static final String HANDLER_PACKAGE_CATALINA_CONSOLE_HANDLER = "java.util.logging.ConsoleHandler";
	
	static final String FORMATTER_PACKAGE = "java.util.logging.FileHandler.formatter";
	static final String SIMPLE_FORMATTER = "java.util.logging.SimpleFormatter";
	static final String XML_FOMATTER = "java.util.logging.XMLFormatter";
	/**
	 * Maps handler class names to parser class names. Only two handlers are registered, so
	 * ConsoleHandler entries find no parser and are skipped.
	 */
	public static HashMap handlersMap = new HashMap();
	static {
		handlersMap.put(HANDLER_PACKAGE,"zalmerio.wizardsExt.javaLogging.JavaLogginParser");
		handlersMap.put(HANDLER_PACKAGE_CATALINA,"zalmerio.wizardsExt.javaLogging.CatalinaLoggingConfigurationParser");
	}

	/**
	 * Returns null for an unknown type or when creating the parser fails.
	 */
	public JavaLoggingConfiugrationParser getParserByType(String type){
		String clas = (String)handlersMap.get(type); 
		if(clas == null){
			return null;
		}
	    try {
	    	JavaLoggingConfiugrationParser parser = (JavaLoggingConfiugrationParser)WizardUtil.createWizardBuilder(clas,wizardInfo.getClassLoader());
	    	if(parser != null){
	    		parser.setRepLogId(repLogId);
	    	}
	    	return parser;
	    } catch(Exception e) {
	    	return null;
	    }		

	}
	/**
	 * Matches by suffix, so a prefixed name such as "1catalina.org.apache.juli.FileHandler" maps
	 * to the juli key. The "" returned on no match is not a key, so getParserByType gives null for
	 * it.
	 */
	public static String getPropertyType(String hand){
		for(Iterator iter = handlersMap.keySet().iterator(); iter.hasNext();){
			String key = (String)iter.next();
			if(hand.endsWith(key)){
				return key;
			}			
		}
		return "";
	}
	public void parseConfiguration() {
		InputStream input = null;
		try {
			// The list is replaced on every call, so results from earlier parses are discarded.
			list = new ArrayList();
			input = getInputStream(file); 
			 if(input != null){
				 Properties prop = new Properties();
				 prop.load(input);
				 String hand[] = parseHandlers(prop, HANDLERS);
				 JavaLoggingConfiugrationParser parser = null;
				 for(int i = 0 ; i < hand.length ; i++){
					 parser = getParserByType(getPropertyType(hand[i]));
					 if(parser != null){
						 parser.setConfigurator(this);
						 parser.parseProperties(list,prop,hand[i]);
					 }
				 }
			 }
		} catch (Exception e) {
			logger.error("Failed to parseConfiguration of file "+file,e);		
		}finally{
			// The stream is closed on both success and failure. A close error is only logged.
			if (input != null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("Could not close [" + file + "].", e);
				}
			}
		}

	}
	
	/**
	 * Example trace: "a, b c" splits to "a", then an empty word at the space after the comma that
	 * is skipped, then "b" and "c". A missing property gives an empty array.
	 */
	private String[] parseHandlers(Properties props, String propertyName) {
		//read the handlers property and split it on whitespace and commas
		String hands = props.getProperty(propertyName);
		if(hands == null){
			return new String[0];
		}
		hands = hands.trim();
		
		int ix = 0;
		Vector result = new Vector();
		while (ix < hands.length()) {
			int end = ix;
			while (end < hands.length()) {
				if (Character.isWhitespace(hands.charAt(end))) {
					break;
				}
				if (hands.charAt(end) == ',') {
					break;
				}
				end++;
			}
			String word = hands.substring(ix, end);
			ix = end+1;
			word = word.trim();
			if (word.length() == 0) {
				continue;
			}
			result.add(word);
		}
		return (String[]) result.toArray(new String[result.size()]);
	}
	
	public static void main(String args[]){
	}
}
