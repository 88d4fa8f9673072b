/*
 * Builds per-application statistics for a support query. The ids come from the query, from the
 * configuration for a default query, or from every system metadata visible to the user when none
 * are given. For each known id it counts the application's logs, folders, reports, monitors and
 * dashboards, then sums index data volumes and collects hosts over its indexed logs. Index
 * information is cached per log in logsIndexInformationMap, which is replaced at the start of each
 * query. The ids and names used are echoed back as comma-joined query properties.
 */
package zalmerio.eye.support.handlers;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.statistics.ApplicationInfo;
import zalmerio.support.statistics.ApplicationsInfoResultData;

public class ApplicationsInfoHandler extends SupportQueryHandler {
	
	public static final String APPS_IDS_ATT           = "appsIds";
	public static final String APPS_NAMES_ATT         = "appsNames";
	public static final String APPS_SEP               = ",";
	
	protected static final Logger log = Logger.getLogger(IndexInfoHandler.class);
    
	
	protected HashSet appsIds = new HashSet();
	protected HashSet appsNames = new HashSet();
	
	/**
	 * Log id to IndexInformation; lets a log shared by several applications be read from the index
	 * helper once per query.
	 */
	protected HashMap logsIndexInformationMap = new HashMap();
	
	@Override
	public void setConfiguration(Element elem) {
		// Adds comma-split ids and names to the existing sets without trimming; calling it again
		// accumulates entries.
		super.setConfiguration(elem);
		String str = XMLUtil.getAttribute(elem, APPS_IDS_ATT, null);
		if (str != null) {
			String[] apps = str.split(APPS_SEP);
			for (int i = 0; i < apps.length; i++) {
				appsIds.add(apps[i]);
			}
		}
		str = XMLUtil.getAttribute(elem, APPS_NAMES_ATT, null);
		if (str != null) {
			String[] apps = str.split(APPS_SEP);
			for (int i = 0; i < apps.length; i++) {
				appsNames.add(apps[i]);
			}
		}
	}

	
	@Override
	public void processSupportQuery(SupportQuery query) {
		logsIndexInformationMap = new HashMap();
		// For a default query the configured sets replace whatever the query holds; names are only
		// echoed into the query properties, never used to select applications.
		HashSet appsIds = (HashSet) query.getQueryObject(APPS_IDS_ATT);
		HashSet appsNames = (HashSet) query.getQueryObject(APPS_NAMES_ATT);
		if (query.isDefault()) {
			appsIds = this.appsIds;
			appsNames = this.appsNames;
		}
		HostsManager hostsMgr = HostsManager.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		// A null or empty id set means all system metadata; with security on, the listing goes
		// through a UserContext carrying the query's user security when one was supplied.
		if (appsIds == null || appsIds.size() == 0) {
			MetaData[] mds = null;
			if (WebSecurityManager.getInstance().isSecurityEnabled()) {
				UserSecurity userSec = query != null ? (UserSecurity) query.getQueryObject("userSecurity") : null;
				UserContext userContext = new UserContext();
				if (userSec != null) {
					userContext.setUser(userSec);
				}
				mds = metaDataMgr.getAllSystemMetaDatas(userContext);
			} else {
				mds = metaDataMgr.getAllSystemMetaDatas();
			}
			// If no metadata comes back, the ids stay null or empty and the result holds no
			// applications.
			if (mds != null) {
				appsIds = new HashSet();
				for (int i = 0; i < mds.length; i++) {
					appsIds.add(mds[i].getId());
				}
			}
		}
		
		
		ApplicationsInfoResultData applicationData = new ApplicationsInfoResultData();

		for (Iterator it = appsIds == null ? null : appsIds.iterator(); it != null && it.hasNext(); ) {
			String appId = (String) it.next();
			ApplicationInfo applicationInfo = getApplicationInfo(appId, metaDataMgr, hostsMgr);
			if (applicationInfo != null) {
				applicationData.addApplicationInfo(applicationInfo);
			}
		}

		queryResult.setData(applicationData);
		
		createQueryData(appsIds, appsNames);
		
	}
	
