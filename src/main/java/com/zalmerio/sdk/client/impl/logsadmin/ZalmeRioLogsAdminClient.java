/*
 * Brings a server's folders, logs, storage collections, filters and server metrics in line with a
 * wizard XML file. init merges properties from the classpath, a working-directory file and
 * command-line pairs, then parses the XML; start must follow it. start connects and indexes the
 * server's existing members by name, storage name and arrow-joined path. It then walks the XML
 * from the root through groups, servers, log groups and logs down to collections and filters. An
 * entity is created only when its lookup misses, and a lookup hit reuses the existing id. Most
 * failures are printed and skip only that entity.
 */
package com.zalmerio.sdk.client.impl.logsadmin;

import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.admin.AddFolderClientQuery;
import com.zalmerio.sdk.client.admin.AddFolderClientResult;
import com.zalmerio.sdk.client.admin.ServerMetricsQuery;
import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientCollectionDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientDefinitionShared;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogFilterDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogsGroupDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientParentInformation;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientServerDefinition;
import com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientServersGroupDefinition;
import com.zalmerio.sdk.client.log.LogClientCreateQuery;
import com.zalmerio.sdk.client.log.LogClientCreateResult;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateQuery;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateResult;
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
 * Zalmerio logs admin client
 * 
 *this client allow user to configure server logs within zalmerio server by using a configuration wizard file.
 * every time the client is invoke it verify and create the specified server/s and server log/s if not exist
 */
public class ZalmeRioLogsAdminClient 
{
	/**
	 * Merged settings from init; later sources override earlier ones. xml is the root element of
	 * the wizard file and stays null if parsing fails.
	 */
	protected Properties prop = new Properties();
	protected Element xml = null;
	protected String prefix = "logsAdmin";
	/**
	 * Chooses whether an existing log is matched by its full arrow path or only by its name; start
	 * resets it from the properties.
	 */
	protected boolean verifyExistingLogByPath = true;

	/**
	 * Sources load in order: the classpath resource, then prefix + "Client.properties" in the
	 * working directory, then extProp. A later source wins. So setPrefix must be called before
	 * init to change the file names. Any exception is printed and not rethrown, which leaves xml
	 * null.
	 */
	protected void init(Properties extProp)
	{
		try 
		{
			InputStream in  = getClass().getClassLoader().getResourceAsStream("logsAdminClient.properties");
			if(in != null)
			{
				//  load the properties file from classpath 
				try
				{
					prop.load(in);
				}catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if(in != null)
						in.close();
				}
			}

			// overwrite with the <prefix>Client.properties file in the current directory if it exists
			File f = new File(prefix + "Client.properties");
			if(f.exists())
			{
				FileInputStream fin = null;
				try
				{
					fin = new FileInputStream(f);
					prop.load(fin);
				}catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if(fin != null)
						fin.close();
				}
			}

			if(extProp != null)
				prop.putAll(extProp);

