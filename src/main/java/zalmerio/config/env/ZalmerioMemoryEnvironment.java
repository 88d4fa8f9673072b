/*
 * Resolves environment parameters from CSV tables and keeps those tables on disk. The system
 * folder is loaded first into a name-keyed map. Once per JVM, the legacy properties file is folded
 * into a user "General" table. The user folder is then merged on top, with user rows updating or
 * extending system tables of the same name. Lookups go through replaceEnvParamsInString, which
 * caches results per message, and then through getEnvironmentVariableValue0. That method tries the
 * General key/value table, then a colon-separated table:column:keyColumn:value form, then JVM
 * system properties. checkForChanged reloads everything when the user folder changes and clears
 * the cache. Saves write a temporary file under a per-file monitor, plus a lock file in cluster
 * mode, and then replace the CSV.
 */
package zalmerio.config.env;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Owns three pieces of shared state: the table map, the legacy envVariables properties and the
 * message cache. All three are filled or reset by loadEnvironmentVariablesTables, which the
 * constructor runs.
 */
public class ZalmerioMemoryEnvironment implements ZalmerioEnvironment {
	private static Logger log = Logger.getLogger(ZalmerioMemoryEnvironment.class);
	
	// environment variables tables
	public static final String ENVIRONMENT_TABLES_FOLDER = Configuration.ZALMERIO_ROOT_PATH + "conf/environmentTables/";
	/**
	 * Tables here are loaded first and define the base rows; rows marked system here are the ones
	 * a later save of the same table skips when they are unchanged.
	 */
	public static final String ENVIRONMENT_TABLES_FOLDER_SYSTEM = ENVIRONMENT_TABLES_FOLDER + "system";
	/**
	 * Loaded after the system folder and merged into it. Every save and every lock file goes into
	 * this folder, even for a table first loaded from the system folder.
	 */
	public static final String ENVIRONMENT_TABLES_FOLDER_USER = ENVIRONMENT_TABLES_FOLDER + "user";
	public static final String ENVIRONMENT_TABLES_FILE_TYPE_CSV = ".csv";
	/**
	 * Suffix of the scratch file that saveEnvironmentVariablesTable fills before it replaces the
	 * real CSV.
	 */
	public static final String ENVIRONMENT_TABLES_FILE_TYPE_TMP = ".tmp";
	/**
	 * Table map keys are lowercased file base names, so this table is stored and found as
	 * "general".
	 */
	public static final String DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME = "General";
	
	// environment variables properties
	
	public static final String ENV_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/environment.properties";
	/**
	 * Matches a '[' followed by one or more characters other than ']' and then a ']', for example
	 * "[abc]". Only the recursive single-parameter replacement uses it.
	 */
	public static Pattern envVarPattern = Pattern.compile("\\[[^\\]]+\\]");
	/**
	 * Filled from ENV_FILE by loadEnvironmentVars. It is read by getAllEnvParams and the legacy
	 * migration and changed by clearEnvParams and removeEnvParam. getEnvironmentVariableValue0
	 * never reads it.
	 */
	protected java.util.Properties envVariables;
	
	// environment variables in tables
	
	protected HashMap<String, EnvironmentVariablesTable> environmentVariablesTables;
	/**
	 * Total time a cluster save keeps retrying the lock file; it is shown in whole seconds in the
	 * timeout log.
	 */
	public static final int SAVE_LOCK_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("environmentTables.locking.saveLockTimeout", 10000); // default 10 seconds lock timeout when saving tables
	/**
	 * Pause between lock attempts; with both defaults, a save makes about 10000 / 100 = 100
	 * retries before giving up.
	 */
	public static final int SAVE_RETRY_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("environmentTables.locking.saveRetryInterval", 100); // default 100 millis
	/**
	 * A value of zero or less leaves cacheMessages null, so every replacement is computed afresh.
	 */
	public long MAX_CACHE_ELEMENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("environmentTables.cache.maxElements", 100000); // maximum number of strings in cache
	/**
	 * When true, replaceEnvParamsInString0 runs again on its own output while that output still
	 * changes and still holds "${".
	 */
	public boolean REPLACE_RECURSIVE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("environmentTables.replaceRecursive", false); // if true then [param1] will replace [param2] and so on if needed.
	/**
	 * Maps each target CSV file to a monitor object. The map itself is guarded by synchronizing on
	 * it, and each entry serializes saves of one file within this JVM.
	 */
	protected HashMap<File, Object> environmentVariablesTablesLocks = new HashMap<File, Object>();
	/**
	 * Watches the user folder only, so edits in the system folder are not picked up by
	 * checkForChanged.
	 */
	protected FileWatcher folderChange = new FileWatcher(ENVIRONMENT_TABLES_FOLDER_USER);
	/**
	 * Static, so only the first load in the JVM runs createDefaultEnvironmentVariablesTable; later
	 * instances and reloads skip the migration.
	 */
	private static boolean checkedForUpgrade = false;
	 
	/**
	 * Keyed by the raw input message. loadEnvironmentVariablesTables empties it after each reload
	 * so stale values are not returned.
	 */
	protected Cache<String, String> cacheMessages = null; // placing cache for message to improve performance.
	
	/**
	 * Builds the cache before loading the tables. The loader null-checks the cache, so the load
	 * also works when caching is disabled.
	 */
	public ZalmerioMemoryEnvironment() {
		if(MAX_CACHE_ELEMENTS > 0)
			cacheMessages= CacheBuilder.newBuilder().maximumSize(MAX_CACHE_ELEMENTS).build();

		folderChange.setDefaultCheckForChangePeriod(); // use the default check-for-change period.
		// Populates the table map; without this call, environmentVariablesTables stays null and
		// every table lookup would fail.
		loadEnvironmentVariablesTables();
	}
	
	@Override
	public String getEnvParam(String key) {
		// Accepts either a wrapped expression or a bare key; getEnvironmentVariableValue strips
		// the wrapper when the whole key matches the manager's pattern.
		return getEnvironmentVariableValue(key);
	}
	
	/**
	 * replaces all environment parameter expressions that occur in the message with
	 * the parameters' actual values, caching the result per message.
	 */
	@Override
	public String replaceEnvParamsInString(String message) {
		// Null or empty input is returned as is and never enters the cache.
		if(StringUtil.isEmpty(message))
			return message;
		// A cache hit returns without calling checkForChanged, so a folder change is noticed only
		// when some other call runs that check.
		String result = cacheMessages == null ? null : cacheMessages.getIfPresent(message);
		if(result != null)
			return result;
		// Only a miss reaches the parser; its result, even if unchanged from the input, is stored
		// under the original message.
		result = replaceEnvParamsInString0(message);
		if(cacheMessages != null)
			cacheMessages.put(message, result);
		return result;
	}
	
	/**
	 * Scans the original message for every match of the manager's pattern and substitutes each
	 * matched text in turn. Each substitution is non-recursive, so a value holding another
	 * expression is only expanded by the optional second pass.
	 */
	public String replaceEnvParamsInString0(String message) {
		this.checkForChanged();
		Matcher m = ZalmerioEnvironmentManager.p.matcher(message);
		// The returned instance is unused; the call only makes sure the manager is created before
		// any lookup.
		ZalmerioEnvironmentManager.getInstance(); // set env params.
		String result = message;
		while (m.find()) {
			String g = m.group();
			// The whole matched text, wrapper included, is the key. For
			// "${General:value:key:a.a.a}" the lookup strips the wrapper and searches the General
			// table.
			result = replaceEnvParamInString(result, g, false);
		}
		// The equality checks stop the recursion once a pass changes nothing. For example, if A
		// resolves to "${B}", the first pass yields "${B}" and the second resolves B.
		if(REPLACE_RECURSIVE && result != null && result != message && result.contains("${") && !result.equals(message)) {
			result = replaceEnvParamsInString0(result);
		}
		return result;
	}

