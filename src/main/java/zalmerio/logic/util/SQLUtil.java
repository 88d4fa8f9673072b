/*
 * Loads named SQL statements for a module from XML files into a Properties map. The public
 * loadSqls reads the shared default file for the module, then the file for the given database
 * type, and each file goes through the File overload, which parses it, and the Element overload,
 * which reads every sql child's key attribute and text.
 */
package zalmerio.logic.util;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SQLUtil {

    //init log4j
    static Logger log = Logger.getLogger(SQLUtil.class);
    
    public final static String DB_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/db/";
    public final static String DEFAULT_DB_DIR = DB_DIR + "default/sqls/";
    public final static String SQL_TAG = "sql";
    public final static String KEY_ATT = "key";
    
    public static Properties loadSqls(String dbType, String moduleName) {

	Properties prop = new Properties();

	// A null or blank module name returns an empty map without touching the file system.
	if ((moduleName == null) || (moduleName.trim().length() == 0))
	{
		return prop;
	}
	
	File f = new File(DEFAULT_DB_DIR + moduleName +  ".xml");
	if (f.exists()) {
		prop = loadSqls(f);
	}
	
	//load the jdbc module xml file for the given db
	f = new File(DB_DIR+dbType+"/sqls/"+moduleName+".xml");
	if (f.exists()) {
		//add them to the default sqls
		Properties newProp = loadSqls(f);
		if (prop.size() == 0) {
			prop = newProp;
		}
		else {
			// Database-specific entries replace default entries with the same key, e.g. both files
			// defining "find" keep the database-specific text.
			prop.putAll(newProp);
		}
	}
	
	return prop;
    }

    
    private static Properties loadSqls(File sqlsFile) {
	Document doc = XMLUtil.parseXML(sqlsFile.getAbsolutePath());
	if (doc != null) {
	    Element elem = doc.getDocumentElement();
	    if (elem != null)
		return loadSqls(elem);
	}
	// An unparsable file or one without a root element contributes no entries rather than failing.
	return new Properties();
    }
    
    private static Properties loadSqls(Element elem) {
	Properties prop = new Properties();
	
	if (elem != null) {
	    //get sql elements
	    List list = XMLUtil.getChildsElementsByTagName(elem, SQL_TAG);
	    for (int i=0; i<list.size(); i++) {
		Element e = (Element) list.get(i);
		
		String key = e.getAttribute(KEY_ATT);
		String sql = XMLUtil.getElementData(e);
		// Within one file, a repeated key keeps the text of the later element.
		prop.setProperty(key, sql);
	    }
	}
	    
	return prop;
    }
}
