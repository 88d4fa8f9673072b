/*
 * Builds a statistics report for each chosen folder, answering a support query.
 * processSupportQuery takes the folder ids and the main-folders flag from the query, or from the
 * configured fields when the query is default. With no ids it lists the direct child modules of
 * the root and storage root, or every module the user may see. It then runs an index status query
 * and a "logsStatistics" query through handlers found by SupportManager, and passes both maps to
 * getFolderInfo for each id. The collected folder data becomes the query result, and the ids used
 * are recorded as a comma-joined query property.
 */
package zalmerio.eye.support.handlers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.index.IndexStatusResultData;
import zalmerio.support.index.LogIndexInfo;
import zalmerio.support.statistics.FolderStatisticsInfo;
import zalmerio.support.statistics.FoldersStatisticsInfoResultData;
import zalmerio.support.statistics.LogStatisticsInfo;
import zalmerio.support.statistics.LogsStatisticsInfoResultData;

public class FoldersStatisticsInfoHandler extends SupportQueryHandler
{
	/**
	 * One name serves as the XML configuration attribute, the query object key and the result
	 * query property.
	 */
	public static final String FOLDERS_IDS_ATT = "foldersIds";
	public static final String MAIN_FOLDERS_ONLY_ATT = "mainFoldersOnly";
	public static final String FOLDERS_SEP = ",";
	
	protected static final Logger log = Logger.getLogger(IndexInfoHandler.class);
	
	/**
	 * Configured folder ids, read only for default queries; clone gives each copy its own set.
	 */
	protected HashSet foldersIds = new HashSet();
	/**
	 * Not changed in the shown code, so default queries restrict the listing to main folders.
	 */
	protected boolean mainFoldersOnly = true;
	