	@Override
	public String replaceEnvParamInString(String message, String key) {
		return replaceEnvParamInString(message, key, true);
	}
	
	/**
	 * Looks the key up first, then applies the column-prefix skip, then falls back to a system
	 * property named by the key as given, and finally to the empty string. The result is
	 * substituted into the message through ZalmerioUtil.replaceAll.
	 */
	protected String replaceEnvParamInString(String message, String key, boolean recursive) {
		// The lookup runs before the skip test, so checkForChanged and the table search happen
		// even for keys that end up not replaced.
		String value = this.getEnvironmentVariableValue(key);
		if(isShouldNotReplaceParam(key)) {
			return message;
		}
		if (value == null)
			value = System.getProperty(key);
		if(value == null)
			value = ""; // none found, so we define an empty string and we look for other env to replace it to.
	
		if (value != null)
			message = ZalmerioUtil.replaceAll(message, key, value);
	
		// Only the public two-argument overload passes recursive=true. Each bracketed "[...]"
		// found in the new message is resolved through that same overload, so nested brackets are
		// expanded repeatedly.
		if(message != null && recursive) {
			Matcher m = envVarPattern.matcher(message); // look for other
			// params inside the current param.
			while (m.find()) {
				String g = m.group();
				message = this.replaceEnvParamInString(message, g); // each param
				// should be replaced at most once within a string.
			}
		}
		return message;
	}
	/*
	 * update to skip replace of value when it is column value. (start with prefix of column at SearchLinkHelper.COLUMN_PREFIX)
	 */
	private boolean isShouldNotReplaceParam(String key) {
		boolean shouldNotReplaceParam = false;
		try {
			if(key == null || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("environmentTables.shouldSkipReplaceWithColumnPrefix", true)) {
				return shouldNotReplaceParam;
			}
			// Only the first colon counts; for "T:x:y" the tested text is "x:y".
			int index = key.indexOf(":");
			shouldNotReplaceParam = index < 0 ? false : (key.length() < index ? false : key.substring(index + 1).startsWith(SearchLinkHelper.COLUMN_PREFIX));
		} catch(Exception e) {
			shouldNotReplaceParam = false;
		}
		return shouldNotReplaceParam;
	}
	
	@Override
	public void clearEnvParams() {
		// Affects getAllEnvParams and a later saveEnvironmentVars; the tables, which serve
		// lookups, are untouched.
		this.envVariables.clear();
	}
	
	@Override
	public void addEnvParam(String key, String value) {
		this.addEnvParam(key, value, null);
	}
	
	@Override
	public synchronized void addEnvParam(String key, String value, UserContext userContext) {
		if(key == null || key.length() == 0)
			return;
		// Reloads first when the user folder changed, so the row is added to current data and not
		// to a map that a reload would then replace.
		checkForChanged();
		EnvironmentVariablesTable defaultTable = this.getEnvironmentVariablesTable(DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME);
		if(defaultTable == null) {
			// Runs the legacy migration, which writes a General table only when a General table is
			// already loaded, the properties are non-empty and no user General.csv exists. If the
			// second lookup still finds nothing, the call does nothing.
			createDefaultEnvironmentVariablesTable();
			defaultTable = this.getEnvironmentVariablesTable(DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME);
		}
		if(defaultTable != null) {
			EnvironmentVariablesTableRow row = new EnvironmentVariablesTableRow();
			String[] values = new String[] {key,value};
			row.setValues(values);
			// Added as a non-system row, so its key is not recorded in systemKeys and a later save
			// of the table writes it out.
			defaultTable.addRow(row, false);
			this.saveEnvironmentVariablesTable(defaultTable);
		}
	}
	
	@Override
	public void removeEnvParam(String key) {
		this.removeEnvParam(key, null);
	}
	
	@Override
	public void removeEnvParam(String key, UserContext userContext) {
		// Removes the key from the legacy properties and the object meta data only; a row for the
		// key in the General table is left in place, so getEnvParam can still return it.
		if (key != null) {
			envVariables.remove(key);
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("envVariable", key, userContext, true);
		}
	}
	
	/**
	 * Reads the legacy properties file at ENV_FILE.
	 */
	public void loadEnvironmentVars() {
			loadEnvironmentVars(new File(ENV_FILE));
	}
	
