/*
 * Resolves which CSV-backed enrichment executor serves a request, based on the request's action
 * and set of log types. On first use, the singleton reads definition.json from a system folder and
 * a user folder, maps each sorted log-type combination to a CSV file name, and builds one
 * EventEnrichmentExecutor per combination whose CSV file exists. A request is matched by an exact
 * cached key, or by scanning for executor keys whose log types all appear in the request. Each
 * lookup first runs a throttled file-watcher check, which rebuilds the singleton when either
 * folder changes; the executor map and the ftype mapping are static, so they persist across
 * rebuilds.
 */
package zalmerio.eye.data.enrichment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.enrichment.function.EnrichmentFunctionUtil;
import zalmerio.eye.data.util.AuditPropertiesDataObject;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EventEnrichmentEngine {

	/**
	 * Only a regular file with exactly this name in a folder is read as that folder's definitions.
	 */
	public static final String DEFINITION_JSON = "definition.json";

	/**
	 * Published only after init has finished, so threads that read it without the lock never see a
	 * half-loaded engine.
	 */
	private static volatile EventEnrichmentEngine current = null;

	private static final Logger log = Logger.getLogger(EventEnrichmentExecutor.class);

	/**
	 * Cached parse of audit.output.columns; while the property is empty it stays null and is
	 * re-read on the next call.
	 */
	private static List<AuditPropertiesDataObject> listOfProperties = null;

	/**
	 * Joins the action and the sorted log types in every key, e.g. audit#_#db#_#web; it contains
	 * no regex metacharacters, so split treats it literally.
	 */
	public final static String seperator = "#_#";

	/**
	 * Maps each key of the form action#_#sorted log types to its executor; it is static, so it
	 * outlives reloadInstance, and addExecutorsToMap replaces it as a whole rather than changing
	 * it in place.
	 */
	private static volatile HashMap<String, EventEnrichmentExecutorInterface> executorsMap = new HashMap<String, EventEnrichmentExecutorInterface>();

	/**
	 * Caches each request key (action#_#sorted types) to the matching executor key, so the
	 * subsequence scan runs once per combination; it belongs to the instance, so a reload clears
	 * it.
	 */
	private Map<String, String> logTypesToExecutorKey = new ConcurrentHashMap<String, String>();

	private static File systemFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/enrichment/audit/system");

	private static File userFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/enrichment/audit/user");
	
	/**
	 * Maps a CSV file name as written in definition.json to the file on disk; user folder files
	 * overwrite system files of the same name because the user folder is scanned second.
	 */
	private Map<String, File> csvFileNameToFile = new HashMap<String, File>();

	/**
	 * Maps each definition key to a CSV file name; the system folder is read first, so a user
	 * definition with the same log types wins.
	 */
	private Map<String, String> definitionJsonLogTypeToFileName = new HashMap<String, String>();

	private FileWatcher watcher = null;
	
	/**
	 * Static, so a mapping set here survives reloadInstance.
	 */
	private static HashMap<String, Integer> ftypeMapping;

	/**
	 * Suffixes for the three extra output columns added after each geoip column.
	 */
	public static String[] listOfAuditGeoIp = { "country", "city", "region" };

	/**
	 * Read once per instance; when it is false, enrichData never looks up an executor.
	 */
	private boolean isAudityValid = SiteManagment.getInstance().getZalmerioManagment().isAudiytValid();
	
	/**
	 * Defaults to 300000 ms (five minutes); zero or less turns off change checks.
	 */
	private long checkingTimeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("audit.checkForUpdateInterval", 5*60*1000L);
	/**
	 * The value -1 makes the first lookup check the folders at once.
	 */
	protected long lastCheckingTime = -1;

	/**
	 * Double-checked locking: init runs under the class lock before the instance is stored in the
	 * volatile field.
	 */
	public static EventEnrichmentEngine getInstance() {
		EventEnrichmentEngine result = current;
		if (result == null) {
			synchronized (EventEnrichmentEngine.class) {
				if (current == null) {
					EventEnrichmentEngine tmp = new EventEnrichmentEngine();
					tmp.init();
					current = tmp;
				}
				result = current;
			}
		}
		
		return result;
	}

	/**
	 * Drops the singleton and builds a new one, which re-reads the definitions and CSV files;
	 * callers still holding the old instance keep using it.
	 */
	private static void reloadInstance() {
		synchronized (EventEnrichmentEngine.class) {
			current = null;
		}

		getInstance();
	}
	
	private EventEnrichmentEngine() {
		
	}
	
	public static List<AuditPropertiesDataObject> getListFromProperties() {
		if(listOfProperties != null) {
            return listOfProperties;
        }
        
        try {
            String ftypes = Configuration.getInstance().getPropertiesManager().getProperty("audit.output.columns", "");
            
            if(ftypes == null || ftypes.isEmpty()) {
                return listOfProperties;
            }
            
            listOfProperties = new ArrayList<AuditPropertiesDataObject>();
            
            String[] columns = ftypes.split(";");
            
            // Each geoip column shifts every later column by three, so column i is parsed with
            // position i plus three for each earlier geoip column; e.g. with a geoip column at
            // index 0, the column at index 1 gets position 4.
            int geoIpOffset = 0;
            
            for(int i=0; i<columns.length; i++) {
                AuditPropertiesDataObject obj = new AuditPropertiesDataObject();
                        
                boolean success = obj.parseString(columns[i], i + geoIpOffset);
                
                if(success) {
                    listOfProperties.add(obj);
                }
                
                // add geo ip
                if(obj.getMaskType().equalsIgnoreCase("geoip")) {
                    String name = obj.getName();
                    int place = obj.getPlace();
                    
                    for(int j=0; j<listOfAuditGeoIp.length; j++) {

                        AuditPropertiesDataObject tempObj = new AuditPropertiesDataObject();
                        tempObj.setName(name + "_" + listOfAuditGeoIp[j]);
                        // The derived columns take the three positions right after the geoip
                        // column's place, e.g. place 2 gives 3, 4 and 5 for _country, _city and
                        // _region.
                        tempObj.setOrderOfOutput(place+j+1);
                        listOfProperties.add(tempObj);
                    
                    }
                    
                    geoIpOffset += listOfAuditGeoIp.length;
                }
            }
        } catch(Throwable t) {
            // The failure is logged, and whatever was added to the list before it is kept and
            // cached.
            log.error("unable to init list from properties", t);
        }
        
        return listOfProperties;
    }


	public EventEnrichmentResponse enrichData(EventEnrichmentRequest request) {

		EventEnrichmentResponse response = null;

		// Returns null when audit is not valid or when no executor matches the request.
		if (isAudityValid) {
			EventEnrichmentExecutorInterface executor = getExecutorFromRequest(request);

			if (executor != null) {
				response = executor.getEnrichment(request);
			}
		}
		
		return response;
	}

	public EventEnrichmentExecutorInterface getExecutorFromRequest(EventEnrichmentRequest request) {
		
		// Runs before the lookup; the lookup below reads the static executor map, which a rebuild
		// triggered here has already replaced.
		updateFilesIfChanged();
		
		EventEnrichmentExecutorInterface response = null;
		
		if (request == null) {
			return null;
		}
		
		String action = null;
		
		if (request.getAction() != null) {
			action = request.getAction().toString();
		}
		
		if (action == null || action.length() == 0) {
			return response;
		}

		StringBuilder keyFromLogTypes = null;
		
		if (request.getLogTypes() != null) {
			String key = null;

			// A key stored on the request by an earlier lookup skips key building and is looked up
			// directly in executorsMap.
			String keyForReuse = request.getKeyForReuseInEngine();
			
			if(keyForReuse != null && !keyForReuse.isEmpty()) {
				key = keyForReuse;
			} else {
			
				// Builds the key from a copy of the log types, removing one audit entry and
				// sorting, e.g. [web, audit, db] gives db#_#web and the cache key
				// audit#_#db#_#web.
				keyFromLogTypes = buildKeyFromLogTypesString(request.getLogTypes());
	
				 key = keyFromLogTypes == null ? null : logTypesToExecutorKey.get(action + EventEnrichmentEngine.seperator + keyFromLogTypes.toString());
			}
			
			if (StringUtil.isNotEmpty(key)) {
				response = executorsMap.get(key);
			} else {
				// On a cache miss, scans for an executor whose log types all appear among the
				// request's, then caches the found key both in the map and on the request.
				key = createKeyForLogType(keyFromLogTypes, action);
	
				if (StringUtil.isNotEmpty(key)) {
					logTypesToExecutorKey.put(action + EventEnrichmentEngine.seperator + keyFromLogTypes.toString(), key);
					request.setKeyForReuseInEngine(key);
					response = executorsMap.get(key);
				}
			} 
		}
		
		return response;
	}
	
	private void updateFilesIfChanged() {
		// Checks are off when the configured interval is zero or negative.
		if(checkingTimeInterval <= 0) {
			return;
		}
		
		long now = System.currentTimeMillis();
		if(lastCheckingTime > 0 && now - lastCheckingTime < checkingTimeInterval) {
			return;
		}
		
		lastCheckingTime = now;
		
		//reset
		checkingTimeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("audit.checkForUpdateInterval", checkingTimeInterval);
		
		// The watcher covers only the two folders, not their subdirectories; it exists only if
		// initExecutors reached the point where it is created.
		if (watcher != null && watcher.isFileChanged(true)) {
			watcher.updateLastChanged();
			reloadInstance();
		}
	}

	private String createKeyForLogType(StringBuilder keyFromLogTypes, String action) {
		
		if (keyFromLogTypes != null && keyFromLogTypes.length() > 0) {
			
			String[] logTypes = keyFromLogTypes.toString().split(EventEnrichmentEngine.seperator);
			Arrays.sort(logTypes);

			// Returns the first executor key, in HashMap order, whose action matches and whose log
			// types appear in order among the request's sorted types, compared ignoring case; e.g.
			// request a#_#b#_#c matches audit#_#a#_#c, because i moves 1, 2, 2, 3 and reaches the
			// key length 3.
			for (String keyInMap : executorsMap.keySet()) {
				
				int i = 1;
				String[] keyTypes = keyInMap.split(EventEnrichmentEngine.seperator);
				
				// keyTypes[0] is the action part of the key.
				if (!keyTypes[0].equals(action)) {
					continue;
				}
				
				for (int j=0; j < logTypes.length && i < keyTypes.length && j < logTypes.length; j++) {

					if ( (logTypes[j].toLowerCase()).equals(keyTypes[i].toLowerCase()) && i < keyTypes.length) {
						i++;
					}
				}
				if(i == keyTypes.length) {
					return keyInMap;
				}

			}
		}

		return null;
	}

	private StringBuilder buildKeyFromLogTypesString(String[] logTypes) {

		StringBuilder key = null;

		// Null or empty input gives null; working on a copy leaves the caller's array untouched by
		// the strip and sort.
		if (logTypes != null && logTypes.length > 0) {
			ArrayList<String> tempList = new ArrayList<String>(Arrays.asList(logTypes));

			key = buildKeyFromLogTypesString(tempList);
		}

		return key;
	}

	private StringBuilder buildKeyFromLogTypesString(ArrayList<String> logTypes) {

		if (logTypes != null && logTypes.size() > 0) {

			// ArrayList.remove(Object) drops only the first audit entry; if audit was the only
			// type, null is returned.
			stripActionTypesFromLogType(logTypes);

			if (logTypes.isEmpty()) {
				return null;
			}

			Collections.sort(logTypes);

			StringBuilder bldr = new StringBuilder();

			int i;
			// Appends all but the last type with the separator, then appends the last type alone,
			// so a single type yields no separator.
			for (i = 0; i < logTypes.size() - 1; i++) {
				bldr.append(logTypes.get(i) + EventEnrichmentEngine.seperator);
			}

			bldr.append(logTypes.get(i));

			return bldr;
		}

		return null;
	}

	/**
	 * remove any action types (audit) from the list of log types we
	 * constructed in the request
	 * 
	 * @param logTypes
	 */
	private void stripActionTypesFromLogType(ArrayList<String> logTypes) {
		logTypes.remove(EnrichmentActionTypes.audit.toString());
	}

	public void init() {
		// Executors are loaded before this returns; an empty map only produces a log message, and
		// lookups then return null.
		initExecutors();
		
		if (executorsMap.isEmpty()) {
			EnrichmentFunctionUtil.log("No csv file were found.");
		}
	}

	/**
	 * Initialize and add all executors that exist in the system and user folders.
	 */
	private void initExecutors() {
		try {
			// Duplicates are only logged; loading continues with every file.
			checkForDuplicateFilesInFolder(systemFolder);
			checkForDuplicateFilesInFolder(userFolder);

			// The system folder is read before the user folder, so user entries overwrite system
			// entries that have the same key or file name.
			createDefinitionJsonMap(systemFolder);

			createDefinitionJsonMap(userFolder);

			createFoldersMap(systemFolder);

			createFoldersMap(userFolder);

			// Executors are built only when at least one definition and at least one CSV file were
			// found.
			if (!definitionJsonLogTypeToFileName.isEmpty() && !csvFileNameToFile.isEmpty()) {
				addExecutorsToMap();
			}

			// The watcher is created only if nothing above throws; without it,
			// updateFilesIfChanged never reloads.
			watcher = new FileWatcher();
			
			watcher.setFiles(new File[]{systemFolder, userFolder});
			watcher.setIncludeSubDirs(false);

		} catch(Throwable t) {
			log.error("unable to finish init executors", t);
		}
	}

	private void createDefinitionJsonMap(File folder) {
		String action = EnrichmentActionTypes.audit.toString();
		File[] files = null;

		if (folder.exists() && folder.isDirectory()) {
			files = folder.listFiles();
		}

		if (files == null) {
			return;
		}

		// Only definition.json in the folder is parsed; a missing or unparsable file adds nothing.
		DefinitionJSON definitionJSON = populateJSONDefinitionFromSpecificFolder(folder);

		if (definitionJSON == null) {
			return;
		}

		List<DefinitionJSONEntry> datas = definitionJSON.getData();

		if (CollectionUtils.isNotEmpty(datas)) {
			for (DefinitionJSONEntry jsonRow : datas) {
				// An invalid entry (null, no CSV name or no log types) ends processing of this
				// folder, so later entries in the same file are not mapped.
				if (!validateJSON(jsonRow)) {
					return;
				}
				// Each log-type string is a comma-separated set, e.g. web,db with csvFile x.csv
				// maps audit#_#db#_#web to x.csv; one CSV file can serve several sets.
				for (String logTypeConcat : jsonRow.getLogTypeList()) {
					String fileName = jsonRow.getCsvFile();

					StringBuilder bldr = createKey(action, logTypeConcat);

					if (StringUtil.isNotEmpty(bldr.toString()) && StringUtil.isNotEmpty(fileName)) {
						definitionJsonLogTypeToFileName.put(bldr.toString(), fileName);
					}
				}
			}
		} else {
			log.error("Definition file exists but empty.");
		}
	}

	private void createFoldersMap(File folder) {
		File[] files = null;

		if (folder.exists() && folder.isDirectory()) {
			// Accepts only plain .csv files and .csv.xplgdataenc files.
			files = folder.listFiles((dir, fileName) ->
			{
				return fileName.endsWith(".csv")
				|| fileName.endsWith(".csv.xplgdataenc");
			});
		}

		if (files == null) {
			return;
		}

		for (File file : files) {
			String name = file.getName();

			// map encrypted files under their plain csv name
			if(name.endsWith(".xplgdataenc")) {
				// If both forms of a file exist, the one listed later replaces the other;
				// listFiles gives no fixed order.
				name = name.substring(0, name.length() - ".xplgdataenc".length());
			}

			csvFileNameToFile.put(name, file);
		}
	}

	private void addExecutorsToMap() {
		// Copy-on-write: existing executors are kept or overwritten by key, and the volatile field
		// is swapped only after all are built, so lookups always see a complete map.
		HashMap<String, EventEnrichmentExecutorInterface> updated = new HashMap<String, EventEnrichmentExecutorInterface>(executorsMap);
		for (Map.Entry<String, String> entry : definitionJsonLogTypeToFileName.entrySet()) {
			String auditKey = entry.getKey();
			String csvFileName = entry.getValue();
			try {
				File csvFile = csvFileNameToFile.get(csvFileName);
				
				// Definitions whose CSV file was not found are skipped without a log message.
				if (csvFile != null && StringUtil.isNotEmpty(auditKey)) {
					EventEnrichmentExecutor executor = new EventEnrichmentExecutor();
					executor.setCsvPath(csvFile.getAbsolutePath());
					// Every executor gets the same cached column list from getListFromProperties.
					executor.setMapOfFtypeFromProperties(EventEnrichmentEngine.getListFromProperties());
					boolean success = executor.init();
					if (success) {
						updated.put(auditKey, executor);
					} else {
						throw new EnrichmentException("Unable to load event enrichment executor: " + csvFile.getAbsolutePath() + " with audit key: " + auditKey);
					}
				}
			} catch(Throwable t) {
				// A failing executor is logged and skipped; the remaining executors still load.
				log.error("Executers init failure ", t);
			}
		}
		executorsMap = updated;
	}

	/**
	 * Splits the types on commas, sorts them and prefixes the action, e.g. audit with web,db gives
	 * audit#_#db#_#web.
	 */
	private StringBuilder createKey(String action, String logTypesStr) {
		String[] logTypes = logTypesStr.split(",");
		Arrays.sort(logTypes);
		StringBuilder bldr = buildKeyFromLogTypesString(logTypes);
		bldr.insert(0, action + EventEnrichmentEngine.seperator);
		return bldr;
	}

	private boolean validateJSON(DefinitionJSONEntry definitionJsonEntry) {
		// Requires a non-null entry with a non-empty CSV name and a non-empty log-type list.
		return definitionJsonEntry != null && StringUtil.isNotEmpty(definitionJsonEntry.getCsvFile()) && CollectionUtils.isNotEmpty(definitionJsonEntry.getLogTypeList());
	}

	private DefinitionJSON populateJSONDefinitionFromSpecificFolder(File folder) {
		
		DefinitionJSON result = null;
		
		File definitionJson = findJsonDefinitionFileInSpecificFolder(folder);

		try {
			
			if (definitionJson != null) {
				result = (DefinitionJSON) JSONUtil.parseJSONWithMapper(DefinitionJSON.class, definitionJson.getAbsolutePath());
			}
		} catch(Exception e) {
			// A parse error is logged and gives null, which createDefinitionJsonMap treats as
			// having no definitions.
			log.error("unable to parse json definition file", e);
		}
		
		return result;
	}

	private File findJsonDefinitionFileInSpecificFolder(File folder) {
		
		if (!folder.exists()) {
			return null;
		}
		
		if (folder.isDirectory()) {
			
			// Returns the first match that is not a directory.
			File[] files = folder.listFiles((File dir, String name) -> name.equals(EventEnrichmentEngine.DEFINITION_JSON));
			
			if(files != null) {
				for (File file : files) {
					if (!file.isDirectory()) {
						return file;
					}
				}
			}
		}
		
		return null;
	}


	/**
	 * check if there is an executor that matches the request
	 * 
	 * @param request
	 *            : the request that was sent by the user
	 * @return true if the request is valid, false if not
	 */
	public boolean validateRequest(EventEnrichmentRequest request, HashMap<String, Integer> fTypeMapping) {

		// fTypeMapping is only checked for null; matching uses the request alone.
		if (request == null || fTypeMapping == null) {
			return false;
		}

		EventEnrichmentExecutorInterface executor = getExecutorFromRequest(request);

		List<EnrichmentModel> ftypeList = null;

		if (executor != null) {
			// A request is valid when the matched executor has a non-null ftype list;
			// addExecutorsToMap only ever creates EventEnrichmentExecutor instances.
			ftypeList = ((EventEnrichmentExecutor) executor).getfTypeList();
		}

		if (ftypeList == null) {
			// The miss is logged only when enrichment.log.enabled is true.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enrichment.log.enabled", false)) {
				EnrichmentFunctionUtil.log("Unable to find csv file for log types: " + request.getLogTypes());
			}

			return false;
		}

		return true;
	}

	/**
	 * Set the mapping in the variable ftypeMapping.
	 * @param map
	 */
	public void setFtypeMapping(HashMap<String, Integer> map) {

		ftypeMapping = map;

	}

	/**
	 * 
	 * @return the mapping between ftype and place
	 */
	public HashMap<String, Integer> getFtypeMapping() {

		return ftypeMapping;

	}
	
	private void checkForDuplicateFilesInFolder(File folder) {
		Set<String> uniqueFileNames = new HashSet<String>();
		
		if(folder ==  null || !folder.exists() || !folder.isDirectory()) {
			return;
		}
		
		File[] files = folder.listFiles();
		
		if(files ==  null) {
			return;
		}
		
		for(File file : files) {
			// Names are compared after ZalmerioUtil.getDecryptedFileName, and a repeat is only
			// logged; loading still uses every file.
			String decryptedFileName = ZalmerioUtil.getDecryptedFileName(file.getName());
			
			if(uniqueFileNames.contains(decryptedFileName)) {
				EnrichmentFunctionUtil.log("Enrichment file: " + file.getName() + " is duplicated.");
				continue;
			} else {
				uniqueFileNames.add(decryptedFileName);
			}
		}
	}

}
