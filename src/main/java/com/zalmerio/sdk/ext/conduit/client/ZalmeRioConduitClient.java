package com.zalmerio.sdk.ext.conduit.client;

import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.admin.AddFolderClientQuery;
import com.zalmerio.sdk.client.admin.AddFolderClientResult;
import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.log.LogClientCreateQuery;
import com.zalmerio.sdk.client.log.LogClientCreateResult;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateQuery;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateResult;
import com.zalmerio.sdk.client.log.filter.FilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.QueryFilterClient;
import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main client. Logs into zalmerio and reads a conduitConfig.xml file which contains the servers
 * and applications configuration.
 * The client automatically creates missing logs and accordingly to the change in configuration 
 * also changes the application folder structures.
 *
 */
public class ZalmeRioConduitClient {
	
	protected Properties prop = new Properties(); // All other properties excluding the main conduit server configuration 
	protected Element xml = null; // The main configuration read from conduitConfig.xml

	/** Inits the client for future use.
	 * 
	 * Loads the client properties from the class path and from the working directory. 
	 * It then overrides with the supplied extProp *  passed by user CMD. 
	 * 
	 * @param extProp
	 */
	protected void init(Properties extProp) {

		try {

			InputStream in = getClass().getClassLoader().getResourceAsStream("conduitClient.properties");

			if (in != null) {
				try {
					prop.load(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null)
						in.close();
				}
			}
			
			File f = new File("conduitClient.properties");

			if (f.exists()) {
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(f);
					prop.load(fin);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fin != null)
						fin.close();
				}
			}

			// Precedence runs from low to high: the classpath file, then the working-directory
			// file, then command-line arguments. Each later load overwrites matching keys.
			if (extProp != null)
				prop.putAll(extProp);
			
