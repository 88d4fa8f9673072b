/*
 * Finds a process loader by id in an XML configuration file, takes its command text, fills in
 * placeholders and starts the command as an operating-system process. createKeysMap builds the
 * placeholder-to-value map, and the single-argument runLoader adds the caller's data to it.
 * getProcessLoaderElement and getCommandFromLoaderElement locate the command text, and the
 * Properties-based runLoader joins these steps. The configuration file is parsed again on every
 * lookup, so edits to it take effect on the next run.
 */
package zalmerio.eye.tools.loaders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.tools.ant.types.Commandline;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ProcessLoaderHelper {
	private static Logger log = Logger.getLogger(ProcessLoaderHelper.class);
	
	public static final String LOADERS_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/loaders.xml";
	public static final String PROCESS_LOADER_ELE = "ProcessLoader";
	public static final String ID_ATT = "id";
	public static final String COMMAND_ELE = "Command";
	
	
	/**
	 * Bracketed tokens that runLoader replaces literally, wherever they appear inside a command
	 * word.
	 */
	public static final String JAVA_PATH_ATT = "[JAVA_PATH]";
	public static final String ZALMERIO_BASE_URL_ATT = "[ZALMERIO_BASE_URL]";
	public static final String ZALMERIO_ROOT_PATH_ATT = "[ZALMERIO_ROOT_PATH]";
	public static final String PATH_SEPARATOR_ATT = "[PATH_SEPARATOR]";
	
	public static final String DATA_ATT = "[DATA]";
	
	
	public static Properties createKeysMap(){
		Properties replacesProp = new Properties();
		//first use the jre if exists inside zalmerio folder, else use the default java home folder
		File f = new File(Configuration.ZALMERIO_ROOT_PATH+"jre");
		// A jre folder under the root path takes precedence over the running JVM's java.home.
		String java_home = f.exists() ? f.getAbsolutePath() : System.getProperty("java.home");
		if (java_home!=null && java_home.trim().length() > 0) {
			java_home = java_home + File.separator;
		}
		// For example, a home of /opt/app/jre yields /opt/app/jre/bin/java on Unix.
		java_home = java_home + "bin" + File.separator + "java";
		replacesProp.setProperty(JAVA_PATH_ATT,java_home);
		replacesProp.setProperty(ZALMERIO_BASE_URL_ATT,WebUtil.getBaseURL());
		replacesProp.setProperty(PATH_SEPARATOR_ATT,System.getProperty("path.separator"));
		replacesProp.setProperty(ZALMERIO_ROOT_PATH_ATT,new File(Configuration.ZALMERIO_ROOT_PATH).getAbsolutePath());
		return replacesProp;
	}
	
	

	
	/**
	 * The first ProcessLoader child whose id matches case-insensitively wins; null is returned
	 * when none matches.
	 */
	public static Element getProcessLoaderElement(String loaderId) throws Exception{
		Document doc = XMLUtil.parseXML(LOADERS_FILE);
		List list = XMLUtil.getChildsElementsByTagName(doc.getDocumentElement(), PROCESS_LOADER_ELE);
		for (int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			if (e.hasAttribute(ID_ATT) && e.getAttribute(ID_ATT).equalsIgnoreCase(loaderId)) {
				return e;
			}
		}
		return null;
	}
	
	
	
	
	public static String getCommandFromLoaderElement(Element e){
		if (e==null) return null;
		// Accepts either the Command element itself or a parent that contains one, with the tag
		// name compared case-insensitively.
		Element commandElem = e.getTagName().equalsIgnoreCase(COMMAND_ELE) ? e : XMLUtil.getElementByTagName(e,COMMAND_ELE);
		if (commandElem!=null) return XMLUtil.getElementData(commandElem);
		return null;
	}
	
	
	
	
	public static Process runLoader(String loaderId,File dir, String data) throws Exception {
		Properties prop = createKeysMap();
		
		// When data is null, [DATA] is not in the map, so the placeholder is passed through
		// literally.
		if (data!=null) {
			prop.setProperty(DATA_ATT,data);
		}
		return runLoader(loaderId, dir, prop);
	}
	public static Process runLoader(String loaderId,File dir,Properties prop) throws Exception {
		Element e = getProcessLoaderElement(loaderId);
		if (e!=null){
			// An empty path is turned into null so the process runs in this JVM's working
			// directory.
			if (dir.getPath().equals("")) dir = null;
			String command = getCommandFromLoaderElement(e);
			if (command==null) command="";
			// The command is split on whitespace before substitution, so a replaced value
			// containing spaces stays one argument. The caller's data is a command line of its own
			// (for example -f "<patch.xml>" -k <target>): a word that is [DATA] alone stands for
			// the words of that data, each one argument.
			List<String> words = new ArrayList<String>();
			for (StringTokenizer st = new StringTokenizer(command); st.hasMoreTokens();) {
				String word = st.nextToken();
				if (word.equals(DATA_ATT) && prop.getProperty(DATA_ATT) != null) {
					words.addAll(Arrays.asList(Commandline.translateCommandline(prop.getProperty(DATA_ATT))));
				} else {
					words.add(word);
				}
			}
			String[] cmdarray = new String[words.size()];
			StringBuffer cmdLine = new StringBuffer();
			for (int i=0; i < cmdarray.length; i++) {
				String token = words.get(i);
				// Every key is tried against every word; a substituted value is itself searched by
				// keys that come later in the Properties' unordered iteration.
				Iterator iter = prop.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					token = ZalmerioUtil.replaceAll(token,key,prop.getProperty(key));
				}
				token = ZalmerioUtil.replaceWithEnvVariables(token); //environment variables in the command are replaced with their values
				cmdarray[i] = token;
				if (i>0) cmdLine.append(' ');
				cmdLine.append(token);
			}
			if (log.isDebugEnabled()) log.debug("Run Loader - "+cmdLine);
			// A command with no words is passed to the string form of exec, which rejects an empty
			// command with an IllegalArgumentException.
			if (cmdarray.length==0) return Runtime.getRuntime().exec(command,null,dir);
			return Runtime.getRuntime().exec(cmdarray,null,dir);
		}
		// Null means no loader with this id exists, and nothing was started.
		return null; 
	}
	
	
	
}
