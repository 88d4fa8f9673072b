/*
 * Builds a LogConfiguration describing one log: its id, name, type, patterns, time zone, charset,
 * file locations, account name, folder path, app tags, collection policy and data filter query.
 * The log is found by logId when one is given, otherwise by logPath and logName through
 * generateLogId, which can rewrite both fields and needs userData for any path other than ROOT.
 * convertModule reads the log's browsing manager and, for remote or proxy logs, takes file
 * locations from the remote manager. Errors are printed or swallowed, giving null or a partly
 * filled result.
 */
package zalmerio.middleware.bl.manager.administration.logConfiguration;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.ExternalDataSourcesAdminHelper;
import zalmerio.eye.admin.helpers.HdfsAdminHelper;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.logConfiguration.pojo.LogConfiguration;

public class LogConfigurationHandler  {

	/**
	 * Lookup inputs from the constructor; generateLogId may split logPath into a shorter path and
	 * a name when no name was given.
	 */
	String logId;
	String logName;
	String logPath;
	
    /**
     * Supplies the user context that generateLogId needs to resolve a non-ROOT path; a lookup by
     * id does not use it.
     */
    UserData userData;
    public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Set when the handler is built; generateLogId reads modules through it, while the other
	 * methods call SiteManagment.getInstance() again.
	 */
	SiteManagment mgmt = SiteManagment.getInstance();
	/**
	 * Collects the joined file paths while convertModule walks the locations; it is reset to empty
	 * after each use, so a second call does not append to old paths.
	 */
	private String locationsPathsStr = "";
	
	public LogConfigurationHandler(String logId , String logName , String logPath){
		this.logId = logId;
		this.logName = logName;
		this.logPath = logPath;
	}
	