	public void loadEnvironmentVars(File file) {
		// A fresh Properties object is installed before reading, so a missing or unreadable file
		// leaves envVariables empty rather than keeping old values.
		envVariables=new java.util.Properties();
		if(file != null && file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				envVariables.load(fis);
			}
			catch(Exception e) {
				log.error("failed to load meta data mapping from file "+file.getName());
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch(Exception e) {
						log.error("failed to close file "+file.getName());
					}
				}
			}
		}
	}
	
	@Override
	public void saveEnvironmentVars() {
		saveEnvironmentVars(new File(ENV_FILE));
	}

	/**
	 * Writes envVariables with Properties.store, overwriting the file directly. Failures are only
	 * logged, and callers get no result.
	 */
	public void saveEnvironmentVars(File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			envVariables.store(fos, "Zalmerio environment variables");
		}
		catch(Exception e) {
			log.error("failed to save environments to file "+file.getName(),e);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(Exception e) {
					log.error("failed to save environments to file "+file.getName(),e);
				}
			}
		}
	}
	
	@Override
	public Properties getAllEnvParams() {
		return getAllEnvParams(null);
	}
	
	@Override
	public Properties getAllEnvParams(UserContext userContext) {
		this.checkForChanged();
		
		try {
			if(userContext == null) {
				return (Properties) this.envVariables.clone();
			}
			else {
				if(this.envVariables == null)
					return null;
				
				Iterator it = this.envVariables.keySet().iterator();
				Properties result = new Properties();
				String key = null;
				String value = null;
				while(it.hasNext()) {
					key = (String) it.next();
					if(userContext.isEnvVariableVisible(key)) {
						value = this.envVariables.getProperty(key);
						result.put(key, value);						
					}
				}
				return result;
			}
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public void init() {
	}

	@Override
	public void setConfiguration(Element elem) {
	}

	@Override
	public Element getConfiguration(Document doc) {
		return null;
	}

	/**
	 * Synchronized, so two callers that see a change at the same time do not rebuild the table map
	 * concurrently; a detected change triggers a full reload of both folders.
	 */
	protected synchronized void checkForChanged() {
		if(folderChange.isFileChanged(true)) {
			loadEnvironmentVariablesTables();
		}		
	}

	/**
	 * The order matters. The system load creates a new map, the one-time migration then sees the
	 * system General table, the user folder is merged over the result, and the cache is emptied
	 * last. Loading the user folder first would be discarded by the system load.
	 */
	public void loadEnvironmentVariablesTables() {
			loadEnvironmentVariablesTables(new File(ENVIRONMENT_TABLES_FOLDER_SYSTEM), true);
			if(!checkedForUpgrade)
			{
				//UPDATE FORMAT AND RUN ONLY ONCE FOR UPDATED SCHEMA.
				createDefaultEnvironmentVariablesTable();
				checkedForUpgrade=true;
			}
			loadEnvironmentVariablesTables(new File(ENVIRONMENT_TABLES_FOLDER_USER), false);
			if(cacheMessages != null) // reset cache since the values might have changed.
				cacheMessages.invalidateAll();
	}
	
	/**
	 * With system=true the map is replaced by a new empty one; with system=false the folder is
	 * merged into the existing map. Only files ending in ".csv" are read, and a file that fails to
	 * parse is skipped.
	 */
	public void loadEnvironmentVariablesTables(File folder, boolean system) {
		if(system) {
			environmentVariablesTables = new HashMap<String, EnvironmentVariablesTable>();
		}
		if(folder != null && folder.exists()) {
			File[] environmentVariablesFiles = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().endsWith(ENVIRONMENT_TABLES_FILE_TYPE_CSV);
				}
			});
			if(environmentVariablesFiles != null && environmentVariablesFiles.length > 0) {
				for(int i=0; i<environmentVariablesFiles.length; i++) {
					File environmentVariablesFile = environmentVariablesFiles[i];
					EnvironmentVariablesTable table = loadEnvironmentVariablesTable(environmentVariablesFile, system);
					if(table != null) {
						// Tables are keyed by the lowercased file base name, so "Shifts.csv" and
						// "shifts.csv" in the two folders merge into one entry.
						String tableKey = table.name.toLowerCase();
						if(system)
							environmentVariablesTables.put(tableKey, table);
						else {
							// A user table with no system counterpart is stored as it is.
							// Otherwise each user row with a matching key overwrites the system
							// row's values in place, and new keys are appended as non-system rows.
							// getRows returns copies, so the system table receives copies rather
							// than the user table's own row objects.
							EnvironmentVariablesTable systemTable = environmentVariablesTables.get(tableKey);
							if(systemTable == null)
								environmentVariablesTables.put(tableKey, table);
							else {
								List<EnvironmentVariablesTableRow> rows = table.getRows();
								if(rows != null) {
									for(int j=0; j<rows.size(); j++) {
										EnvironmentVariablesTableRow row = rows.get(j);
										if(systemTable.isRowExists(row))
											systemTable.updateRow(row);
										else
											systemTable.addRow(row, system);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the file twice. initTableProperties parses the first line as a '#' property line, and
	 * CSVReader always skips that first line, so the first CSV record becomes the header and the
	 * rest become rows. Any Throwable yields null.
	 */
	public EnvironmentVariablesTable loadEnvironmentVariablesTable(File file, boolean system) {
		EnvironmentVariablesTable table = new EnvironmentVariablesTable();
		table.setSystem(system);
		CSVReader reader = null;
		try {
			// read table properties from header
			boolean foundDisplayName = initTableProperties(file, table);

			// read table
			reader = new CSVReader(new FileReader(file), ',', '\"', '\\', 1);
			// The name is the file name up to its last dot, for example "my Table.csv" gives "my
			// Table"; a name whose only dot is at position 0 is kept whole.
			String tableName = file.getName();
			int index = tableName.lastIndexOf(".");
			if(index > 0)
				tableName = tableName.substring(0, index);
			table.name = tableName;
			// Without a name property in the header line, the display name falls back to the
			// file-based name.
			if(!foundDisplayName)
				table.displayName = tableName;
			List<String[]> rows = reader.readAll();
			for(int i=0; i<rows.size(); i++) {
				EnvironmentVariablesTableRow row = new EnvironmentVariablesTableRow();
				row.values = rows.get(i);
				row.system = system;
				// The first record replaces the default key/value header. Each column name is
				// trimmed and lowercased into columnNameToIndex, so later column lookups ignore
				// case and surrounding spaces.
				if(i == 0) {
					table.headerRow = row;
					for(int j=0; j<row.values.length; j++)
						table.setColumnIndex(row.values[j].trim(), j);
				} else
					table.addRow(row, system);
			}
			// Only a fully read table gets its file set; getEnvironmentVariablesTableLastModified
			// and removeEnvironmentVariablesTable rely on it.
			table.file = file;
		}
		catch(Throwable t) {
			log.error("Failed to get contents of environment variables file "+file.getAbsolutePath(), t);
			table = null;
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException ex) {
					// ignore
				}
			}
		}
		return table;
	}
	/**
	 * Parses a first line such as "#name:ShiftsPROP_SEPcategory:OpsPROP_SEPkeyColumnsIndices:0,1"
	 * into displayName, category, description and keyColumnsIndices. It returns whether a
	 * non-blank name was found. A first line without '#' sets nothing.
	 */
	private boolean initTableProperties(File file, EnvironmentVariablesTable table) throws Exception {
		boolean foundDisplayName = false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			if(line != null && line.startsWith("#")) { // read header comment.
				line = line.substring(1); // remove '#'
				String[] tmp = line.split(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_SEPARATOR); // split by property separator
				if(tmp != null) {
					for(int i=0; i<tmp.length; i++) {
						String entry = tmp[i];
						String[] parts = entry.split(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR);
						// Each entry must split into exactly two parts, so "description:a:b"
						// (three parts) and "name:" (one part) are ignored and the defaults stay.
						if(parts != null && parts.length == 2) {
							String key = parts[0].trim();
							String value = parts[1].trim();
							if(key.equalsIgnoreCase(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_NAME) && value.trim().length() > 0) {
								table.displayName = value.trim();
								foundDisplayName = true;
							} else if(key.equalsIgnoreCase(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_CATEGORY) && value.trim().length() > 0) {
								table.category = value.trim();
							} else if(key.equalsIgnoreCase(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_DESCRIPTION) && value.trim().length() > 0) {
								table.description = value.trim();
							} else if(key.equalsIgnoreCase(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_KEY_COLUMNS_INDICES) && value.trim().length() > 0) {
								String keyColumnsIndicesStr = value.trim();
								try {
									// The indices are parsed without trimming: "0,1" gives {0,1},
									// while "0, 1" fails on " 1" and the catch keeps the default
									// {0}.
									String[] keyColumnsIndicesStrArr = keyColumnsIndicesStr.split(",");
									int[] keyColumnsIndicesArr = new int[keyColumnsIndicesStrArr.length];
									for(int j=0; j<keyColumnsIndicesArr.length; j++) {
										keyColumnsIndicesArr[j] = Integer.parseInt(keyColumnsIndicesStrArr[j]);
									}
									table.keyColumnsIndices = keyColumnsIndicesArr;
								} catch(Exception e) {
									// ignore
								}
							}
						}
					}
				}
			}
			// Closes on the normal path and clears the reference so the finally block does not
			// close the reader a second time; an exception is rethrown to the caller.
			br.close();
			br = null;
		} catch(Exception e) {
			throw e;
		}finally {
			if(br != null) {
				try {
					br.close();
				} catch(IOException ex) {
					// ignore
				}
			}
		}
		return foundDisplayName;
	}
	
	/**
	 * Writes the table to the user folder in the order tmp file, delete target, rename. The target
	 * file is not rewritten in place. Returns true only when the rename succeeds; write errors are
	 * logged and the save reports false without touching the target file.
	 */
	public boolean saveEnvironmentVariablesTable(EnvironmentVariablesTable table) {
		// Returns true only if every step succeeds: the user folder exists or is created, any
		// stale tmp file is deleted, the write completes, the old CSV is deleted if present, and
		// the rename succeeds.
		boolean saved = false;
		if(table != null) {
			File userFolder = new File(ENVIRONMENT_TABLES_FOLDER_USER);
			if(!userFolder.exists()) {
				if(!userFolder.mkdirs()) {
					log.error("Cannot save environment variables table "+table.getDisplayName()+" ("+table.getName()+") because the folder ("+userFolder.getAbsolutePath()+") cannot be created");
					return false;
				}
			}
			// A leftover tmp file from an earlier run must be removed first; if it cannot be
			// deleted, the save stops before taking any lock.
			File tmpFile = new File(userFolder, table.getName()+ENVIRONMENT_TABLES_FILE_TYPE_TMP);
			if(tmpFile.exists()) {
				boolean deleted = false;
				try {
					deleted = FileUtil.deleteFile(tmpFile);
				} catch (IOException e) {
					// ignore
				}
				if(!deleted) {
					log.error("Cannot save environment variables table "+table.getDisplayName()+" ("+table.getName()+") because the existing table temporary file ("+tmpFile.getAbsolutePath()+") cannot be deleted");
					return false;
				}
			}
			File file = new File(ENVIRONMENT_TABLES_FOLDER_USER, table.getName()+ ENVIRONMENT_TABLES_FILE_TYPE_CSV);
			boolean isSystem = table.isSystem();
			ZalmerioFileLock zalmerioFileLock = null;
			Object lock = null;
			// Gets or creates the monitor for this target file under the map's own lock, so two
			// threads saving the same table share one monitor.
			synchronized(environmentVariablesTablesLocks) {
				lock = environmentVariablesTablesLocks.get(file);
				if (lock == null) {
					lock = new Object();
					environmentVariablesTablesLocks.put(file, lock);
				}
			}

			synchronized (lock) {
				CSVWriter writer = null;
				PrintWriter pw = null;
				try {
					if(Configuration.getInstance().isCluster()) {
						// Taken inside the try block, so a lock timeout exception is logged and
						// turns into a false result; the finally block then releases a null lock,
						// which is a no-op.
						zalmerioFileLock = lockEnvironmentVariablesTable("save environment variables table "+table.getDisplayName()+"("+table.getName()+")", table.getName());
					}
					pw = new PrintWriter(tmpFile); // save header in file
					writer = new CSVWriter(pw,',','\"','\\');
					// Builds the property line that initTableProperties parses back. Entries are
					// joined by PROP_SEP and keys are split from values by ':', giving for example
					// "#name:ShiftsPROP_SEPcategory:GeneralPROP_SEPkeyColumnsIndices:0". The
					// description entry is written only when it is non-blank.
					StringBuffer commentLine = new StringBuffer();
					commentLine.append("#");
					// add name
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_NAME);
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR);
					commentLine.append(table.getDisplayName());
					
					// add description
					if(table.getDescription() != null && table.getDescription().trim().length() > 0) {
						commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_SEPARATOR);
						commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_DESCRIPTION);
						commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR);
						commentLine.append(table.getDescription());
					}
					
					// add category
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_SEPARATOR);
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_CATEGORY);
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR);
					commentLine.append(table.getCategory());
					
					// add keyColumnsIndices
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_SEPARATOR);
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_PROPERTY_KEY_COLUMNS_INDICES);
					commentLine.append(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR);
					int[] keyColumnsIndices = table.getKeyColumnsIndices();
					// Joins the indices with commas, so {0,2} is written as "0,2", which is the
					// form the loader splits and parses.
					for(int i=0; i<keyColumnsIndices.length; i++) {
						if(i > 0)
							commentLine.append(",");
						commentLine.append(keyColumnsIndices[i]);
					}
					
					// The property line goes straight to the PrintWriter and is flushed before the
					// CSVWriter writes, so it stays the first line of the file.
					pw.println(commentLine.toString());
					pw.flush();
					// write header row
					if(table.getHeaderRow() != null) {
						String[] header = table.getHeaderRow().getValues();
						if(header != null) {
							writer.writeNext(header);
							writer.flush();
						}
					}
					// write table rows
					List<EnvironmentVariablesTableRow> rows = table.getRows();
					if(rows != null) {
						// For a table flagged system, a row is skipped when the in-memory table of
						// the same name has a system row with the same key and identical values.
						// For example, an untouched system row {a,1} is not copied to the user
						// file, while a change to {a,2} is written. Non-system tables write every
						// row.
						EnvironmentVariablesTable existingTable = getEnvironmentVariablesTable(table.getName());
						for(int i=0; i<rows.size(); i++) {
							EnvironmentVariablesTableRow row = rows.get(i);
							if(isSystem && existingTable != null && existingTable.isRowExists(row, false)) {
								String rowKey = row.getKey(keyColumnsIndices);
								EnvironmentVariablesTableRow existingRow = existingTable.getRowByKey(rowKey);
								if(existingRow != null && existingRow.system) { // don't override system rows (if exists)!
									continue;
								}
							}
							String[] values = row.getValues();
							writer.writeNext(values);
						}
						writer.flush();
					}
					// Points the table at the user file before the rename, so it is set even if
					// the later delete or rename fails.
					table.file = file;
				} catch (Exception e) {
					log.error(
							"Failed to save environment variables table " + table.getDisplayName() + " (" + table.getName() + ")",
							e);
					// Returning here still runs the finally block, which closes both writers and
					// releases any cluster lock.
					return false;
				} finally {
					if (pw != null) {
						pw.close();
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							// ignore
						}
					}
					if (Configuration.getInstance().isCluster()) {
						releaseLockEnvironmentVariablesTable(zalmerioFileLock);
					}
				}
			// per-file lock objects stay in the map; it holds one entry per saved table
			// The old file is deleted before the rename; if that fails the tmp file stays and the
			// save reports false.
			if(file.exists()) {
				boolean deleted = false;
				try {
					deleted = FileUtil.deleteFile(file);
				} catch (IOException e) {
					// ignore
				}
				if(!deleted) {
					log.error("Cannot save environment variables table "+table.getDisplayName()+" ("+table.getName()+") because the existing table file ("+file.getAbsolutePath()+") cannot be deleted");
					return false;
				}
			}
			// On a failed rename the tmp file is left in the user folder; the next save deletes it
			// before writing.
			if(FileUtil.rename(tmpFile, file))
				saved = true;
			else {
				log.error("Cannot save environment variables table "+table.getDisplayName()+" ("+table.getName()+") because the temporary file ("+tmpFile.getAbsolutePath()+") cannot be renamed to ("+file.getAbsolutePath()+")");
			}
			}
		}
		return saved;
	}
	
	/**
	 * The lock file path is the user folder constant followed by the table name and ".lock". After
	 * a failed first attempt the lock is released and retried every SAVE_RETRY_INTERVAL ms until
	 * SAVE_LOCK_TIMEOUT passes, and then an exception is thrown. The timeout log uses integer
	 * seconds: 10000 shows as 10 and 1500 as 1.
	 */
	private ZalmerioFileLock lockEnvironmentVariablesTable(String action, String tableName) throws Exception {
		ZalmerioFileLock zalmerioFileLock = null;
		String lockFile = ENVIRONMENT_TABLES_FOLDER_USER + tableName + ".lock";
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		boolean lockFileCreated = zalmerioFileLock.createFileLock();
		if (!lockFileCreated) {
			zalmerioFileLock.releaseFileLock();
			long start = System.currentTimeMillis();
			while (!lockFileCreated
					&& (System.currentTimeMillis() - start) < SAVE_LOCK_TIMEOUT) {
				Thread.sleep(SAVE_RETRY_INTERVAL);
				lockFileCreated = zalmerioFileLock.createFileLock();
			}
			if (!lockFileCreated) {
				log.error("Failed to lock environment variables table for action "+action+" -  save timeout ("
								+ (SAVE_LOCK_TIMEOUT / 1000) + " seconds) exceeded");
				throw new Exception("Verifier lock timeout");
			}
		}
		return zalmerioFileLock;
	}
	
	/**
	 * Releases the lock and then deletes its file so the next node's createFileLock can succeed; a
	 * failed delete is only logged.
	 */
	private void releaseLockEnvironmentVariablesTable(ZalmerioFileLock zalmerioFileLock) {
		if (zalmerioFileLock != null) {
			zalmerioFileLock.releaseFileLock();
			File f = new File(zalmerioFileLock.getFileName());
			if (!f.delete())
				log.error("failed to delete lock file " + f.getAbsolutePath());
		}
	}
	
	/**
	 * When the whole key matches the manager's pattern, group(1) becomes the key, which is how
	 * "${General:value:key:a.a.a}" turns into "General:value:key:a.a.a". Any other key, such as a
	 * bracketed "[x]", is passed on unchanged.
	 */
	public String getEnvironmentVariableValue(String key) {
		this.checkForChanged();
		Matcher m = ZalmerioEnvironmentManager.p.matcher(key);
		try {
		if (m.matches()) {
			key = m.group(1);
		}
		} catch(Exception e) {
			// ignore
		}
		return getEnvironmentVariableValue0(key);
	}
	
	/**
	 * Tries three sources in order. First it looks for a row in the General table whose "key"
	 * column equals the whole key and takes its "value" column. Next it treats the key as
	 * colon-separated tokens naming a table, a mapped column and a key column, with the text after
	 * the last colon as the value sought. Last it reads the system property of the same name.
	 */
	protected String getEnvironmentVariableValue0(String key) {
		String result = null;
		EnvironmentVariablesTable table = getEnvironmentVariablesTable(DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME);
		if(table != null) {
			result = table.getEnvironmentVariableValue("value", "key", key);
		}
		if(result == null) {
			String tableName = null;
			String mappedColumnName = null;
			String keyColumnName = null;
			String value = null;
			
			String parsedKey = key;
			int index = -1;
			String token = null;
			// Only the first three tokens are kept; later ones are dropped. "my Table:C:a:21"
			// gives table "my Table", column C and key column a, with value "21". "T:c:k:x:v"
			// drops "x" and looks up "v".
			while((index = parsedKey.indexOf(EnvironmentVariablesTable.ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR)) != -1) {
				token = parsedKey.substring(0, index);
				if(tableName == null)
					tableName = token;
				else if(mappedColumnName == null)
					mappedColumnName = token;
				else if(keyColumnName == null)
					keyColumnName = token;
				parsedKey = parsedKey.substring(index+1);
			}
			if(tableName != null) {
				value = parsedKey;
				table = getEnvironmentVariablesTable(tableName);
				if(table != null) {
					// Missing column names default to the General layout, so "T:x" returns column
					// "value" of the row whose "key" column equals "x" in table T.
					if(mappedColumnName == null)
						mappedColumnName = "value";
					if(keyColumnName == null)
						keyColumnName = "key";
					result = table.getEnvironmentVariableValue(mappedColumnName, keyColumnName, value);
				}
			}
		}
		if (result == null) {
			result = System.getProperty(key); // did not find looked in system
			// properties
		}
		return result;
	}
	
	/**
	 * Migrates the legacy properties into a user General.csv. It runs only when the properties are
	 * non-empty, no user General.csv exists and a General table is already loaded. It clones that
	 * table, appends one non-system row per property sorted by key ignoring case (b=2 and A=1 give
	 * [A,1] then [b,2]), and saves the clone through addEnvironmentVariablesTable.
	 */
	private void createDefaultEnvironmentVariablesTable() {
		// read environment properties file (environment.properties)
		loadEnvironmentVars();
		Properties oldProperties = getAllEnvParams();
		if(oldProperties != null && oldProperties.size() > 0) {
			File folder = new File(ENVIRONMENT_TABLES_FOLDER_USER);
			if(!folder.exists()) {
				if(!folder.mkdirs()) {
					log.error("Cannot create user folder "+folder.getAbsolutePath());
					return;
				}
			}
			File file = new File(folder, DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME+ENVIRONMENT_TABLES_FILE_TYPE_CSV);
			if(!file.exists()) {
				EnvironmentVariablesTable table = getEnvironmentVariablesTable(DEFAULT_ENVIRONMENT_TABLES_TABLE_NAME);
				if(table != null) {
					try {
						// The clone keeps the loaded table's system flag and system rows, so the
						// save below skips those unchanged system rows and writes only the
						// migrated ones.
						table = (EnvironmentVariablesTable) table.clone();
						// sort
						String[][] rowsValues = new String[oldProperties.size()][2];
						int index = 0;
						for(Iterator it = oldProperties.entrySet().iterator(); it.hasNext(); ) {
							Object o = it.next();
							String[] rowValues = new String[] {(String)((Map.Entry)o).getKey(),(String)((Map.Entry)o).getValue()};
							rowsValues[index++] = rowValues;
						}
						java.util.Arrays.sort(rowsValues, new Comparator<String[]>() {
							public int compare(String[] first, String[] second) {
								return first[0].compareToIgnoreCase(second[0]);
							}
						});
						for(int i=0; i<rowsValues.length; i++) {
							String[] rowValues = rowsValues[i];
							EnvironmentVariablesTableRow row = new EnvironmentVariablesTableRow();
							row.setValues(rowValues);
							table.addRow(row, false);
						}
						// save
						addEnvironmentVariablesTable(table);
					} catch (CloneNotSupportedException e) {
						log.error("Failed to create default environment variables table", e);
					}
				}
			}
		}
	}
	
	@Override
	public EnvironmentVariablesTable getEnvironmentVariablesTable(String tableName) {
		if(tableName != null) {
			EnvironmentVariablesTable table = environmentVariablesTables.get(tableName.toLowerCase());
			if(table == null) { // try by display name 
				table = getEnvironmentVariablesTableByDisplayName(tableName);
			}
			return table;
		}
		return null;
	}
	
	@Override
	public EnvironmentVariablesTable getEnvironmentVariablesTableByDisplayName(String displayName) {
		if(displayName != null) {
			Iterator<EnvironmentVariablesTable> it = environmentVariablesTables.values().iterator();
			while(it.hasNext()) {
				EnvironmentVariablesTable table = it.next();
				if(table.getDisplayName() != null && displayName.toLowerCase().equals(table.getDisplayName().toLowerCase()))
					return table;
			}
		}
		return null;
	}
	
	@Override
	public List<EnvironmentVariablesTable> getEnvironmentVariablesTablesByCategory(String category) {
		if(category != null) {
			List<EnvironmentVariablesTable> tables = null;
			Iterator<EnvironmentVariablesTable> it = environmentVariablesTables.values().iterator();
			while(it.hasNext()) {
				EnvironmentVariablesTable table = it.next();
				if(table.getCategory() != null && category.toLowerCase().equals(table.getCategory().toLowerCase())) {
					if(tables == null)
						tables = new ArrayList<EnvironmentVariablesTable>();
					tables.add(table);
				}
			}
			return tables;
		}
		return null;
	}
	
	@Override
	public String[] getAllEnvironmentVariablesTableNames() {
		return getAllEnvironmentVariablesTableNames(null);
	}
	
	@Override
	public String[] getAllEnvironmentVariablesTableNames(UserContext userContext) {
		if(environmentVariablesTables != null) {
			List<String> tableNames = new ArrayList<String>();
			Iterator<EnvironmentVariablesTable> it = environmentVariablesTables.values().iterator();
			while(it.hasNext()) {
				EnvironmentVariablesTable table = it.next();
				String tableName = table.name;
				String tableDisplayName = table.displayName;
				boolean add = true;
				if(userContext != null && !userContext.isEnvironmentVariablesTableVisible(tableName))
					add = false;
				if(add)
					tableNames.add(tableDisplayName);
			}
			String[] result = tableNames.toArray(new String[tableNames.size()]);
			if(result.length > 1)
				java.util.Arrays.sort(result, new Comparator<String>() {
					public int compare(String first, String second) {
						return first.compareToIgnoreCase(second);
					}
				});
			return result;
		}
		return new String[0];
	}
	
	@Override
	public String[] getEnvironmentVariablesTableColumnNames(String tableName) {
		// Returns the header's own values array, not a copy, so changes to it change the table's
		// header.
		String[] columnNames = null;
		EnvironmentVariablesTable table = getEnvironmentVariablesTable(tableName);
		if(table != null) {
			if(table.headerRow != null)
				columnNames = table.headerRow.values;
		}
		return columnNames;
	}
	
	@Override
	public long getEnvironmentVariablesTableLastModified(String tableName) {
		EnvironmentVariablesTable table = getEnvironmentVariablesTable(tableName);
		if(table != null) {
			if(table.file != null && table.file.exists())
				return table.file.lastModified();
		}
		return -1;
	}
	
	@Override
	public String[][] getEnvironmentVariablesTableData(String tableName, String[] columnsNames) {
		EnvironmentVariablesTable table = getEnvironmentVariablesTable(tableName);
		if(table != null) {
			if(table.rows != null && table.rows.size() > 0) {
				int[] columnsIndex = table.getColumnsIndex(columnsNames);
				if(columnsIndex != null && columnsIndex.length > 0) {
					String[][] data = new String[table.rows.size()][columnsIndex.length];
					for(int i=0; i<table.rows.size(); i++) {
						EnvironmentVariablesTableRow row = table.rows.get(i);
						for(int j=0; j<columnsIndex.length; j++) {
							String cellValue = row.getValueByIndex(columnsIndex[j]);
							data[i][j] = cellValue;
						}
					}
					return data;
				}
			}
		}
		return new String[0][0];
	}

	@Override
	public List<String> getEnvironmentVariablesTablesCategories() {
		List<String> categories = null;
		if(environmentVariablesTables != null && environmentVariablesTables.size() > 0) {
			Iterator<EnvironmentVariablesTable> it = environmentVariablesTables.values().iterator();
			while(it.hasNext()) {
				String category = it.next().getCategory();
				if(categories == null)
					categories = new ArrayList<String>();
				if (!categories.contains(category))
					categories.add(category);
			}
			if(categories != null && categories.size() > 1)
				Collections.sort(categories, new Comparator<String>() {
					public int compare(String first, String second) {
						return first.compareToIgnoreCase(second);
					}
				});
		}
		return categories;
	}

	@Override
	public boolean isValidEnvironmentVariablesTableInfo(
			String tableName, String[] columnsNames) {
		if(tableName != null && columnsNames != null) {
			EnvironmentVariablesTable table = getEnvironmentVariablesTable(tableName);
			if(table != null) {
				int[] columnsIndex = table.getColumnsIndex(columnsNames);
				if(columnsIndex != null && columnsIndex.length == columnsNames.length) {
					return true;
				}
			}
		}
		return false;
	}
	
	public EnvironmentVariablesTable[] getAllEnvironmentVariablesTables() {
		return getAllEnvironmentVariablesTables(null);
	}
	
	@Override
	public EnvironmentVariablesTable[] getAllEnvironmentVariablesTables(UserContext userContext) {
		EnvironmentVariablesTable[] result = null;
		if(environmentVariablesTables != null && environmentVariablesTables.size() > 0) {
			Iterator<EnvironmentVariablesTable> it = environmentVariablesTables.values().iterator();
			List<EnvironmentVariablesTable> resultAsList = new ArrayList<EnvironmentVariablesTable>();
			while(it.hasNext()) {
				EnvironmentVariablesTable table = it.next();
				boolean add = true;
				if(userContext != null && !userContext.isEnvironmentVariablesTableVisible(table.getName()))
					add = false;
				if(add)
					try {
						resultAsList.add((EnvironmentVariablesTable) table.clone());
						} catch (CloneNotSupportedException e) {
							// ignore
						}
			}
			resultAsList.sort((first,second)->first.displayName.compareToIgnoreCase(second.displayName));
			result = resultAsList.toArray((new EnvironmentVariablesTable[0]));
		} else {
			result = new EnvironmentVariablesTable[0];
		}
		return result;
	}

	@Override
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable table) {
		return this.addEnvironmentVariablesTable(table, null);
	}
	
	@Override
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable table, UserContext userContext) {
		boolean added = false;
		if(table != null) {
			boolean saved = saveEnvironmentVariablesTable(table);
			if(saved) {
				environmentVariablesTables.put(table.getName().toLowerCase(), table);
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("environmentVariablesTable", table.getName(), userContext, true, true);
				added = true;
			}
		}
		return added;
	}
	
	@Override
	public boolean removeEnvironmentVariablesTable(String tableName) {
		return this.removeEnvironmentVariablesTable(tableName, null);
	}
	
	@Override
	public boolean removeEnvironmentVariablesTable(String tableName, UserContext userContext) {
		boolean removed = false;
		if(tableName != null) {
			EnvironmentVariablesTable table = environmentVariablesTables.remove(tableName.toLowerCase());
			if(table != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("environmentVariablesTable", tableName, userContext, true);
				// remove file
				File file = table.file;
				if(file != null && file.exists()) {
					try {
						removed = FileUtil.deleteFile(file);
						if(!removed)
							log.error("Failed to delete environment variables table file "+file.getAbsolutePath());
					} catch (IOException e) {
						log.error("An error occured while deleting the environment variables table file "+file.getAbsolutePath(), e);
					}
				}
			}
		}
		return removed;
	}
	
	/**
	 * A header row plus data rows. columnNameToIndex maps lowercased header names to positions,
	 * and a row's key is built from the key columns.
	 */
	public static class EnvironmentVariablesTable implements Cloneable {
		/**
		 * Passed to String.split as a regular expression; it holds only letters, so it matches
		 * literally.
		 */
		protected static final String ENVIRONMENT_VARIABLES_TABLE_PROPERTY_SEPARATOR = "PROP_SEP";
		protected static final String ENVIRONMENT_VARIABLES_TABLE_KEY_VALUE_SEPARATOR = ":";
		protected static final String ENVIRONMENT_VARIABLES_TABLE_PROPERTY_NAME = "name";
		protected static final String ENVIRONMENT_VARIABLES_TABLE_PROPERTY_CATEGORY = "category";
		protected static final String ENVIRONMENT_VARIABLES_TABLE_PROPERTY_DESCRIPTION = "description";
		protected static final String ENVIRONMENT_VARIABLES_TABLE_PROPERTY_KEY_COLUMNS_INDICES = "keyColumnsIndices";
		
		public static final String[] DEFAULT_HEADER_ROW_VALUES = new String[] {
				"key", "value"
		};
		
		public static final int[] DEFAULT_KEY_COLUMN_INDEX = new int[] {0};
		
		protected static final String ENVIRONMENT_VARIABLES_TABLE_DEFAULT_CATEGORY = "General";
		
		protected File file;
		protected String name;
		protected String displayName;
		protected String description = "";
		protected String category = ENVIRONMENT_VARIABLES_TABLE_DEFAULT_CATEGORY;
		protected EnvironmentVariablesTableRow headerRow;
		/**
		 * Starts out sharing the static default array; clone copies it, and setKeyColumnsIndices
		 * replaces it.
		 */
		protected int[] keyColumnsIndices = DEFAULT_KEY_COLUMN_INDEX;
		protected List<EnvironmentVariablesTableRow> rows;
		/**
		 * Filled only by setColumnIndex during file loading. A table built in memory has the
		 * default header but an empty map, so getColumnIndex returns -1 and value lookups return
		 * null until the table is reloaded.
		 */
		protected HashMap<String, Integer> columnNameToIndex = new HashMap<String, Integer>();
		protected boolean system = false;
		/**
		 * Holds the keys of rows added with system=true.
		 */
		protected HashSet<String> systemKeys = new HashSet<String>();
		
		public EnvironmentVariablesTable() {
			this.headerRow = new EnvironmentVariablesTableRow();
			this.headerRow.setValues(DEFAULT_HEADER_ROW_VALUES);
		}
		
		/**
		 * Appends without checking for duplicates; with system=true the row's key, built from the
		 * current key columns, is also recorded.
		 */
		public void addRow(EnvironmentVariablesTableRow row, boolean system) {
			if(this.rows == null)
				this.rows = new ArrayList<EnvironmentVariablesTableRow>();
			this.rows.add(row);
			if(system) {
				String rowKey = row.getKey(this.keyColumnsIndices);
				if(row != null)
					addSystemKey(rowKey);
			}
		}
		
		protected boolean isRowExists(EnvironmentVariablesTableRow row) {
			return isRowExists(row, true);
		}
		
		/**
		 * With keyOnly=false a row counts as existing only if a row with the same key also has the
		 * same number of values and pairwise equal values, with two nulls treated as equal. For
		 * example {a,1} matches {a,1} but not {a,2} or {a,1,x}.
		 */
		protected boolean isRowExists(EnvironmentVariablesTableRow row, boolean keyOnly) {
			if(row != null) {
				String rowKey = row.getKey(keyColumnsIndices);
				if(rowKey != null) {
					EnvironmentVariablesTableRow existingRow = getRowByKey(rowKey);
					if(existingRow != null) {
						if(keyOnly)
							return true;
						String[] existingRowValues = existingRow.getValues();
						String[] rowValues = row.getValues();
						if(existingRowValues != null && rowValues != null) {
							if(existingRowValues.length != rowValues.length)
								return false;
							for(int i=0; i<rowValues.length; i++) {
								String rowValue = rowValues[i];
								String existingRowValue = existingRowValues[i];
								if(rowValue == null && existingRowValue != null)
									return false;
								if(rowValue != null && existingRowValue == null)
									return false;
								if(rowValue != null && !rowValue.equals(existingRowValue))
									return false;
							}
							return true;
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * Scans linearly and returns the first row whose composite key equals the argument
		 * exactly, case included.
		 */
		protected EnvironmentVariablesTableRow getRowByKey(String key) {
			if(rows != null && key != null) {
				for(int i=0; i<rows.size(); i++) {
					EnvironmentVariablesTableRow row = rows.get(i);
					String currentKey = row.getKey(this.keyColumnsIndices);
					if (currentKey != null && currentKey.equals(key))
						return row;
				}
			}
			return null;
		}
		
		/**
		 * Overwrites the first row with the same key, but only when both rows have the same number
		 * of values; otherwise the existing row is left as it is.
		 */
		protected void updateRow(EnvironmentVariablesTableRow row) {
			if(row != null) {
				String rowKey = row.getKey(keyColumnsIndices);
				if(rowKey != null) {
					EnvironmentVariablesTableRow existingRow = this.getRowByKey(rowKey);
					if(existingRow != null) {
						existingRow.update(row);
					}
				}
			}
		}
		
		protected boolean isKeyColumn(int index) {
			if (keyColumnsIndices != null) {
				for (int i = 0; i < keyColumnsIndices.length; i++)
					if (keyColumnsIndices[i] == index)
						return true;
			}
			return false;
		}
		
		/**
		 * Key matching ignores case and the loop never stops early, so the last matching row wins:
		 * rows [a,1] and [A,2] give "2" for "a". An unknown column name gives null.
		 */
		protected String getEnvironmentVariableValue(String mappedColumnName, String keyColumnName, String value) {
			String result = null;
			if(headerRow != null && rows != null) {
				int mappedColumnIndex = getColumnIndex(mappedColumnName);
				int keyColumnIndex = getColumnIndex(keyColumnName);
				if(mappedColumnIndex != -1 && keyColumnIndex != -1) {
					for(int i=0; i<rows.size(); i++) {
						EnvironmentVariablesTableRow row = rows.get(i);
						if(row.isValueMatch(keyColumnIndex, value)) {
							result = row.getValueByIndex(mappedColumnIndex);
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * Copies only the non-null properties of the other table; rows and header are not touched.
		 */
		public void updateTableProperties(EnvironmentVariablesTable table) {
			if(table != null) {
				if(table.getDisplayName() != null)
					this.setDisplayName(table.getDisplayName());
				if(table.getCategory() != null)
					this.setCategory(table.getCategory());
				if(table.getDescription() != null)
					this.setDescription(table.getDescription());
				if(table.getKeyColumnsIndices() != null)
					this.setKeyColumnsIndices(table.getKeyColumnsIndices());
			}
		}
		
		protected void setColumnIndex(String columnName, int index) {
			this.columnNameToIndex.put(columnName.toLowerCase(), index);
		}
		
		protected int getColumnIndex(String columnName) {
			Integer index = this.columnNameToIndex.get(columnName.toLowerCase());
			return index == null ? -1 : index.intValue();
		}
		
		/**
		 * Returns one index per requested name, with -1 for unknown names. A null array returns
		 * every header position in order.
		 */
		protected int[] getColumnsIndex(String[] columnsNames) {
			List<Integer> columnsIndex = new ArrayList<Integer>();
			if(columnsNames != null) {
				for(int i=0; i<columnsNames.length; i++) {
					int index = this.getColumnIndex(columnsNames[i]);
					columnsIndex.add(index);
				}
			} else if(headerRow != null) {
				String[] headers = headerRow.values;
				for(int i=0; i<headers.length; i++)
					columnsIndex.add(i);
			}
			int[] result = new int[columnsIndex.size()];
			for(int i=0; i<result.length; i++)
				result[i] = columnsIndex.get(i);
			return result;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getCategory() {
			return category;
		}
		
		public void setCategory(String category) {
			this.category = category;
		}
		
		public int[] getKeyColumnsIndices() {
			return keyColumnsIndices;
		}

		public void setKeyColumnsIndices(int[] keyColumnsIndices) {
			this.keyColumnsIndices = keyColumnsIndices;
		}
		
		/**
		 * Returns a new row object that shares the header's values array.
		 */
		public EnvironmentVariablesTableRow getHeaderRow() {
			if(this.headerRow == null)
				return null;
			EnvironmentVariablesTableRow headerRow = new EnvironmentVariablesTableRow();
			headerRow.setValues(this.headerRow.values);
			return headerRow;
		}

		public void setHeaderRow(EnvironmentVariablesTableRow headerRow) {
			this.headerRow = headerRow;
		}
		
		/**
		 * Returns clones of every row, so edits to the list or its rows do not reach the table; a
		 * row that cannot be cloned is logged and left out.
		 */
		public List<EnvironmentVariablesTableRow> getRows() {
			if(this.rows == null)
				return null;
			List<EnvironmentVariablesTableRow> rows = new ArrayList<EnvironmentVariablesTableRow>();
			for(int i=0; i<this.rows.size(); i++) {
				EnvironmentVariablesTableRow row = this.rows.get(i);
				try {
					row = (EnvironmentVariablesTableRow) row.clone();
					rows.add(row);
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone row "+row, e);
				}
			}
			return rows;
		}
		
		public void setRows(List<EnvironmentVariablesTableRow> rows) {
			this.rows = rows;
		}
		
		public boolean isSystem() {
			return system;
		}

		public void setSystem(boolean system) {
			this.system = system;
		}

		/**
		 * Returns the live set, so callers' changes affect this table.
		 */
		public HashSet<String> getSystemKeys() {
			return systemKeys;
		}

		public void setSystemKeys(HashSet<String> systemKeys) {
			this.systemKeys = systemKeys;
		}

		public void addSystemKey(String key) {
			this.systemKeys.add(key);
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			if(headerRow != null) {
				String[] columnNames = headerRow.values;
				for(int i=0; i<columnNames.length; i++) {
					if(i > 0) 
						buffer.append(", ");
					buffer.append(columnNames[i]);
					if(isKeyColumn(i))
						buffer.append("*");
				}
				buffer.append("\n");
			}
			if(rows != null) {
				for(int i=0; i<rows.size(); i++) {
					buffer.append(rows.get(i));
					buffer.append("\n");
				}
			}
			return buffer.toString();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			EnvironmentVariablesTable result = (EnvironmentVariablesTable) super.clone();
			if(headerRow != null) {
				EnvironmentVariablesTableRow resultHeaderRow = (EnvironmentVariablesTableRow) headerRow.clone();
				result.headerRow = resultHeaderRow;
			}
			if(keyColumnsIndices != null) {
				int[] resultKeyColumnsIndices = new int[keyColumnsIndices.length];
				System.arraycopy(keyColumnsIndices, 0, resultKeyColumnsIndices, 0, keyColumnsIndices.length);
				result.keyColumnsIndices = resultKeyColumnsIndices;
			}
			if(rows != null) {
				List<EnvironmentVariablesTableRow> resultRows = new ArrayList<EnvironmentVariablesTableRow>();
				for(int i=0; i<rows.size(); i++) {
					resultRows.add((EnvironmentVariablesTableRow) rows.get(i).clone());
				}
				result.rows = resultRows;
			}
			if(columnNameToIndex != null) {
				HashMap<String, Integer> resultColumnNameToIndex = new HashMap<String, Integer>();
				resultColumnNameToIndex.putAll(columnNameToIndex);
				result.columnNameToIndex = resultColumnNameToIndex;
			}
			if(systemKeys != null) {
				HashSet<String> resultSystemKeys = new HashSet<String>();
				resultSystemKeys.addAll(systemKeys);
				result.systemKeys = resultSystemKeys;
			}
			return result;
		}
	}
	
	/**
	 * One CSV record; the system flag marks rows that were loaded from the system folder.
	 */
	public static class EnvironmentVariablesTableRow implements Cloneable {
		protected String[] values;
		protected boolean system = false;
		
		/**
		 * Returns the first position whose value equals the argument ignoring case, or -1.
		 */
		public int getIndexByValue(String value) {
			if(value != null && this.values != null) {
				for(int i=0; i<values.length; i++) {
					if(values[i].equalsIgnoreCase(value))
						return i;
				}
			}
			return -1;
		}
		
		public String getValueByIndex(int index) {
			if(this.values != null && index >= 0 && index < values.length)
				return values[index];
			return null;
		}
		
		/**
		 * Compares ignoring case and returns false for a column index outside the row.
		 */
		protected boolean isValueMatch(int columnIndex, String value) {
			if(this.values != null && columnIndex >= 0 && columnIndex < values.length)
				return this.values[columnIndex].equalsIgnoreCase(value);
			return false;
		}
		
		/**
		 * Joins the non-null values at the given indices with '-' and skips out-of-range indices.
		 * For example, values {a,b,c} with {0,2} give "a-c", and with {5,1} give "b". Returns null
		 * if no index yields a value.
		 */
		public String getKey(int[] columnIndices) {
			String key = null;
			if(this.values != null && columnIndices != null) {
				for(int i=0; i<columnIndices.length; i++) {
					String value = getValueByIndex(columnIndices[i]);
					if(value != null) {
						if(key == null)
							key = value;
						else {
							if(i > 0)
								key += "-";
							key += value;
						}
					}
				}
			}
			return key;
		}
		
		/**
		 * Copies the other row's values into this row's existing array only when both have the
		 * same length; otherwise nothing changes.
		 */
		protected void update(EnvironmentVariablesTableRow row) {
			if(this.values != null) {
				if(row.values != null && this.values.length == row.values.length)
					System.arraycopy(row.values, 0, this.values, 0, row.values.length);
			}
		}
		
		/**
		 * Returns the live array; getRows hands out clones for callers that need isolation.
		 */
		public String[] getValues() {
			return values;
		}
		
		public void setValues(String[] values) {
			this.values = values;
		}
		
		/**
		 * An index outside the row is ignored.
		 */
		public void setValue(String value, int index) {
			if(this.values != null && index >= 0 && index < values.length) {
				this.values[index] = value;
			}
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			if(this.values != null) {
				for(int i=0; i<this.values.length; i++) {
					if(i > 0)
						buffer.append(", ");
					buffer.append(values[i]);
				}
			}
			return buffer.toString();
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			EnvironmentVariablesTableRow result = (EnvironmentVariablesTableRow) super.clone();
			if(this.values != null) {
				String[] resultValues = new String[this.values.length];
				System.arraycopy(this.values, 0, resultValues, 0, this.values.length);
				result.values = resultValues;
			}
			return result;
		}

	}
	
	/**
	 * Builds an environment, which loads all tables, and prints four lookups mixing the
	 * table:column:keyColumn:value form with a plain key.
	 */
	public static void main(String[] args) {
		ZalmerioMemoryEnvironment env = new ZalmerioMemoryEnvironment();
		System.out.println(env.getEnvParam("${my Table:C:a:21}"));
		System.out.println(env.getEnvParam("${zalmerio.root.path}"));
		System.out.println(env.getEnvParam("${General:value:key:a.a.a}"));
		System.out.println(env.getEnvParam("${shifts:time:name:shift 1}"));
	}
}