	protected HashMap logsIndexInformationMap = new HashMap();
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// The attribute "a,b" yields the ids "a" and "b"; split does not trim, so "a, b" keeps "
		// b" with its space.
		String str = XMLUtil.getAttribute(elem,FOLDERS_IDS_ATT,null);
		if (str != null)
		{
			String[] folders = str.split(FOLDERS_SEP);
			for (int i = 0; i < folders.length; i++)
				foldersIds.add(folders[i]);
		}
	}
	
	public void processSupportQuery(SupportQuery query)
	{	
		HashSet foldersIds = (HashSet)query.getQueryObject(FOLDERS_IDS_ATT);
		Boolean mainFoldersOnlyFromQuery = (Boolean)query.getQueryObject(MAIN_FOLDERS_ONLY_ATT);
		// A missing flag counts as true, so only an explicit false widens the listing to all
		// modules.
		boolean mainFoldersOnly = mainFoldersOnlyFromQuery == null || mainFoldersOnlyFromQuery.booleanValue();
		
		// Default queries ignore both query values and use the configured fields.
		if (query.isDefault())
		{
			foldersIds = this.foldersIds;
			mainFoldersOnly = this.mainFoldersOnly;
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		UserSecurity userSec = null;		
		// The user is looked up only when web security is on; otherwise null is passed to
		// getAllModules and getDeepModuleMembers.
		if (WebSecurityManager.getInstance().isSecurityEnabled())
			userSec = query!= null ? (UserSecurity)query.getQueryObject("userSecurity") : null;
		// Missing or empty ids mean every folder, and the listing below decides which modules that
		// covers.
		if(foldersIds == null || foldersIds.size() == 0)
		{
			Module[] modules = null;
			try
			{				
				if (mainFoldersOnly)
				{
					ArrayList modulesList = new ArrayList();					
					
					// Only members typed "Module" are taken, and ids whose module lookup returns
					// null are skipped.
					Module rootModule = mgmt.getModuleFromId("rootModule");
					
					List moduleMembers = rootModule.getModuleMembers();
					
					if (moduleMembers != null)
					{						
						for (int i = 0; i < moduleMembers.size(); i++)
						{
							ModuleMember mm = (ModuleMember)moduleMembers.get(i);
							if (mm.getType().equals("Module"))
							{
								Module m = mgmt.getModuleFromId(mm.getId());
								if (m != null)
									modulesList.add(m);								
							}
						}
					}					
					
					//add the folders under rootModule_STORAGE
					Module rootCollectionModule = mgmt.getModuleFromId("rootModule_STORAGE");
					// The storage root may not exist, in which case only the root's folders are
					// listed.
					moduleMembers = rootCollectionModule != null ? rootCollectionModule.getModuleMembers() : null;
					
					if (moduleMembers != null)
					{						
						for (int i = 0; i < moduleMembers.size(); i++)
						{
							ModuleMember mm = (ModuleMember)moduleMembers.get(i);
							if (mm.getType().equals("Module"))
							{
								Module m = mgmt.getModuleFromId(mm.getId());
								if (m != null)
									modulesList.add(m);								
							}
						}
					}					
					
					// Example: a root holding folders A and B plus a storage root holding C gives
					// the modules A, B and C, in that order.
					modules = (Module[])modulesList.toArray(new Module[modulesList.size()]);
				}
				else
				{
					modules = mgmt.getAllModules(userSec);
				}
				
			}
			catch (IOException e)
			{
				// On IOException the method returns before any result data is set.
				log.error("Failed to get all modules",e);
				return;
			}
			
			// If no modules came back, foldersIds keeps its missing or empty value and the loop
			// below adds nothing.
			if (modules != null)
			{
				foldersIds = new HashSet();
				for (int i = 0; i< modules.length; i++)					
					foldersIds.add(modules[i].getId());					
			}
		}
		
		IndexStatusResultData result = null;
		
		{
			// Index status is asked for without reading info from the documents.
			IndexStatusQuery indexStatusQuery = new IndexStatusQuery();
			
			//set queryData
			indexStatusQuery.setReadInfoFromDocuments(false);
		
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(indexStatusQuery);
			if (handler != null)
			{
				// The handler is run before its result data is read and cast to
				// IndexStatusResultData.
				handler.process(indexStatusQuery);
				result = (IndexStatusResultData)handler.getQueryResult().getData();				
			}
		}
		
		// Keyed by log id; getFolderInfo looks up each log member in it.
		HashMap logsIndexInfoMap  = result.getIndexInfoMap();
		
		LogsStatisticsInfoResultData logsStatData = null;
		{
			// Queried by type name with empty query data.
			SupportQuery supportQuery = new SupportQuery("logsStatistics",new HashMap());
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			if (handler != null)
			{
				handler.process(supportQuery);
				logsStatData = (LogsStatisticsInfoResultData)handler.getQueryResult().getData();				
			}
		}
		
		HashMap logsStatInfoMap = logsStatData.getLogsStatisicsData();		
		
		HostsManager hostsMgr = HostsManager.getInstance();
		FoldersStatisticsInfoResultData foldersData = new FoldersStatisticsInfoResultData();
		// Each id yields at most one entry, and ids whose module cannot be found are dropped.
		Iterator it = foldersIds == null ? null : foldersIds.iterator();
		while (it != null && it.hasNext())
		{
			String folderId = (String)it.next();
			
			FolderStatisticsInfo folderStatisticsInfo = getFolderInfo(folderId,mgmt,hostsMgr,userSec,logsIndexInfoMap,logsStatInfoMap);
						
			if (folderStatisticsInfo != null)
				foldersData.addFolderStatisticsInfo(folderStatisticsInfo);				
		}
		
		queryResult.setData(foldersData);
		        
		// Records the ids actually used, which for a default query with no configured ids are the
		// listed modules.
		createQueryData(foldersIds);
	}
	
	/**
	 * Orders application names ignoring case, so "beta" sorts before "Gamma".
	 */
	protected Comparator appsComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			String mdName1 = (String)o1;			
			String mdName2 = (String)o2;
			return mdName1.toLowerCase().compareTo(mdName2.toLowerCase());
		}	
	};
	
	/**
	 * Totals every log and subfolder found at any depth under moduleId. Returns null when the
	 * module lookup throws or finds no module.
	 */
	protected FolderStatisticsInfo getFolderInfo(String moduleId, SiteManagment mgmt, HostsManager hostsMgr, UserSecurity user, HashMap logsIndexInfoMap, HashMap logsStatInfoMap)
	{
		FolderStatisticsInfo folderInfo = new FolderStatisticsInfo();
	
		Module module = null;
										
		try
		{
			module = mgmt.getModuleFromId(moduleId);				
		}
		catch (IOException e)
		{
			log.error("Failed to get module from id " + moduleId , e);
			return null;
		}					
		
		// Metadata is looked up for the folder itself, for each subfolder and for each log.
		MetaDataManager metaDataMgr = mgmt.getMetaDataMgr();					
		
		if (module == null)
			return null;
		
		folderInfo.setId(module.getId());
		
		String moduleName = module.getName();
		
		// Storage modules are marked in the name: a module "Web" with an id ending "_STORAGE" is
		// shown as "Web (Storage)".
		if (module.getId().endsWith("_STORAGE"))
			moduleName += " (Storage)";
		
		folderInfo.setName(moduleName);
		
		// Members at every depth, as seen by this user; each subfolder adds to numFolders and
		// every other member is counted as a log.
		List children = module.getDeepModuleMembers(user);
		
		int numFolders = 0;
		int numLogs = 0;
		int numReports = 0;
		int numMonitors = 0;
		int numDashboards = 0;
		long totalLogsVolume = 0;
		long avgDailyTotalLogsVolume = 0;
		long maxDailyTotalLogsVolume = 0;
		HashSet hosts = new HashSet();
				
		// The map keyed by metadata id removes duplicates, while appsList keeps the names; two
		// entries with the same name but different ids both appear.
		HashMap applications = new HashMap();
		ArrayList appsList = new ArrayList();
				
		// Metadata attached to the folder itself goes in first, ahead of its members' metadata.
		HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Module",module.getId(),true);
		if (set != null)
		{							
			Iterator iter = set.iterator();
			while(iter.hasNext())
			{
				MetaData meta = (MetaData)iter.next();
				if (!applications.containsKey(meta.getId()))
				{
					applications.put(meta.getId(),meta);
					appsList.add(meta.getName());
				}
			}						
		}						
										
										
		for (int i = 0; i < children.size(); i++)
		{
			ModuleMember mm = (ModuleMember)children.get(i);
			
			if (mm.getType().equals("Module"))
			{
				numFolders++;
				
				set = metaDataMgr.getMetaDatasByXplgObjectAndType("Module",mm.getId(),true);
				if (set != null)
				{							
					Iterator iter = set.iterator();
					while(iter.hasNext())
					{
						MetaData meta = (MetaData)iter.next();
						if (!applications.containsKey(meta.getId()))
						{
							applications.put(meta.getId(),meta);
							appsList.add(meta.getName());
						}
					}						
				}
			}
			else
			{
				String logId = mm.getId();
				
				numLogs++;																				
				
				String host = hostsMgr.getCachedHostForLog(logId);
				
				// The set keeps each distinct host once, however many logs share it.
				if (host != null && !hosts.contains(host))
					hosts.add(host);
				
				LogIndexInfo logIndexInfo = (LogIndexInfo)logsIndexInfoMap.get(mm.getId());
				
				if (logIndexInfo != null)
				{
					// -1 means no data source size, fall back to the index data size
					long dsSize = logIndexInfo.getDsSize();
					if(dsSize == -1)
						 dsSize = logIndexInfo.getIndexDataSize();
					
					// Example: a data source size of -1 with an index data size of 500 adds 500,
					// while a size of 0 adds nothing.
					if (dsSize > 0)
						totalLogsVolume += dsSize;
					// Daily averages and maxima are summed over logs, so the folder maximum is the
					// sum of each log's own maximum.
					avgDailyTotalLogsVolume += logIndexInfo.getAvgDailyIndexDataSize();
					maxDailyTotalLogsVolume += logIndexInfo.getMaxDailyIndexDataSize();
				}		
				
				// A log missing from either map adds nothing to the matching totals.
				LogStatisticsInfo logStatInfo = (LogStatisticsInfo)logsStatInfoMap.get(mm.getId());
				if (logStatInfo != null)
				{
					numReports += logStatInfo.getNumReports();
					numMonitors += logStatInfo.getNumMonitors();
					numDashboards += logStatInfo.getNumDashboards();
				}								

				set = metaDataMgr.getMetaDatasByXplgObjectAndType("Log",logId,true);
				if (set != null)
				{							
					Iterator iter = set.iterator();
					while(iter.hasNext())
					{
						MetaData meta = (MetaData)iter.next();
						if (!applications.containsKey(meta.getId()))
						{
							applications.put(meta.getId(),meta);
							appsList.add(meta.getName());
						}
					}						
				}				
			}
		}
		
		// Names are sorted only here, after all members have been visited.
		Collections.sort(appsList, appsComparator);
		
		folderInfo.setNumLogs(numLogs);
		folderInfo.setNumFolders(numFolders);
		folderInfo.setNumReports(numReports);
		folderInfo.setNumMonitors(numMonitors);
		folderInfo.setNumDashboards(numDashboards);										
		folderInfo.setHosts(hosts);								
		folderInfo.setTotalLogsVolume(totalLogsVolume);
		folderInfo.setAvgDailyTotalLogsVolume(avgDailyTotalLogsVolume);
		folderInfo.setMaxDailyTotalLogsVolume(maxDailyTotalLogsVolume);
		folderInfo.setApplications(appsList);										
		
		return folderInfo;
	}
	
	protected void createQueryData(HashSet foldersIds)
	{					
		// Joins the ids with commas in the set's iteration order, so {"a","b"} can give "a,b" or
		// "b,a"; nothing is added when the set is empty or null.
		String s = "";

		if (foldersIds != null)
		{
			Iterator it = foldersIds.iterator();
			while (it.hasNext())
			{
				String appId = (String)it.next();
	
				if (s.length() > 0)
					s += ",";
	
				s += appId;
			}
		}

		if (s.length() > 0)
			queryResult.addQueryProperty(FOLDERS_IDS_ATT,s);		
	}
	
	public SupportQuery createSupportQuery()
	{
		// Calls the inherited overload with a null argument.
		return createSupportQuery(null);
	}
	
	protected void updateSupportData()
	{
		 // Stores the configured ids, not those of any query, under the same key used when reading
		 // a query.
		 HashMap queryData = new HashMap();
		 
		 queryData.put(FOLDERS_IDS_ATT,foldersIds);
		 
		 supportQuery.setQueryData(queryData);
	}
	
	public Object clone()
	{
		FoldersStatisticsInfoHandler result = null;
		
		result = (FoldersStatisticsInfoHandler)super.clone();		
				
		// The clone gets its own copy of the id set, so changes to one set do not reach the other;
		// the id strings themselves are shared.
		HashSet set = foldersIds != null ? (HashSet)foldersIds.clone() : null;
		result.foldersIds = set;
		
		return result;
	}
}