			// Any failure while loading is printed and swallowed, so start() can run with partial
			// properties or a null xml.
			updateElement();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the conduitConfig.xml and converts it to a single element
	 * @throws Exception
	 */
	protected void updateElement() throws Exception {
		
		// need to read the local file
		String configurationXMLPath = prop.getProperty("conduitConfigFile", "conduitConfig.xml");
		// A relative conduitConfigFile path is resolved against the working directory.
		File f = new File(configurationXMLPath).getAbsoluteFile();
		if (!f.exists())
			throw new Exception("No conduitConfig.xml was found (" + f + ")");

		try {
			Document doc = ZalmeRioSDKClientUtil.parseXML(f.getAbsolutePath());
			if(doc != null ) {
				xml = doc.getDocumentElement();
			}
			// This exception is caught just below, so a parse failure only prints a trace and xml
			// keeps its previous value.
			if(xml == null )
				throw new Exception("No conduitConfig xml was created (" + f + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the arguments passed in an array to Properties Map
	 * @param args
	 * @return
	 */
	private static Properties getArgumentsAsProperties(String[] args) {
		// An odd number of arguments means a key has no value, so all arguments are dropped. For
		// example, "-host h -port" returns null and only the property files apply.
		if(args == null || args.length == 0 || args.length % 2 == 1)
			return null;
		
		Properties prop = new Properties();
		
		for(int i = 0; i < args.length - 1; i += 2) {
			String key = args[i];
			if (key != null && key.startsWith("-")) {
				// Only one leading dash is removed, so "--key" is stored as "-key".
				key = key.substring(1);
			}
			String value = args[i+1];
			prop.setProperty(key, value);
		}
		
		return prop;
	}

	
	/**
	 * Performs the main work of the client connecting to zalmerio rest and updates objects.
	 */
	public void  start() {

		System.out.println("start conduit client");

		try {
			
			
			ZalmerioClientManager clientMgr = new ZalmerioClientManager();

			ZalmerioClient zalmerioClient = null;
			try { 
				
				zalmerioClient = clientMgr.createClient(prop);
				// Returning here still passes through the finally block. That block skips close()
				// because the client is null.
				if (zalmerioClient == null)
					return;

				// fetching all members configurations for the current site
				zalmerioClient.connect();

				ZalmerioManagementClient mgmt = zalmerioClient.getClientManagement();
				ModuleMemberClient[] members = mgmt.getModuleMembers();
				
				// forming a map for easier search
				HashMap namesToMembers = new HashMap();
				HashMap storageNamesToMembers = new HashMap();
				
				// The early returns inside this try still close the client in the finally block.
				if (members == null) {
					System.out.println("Members from server are empty");
					return;
				}
				
				
				for (int i = 0; i < members.length; ++i) {
					ModuleMemberClient moduleMemberClient = members[i];
					// Members whose id ends with "STORAGE" go into a separate map. A server log
					// and its storage collection can share a name without overwriting each other.
					if (moduleMemberClient.getId().endsWith("STORAGE")) {
						storageNamesToMembers.put(moduleMemberClient.getName(), moduleMemberClient);
					} else {
						namesToMembers.put(moduleMemberClient.getName(), moduleMemberClient);
					}
				}
				
				// getting the servers config
				Element serversElem = ZalmeRioSDKClientUtil.getFirstElementByTagName(xml, "Servers");
				if(serversElem == null) {
					System.out.println("no servers supplied in the wizard configuration ");
					return ;
				}
				
				// Each server is handled independently. An exception from one server escapes to
				// the outer catch and stops the remaining servers.
				List serversList = ZalmeRioSDKClientUtil.getChildsElementsByTagName(serversElem, "Server");
				for (int i = 0; i < serversList.size(); ++i) {
					Element serverElem = (Element)serversList.get(i);
					System.out.println("********* start update server " + serverElem.getAttribute("name"));
					updateServer(mgmt, serverElem, namesToMembers, storageNamesToMembers);
					System.out.println("********* finished update server " + serverElem.getAttribute("name"));
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (zalmerioClient != null)
					zalmerioClient.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("finished conduit client");

	}

	/** Update an ZalmeRio if exists, or create a log if missing.
	 *  
	 * @param mgmt
	 * @param serverElem
	 * @param namesToMembers
	 * @param storageNamesToMembers
	 * @return
	 * @throws Exception
	 */
	protected boolean updateServer(ZalmerioManagementClient mgmt, Element serverElem, HashMap namesToMembers, HashMap storageNamesToMembers) throws Exception {
		
		String serverName = serverElem.getAttribute("name");
		if(serverName == null || serverName.length() == 0) {
			System.out.println("server with no name was supplied in the wizard configuration " + serverElem.toString());
			// A false result only ends this server. The loop in start() ignores the return value.
			return false;
		}
		
		// find server log structure
		String serverLogName = prop.getProperty("serverLogNameStructure");	
		if(serverLogName == null || serverLogName.length() == 0) {
			System.out.println("missing serverLogNameStructure");
			return false;
		}
		
		// change for server name
		serverLogName = serverLogName.replaceAll("\\[SERVER_NAME\\]", serverName);
		
		String serverLogId = null;
		ModuleMemberClient mem;
		boolean isNew = false;
		
		String serverFolderName = prop.getProperty("serverFolderNameStructure");
		if(serverFolderName == null || serverFolderName.length() == 0) {
			System.out.println("missing serverFolderNameStructure");
			return false;
		}
		
		serverFolderName = serverFolderName.replaceAll("\\[SERVER_NAME\\]", serverName);
		
		// check if the log for the server exists on the server side
		if( ! namesToMembers.containsKey(serverLogName)) {

			// else the server is missing, add the log
			String serverTemplate = prop.getProperty("serverLogTemplateName");	
			if(serverTemplate == null || serverTemplate.length() == 0) {
				System.out.println("missing serverLogTemplateName");
				return false;
			}
			
			// change for server name
			serverTemplate = serverTemplate.replaceAll("\\[SERVER_NAME\\]", serverName);
			
			LogClientCreateQuery query = new LogClientCreateQuery();
			query.setTemplateName(serverTemplate);
			query.setLogName(serverLogName);
			// The new server log is placed at the server folder path and bound to the server name
			// as host.
			query.setLogPath(serverFolderName);
			query.setHost(serverName);

			LogClientCreateResult result = mgmt.addLog(query);
			if(result == null || result.getLogId() == null || result.getLogId().length() == 0) {
				System.out.println("Failed to create log for server " + serverName);
				return false;
			}
			
			serverLogId = result.getLogId();
			isNew = result.isNew();
			
		} else {
			// take the id of the existing server log
			mem = (ModuleMemberClient)namesToMembers.get(serverLogName);
			// When the log already exists, isNew stays false, so it is reported as existing.
			serverLogId = mem.getId();
			
		}
			// we now have the log id
			
			if (isNew)
				System.out.println("add server log " + serverLogName + " (" + serverLogId + ")");
			else
				System.out.println("existing server log " + serverLogName + " (" + serverLogId + ")");
			
			// add also server folder application
			String serverApplication = prop.getProperty("serverApplication");
			if(serverApplication != null && serverApplication.length() > 0) {
				
				// now add the application folder
				if (!addApplicationFolder(mgmt, serverFolderName, serverApplication))
					return false;
			}
		
			// This reset makes the next log line report whether the storage collection was new,
			// independent of the server log result above.
			isNew = false; // reset the storage flag
		
			// Storage members are looked up under the server log name. The storage collection must
			// therefore carry the same name as the server log for an existing one to be found.
			if( ! storageNamesToMembers.containsKey(serverLogName)) {
				// else the server is missing, add the log
				
				LogCollectionClientCreateQuery query = new LogCollectionClientCreateQuery();
				query.setLogId(serverLogId);
				
				String serverCollectionName = prop.getProperty("serverCollectorNameStructure");	
				if(serverCollectionName == null || serverCollectionName.length() == 0) {
					System.out.println("missing serverCollectorNameStructure");
					return false;
				}
				
				serverCollectionName = serverCollectionName.replaceAll("\\[SERVER_NAME\\]", serverName);			
				query.setCollectionName(serverCollectionName);
				
				LogCollectionClientCreateResult result = mgmt.addLogCollection(query);
				if(result == null || result.getStorageLogId() == null || result.getStorageLogId().length() == 0) {
					System.out.println("Failed to create log for server " + serverCollectionName + " with log " + serverLogId);
					return false;
				}
				
				// From here on serverLogId holds the storage (collection) log id, not the plain
				// server log id. The filter lookup and the app collections below are all built on
				// this storage log.
				serverLogId = result.getStorageLogId();
				isNew = result.isNew();
				
			} else {
				// take the id of the existing storage log
				
				mem = (ModuleMemberClient)storageNamesToMembers.get(serverLogName);
				serverLogId = mem.getId();
			}
			
			if (isNew)
				System.out.println("add collection log " + serverLogName + " (" + serverLogId + ")");
			else
				System.out.println("existing collection log " + serverLogName + " (" + serverLogId + ")");
			
			// add also server folder application to the storage folder
			if(serverApplication != null && serverApplication.length() > 0) {
				
				// now add the application folder
				if (!addApplicationFolder(mgmt, serverFolderName.replaceAll("Root", "Storage"), serverApplication))
					return false;
			}
			
			// The log client is opened only when the server has App children. It targets the
			// storage log id set above.
			List appsList = ZalmeRioSDKClientUtil.getChildsElementsByTagName(serverElem, "App");
			if (appsList.size() > 0) {
				// open up the zalmerio client for the current server to get a ready to use
				// filter collection for current logs 
				ZalmerioLogClient logClient = mgmt.getZalmerioLogClient(serverLogId);
				try {
					
					logClient.connect();
					
					// getting an array of the current available log filter collections
					FilterCollectionClient[] filters = logClient.getFilters();
					
					// converting it to a map 
					HashMap filtersMap = new HashMap();
					
					// Filters are keyed by name. If two filters share a name, the later one in the
					// array wins.
					if (filters != null) {
						for (int i = 0 ; i < filters.length ; i++) {
							FilterCollectionClient filterCollectionClient = filters[i];
							filtersMap.put(filterCollectionClient.getName(), filterCollectionClient);
						}
					}
					
					// start to update collections and folders 
					for (int j = 0; j < appsList.size(); ++j) {
						Element appElement = (Element)appsList.get(j);
						System.out.println("START --> update app " + serverName + " for app " + appElement.getAttribute("name"));
						// The return value is ignored, so a failed app does not stop the next app.
						updateServerApp(mgmt, appElement, serverName, serverLogId, storageNamesToMembers, logClient, filtersMap);
						System.out.println("END -- > update app " + serverName + " for app " + appElement.getAttribute("name"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (logClient != null)
						logClient.close();
				}
				
			}
		
		return true;
	}
	
	/**
	 * Updates the filter of an application and creates its collection log and folder if missing.
	 */
	protected boolean updateServerApp (ZalmerioManagementClient mgmt, Element appElement, String serverName, String serverLogId, 
										HashMap storageNamesToMembers,
										ZalmerioLogClient logClient,
										HashMap filtersMap) throws Exception {
		
		String appName = appElement.getAttribute("name");
		if(appName == null || appName.length() == 0) {
			System.out.println("app with no name was supplied in the wizard configuration " + appElement.toString() + " for server " + serverName);
			return false;
		}
		
		Element filterElem = ZalmeRioSDKClientUtil.getFirstElementByTagName(appElement, "Filter");
		if(filterElem == null ) {
			System.out.println("app with no filter was supplied in the wizard configuration " + appElement.toString() + " for server " + serverName);
			return false;
		}
		
		String filterQuery = ZalmeRioSDKClientUtil.getElementData(filterElem);
		if(filterQuery == null || filterQuery.trim().length() == 0) {
			System.out.println("app with no filter was supplied in the wizard configuration " + appElement.toString() + " for server " + serverName);
			return false;
		}
		
		filterQuery = filterQuery.trim();
		
		String appFilterName = prop.getProperty("appFilterNameStructure");	
		if(appFilterName == null || appFilterName.length() == 0) {
			System.out.println("missing appFilterNameStructure");
			return false;
		}
		
		appFilterName = appFilterName.replaceAll("\\[SERVER_NAME\\]", serverName);
		appFilterName = appFilterName.replaceAll("\\[APP_NAME\\]", appName);

		
		// The filter name must match the expanded appFilterNameStructure exactly for an existing
		// filter to be reused.
		FilterCollectionClient filterClient = (FilterCollectionClient)filtersMap.get(appFilterName);
		if (filterClient == null) {
			
			filterClient = new FilterCollectionClient();
			// The 1 ms pause ensures that two filters created back to back in one run get
			// different millisecond ids, because the id comes from the clock.
			Thread.sleep(1);
			filterClient.setId(String.valueOf(System.currentTimeMillis()));
			filterClient.setName(appFilterName);
			filterClient.setTemp(false);
		}
		
		FilterClient filters[] = filterClient.getFilters();
		QueryFilterClient queryFilter = null;
		// Only the first filter is compared. Any other filter type means the collection is rebuilt
		// from the query.
		if (filters != null && filters.length > 0 && filters[0] instanceof QueryFilterClient) { 
			queryFilter = (QueryFilterClient)filters[0];
		} 
		
		// The filter is rewritten and saved only when the configured query text differs from the
		// stored one, so unchanged configurations cause no save.
		if (queryFilter == null || queryFilter.getSearchString() == null || !filterQuery.equals(queryFilter.getSearchString())) {
			// new filter to update
			queryFilter = new QueryFilterClient(filterQuery);
			// Clearing first leaves the collection holding exactly one query filter.
			filterClient.clearFilters();
			filterClient.addFilter(queryFilter);
			filterClient.setTemp(false);
			logClient.addFilter(filterClient);
			// save() persists the change. Without it, addFilter would not reach the server.
			logClient.save(); // updates the new filter or removed filter
			System.out.println("add filter " + filterQuery);
		}
		
		String appCollectorName = prop.getProperty("appCollectorNameStructure");	
		if(appCollectorName == null || appCollectorName.length() == 0) {
			System.out.println("missing appCollectorNameStructure");
			return false;
		}
		
		appCollectorName = appCollectorName.replaceAll("\\[SERVER_NAME\\]", serverName);
		appCollectorName = appCollectorName.replaceAll("\\[APP_NAME\\]", appName);
		
		// check if the log for the app exists on the server side
		if(storageNamesToMembers.containsKey(appCollectorName)) {
			
			System.out.println("existing app collection log " + appCollectorName);
			
			// add also server folder application
			String appFolderName = prop.getProperty("appFolderNameStructure");
			if(appFolderName == null || appFolderName.length() == 0) {
				System.out.println("missing appFolderNameStructure");
				return false;
			}
			
			appFolderName = appFolderName.replaceAll("\\[SERVER_NAME\\]", serverName);
			appFolderName = appFolderName.replaceAll("\\[APP_NAME\\]", appName);
			
			return addApplicationFolder(mgmt, appFolderName, appName);
			
		} else {
			// create the log if needed
			
			LogCollectionClientCreateQuery query = new LogCollectionClientCreateQuery();
			query.setLogId(serverLogId);
			// The collection is tied to the filter id. For a new filter this is the clock-based id
			// set above, which becomes stored on the server once the save runs.
			query.setFilterId(filterClient.getId());
			
			// This reads the same property as appCollectorName above, so both names are identical.
			String appCollectionName = prop.getProperty("appCollectorNameStructure");	
			if(appCollectionName == null || appCollectionName.length() == 0) {
				System.out.println("missing appCollectorNameStructure");
				return false;
			}
			
			appCollectionName = appCollectionName.replaceAll("\\[SERVER_NAME\\]", serverName);
			appCollectionName = appCollectionName.replaceAll("\\[APP_NAME\\]", appName);			
			query.setCollectionName(appCollectionName);
			
			LogCollectionClientCreateResult result = mgmt.addLogCollection(query);
			if(result == null || result.getStorageLogId() == null || result.getStorageLogId().length() == 0) {
				System.out.println("Failed to create log for server " + serverName + " and app " + appName + " with log " + serverLogId);
				return false;
			}
			
			// This reassignment only changes the local copy and does not affect the caller's
			// serverLogId.
			serverLogId = result.getStorageLogId();
			
			System.out.println("add application collection log " + appCollectionName + " (" + serverLogId + ")");
			
			// add also folder application
			String appFolderName = prop.getProperty("appFolderNameStructure");	
			if(appFolderName == null || appFolderName.length() == 0) {
				System.out.println("missing appFolderNameStructure");
				return false;
			}
			
			appFolderName = appFolderName.replaceAll("\\[SERVER_NAME\\]", serverName);
			appFolderName = appFolderName.replaceAll("\\[APP_NAME\\]", appName);
			
			LogClientCreateQuery logQuery = new LogClientCreateQuery();
			logQuery.setLogId(serverLogId);
			logQuery.setLogPath(appFolderName);
			// Overwrite lets the existing collection log be moved to the app folder path rather
			// than being duplicated.
			logQuery.setOverwriteLog(true);

			LogClientCreateResult logResult = mgmt.addLog(logQuery);
			if(logResult == null || logResult.getLogId() == null || logResult.getLogId().length() == 0) {
				System.out.println("Failed to update log for server " + serverName + " and app " + appName);
				return false;
			}
			
			// now add the application folder
			return addApplicationFolder(mgmt, appFolderName, appName);
		}
		
	}//updateServerApp
	
	
	/** Adds an application folder to the folder hierarchy in zalmerio. If already exists, updates the 
	 * 	appId to the passed string. The appId is supposed to make sure that if existing, no duplication will 
	 * be created.
	 * 
	 * @param mgmt
	 * @param folderName
	 * @param application
	 * @return
	 * @throws Exception
	 */
	protected boolean addApplicationFolder(ZalmerioManagementClient mgmt, String folderName, String application ) throws Exception {

		// An empty folder name counts as success and nothing is sent.
		if(folderName == null || folderName.length() == 0)
			return true;
		
		// add also server folder application
		AddFolderClientQuery folderQuery = new AddFolderClientQuery();
		folderQuery.setFolderPath(folderName);
		String appId = application;
		// Every non-word character becomes an underscore and the result is lower-cased, so "My
		// App-1" gives the appId "my_app_1". Names that differ only in case or punctuation map to
		// the same appId.
		appId = appId.replaceAll("[^\\w]", "_");
		appId = appId.toLowerCase();
		folderQuery.setAppId(appId);
		folderQuery.setAppName(application);
		// Overwrite lets repeated runs update the folder's application instead of failing on an
		// existing folder.
		folderQuery.setOverwriteFolder(true);
		AddFolderClientResult folderResult = mgmt.addFolder(folderQuery);
		if(folderResult == null || folderResult.getFolderId() == null || folderResult.getFolderId().length() == 0) {
			System.out.println("Failed to update folder " + folderName);
			return false;
		} else {
			System.out.println("update folder " + folderName + " with application " + appId);
		}
		
		return true;
	}
	
	/**
	 * Main Method
	 * @param args
	 */
	public static void main(String[] args) {
		
		// A null value here is acceptable, because init skips the override step when no argument
		// properties are given.
		Properties prop = getArgumentsAsProperties(args);
		ZalmeRioConduitClient client = new ZalmeRioConduitClient();
		client.init(prop);
		client.start();
		
	}

	
}
