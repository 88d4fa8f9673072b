package zalmerio.eye.util;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public class SQLUtil {
	/**
	 * log object
	 */
	static Logger log = Logger.getLogger(SQLUtil.class);

	/**
	 * Database configuration directory
	 */
	public final static String DB_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/db/";

	/**
	 * Default databse
	 */
	public final static String DEFAULT_DB_DIR = DB_DIR+"default/sqls/";

	/**
	 * SQL TAG NAME
	 */
	public final static String SQL_TAG = "sql";

	/**
	 * KEY ATTRIBUTE
	 */
	public final static String KEY_ATT = "key";

	/**
	 * 
	 * @param dbType
	 * @param moduleName
	 * @return properties object contains sqls for this module
	 */
	public static Properties loadSqls(String dbType, String moduleName) {
		Properties prop = new Properties();
		if (moduleName == null || moduleName.trim().length() == 0) {
			return prop;
		}
		// The default statements load first. The file under DB_DIR/dbType then overrides them key
		// by key.
		File f = new File(DEFAULT_DB_DIR + moduleName + ".xml");
		if (f.exists()) {
			prop = loadSqls(f);
		}
		// database specific sqls override the default ones
		f = new File(DB_DIR + dbType + "/sqls/" + moduleName + ".xml");
		if (f.exists()) {
			Properties newProp = loadSqls(f);
			// With no defaults the specific set is used as is, otherwise it is merged into the
			// defaults.
			if(prop.size()==0){
				prop=newProp;
			}else{
				prop.putAll(newProp);
			}
		}
		return prop;
	}

	/**
	 * Load sqls from file
	 * 
	 * @param sqlsFile
	 *            file that contains the sqls statements
	 * @return properties
	 */
	private static Properties loadSqls(File sqlsFile) {
		Document doc = XMLUtil.parseXML(sqlsFile.getAbsolutePath());
		if (doc != null) {
			Element elem = doc.getDocumentElement();
			if (elem != null) {
				return loadSqls(elem);
			}
		}
		// An unparsable file or one without a root element gives empty properties rather than
		// null.
		return new Properties();
	}

	/**
	 * Load sql statements from element node
	 * 
	 * @param elem
	 *            node element
	 * @return Properties object contains sql statements
	 */
	private static Properties loadSqls(Element elem) {
		Properties prop = new Properties();
		if (elem != null) {
			List list = XMLUtil.getChildsElementsByTagName(elem, SQL_TAG);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				// A repeated key keeps the last sql element. A missing key attribute stores under
				// "".
				String key = e.getAttribute(KEY_ATT);
				String sql = XMLUtil.getElementData(e);
				prop.setProperty(key, sql);
			}
		}
		return prop;
	}

}