	/**
	 * Logs and folders count both direct members and those found inside the application's folders;
	 * e.g. 2 direct logs plus 1 folder holding 1 subfolder and 3 logs gives numLogs 5 and
	 * numFolders 2. Reports, monitors and dashboards count direct members only.
	 */
	protected ApplicationInfo getApplicationInfo(String appId, MetaDataManager metaDataMgr, HostsManager hostsMgr) {
		// An unknown id yields no application info, so the caller skips it.
		MetaData app = metaDataMgr.getMetaData(appId);
		if (app == null) {
			return null;
		}
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.setId(app.getId());
		appInfo.setName(app.getName());
		String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getId(), "Log");
		String[] folders = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getId(), "Module");
		int[] foldersMembers = getFoldersMembers(folders);
		// Index 0 holds folder members and index 1 log members, matching the order
		// getFoldersMembers returns.
		int foldersFolderMembers = foldersMembers != null ? foldersMembers[0] : 0;
		int foldersLogMembers = foldersMembers != null ? foldersMembers[1] : 0;
		String[] reports = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getId(), "Report");
		String[] monitors = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getId(), "Verifier");
		String[] dashboards = metaDataMgr.getXplgObjectIdsByMetaDataAndType(app.getId(), "Widget");
		
		int numLogs = (logs != null ? logs.length : 0) + foldersLogMembers;
		int numFolders = (folders != null ? folders.length : 0) + foldersFolderMembers;
		
		appInfo.setNumLogs(numLogs);
		appInfo.setNumFolders(numFolders);
		appInfo.setNumReports(reports != null ? reports.length : 0);
		appInfo.setNumMonitors(monitors != null ? monitors.length : 0);
		appInfo.setNumDashboards(dashboards != null ? dashboards.length : 0);
		
		updateApplicationInfo(appInfo, metaDataMgr, hostsMgr);
		
		return appInfo;
	}
	
	/**
	 * 
	 * @param folders
	 * @return foldersMembers (numFolders and numLogs) 
	 */
	protected int[] getFoldersMembers(String[] folders) {
		int numLogs = 0;
		int numFolders = 0;
		// Each child id starting with "Module" counts as a folder, any other as a log; counts are
		// summed over all folders, so a child reached from two folders counts twice. A folder
		// whose lookup throws is logged and skipped.
		if (folders != null) {
			SiteManagment mgmt = SiteManagment.getInstance();
			for (int i = 0; i < folders.length; i++) {
				try {
					zalmerio.eye.Module mod = mgmt.getModuleFromId(folders[i]);
					if (mod != null) {
						HashSet children = mod.getAllChildren(null, false, true);
						if (children != null) {
							String member = null;
							for (Iterator it = children.iterator(); it.hasNext(); ) {
								member = (String) it.next();
								if (member.startsWith("Module")) {
									numFolders++;
								} else {
									numLogs++;
								}
							}
						}
					}
				} catch (IOException e) {
					log.error("Failed to get module from id "  + folders[i], e);
				}
			}
		}
		return new int[] {numFolders, numLogs};
	}

	/**
	 * Totals are sums over the application's indexed logs, and hosts are collected into a set, so
	 * each host appears once.
	 */
	protected void updateApplicationInfo(ApplicationInfo appInfo, MetaDataManager metaDataMgr, HostsManager hostsMgr) {
		String appId = appInfo.getId();
		HashSet hosts = new HashSet();
		
		long totalLogsVolume = 0L;
		long avgDailyTotalLogsVolume = 0L;
		long maxDailyTotalLogsVolume = 0L;

		SiteManagment mgmt = SiteManagment.getInstance();
		
		String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Log");
		String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Module");
		// With folders present, direct logs and the folders' children are merged into one set so a
		// log that is both direct and inside a folder is visited once; without folders the direct
		// list is used unchanged.
		if (modules != null && modules.length > 0) {
			HashSet appLogsSet = new HashSet();
			if (logs != null) {
				for (int i = 0; i < logs.length; i++) {
					appLogsSet.add(logs[i]);
				}
			}
			//Add logs from the application's folders
			for (int i = 0; i < modules.length; i++) {
				try {
					zalmerio.eye.Module mod = mgmt.getModuleFromId(modules[i]);
					if (mod != null) {
						HashSet modLogsSet = mod.getAllChildren(null,true);
						if (modLogsSet != null) {
							appLogsSet.addAll(modLogsSet);
						}
					}
				} catch (IOException e) {
					log.error("Failed to get module from id "  + modules[i], e);
				}
			}
			
			logs = (String[]) appLogsSet.toArray(new String[appLogsSet.size()]);
		}
	
		
		if (logs != null) {
			ModuleMember mm = null;
			for (int i = 0; i < logs.length; i++) {
				try {
					// A member that fails to load is logged and skipped, adding nothing to the
					// totals.
					mm = mgmt.getModuleMember(logs[i]);
				} catch (IOException e) {
					log.error("Failed to get log from id " + logs[i], e);
					continue;
				}
				// Members without indexing add neither volume nor a host.
				if (mm != null && mm.isUseIndexing()) {
					IndexInformation info = (IndexInformation) logsIndexInformationMap.get(logs[i]);
					if (info == null) {
						info = DefaultIndexingHelper.getIndexInformation(logs[i] , false);
						if (info != null) {
							logsIndexInformationMap.put(logs[i], info);
						}
					}
					
					if (info != null) {
						// A non-positive data-source size falls back to the index data size; e.g.
						// dsSize 0 and index size 500 adds 500, while both non-positive adds
						// nothing. Daily average and maximum are summed without that check.
						long dsSize = info.getDsSize();
						if (dsSize <= 0) {
							dsSize = info.getIndexDataSize();
						}
						
						if (dsSize > 0) {
							totalLogsVolume += dsSize;
						}
						avgDailyTotalLogsVolume += info.getAvgDailyIndexDataSize();
						maxDailyTotalLogsVolume += info.getMaxDailyIndexDataSize();
					}
					
					String host = hostsMgr.getCachedHostForLog(logs[i]);
					if (host != null && !hosts.contains(host)) {
						hosts.add(host);
					}
				}
			}
		}
		
		appInfo.setHosts(hosts);

		appInfo.setTotalLogsVolume(totalLogsVolume);
		appInfo.setAvgDailyTotalLogsVolume(avgDailyTotalLogsVolume);
		appInfo.setMaxDailyTotalLogsVolume(maxDailyTotalLogsVolume);
	}
	
	/**
	 * Joins ids and names with commas in HashSet iteration order; an empty or null set adds no
	 * property.
	 */
	protected void createQueryData(HashSet appsIds, HashSet appsNames) {
		String s = "";
		if (appsIds != null) {
			for (Iterator it = appsIds.iterator(); it.hasNext(); ) {
				String appId = (String) it.next();
				if (s.length() > 0) {
					s += APPS_SEP;
				}
				s += appId;
			}
		}

		if (s.length() > 0) {
			queryResult.addQueryProperty(APPS_IDS_ATT, s);
		}
		
		s = "";
		if (appsNames != null) {
			for (Iterator it = appsNames.iterator(); it.hasNext(); ) {
				String appId = (String) it.next();
				if (s.length() > 0) {
					s += APPS_SEP;
				}
				s += appId;
			}
		}

		if (s.length() > 0) {
			queryResult.addQueryProperty(APPS_NAMES_ATT, s);
		}
		
		s = "";
	}
	
	
	@Override
	public SupportQuery createSupportQuery() {
		return createSupportQuery(null);
	}

	
	@Override
	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(APPS_IDS_ATT, appsIds);
		queryData.put(APPS_NAMES_ATT, appsNames);
		
		supportQuery.setQueryData(queryData);
	}
	
	
	
	@Override
	public Object clone() {
		ApplicationsInfoHandler result = null;
		result = (ApplicationsInfoHandler) super.clone();
		HashSet set = appsIds != null ? (HashSet) appsIds.clone() : null;
		result.appsIds = set;
		set = appsNames != null ? (HashSet) appsNames.clone() : null;
		result.appsNames = set;
		return result;
	}
	
}