			updateElement();
		}catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * loads the complete configuration xml 
	 * @throws Exception
	 */
	protected void updateElement() throws Exception
	{
		// The path comes from the configFile property, which defaults to prefix +
		// "ConfigurationWizard.xml", and is resolved against the working directory.
		String configurationXMLPath = prop.getProperty("configFile",prefix + "ConfigurationWizard.xml");
		File f = (new File(configurationXMLPath)).getAbsoluteFile();
		if(!f.exists())
			throw new Exception("No config.xml was found (" + f + ")");

		try
		{
			Document doc = ZalmeRioSDKClientUtil.parseXML(f.getAbsolutePath());
			if(doc != null)
				xml = doc.getDocumentElement();

			if(xml == null)
				throw new Exception("No config xml was created (" + f + ")");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Turns alternating key/value arguments into properties and strips one leading "-" from each
	 * key, so {"-configFile","a.xml"} gives configFile=a.xml. An empty array or an odd count
	 * returns null, so init merges no command-line values.
	 */
	private static Properties getArgumentsAsProperties(String args[])
	{
		if((args == null)||(args.length  == 0)||(args.length %2==1))
			return null;

		Properties prop = new Properties();

		for (int i = 0; i < args.length-1; i=i+2) 
		{
			String key = args[i];

			if(key != null)
			{
				if(key.startsWith("-"))
					key = key.substring(1);
			}

			String value = args[i+1];		
			prop.setProperty(key, value);
		}

		return prop;
	}

	
	public void start()
	{
		System.out.println("start logs admin client");
		try
		{
			ZalmerioClientManager clientMgr = new ZalmerioClientManager();

			ZalmerioClient zalmerioClient = null ;
			try
			{
				zalmerioClient = clientMgr.createClient(prop);

				if(zalmerioClient == null)
					return;


				zalmerioClient.connect();

				// Only the value "false", in any case, turns off path matching; a missing or any
				// other value keeps it on.
				verifyExistingLogByPath  = !(prop.getProperty("verifyExistingLogByPath","true").equalsIgnoreCase("false"));

				ZalmerioManagementClient mgmt = zalmerioClient.getClientManagement();

				ModuleMemberClient members[] =mgmt.getModuleMembers();
				// namesToMembers is not sure because there can be more logs with same name somewhere in zalmerio folders 
				HashMap namesToMembers  = new HashMap();
				HashMap idsToMembers  = new HashMap();
				HashMap idsToPaths  = new HashMap();
				HashMap pathsToMembers  = new HashMap();
				HashMap storageNamesToMembers = new HashMap();
				if(members == null)
				{
					System.out.println("Members from server are empty");
					return;
				}

				// Members whose id ends with "STORAGE" go to the storage map, and all others go to
				// the name map, both keyed by name. A repeated name keeps the last member. Every
				// member is also indexed by id.
				for (int i = 0; i < members.length; i++) 
				{
					ModuleMemberClient moduleMemberClient = members[i];
					if(moduleMemberClient.getId().endsWith("STORAGE"))
					{
						storageNamesToMembers.put(moduleMemberClient.getName(), moduleMemberClient);
					}else
					{

						namesToMembers.put(moduleMemberClient.getName(), moduleMemberClient);
					}

					idsToMembers.put(moduleMemberClient.getId(), moduleMemberClient);
				}


				// Paths are built only from the tree under the first member returned.
				if(members.length > 0)
				{
					updatePaths(members[0], "", idsToMembers, idsToPaths, pathsToMembers);
				}


				AdminClientSharedInformation sharedInfo = new AdminClientSharedInformation();
				sharedInfo.namesToMembers = namesToMembers;
				sharedInfo.storageNamesToMembers = storageNamesToMembers;
				sharedInfo.pathsToMembers = pathsToMembers;
				AdminClientDefinitionShared shared = new AdminClientDefinitionShared();


				// A fresh shared-definition object starts the walk, and updateGroup copies it
				// before adding any Defaults.
				updateGroup(mgmt,xml,shared,sharedInfo);

			}catch (Exception e)
			{
				e.printStackTrace();
			}finally
			{
				if(zalmerioClient != null)
				{
					zalmerioClient.close();
				}
			}

		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		System.out.println("finished logs admin client");
	}

	/**
	 * initialize paths model of zalmerio structure 
	 * 
	 * @param member
	 * @param path
	 * @param idsToMembers
	 * @param idsToPaths
	 * @param pathsToMembers
	 */
	protected void updatePaths(ModuleMemberClient member,String path,HashMap idsToMembers,HashMap idsToPaths,HashMap pathsToMembers)
	{
		// The member with id "rootModule" is always named "Root", whatever path was passed in.
		// Every other member appends "->" and its name. A root holding "Servers" holding "web1"
		// yields "Root", "Root->Servers" and "Root->Servers->web1". A repeated path keeps the last
		// member.
		if(member.getId().equals("rootModule"))
		{
			path = "Root";
		}else
		{		
			path = path = path + "->" + member.getName();
		}
		
		idsToPaths.put(member.getId(), path);
		pathsToMembers.put(path, member);
		
		ModuleMemberClient childs[] = member.getModuleMemberChilds();
		if(childs != null)
		{
			for (int i = 0; i < childs.length; i++) 
			{
				ModuleMemberClient moduleMemberClient = childs[i];
				updatePaths(moduleMemberClient,path,idsToMembers,idsToPaths,pathsToMembers);
			}
		}
		
	}
	

	/**
	 * The Defaults element is applied to a clone, so the caller's shared object stays unchanged.
	 * Each other child element becomes a definition and is processed in document order. Elements
	 * that give no definition are skipped. Results of updateEntity are ignored, so one failed
	 * entity does not stop the rest.
	 */
	protected void updateGroup(ZalmerioManagementClient mgmt,Element elem,AdminClientDefinitionShared shared,AdminClientSharedInformation sharedInfo) throws Exception
	{
		Element defaultsElem = ZalmeRioSDKClientUtil.getFirstElementByTagName(elem, "Defaults");
		if(defaultsElem != null)
		{
			shared= (AdminClientDefinitionShared)shared.clone();
			AdminClientDefinition.addDefaultsDefintion(defaultsElem, shared);
		}
		
		List list = ZalmeRioSDKClientUtil.getChildsElements(elem);

		
		for (int i = 0; i < list.size(); i++) 
		{
			Element e = (Element)list.get(i);
			if(e.getTagName().equalsIgnoreCase("Defaults"))
				continue;
			
			AdminClientDefinition adminDef = AdminClientDefinition.createClientDefintion(e,shared);
			if(adminDef != null)
			{

				adminDef.init(new AdminClientParentInformation());
				updateEntity(mgmt,adminDef,sharedInfo);
			}
		}
	}


	/**
	 * Dispatches by definition type; an unrecognized type is treated as done and returns true.
	 */
	protected boolean updateEntity(ZalmerioManagementClient mgmt,AdminClientDefinition adminDef,AdminClientSharedInformation sharedInfo) throws Exception
	{
		if(adminDef instanceof AdminClientServersGroupDefinition)
		{
			return updateServers(mgmt,(AdminClientServersGroupDefinition)adminDef,sharedInfo);
		}else if(adminDef instanceof AdminClientServerDefinition)
		{
			return updateServer(mgmt, (AdminClientServerDefinition)adminDef,sharedInfo);
		}else if(adminDef instanceof AdminClientLogsGroupDefinition)
		{
			return updateLogsGroup(mgmt, (AdminClientLogsGroupDefinition)adminDef,sharedInfo);
		}else if(adminDef instanceof AdminClientLogDefinition)
		{
			return updateLog(mgmt, (AdminClientLogDefinition)adminDef,sharedInfo);
		}

		return true;
	}

	protected boolean updateServers(ZalmerioManagementClient mgmt,AdminClientServersGroupDefinition serversDef,AdminClientSharedInformation sharedInfo) throws Exception
	{
		List servers = serversDef.getServers();
		for (int i = 0; i < servers.size(); i++) 
		{
			AdminClientServerDefinition server = (AdminClientServerDefinition) servers.get(i);  
			updateServer(mgmt,server,sharedInfo);
		}

		return true;
	}



	/**
	 * A nameless server is rejected before any of its log groups are processed. Metrics are sent
	 * only after all log groups, and only when the metrics string is non-empty.
	 */
	protected boolean updateServer(ZalmerioManagementClient mgmt,AdminClientServerDefinition server,AdminClientSharedInformation sharedInfo) throws Exception
	{
		String serverName  = server.getServerName();
		if((serverName == null)||(serverName.length()==0))
		{
			System.out.println("server with no name was supplied in the wizard configuration ");
			return false;
		}
		
		List logsGroups = server.getLogsGroups();
		for (int i = 0; i < logsGroups.size(); i++) 
		{
			AdminClientDefinition def = (AdminClientDefinition)logsGroups.get(i);
			updateEntity(mgmt,def,sharedInfo);
		}

		//server metrics
		if((server.getMetrics() != null)&&(server.getMetrics().length() > 0))
		{
			ServerMetricsQuery query = new ServerMetricsQuery();
			query.setHost(serverName);
			query.setMetrics(server.getMetrics());
			mgmt.setServerMetrics(query);
			System.out.println("set metrics for server " + serverName + " and parameters " + server.getMetrics());
		}
		
		return true;
	}
	
	
	/**
	 * The logs are handled first. The group's application folder is added only when both the
	 * application and the folder path are non-empty, and its result becomes the group's result.
	 */
	protected boolean updateLogsGroup(ZalmerioManagementClient mgmt,AdminClientLogsGroupDefinition group,AdminClientSharedInformation sharedInfo) throws Exception
	{
		List logs = group.getLogs();
		for (int i = 0; i < logs.size(); i++) 
		{
			AdminClientDefinition def = (AdminClientDefinition)logs.get(i);
			updateEntity(mgmt,def,sharedInfo);
		}
		
		String application = group.getApplications();
		String folderName = group.getFolderNameStructure();
		// folderName is checked for null here before its length is read.
		if((application != null)&&(application.length() > 0)&&(folderName != null)&&(folderName.length() > 0))
		{
			return addApplicationFolder(mgmt, folderName, application);
			 
		}
		
		return true;
	}
	
	protected boolean addApplicationFolder(ZalmerioManagementClient mgmt,String folderName,String application) throws Exception
	{
		if((folderName == null)||(folderName.length()==0))
		{
			return true;
		}
		
		AddFolderClientQuery folderQuery = new AddFolderClientQuery();
		folderQuery.setFolderPath(folderName);
		String appId = application;
		// Every character outside [A-Za-z0-9_] becomes "_", then the result is lowercased, so "My
		// App-2" gives the id "my_app_2". The original text is kept as the display name.
		appId = appId.replaceAll("[^\\w]", "_");
		appId = appId.toLowerCase();
		folderQuery.setAppId(appId);
		
		folderQuery.setAppName(application);
		folderQuery.setOverwriteFolder(true);
	
		AddFolderClientResult folderResult = mgmt.addFolder(folderQuery);
		
		
		
		// A null result or an empty folder id counts as failure.
		if( (folderResult == null) || (folderResult.getFolderId() == null) || (folderResult.getFolderId().length() == 0) )
		{
			System.out.println("Failed to update folder  " + folderName );
			return false;
		}
		
		System.out.println("update folder " + folderName + " with application " + appId);
		
		return true;
	}
	

	protected boolean updateLog(ZalmerioManagementClient mgmt,AdminClientLogDefinition logAdmin,AdminClientSharedInformation sharedInfo) throws Exception
	{
		String logName = logAdmin.getLogName(); 
		
		if((logName == null)||(logName.length()==0))
		{
			System.out.println("missing logName");
			return false;
		}
		String logId = null;
		boolean isNew = false;
		String folderName = logAdmin.getFolderNameStructure();
		if((folderName == null)||(folderName.length()==0))
		{
			System.out.println("missing serverFolderNameStructure");
			return false;
		}
		
		//if we want to verify by complete path 
		String path = folderName + "->" +logName;
		
		if(!(
				((verifyExistingLogByPath && sharedInfo.pathsToMembers.containsKey(path)))
				||
				((!verifyExistingLogByPath && sharedInfo.namesToMembers.containsKey(logName)))
				) 
				)
		{
			//add new log
			String logTemplate = logAdmin.getLogTemplate();
			// A template is required only when a new log must be created; an existing log needs
			// none.
			if((logTemplate == null)||(logTemplate.length()==0))
			{
				System.out.println("missing logTemplate");
				return false;
			}
			
	        String dataQueryFilter = logAdmin.getDataFilterQuery();

			
			LogClientCreateQuery query = new LogClientCreateQuery();
			query.setTemplateName(logTemplate);
			query.setLogName(logName);
			query.setLogPath(folderName);
			query.setHost(logAdmin.getServerName());//serverName for log 
			query.setFilesPath(logAdmin.getFilesPath());
			query.setAccountName(logAdmin.getAccountName());
		
			query.setCollectionPolicy(logAdmin.getCollectionPolicy());
			
		    query.setDataFilterQuery(dataQueryFilter);
			
			LogClientCreateResult result =mgmt.addLog(query);
			if((result == null)||(result.getLogId() == null)||(result.getLogId().length() == 0))
			{
				System.out.println("Failed to create log for server " + logAdmin.getServerName()+ " and log name " + logName );
				return false;
			}
			logId = result.getLogId();
			  
			// The server may report the log as already present, so isNew comes from the result and
			// not from the lookup miss.
			isNew = result.isNew();

		} else
		{
			//log already exist
			ModuleMemberClient mem = verifyExistingLogByPath?((ModuleMemberClient)sharedInfo.pathsToMembers.get(path)):((ModuleMemberClient)sharedInfo.namesToMembers.get(logName));
		
			logId  = mem.getId();
		}
		//log not exist - and was created with all properties
		//or
		//log already exist
		if(isNew)
		{
			System.out.println("add log " + logName + " (" + logId+")");
		}else
		{
			System.out.println("existing server log " + logName + " ("+logId+")");
		}
		
		//add folder for the application
		String application = logAdmin.getApplications();
		if((application != null)&&(application.length() > 0))
		{
			// A failed application folder returns false before any collections are processed.
			if(!addApplicationFolder(mgmt, folderName, application))
				return false;
		}

		//storage
		List collections = logAdmin.getCollections();
		// Each collection is processed with the log's id. Their results are ignored, so one failed
		// collection does not stop the others.
		for (int i = 0; i < collections.size(); i++) 
		{
			AdminClientCollectionDefinition collection = (AdminClientCollectionDefinition)collections.get(i);
			updateLogCollection(mgmt, collection, logAdmin,logId,sharedInfo);
		}
		
		return true;
	}
	
	/**
	 * The filter is resolved first, and filterId stays null when there is no filter or it could
	 * not be set up. The existing storage entry is found by the log's name, not by the collection
	 * name. The collection name is required only when a new storage log is created.
	 */
	protected boolean updateLogCollection(ZalmerioManagementClient mgmt,AdminClientCollectionDefinition collection,AdminClientLogDefinition logAdmin,String logId,AdminClientSharedInformation sharedInfo) throws Exception
	{
		String filterId = null;
		if(collection.getFilter() != null)
		{
			//log-storage filter need to be applied
			//if the storage log was created for the first time
			filterId = updateLogFilter(mgmt, collection, logAdmin,logId,sharedInfo);
		}
		
		boolean isNew = false;

		
		if(!sharedInfo.storageNamesToMembers.containsKey(logAdmin.getLogName()))
		{
		//add storage log
			LogCollectionClientCreateQuery query = new LogCollectionClientCreateQuery();
			query.setLogId(logId);
			query.setFilterId(filterId);
			query.setCollectionPolicy(collection.getCollectionPolicy());
			
			String collectionName = collection.getCollectorNameStructure();
			if((collectionName == null)||(collectionName.length()==0))
			{
				System.out.println("missing collectionName");
				return false;
			}
			
			query.setCollectionName(collectionName);
			LogCollectionClientCreateResult result =mgmt.addLogCollection(query);
			
			if((result == null)||(result.getStorageLogId() == null)||(result.getStorageLogId().length() == 0))
			{
				System.out.println("Failed to create log for server " + collectionName + " with log " +logId);
				return false;
			}
			// Reassigning logId only changes this method's copy, which the messages below print.
			logId = result.getStorageLogId();  
			isNew = result.isNew();

		} else
		{
			//storage already exist
			ModuleMemberClient mem = (ModuleMemberClient)sharedInfo.storageNamesToMembers.get(logAdmin.getLogName());

			logId  = mem.getId();
		}
		//log not exist - and was created with all properties
		//or
		//log already exist
		if(isNew)
		{
			System.out.println("add collection log " + logAdmin.getLogName() + " ("+logId+")");
		}else
		{
			System.out.println("existing collection log " + logAdmin.getLogName() + " ("+logId+")");
		}
		

		
		//log for storage - add folder for the application
		String application = collection.getApplications();
		if((application != null)&&(application.length() > 0))
		{
			// Every "Root" in the log's folder path becomes "Storage", so "Root->Servers" maps to
			// "Storage->Servers".
			if(!addApplicationFolder(mgmt, logAdmin.getFolderNameStructure().replaceAll("Root", "Storage"), application))
			{
				return false;
			}
		}
	
		
		return true;
	}
	
	protected String updateLogFilter(ZalmerioManagementClient mgmt,AdminClientCollectionDefinition collection,AdminClientLogDefinition logAdmin,String logId,AdminClientSharedInformation sharedInfo) throws Exception
	{
		AdminClientLogFilterDefinition filterDef = collection.getFilter();
		
		String filterName = filterDef.getFilterName();
		if((filterName == null)||(filterName.length()==0))
		{
			System.out.println("No filter name for log " + logId);
			return null;
		}
		
		String filterQuery = filterDef.getFilterQuery();
		if((filterQuery == null)||(filterQuery.length()==0))
		{
			System.out.println("No filter query for log " + logId);
			return null;
		}
		
		// A filter whose name matches case-insensitively is reused, and its id is returned without
		// adding anything. Otherwise a new filter is added and saved. Any exception is printed and
		// yields null. The log client is closed in every case.
		ZalmerioLogClient logClient = mgmt.getZalmerioLogClient(logId);
		try
		{
			logClient.connect();
			FilterCollectionClient filters[] = logClient.getFilters();
			
			if(filters != null)
			{
				for (int i = 0; i < filters.length; i++) 
				{
					FilterCollectionClient filterCollectionClient = filters[i];
					if((filterCollectionClient.getName()!= null)&&
							filterCollectionClient.getName().equalsIgnoreCase(filterName))
					{
						return filterCollectionClient.getId();
					}
					
				}
			}
			
			FilterCollectionClient filterClient = new FilterCollectionClient();
			//we need give the new filter a unique id
			Thread.sleep(1);
			filterClient.setId(String.valueOf(System.currentTimeMillis()));
			
			filterClient.setName(filterName);
			filterClient.setTemp(false);
			QueryFilterClient queryFilter = new QueryFilterClient(filterQuery);
			
			filterClient.clearFilters();
			filterClient.addFilter(queryFilter);
			filterClient.setTemp(false);
			logClient.addFilter(filterClient);
			logClient.save();
			
			System.out.println("add filter " + filterQuery + " for log " + logId);
			return filterClient.getId();
		}catch (Exception e) 
		{
			e.printStackTrace();
		}finally
		{
			if(logClient != null)
				logClient.close();
		}
		return null;
	}
	
	/**
	 * entry point for client
	 * - override the internal default properties with the client main parameters 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Command-line pairs are merged last in init, so they override both property files.
		Properties prop = getArgumentsAsProperties(args);

		ZalmeRioLogsAdminClient client = new ZalmeRioLogsAdminClient();
		client.init(prop);
		client.start();
	}
	
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Takes effect only if called before init, which reads prefix to name the properties and XML
	 * files.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	} 
	
	/**
	 * Lookup maps built once in start and read by every update method: non-storage members by
	 * name, storage members by name, and all members under the first one by arrow path.
	 */
	static class AdminClientSharedInformation
	{
		HashMap namesToMembers  = null;
		HashMap storageNamesToMembers  = null;
		 
		HashMap pathsToMembers  = null;
		
		
		
	}
	
}
