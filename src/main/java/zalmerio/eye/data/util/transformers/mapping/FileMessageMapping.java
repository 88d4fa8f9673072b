/*
 * Maps message keys to text loaded from a properties file whose path is resolved against
 * Configuration.ZALMERIO_ROOT_PATH. A path set through the constructor, a non-blank config string
 * or the propPath attribute loads the file and replaces the inherited Properties used by
 * getMessage. The case-sensitivity flag is read only at load time, so call setCaseSensitive before
 * setting the path. isLoadOK remembers whether the file could be read, and verify uses it to
 * decide whether to re-check the file.
 */
package zalmerio.eye.data.util.transformers.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FileMessageMapping extends DefaultMessageMapping {

	public static final String PROP_PATH_ATT = "propPath";
	
	protected static Logger log = Logger.getLogger(FileMessageMapping.class);
	
    private static class PropsWrapper {
        private Properties properties;
        private long lastUpdated;
    }
    private static final Map<String, PropsWrapper> propsCache = new ConcurrentHashMap<String, PropsWrapper>();

	protected String propertiesPath;
	protected boolean isLoadOK = true;
	

	public FileMessageMapping() {
		super();
	}
	public FileMessageMapping(String propertiesPath) {
		setPropertiesPath(propertiesPath);
	}
	public void setPropertiesPath(String propertiesPath) {
		this.propertiesPath = propertiesPath;
		
		Properties map = new Properties();
		if(propertiesPath!=null){
			// path is resolved relative to the ZalmeRio root directory
			File file = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), propertiesPath);
			file = file.getAbsoluteFile();
			// A missing or unreadable file leaves an empty mapping and clears isLoadOK.
			isLoadOK = file.exists() && file.canRead();
			// A file that exists but cannot be read is still passed to getCachedProperties, while
			// isLoadOK stays false.
			if(file.exists()){
				// Caching is controlled by the messageMapping.file.useCache setting and defaults
				// to true when the setting is absent.
				boolean useCache = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("messageMapping.file.useCache", true);
				map = ZalmerioUtil.getCachedProperties(file, isCaseSensitive(), useCache);
			}
		}
		setProperties(map);
	}

	private Properties getPropertiesFromFileOld(File file) {

		InputStreamReader fis = null;
		Properties map = new Properties();
		try{
			fis = new InputStreamReader(new FileInputStream(file));
			map.load(fis);
			
			if(!isCaseSensitive()){
				Properties prop = new Properties();
				String key;
				String value;
				for(Iterator iterator= map.keySet().iterator();iterator.hasNext();){
					key   =(String)iterator.next();
					value = map.getProperty(key);
					prop.setProperty(key.toLowerCase(),value);
				}
				map = prop;
			}
		}catch(Exception e){
			isLoadOK = false;
		}finally{
			try{
				if(fis!=null)fis.close();
			}catch(Exception e){}
		}
		return map;
	}
	public String getPropertiesPath() {
		return propertiesPath;
	}

	/**
	 * A null or blank string empties the mapping but leaves propertiesPath and isLoadOK unchanged.
	 */
	public void setConfiguration(String config) {
		if(config!=null && config.trim().length() > 0){
			setPropertiesPath(config);
		}else{
			setProperties(new Properties());
		}
	}
	public void setConfiguration(Element elem) {
		// The parent reads any Property child elements first, and a propPath attribute then
		// replaces them with the file's contents.
		super.setConfiguration(elem);
		String propertyPath = XMLUtil.getAttribute(elem, PROP_PATH_ATT,(String)null);
		if(propertyPath!=null){
			setPropertiesPath(propertyPath);
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		// Only the path is written back, since appendPropertiesConfiguration is empty, so the
		// loaded entries are never serialized as Property children.
		if(propertiesPath!=null){
			e.setAttribute(PROP_PATH_ATT, getPropertiesPath());
		}
		return e;
	}

	protected void appendPropertiesConfiguration(Document doc,Element e) {}
	/**
	 * Returns true at once after a good load; otherwise it opens the file again with no case
	 * handling to report why loading failed, and it logs and throws when the path is null, the
	 * file is missing or the read fails.
	 */
	public boolean verify() throws Exception {
		if(isLoadOK){
			return true;
		}else{
			FileInputStream fis = null;
			Properties map = new Properties();
			if(propertiesPath!=null){
				File file = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), propertiesPath);
				file = file.getAbsoluteFile();
				if(file.exists()){
					try{
						fis = new FileInputStream(file);
						map.load(fis);
					}catch(Exception e){
						log.error("File Message Mapping Verification - Unable to load map file "+file+" ("+propertiesPath+")",e);
						throw new Exception("Unable to load map file "+file);
					}finally{
						try{
							if(fis!=null)fis.close();
						}catch(Exception e){}
					}
					return true;
				}else{
					log.error("File Message Mapping Verification - File not found "+file+" ("+propertiesPath+")");
					throw new Exception("Unable to load map file - File is not exists"+file);
				}
			}else{
				log.error("File Message Mapping Verification - file was not supplied ");				
				throw new Exception("File Message Mapping Verification - file was not supplied ");
			}
		}
	}
}