	/**
	 * Returns null when no module matches or any exception occurs; a non-empty logId takes
	 * priority over the path and name.
	 */
	public LogConfiguration getLogConfigurationData(){
		
		LogConfiguration result = null;
		ModuleMember module = null;
		
		try{
			if(logId != null && !logId.isEmpty()){
				module = SiteManagment.getInstance().getModuleMember(logId);
			}else{
				module = generateLogId();
			}
			if(module != null){
				result = convertModule(module);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}

	
	/**
	 * Returns the browsing manager fetched from the remote side for REMOTE_LOG_TYPE or
	 * PROXY_LOG_TYPE logs, and null for other types, a null lbm, a missing remote account id or a
	 * failed fetch.
	 */
	public LogBrowsingManager getRemoteLbm(LogBrowsingManager lbm)
  {
    // && binds tighter than ||, so this reads: lbm is null, or its type is neither of the two.
    if ((lbm == null) || (!"REMOTE_LOG_TYPE".equals(lbm.getType())) && (!"PROXY_LOG_TYPE".equals(lbm.getType())))
    {
      return null;
    }
    String remoteLogId = RemoteAdminHelper.getRemoteLogId(lbm);
    String remoteAccountId = RemoteAdminHelper.getRemoteAccountId(lbm);
    if ((remoteAccountId == null) || (remoteAccountId.length() == 0))
    {
      return null;
    }
    LogBrowsingManager lbmFromRemote = null;
    try
    {
      lbmFromRemote = new ProxyLogBrowser().getLbmFromRemote(remoteAccountId, remoteLogId, false);
    }
    catch (Exception e)
    {
      lbmFromRemote = null;
    }
    return lbmFromRemote;
  }
	
	/**
	 * Builds the result from the module and its browsing manager; without a manager, only id,
	 * name, description and type are set. An exception after construction returns the result
	 * filled up to that point.
	 */
	private LogConfiguration convertModule(ModuleMember module) {
		LogConfiguration result = null;

		if (module != null) {
			String id = module.getId();
			String type = module.getType();

			// Both parts must be non-empty for the prefix: type "T" and id "5" give "T-5", while
			// an empty type leaves "5".
			if (type != null && type.length() != 0 && id != null && id.length() != 0) {
				id = type + "-" + id;
			}

			try {
				result = new LogConfiguration(id, module.getName(), module.getDescription(), type);

				// The manager is looked up by the raw module id, not by the prefixed one built
				// above.
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(module.getId(), false);
				LogBrowsingManager remoteLbm = this.getRemoteLbm(lbm);
				if (lbm != null) {

					LinearDataBuilder linear = lbm.getLinearDataBuilder();
					LinearDataSource source = linear.getLinearDataSource();

					LogInfo info = LogsManager.getInstance().getLogInfo(lbm.getId());
					setAppTags(result, lbm.getId());

					LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
					if (manager != null) {
						LogCollectionPolicy policy = manager.getLogCollectionPolicy(lbm.getLogCollectionPolicyId());
						if (policy != null) {
							result.setCollectionPolicy(policy.getName());
						}
					}
					result.setPatterns(LogAdminHelper.getZalmerioPattern(lbm));
					result.setTimeZone(lbm.getTimeZone().getID());
					result.setCharSet(lbm.getCharset());

					// Locations come from the remote manager when getRemoteLbm found one,
					// otherwise from the local one.
					ArrayList locationInfoList = (remoteLbm == null) ? LogAdminHelper.getLogLocations(lbm)
							: LogAdminHelper.getLogLocations(remoteLbm);
					String dir;
					if (locationInfoList != null) {

						for (int i = 0; i < locationInfoList.size(); i++) {
							// Each entry is cast to MultiFileLocationInfo, so any other type ends
							// conversion through the catch below.
							MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationInfoList.get(i);
							NameExpression nameExpression = locationInfo.getNexpr();

							dir = null;
							if ((dir == null) || (dir.length() == 0)) {
								dir = nameExpression.getDirectory();
							}

							// Name patterns are joined with commas, so ["a.log","b.log"] gives
							// "a.log,b.log", and an empty list gives "".
							List namesList = nameExpression.getZalmerioPatternList();
							String lognameexp = "";
							if (namesList.size() > 0) {
								for (int j = 0; j < namesList.size(); j++) {
									lognameexp += (j > 0 ? "," : "") + (String) namesList.get(j);
								}
							}

							// A trailing separator is added in the directory's own style:
							// "C:\logs" gets "\" because a backslash appears after position 0,
							// "/var/log" gets "/", and an empty directory gets nothing.
							if ((dir.length() > 0) && (!dir.endsWith("/")) && (!dir.endsWith("\\"))) {
								if (dir.indexOf("\\") > 0)
									dir += "\\";
								else {
									dir += "/";
								}
							}
							String fullPath = dir + lognameexp;
							// Locations are joined by "@#@#": two locations give
							// "/a/x.log@#@#/b/y.log".
							if (this.locationsPathsStr.length() > 0) {
								this.locationsPathsStr += "@#@#";
							}
							this.locationsPathsStr += fullPath;
							dir = "";
						}

						result.setFilePaths(locationsPathsStr);
						this.locationsPathsStr = "";
					}

					result.setAccountName(getAccountName(lbm));

					if ((lbm.getLinearDataBuilder() != null)
							&& (lbm.getLinearDataBuilder().getLinearDataSource() != null)) {
						result.setDataFilterQuery(lbm.getLinearDataBuilder().getLinearDataSource().getDataFilterQuery());
					}

					if (info != null) {
						// The comma-separated path to root becomes an arrow chain: "A,B,C" gives
						// "ROOT->A->B->C".
						String path = info.getPathToRoot();
						String[] paths = path.split(",");
						StringBuilder bldr = new StringBuilder();
						bldr.append("ROOT->");

						int i = 0;
						for (i = 0; i < paths.length - 1; i++) {
							bldr.append(paths[i]);
							bldr.append("->");
						}
						// After the loop, i is the last index, so the final part is added without
						// a trailing arrow.
						bldr.append(paths[i]);
						result.setPath(bldr.toString());
					}

					// When the source has no query of its own, the online data source of a
					// multi-file or multi-log source supplies it; otherwise the value set above
					// stays.
					if (source != null) {
						if (source.getDataFilterQuery() != null) {
							result.setDataFilterQuery(source.getDataFilterQuery());
						} else {
							if (source instanceof MultiFilesDataSource) {
								source = ((MultiLogDataSource) source).getOnlineDataSource();
								if (source.getDataFilterQuery() != null) {
									result.setDataFilterQuery(source.getDataFilterQuery());
								}
							} else {
								if (source instanceof MultiLogDataSource) {
									source = ((MultiLogDataSource) source).getOnlineDataSource();
									if (source.getDataFilterQuery() != null)
										result.setDataFilterQuery(source.getDataFilterQuery());
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Resolves the account behind the log by its normalized type, asking the helper that matches
	 * that type; any exception, or a type with no account, gives null.
	 */
	private String getAccountName(LogBrowsingManager lbm) {
		try {
			String logType = lbm.getType();
			if (logType == null || logType.length() == 0) {
				logType = "simple";
			} else {
				// Only the part before the first ':' is kept for matching.
				int index = logType.indexOf(":");
				if (index != -1) {
					logType.substring(index + 1);
					logType = logType.substring(0, index);
				}
			}
			// The type is lowercased here, so the "winEvent" comparison below ignores case.
			logType = logType.replace("_LOG_TYPE", "");
			// For example, "SSH_LOG_TYPE" becomes "ssh" and "REMOTE_LOG_TYPE:x" becomes "remote".
			logType = logType.toLowerCase();
			

			 if (logType.equalsIgnoreCase("winEvent"))
		    {
		      Account authAccount = WinEventAdminHelper.getAuthAccount(lbm);
		      if (authAccount != null)
		      {
		        return authAccount.getId();
		      }

		      return null;
		    }
		    if (logType.equals("remote"))
		    {
		      String remoteAccountId = RemoteAdminHelper.getRemoteAccountId(lbm);
		      if (remoteAccountId != null)
		      {
		        Account acc = AddressBook.getInstance().getAccountById(remoteAccountId);
		        if (acc != null)
		        {
		          return acc.getAccountName();
		        }

		      }

		      return null;
		    }
		    // Proxy browsers are matched by class rather than by type, and are checked before the
		    // listener, db and file-transfer branches.
		    if ((lbm instanceof ProxyLogBrowser))
		    {
		      String remoteAccountId = RemoteAdminHelper.getRemoteAccountId(lbm);

		      Account account = AddressBook.getInstance().getAccountById(remoteAccountId);
		      if (account != null)
		      {
		        return account.getAccountName();
		      }

		      return null;
		    }
		    if (logType.equals("listener"))
		    {
		      // A multi-log source is unwrapped to its online source before the ListenerDataSource
		      // check.
		      LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		      if ((lds instanceof MultiLogDataSource))
		      {
		        MultiLogDataSource multiLogDs = (MultiLogDataSource)lds;
		        lds = multiLogDs.getOnlineDataSource();
		      }
		      if ((lds instanceof ListenerDataSource))
		      {
		        ListenerDataSource listenerDs = (ListenerDataSource)lds;
		        return listenerDs.getListenerAccountInfoId();
		      }

		      return null;
		    }
		    if (logType.equals("db")) {
			      String type = lbm.getType();
			      if ((type.equals("ONLINE_DB_LOG_TYPE")) || (type.equals("ONLINE_DB_CACHE_LOG_TYPE")))
			      {
			        return DatabaseAdminHelper.getAccount(lbm).getAccountName();
			      }

			      return null;
			    }
		    if ((logType.equals("ssh")) || (logType.equals("ftp")) || (logType.equals("http")))
		    {
		      // For ssh, logs that download files use the interval helper's account and others use
		      // the ssh helper's; ftp and http always use the interval helper.
		      if (logType.equals("ssh"))
		      {
		        boolean isDownloadFiles = IntervalAdminHelper.isDownloadFiles(lbm);
		        if (isDownloadFiles)
		        {
		          return IntervalAdminHelper.getAccount(lbm).getAccountName();
		        }

		        return SshAdminHelper.getAccount(lbm).getAccountName();
		      }

		      return IntervalAdminHelper.getAccount(lbm).getAccountName();
		    }

		    if (logType.equals("hdfs")) {
		      return HdfsAdminHelper.getAccount(lbm).getAccountName();
		    }
		    if (logType.equals("gae")) {
		      return IntervalAdminHelper.getAccount(lbm).getAccountName();
		    }
		    
		    if (logType.equals("external")) {
		          return ExternalDataSourcesAdminHelper.getAccount(lbm).getAccountName();
		        }

		    // Types not matched above fall back to the log's authentication account.
		    Account authAccount = LogAdminHelper.getAuthenticationAccount(lbm);
		    if (authAccount == null) {
		        return null;
		      }
		    return authAccount.getAccountName();

		} catch (Exception e) {
		}

		 return null;
	}

	/**
	 * Joins the names of metadata attached to this log with type "Log" into a comma list, so tags
	 * a and b give "a,b"; with no metadata, the app tags are left unset.
	 */
	private void setAppTags(LogConfiguration result, String logId) {
		Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log",
				logId, true);

		boolean idOnly = false;
		List<String> appTags = new ArrayList<>();

		if ((metaDatas != null) && (metaDatas.size() > 0)) {
			Iterator it = metaDatas.iterator();
			MetaData md = null;
			while (it.hasNext()) {
				md = (MetaData) it.next();
				String name = md.getName();
				if (!idOnly) {
					appTags.add(name);
				}
			}
		}

		if (appTags.size() > 0) {
			StringBuilder bldr = new StringBuilder();

			for (String appTag : appTags) {
				bldr.append(appTag);
				bldr.append(",");
			}
			// Drops the comma left after the last tag.
			bldr.deleteCharAt(bldr.length() - 1);
			result.setAppTags(bldr.toString());
		}
	}

	// Finds the log by its folder path and name; a missing name is split off the end of the "->" path
	private ModuleMember generateLogId() {
		// With no logName, the segment after the last "->" becomes the name: "ROOT->A->B" gives
		// path "ROOT->A" and name "B"; a path with no "->" past position 0 is left as is.
		if(logPath != null && logPath.length() > 0){
			if(logName == null || logName.length() == 0){
				int index = logPath.lastIndexOf("->");
				if(index > 0){
					logName = logPath.substring(index+2).trim();
					logPath = logPath.substring(0, index).trim();
				}
			}
		}
		
		try {
			String memId ;
			// A null logPath throws here and is caught below, returning null; ROOT maps straight
			// to the root module id without calling createPath.
			if(logPath.equals("ROOT")){
				memId = "rootModule";
			}else{
				// userData must be set, since its user context is passed to createPath to turn the
				// path into a module id.
				memId = SiteManagment.getAdminInstance().createPath(userData.getUserContext(), logPath);
			}
			if(memId == null){
				return null;
			}
		
			zalmerio.eye.Module mem = mgmt.getModuleFromId(memId);
			if(mem == null){
				return null;
			}
			zalmerio.eye.Module parent = mem;
			
			List children = parent.getModuleMembers();
			// Returns the first child whose name equals logName exactly, case included; no match
			// gives null.
			for (int i = 0; i < children.size(); i++) {
				ModuleMember child = (ModuleMember) children.get(i);
				if(child.getName().equals(logName)){
					return child;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
}
