/*
 * Holds one process-wide ZalmerioEnvironment and passes its variable and table calls on to it. The
 * first getInstance call builds the manager, which reads the EnvManager element from
 * envManager.xml under the ZALMERIO root. It then creates the environment class named by the
 * Environment child, gives it that element and calls its init. reload drops the instance so that
 * the next getInstance repeats all of this. Permission lookups go to the site metadata manager
 * instead, and a static parser splits table references written with colon separators.
 */
package zalmerio.config.env;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioEnvironmentManager {
	
	/**
	 * Path resolved from the ZALMERIO root when this class loads.
	 */
	public static final String ENV_MANAGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/envManager.xml";
	public static final String ENV_MANAGER_TAG = "EnvManager"; 
	public static final String ENV_TAG = "Environment";
	
	private static Logger log = Logger.getLogger(ZalmerioEnvironmentManager.class);
	
	/**
	 * Null until the first getInstance call, and null again after reload.
	 */
	private static ZalmerioEnvironmentManager current = null;
	
	/**
	 * These separate the parts of a table reference. A "." anywhere in the reference changes how
	 * parseEnvironmentVariablesInfo treats the last part.
	 */
	public static final String ENVIRONMENT_VARIABLES_KEY_SEPERATOR_CHAR = ":";
	public static final String ENVIRONMENT_VARIABLES_VALUE_SEPERATOR_CHAR = ".";
	/**
	 * Column names used when a table reference leaves out the value or key column.
	 */
	public static final String DEFAULT_ENVIRONMENT_VARIABLES_COLUMN_KEY = "key";
	public static final String DEFAULT_ENVIRONMENT_VARIABLES_COLUMN_VALUE = "value";
	
	/**
	 * Null when the file could not be read or named no Environment.
	 */
	protected ZalmerioEnvironment zalmerioEnv;
	
	/**
	 * Matches a ${name} reference whose name holds no braces and captures the name; in
	 * "${dir}/logs", group 1 is "dir".
	 */
	public final static Pattern p = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");

	
	/**
	 * The method lock and the inner block lock are on the same class object, so only one instance
	 * is built. The constructor parses the configuration file while holding that lock.
	 */
	public static synchronized ZalmerioEnvironmentManager getInstance() {
		if (current == null) {
			synchronized(ZalmerioEnvironmentManager.class) {
				if (current == null) {
					current = new ZalmerioEnvironmentManager();
				}
			}
		}
		return current;
	}
	
	/**
	 * Only drops the instance. The next getInstance builds a new one, re-reading the file and
	 * re-running the environment's init. Callers that already hold the old manager keep using it.
	 */
	public static synchronized void reload() {
		if (current != null) {
			synchronized(ZalmerioEnvironmentManager.class) {
				if (current != null) {
					current = null;
				}
			}
		}
	}
	
	private ZalmerioEnvironmentManager() {
		init();
	}
	
	/**
	 * Any failure is logged and leaves zalmerioEnv null, after which most methods here throw
	 * NullPointerException; only getEnvParam and the two replace methods check for null.
	 */
	private void init() {
		File file = new File(ENV_MANAGER_FILE);
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(ENV_MANAGER_TAG);
			// With no EnvManager element this is null, and the manager is left without an
			// environment.
			Element elem = (Element) nl.item(0);
			if (elem != null) {
				setConfiguration(elem);
			}
			// init must follow setConfiguration. The database environment, for example, loads its
			// variables through the account chosen there.
			if (zalmerioEnv != null) {
				zalmerioEnv.init();
			}
		} catch (Exception e) {
			log.error("failed to load environment manager from file " + file.getName());
		}
	}
	
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		Element e = XMLUtil.getFirstElementByTagName(elem, ENV_TAG);
		if (e != null) {
			// The Environment element names the implementation class to create; it is cast to
			// ZalmerioEnvironment and then given the same element.
			Object obj = Configurator.createInstance(e);
			// When reached from init, an object of another type throws ClassCastException here,
			// and init's catch logs it.
			zalmerioEnv = (ZalmerioEnvironment) obj;
			if (zalmerioEnv != null) {
				zalmerioEnv.setConfiguration(e);
			}
		}
	}
	
	/**
	 * With no environment the key comes back unchanged, so main prints "${dir}" as is.
	 */
	public String getEnvParam(String key) {
		if (zalmerioEnv == null) {
			return key;
		}
		return zalmerioEnv.getEnvParam(key);
	}
	
	public void clearEnvParams() {
		zalmerioEnv.clearEnvParams();
	}
	
	/**
	 * The overloads without a UserContext pass null for it.
	 */
	public void addEnvParam(String key, String value) {
		addEnvParam(key, value, null);
	}
	
	public void addEnvParam(String key, String value, UserContext uc) {
		zalmerioEnv.addEnvParam(key, value, uc);
	}
	
	public void removeEnvParam(String key) {
		removeEnvParam(key, null);
	}
	
	public void removeEnvParam(String key, UserContext uc) {
		zalmerioEnv.removeEnvParam(key, uc);
	}
	
	public void saveEnvParams() {
		zalmerioEnv.saveEnvironmentVars();
	}
	
	
	public String replaceEnvParamInString(String message, String key) {
		if (zalmerioEnv == null) {
			// With no environment the message is returned unchanged.
			return message;
		}
		return zalmerioEnv.replaceEnvParamInString(message, key);
	}
	
	public String replaceEnvParamsInString (String message) {
		if (zalmerioEnv == null) {
			return message;
		}
		return zalmerioEnv.replaceEnvParamsInString(message);
	}
	
	public Properties getAllEnvParams() {
		return getAllEnvParams(null);
	}
	
	public Properties getAllEnvParams(UserContext uc) {
		return zalmerioEnv.getAllEnvParams(uc);
	}
	
	
	/*
	 * Environment Variables Tables Management
	 */
	public EnvironmentVariablesTable getEnvironmentVariablesTable(String name) {
		return zalmerioEnv.getEnvironmentVariablesTable(name);
	}
	
	public EnvironmentVariablesTable getEnvironmentVariablesTableByDisplayName(String displayName) {
		return zalmerioEnv.getEnvironmentVariablesTableByDisplayName(displayName);
	}
	
	public List<EnvironmentVariablesTable> getEnvironmentVariablesTablesByCategory(String category) {
		return zalmerioEnv.getEnvironmentVariablesTablesByCategory(category);
	}
	
	public String[] getAllEnvironmentVariablesTableNames() {
		return getAllEnvironmentVariablesTableNames(null);
	}
	
	public String[] getAllEnvironmentVariablesTableNames(UserContext userContext) {
		return zalmerioEnv.getAllEnvironmentVariablesTableNames(userContext);
	}
	
	public String[] getEnvironmentVariablesTableColumnNames(String tableName) {
		return zalmerioEnv.getEnvironmentVariablesTableColumnNames(tableName);
	}
	
	public long getEnvironmentVariablesTableLastModified(String tableName) {
		return zalmerioEnv.getEnvironmentVariablesTableLastModified(tableName);
	}
	
	public String[][] getEnvironmentVariablesTableData(String tableName, String[] columnsNames) {
		return zalmerioEnv.getEnvironmentVariablesTableData(tableName, columnsNames);
	}
	
	public List<String> getEnvironmentVariablesTablesCategories() {
		return zalmerioEnv.getEnvironmentVariablesTablesCategories();
	}
	
	public boolean isValidEnvironmentVariablesTableInfo(String tableName, String[] columnsNames) {
		return zalmerioEnv.isValidEnvironmentVariablesTableInfo(tableName, columnsNames);
	}
	
	public EnvironmentVariablesTable[] getAllEnvironmentVariablesTables() {
		return getAllEnvironmentVariablesTables(null);
	}
	
	public EnvironmentVariablesTable[] getAllEnvironmentVariablesTables(UserContext userContext) {
		return zalmerioEnv.getAllEnvironmentVariablesTables(userContext);
	}
	
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable tableToAdd) {
		return addEnvironmentVariablesTable(tableToAdd, null);
	}
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable tableToAdd, UserContext userContext) {
		return zalmerioEnv.addEnvironmentVariablesTable(tableToAdd, userContext);
	}
	
	public boolean removeEnvironmentVariablesTable(String tableName) {
		return removeEnvironmentVariablesTable(tableName, null);
	}
	
	public boolean removeEnvironmentVariablesTable(String tableName, UserContext userContext) {
		return zalmerioEnv.removeEnvironmentVariablesTable(tableName, userContext);
	}
	
	public ModuleMemberPermissions getEnvVarPermissions(String key) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Returns the permissions from metadata of type envVariable for the key, or null when
		// there is no such metadata.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("envVariable", key, true, false);
		if (metaData != null) {
			return metaData.getPermissions();
		}
		return null;
	}
	
	public ModuleMemberPermissions getEnvironmentVariablesTablePermissions(String tableName) {
		// Table permissions come straight from the metadata manager under the
		// environmentVariablesTable type.
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("environmentVariablesTable", 
				tableName, true, false);
	}
	
	/*
	 * The following static method parses environmentVariablesInfo which is a String in the format: "tableName" or
	 * "tableName : mappedColumnName " or "tableName : mappedColumnName : keyColumnName" or "tableName : mappedColumnName : keyColumnName : value" 
	 * and returns a String array with size 4. The first entry will be tableName; the second will be
	 * mappedColumnName (or "value", if wasn't provided in environmentVariablesInfo); the third will be
	 * keyColumnName (or "key" if wasn't provided in environmentVariablesInfo); and the last will be the optional value POST-FILTER
	 */
	public static String[] parseEnvironmentVariablesInfo(String environmentVariablesInfo) {
		// Returns null for null input. It also returns null when no ":" is present after the
		// append step, as in "a.b", because no table name is found.
		String[] result = null;
		String tableName = null;
		String mappedColumnName = null;
		String keyColumnName = null;
		String value = null;
		if (environmentVariablesInfo != null) {
			// Input with no ".", no trailing ":" and fewer than four parts gets a ":" appended so
			// the loop captures the table name; for example "users" becomes "users:".
			if(environmentVariablesInfo.indexOf(ENVIRONMENT_VARIABLES_VALUE_SEPERATOR_CHAR) == -1 
					&& !environmentVariablesInfo.endsWith(ENVIRONMENT_VARIABLES_KEY_SEPERATOR_CHAR)
					&& environmentVariablesInfo.split(Pattern.quote(ENVIRONMENT_VARIABLES_KEY_SEPERATOR_CHAR), -1).length < 4) {
				environmentVariablesInfo = environmentVariablesInfo + ENVIRONMENT_VARIABLES_KEY_SEPERATOR_CHAR;					
			}
			String parsedInfo = environmentVariablesInfo;
			int index;
			// Each ":" ends one part, and the first three parts fill table, mapped column and key
			// column in that order. Further parts are dropped, so "a:b:c:d:e" gives the value "e"
			// and loses "d".
			while((index = parsedInfo.indexOf(ENVIRONMENT_VARIABLES_KEY_SEPERATOR_CHAR)) != -1) {
				String str = parsedInfo.substring(0, index);
				if(tableName == null) {
					tableName = str;
				} else if(mappedColumnName == null) {
					mappedColumnName = str;
				} else if(keyColumnName == null) {
					keyColumnName = str;
				}				
				parsedInfo = parsedInfo.substring(index+1);
			}
			if(tableName != null) {
				// Whatever follows the last ":" becomes the value, possibly empty.
				// "users:name:id:bob" gives {users, name, id, bob}, while "users:a.b" skips the
				// append and gives {users, value, key, a.b}.
				value = parsedInfo;
				if(mappedColumnName == null) {
					// "users:name" was turned into "users:name:" above, so it yields {users, name,
					// key, ""}. An empty input becomes ":" and yields {"", value, key, ""}.
					mappedColumnName = DEFAULT_ENVIRONMENT_VARIABLES_COLUMN_VALUE;
				}
				if(keyColumnName == null) {
					keyColumnName = DEFAULT_ENVIRONMENT_VARIABLES_COLUMN_KEY;
				}
				result = new String[] {tableName, mappedColumnName, keyColumnName, value};
			}
		}
		return result;
	}
	
	/**
	 * Command-line check: builds the manager from the configuration file, prints the value
	 * resolved for "${dir}" and ends the JVM with status 0.
	 */
	public static void main(String args[]) {
		System.out.println("start");
		
		ZalmerioEnvironmentManager mgr = getInstance();
		
		String value = mgr.getEnvParam("${dir}");
		System.out.println(value);
		System.out.println("end");
		
		System.exit(0);
	}
	
}
