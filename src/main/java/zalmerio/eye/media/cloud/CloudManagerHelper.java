/*
 * Static helpers connect cloud accounts of type gae, aws and hdfs to the site's logs, modules and
 * metadata. Log lookups walk every log browser from SiteManagment and read each browser's XML for
 * its Account and PumperManager. They cache what they find in HashMaps that the caller places in
 * the CloudQuery extra data, so a later query using the same maps skips the XML. Adding a GAE
 * application builds a module path (top, account, application), adds a request log and an app log
 * under it, then links metadata; addGAEApplications drives this for each application listed by a
 * connected GAEMedia. Instance helpers fetch and sort AWS instances and build account-instance
 * keys for IP mappings.
 */
package zalmerio.eye.media.cloud;

import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.automation.tasks.cloud.CloudAccountTask;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.aws.AWSMedia;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.gae.GAEMedia;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.AccountJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.XMLUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class CloudManagerHelper
{
	private static final Logger log = Logger.getLogger(CloudManagerHelper.class);
	
	/**
	 * Joins the account id and the instance id in IP mapping keys. The key parsers split on the
	 * first occurrence, so a key splits back correctly only when the account id does not contain
	 * this separator.
	 */
	public static final String CLOUD_INSTANCE_IP_MAPPING_KEY_SEPARATOR = "*;*";

	/**
	 * Maps a type code to the full cloud label. Null and any unknown code give an empty string.
	 */
	public static String getCloudDisplayName(String type)
	{
		if (type == null)
		{
			return "";
		}
		else if (type.equals("gae"))
		{
			return "Google App Engine";
		}
		else if (type.equals("aws"))
		{
			return "Amazon Web Services";
		}
		else if (type.equals("hdfs"))
		{
			return "Hadoop";
		}

		return "";
	}
	
	/**
	 * Uses the same codes as getCloudDisplayName, but only aws gets a shorter label; the gae and
	 * hdfs labels are the same in both.
	 */
	public static String getCloudShortDisplayName(String type)
	{
		if (type == null)
		{
			return "";
		}
		else if (type.equals("gae"))
		{
			return "Google App Engine";
		}
		else if (type.equals("aws"))
		{
			return "Amazon WS";
		}
		else if (type.equals("hdfs"))
		{
			return "Hadoop";
		}

		return "";
	}

	/**
	 * Only gae is checked, and any other type answers false. A null type throws
	 * NullPointerException from equals.
	 */
	public static boolean isApplicationExists(CloudQuery cloudQuery)
	{
		String type = cloudQuery.getType();
		if (type.equals("gae"))
		{
			return isGAEApplicationExists(cloudQuery);
		}

		return false;
	}

	/**
	 * True when getCloudLogIds finds at least one log that matches the query's account and, if one
	 * is set, its application. As a side effect it fills the cache maps carried by the query.
	 */
	public static boolean isGAEApplicationExists(CloudQuery cloudQuery)
	{
		boolean applicationExists = false;
		List<String> cloudLogIds = getCloudLogIds(cloudQuery);
		if (cloudLogIds != null && cloudLogIds.size() > 0)
		{
			applicationExists = true;
		}

		return applicationExists;
	}

	/**
	 * Dispatches on type. Any type other than gae or aws yields null rather than an empty list, so
	 * callers test for null before using the size.
	 */
	public static List<String> getCloudLogIds(CloudQuery cloudQuery)
	{
		List<String> result = null;
		String type = cloudQuery.getType();
		if (type.equals("gae"))
		{
			result = getGAECloudLogIds(cloudQuery);
		}
		else if (type.equals("aws"))
		{
			result = getAWSCloudLogIds(cloudQuery);
		}

		return result;
	}

	/**
	 * Collects the ids of log browsers bound to a GAE application. For each log it first tries the
	 * cached source path and account id from the query maps, and reads the browser XML only when
	 * no source path is cached. New values are cached only when the Account classKey names
	 * GAEAccount and the PumperManager has a non-empty sourcePath. Any exception ends the scan,
	 * and the ids gathered so far are returned.
	 */
	public static List<String> getGAECloudLogIds(CloudQuery cloudQuery)
	{
		List<String> result = new ArrayList<String>();

		ModuleMember[] logs = null;
		try
		{
			logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null)
			{
				// These maps belong to the caller and are changed here. If logsSorucePaths is
				// absent nothing is cached at all. If applicationsCollectionUnitIds is absent no
				// collection units are gathered.
				HashMap<String, String> logsSorucePaths = (HashMap<String, String>) cloudQuery.getExtraData("logsSorucePaths");
				HashMap<String, String> logsAccountIds = (HashMap<String, String>) cloudQuery.getExtraData("logsAccountIds");
				HashMap<String, HashMap> applicationsCollectionUnitIds = (HashMap<String, HashMap>) cloudQuery.getExtraData("applicationsCollectionUnitIds");
				
				SiteManagment siteManagement = SiteManagment.getInstance();

				ModuleMember log = null;
				String logId = null;
				String cloudQueryAccountId = null;
				// A query without an account or application leaves the matching id null, and the
				// final test treats null as matching any log.
				if (cloudQuery.getAccount() != null)
				{
					cloudQueryAccountId = cloudQuery.getAccount().getId();
				}
				String applicationId = null;
				if (cloudQuery.getApplication() != null)
				{
					applicationId = cloudQuery.getApplication().getId();
				}

				for (int i = 0; i < logs.length; i++)
				{
					log = logs[i];
					logId = log.getId();

					String sourcePath = null;
					if (logsSorucePaths != null)
					{
						sourcePath = logsSorucePaths.get(logId);
					}

					String accountId = null;
					if (logsAccountIds != null)
					{
						accountId = logsAccountIds.get(logId);
					}

					Element lbmElem = null;
					Element accountElem = null;
					String classKey = null;

					// An empty cached path counts as missing, so the XML is read again for that
					// log.
					if (sourcePath == null || sourcePath.length() == 0)
					{
						lbmElem = siteManagement.getBrowserElem(logId, false);
						if (lbmElem != null)
						{
							accountElem = XMLUtil.getElementByTagName(lbmElem, "Account");
							if (accountElem != null)
							{
								// The account id from the XML replaces any cached one even when
								// the classKey check below fails, and it is the value the final
								// account filter compares.
								accountId = accountElem.getAttribute("id");
								classKey = accountElem.getAttribute("classKey");
								if (classKey != null && classKey.equals(GAEAccount.class.getName()))
								{
									Element pumperManagerElem = XMLUtil.getElementByTagName(lbmElem, "PumperManager");
									if (pumperManagerElem != null)
									{
										sourcePath = pumperManagerElem.getAttribute("sourcePath");
										if (sourcePath != null && sourcePath.length() > 0 && logsSorucePaths != null)
										{
											logsSorucePaths.put(logId, sourcePath);

											if (accountId != null && logsAccountIds != null)
											{
												logsAccountIds.put(logId, accountId);
												
												// Collection units are recorded only for logs of the
												// queried account, or for logs of every account when
												// the query has none.
												if (applicationsCollectionUnitIds != null && (cloudQueryAccountId == null || cloudQueryAccountId.equals(accountId)))
												{
													String collectionUnits = lbmElem.getAttribute("collectionUnits");
													if (collectionUnits != null && collectionUnits.length() > 0)
													{
														// Ids are split on commas, trimmed, and blanks are
														// dropped. For example "a, ,b" gives [a, b]. The
														// list is created only once at least one id
														// survives.
														String[] collectionUnitsIds = collectionUnits.split(",");
														String collectionUnitsId = null;
														List collectionUnitsIdsList = null;
														for (int j = 0; j < collectionUnitsIds.length; j++)
														{
															collectionUnitsId = collectionUnitsIds[j].trim();
															if (collectionUnitsId.length() > 0)
															{
																if (collectionUnitsIdsList == null)
																{
																	collectionUnitsIdsList = new ArrayList();
																}
																
																collectionUnitsIdsList.add(collectionUnitsId);
															}
														}
														
														if  (collectionUnitsIdsList != null)
														{
															// The application id is the text before the first
															// _xplSep_. The index > 0 test rejects a path that
															// starts with the separator. For example
															// "shop_xplSep_3_xplSep__requests" gives "shop".
															int index = sourcePath.indexOf("_xplSep_");
															if (index > 0)
															{
																String logApplicationId = sourcePath.substring(0, index);

																// Resulting shape: application id -> (log id -> list
																// of collection unit ids). Both inner containers are
																// created on first use.
																HashMap applicationLogsCollectionUnitsMap = applicationsCollectionUnitIds.get(logApplicationId);
																if (applicationLogsCollectionUnitsMap == null)
																{
																	applicationLogsCollectionUnitsMap = new HashMap();
																	applicationsCollectionUnitIds.put(logApplicationId, applicationLogsCollectionUnitsMap);
																}
																
																List logCollectionUnitIds = (List) applicationLogsCollectionUnitsMap.get(logId);
																if (logCollectionUnitIds == null)
																{
																	logCollectionUnitIds = new ArrayList();
																	applicationLogsCollectionUnitsMap.put(logId, logCollectionUnitIds);
																}
																
																logCollectionUnitIds.addAll(collectionUnitsIdsList);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// The application filter matches on the id plus the separator as a prefix, so
					// an application "app" does not pick up logs whose path starts with
					// "app2_xplSep_".
					if (sourcePath != null && (cloudQueryAccountId == null || cloudQueryAccountId.equals(accountId)) && (applicationId == null || sourcePath.startsWith(applicationId + "_xplSep_")))
					{
						result.add(logId);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get gae log ids", e);
		}

		return result;
	}

	/**
	 * Collects logs whose account is a cloud instance of the queried cloud account. Only the cloud
	 * account id is cached per log. When it is missing, the XML Account id is resolved through
	 * AddressBook.
	 */
	public static List<String> getAWSCloudLogIds(CloudQuery cloudQuery)
	{
		List<String> result = new ArrayList<String>();

		ModuleMember[] logs = null;
		try
		{
			logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null)
			{
				HashMap<String, String> logsCloudAccountIds = (HashMap<String, String>) cloudQuery.getExtraData("logsCloudAccountIds");

				SiteManagment siteManagement = SiteManagment.getInstance();
				
				ModuleMember log = null;
				String logId = null;
				String cloudQueryAccountId = null;
				if (cloudQuery.getAccount() != null)
				{
					cloudQueryAccountId = cloudQuery.getAccount().getId();
				}

				AddressBook addressBook = AddressBook.getInstance();
				
				for (int i = 0; i < logs.length; i++)
				{
					log = logs[i];
					logId = log.getId();

					String accountId = null;
					String cloudAccountId = null;
					if (logsCloudAccountIds != null)
					{
						cloudAccountId = logsCloudAccountIds.get(logId);
					}

					Element lbmElem = null;
					Element accountElem = null;

					// A cached cloud account id is accepted without comparing it to the query's
					// account, so one cache map must serve queries on a single account only.
					if (cloudAccountId == null || cloudAccountId.length() == 0)
					{
						lbmElem = siteManagement.getBrowserElem(logId, false);
						if (lbmElem != null)
						{
							accountElem = XMLUtil.getElementByTagName(lbmElem, "Account");
							if (accountElem != null)
							{
								accountId = accountElem.getAttribute("id");
								Account acc = addressBook.getAccountById(accountId);
								// With no account on the query, cloudQueryAccountId is null and
								// equals(null) is false, so no uncached log can match.
								if (acc != null && acc.isCloudInstance() && acc.getCloudAccountId() != null && acc.getCloudAccountId().equals(cloudQueryAccountId)  )
								{
									cloudAccountId = acc.getCloudAccountId();
									if (logsCloudAccountIds != null)
									{
										logsCloudAccountIds.put(logId, cloudAccountId);
									}
								}
							}
						}
					}

					if (cloudAccountId != null)
					{
						result.add(logId);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get gae log ids", e);
		}

		return result;
	}

	/**
	 * Lists the distinct GAE application ids found across logs. It uses the same source-path cache
	 * and XML fallback as getGAECloudLogIds, but gathers no collection units and applies only the
	 * account filter.
	 */
	public static List<String> getGAECloudApplicationIds(CloudQuery cloudQuery)
	{
		List<String> result = new ArrayList<String>();

		ModuleMember[] logs = null;
		try
		{
			logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null)
			{
				HashMap<String, String> logsSorucePaths = (HashMap<String, String>) cloudQuery.getExtraData("logsSorucePaths");
				HashMap<String, String> logsAccountIds = (HashMap<String, String>) cloudQuery.getExtraData("logsAccountIds");

				SiteManagment siteManagement = SiteManagment.getInstance();

				ModuleMember log = null;
				String logId = null;
				Element lbmElem = null;
				Element accountElem = null;
				String classKey = null;
				String cloudQueryAccountId = null;
				if (cloudQuery.getAccount() != null)
				{
					cloudQueryAccountId = cloudQuery.getAccount().getId();
				}

				for (int i = 0; i < logs.length; i++)
				{
					log = logs[i];
					logId = log.getId();

					String sourcePath = null;
					if (logsSorucePaths != null)
					{
						sourcePath = logsSorucePaths.get(logId);
					}

					String accountId = null;
					if (logsAccountIds != null)
					{
						accountId = logsAccountIds.get(logId);
					}

					if (sourcePath == null || sourcePath.length() == 0)
					{
						lbmElem = siteManagement.getBrowserElem(logId, false);
						if (lbmElem != null)
						{
							accountElem = XMLUtil.getElementByTagName(lbmElem, "Account");
							if (accountElem != null)
							{
								accountId = accountElem.getAttribute("id");
								classKey = accountElem.getAttribute("classKey");
								if (classKey != null && classKey.equals(GAEAccount.class.getName()))
								{
									Element pumperManagerElem = XMLUtil.getElementByTagName(lbmElem, "PumperManager");
									if (pumperManagerElem != null)
									{
										sourcePath = pumperManagerElem.getAttribute("sourcePath");
										if (sourcePath != null && sourcePath.length() > 0 && logsSorucePaths != null)
										{
											logsSorucePaths.put(logId, sourcePath);

											if (accountId != null && logsAccountIds != null)
											{
												logsAccountIds.put(logId, accountId);
											}
										}
									}
								}
							}
						}
					}

					if (sourcePath != null && (cloudQueryAccountId == null || cloudQueryAccountId.equals(accountId)))
					{
						// The first field is the application id. A path made only of the separator
						// splits to an empty array and is skipped by the length test. contains
						// keeps the list free of duplicates.
						String[] tmp = sourcePath.split("_xplSep_");
						if (tmp != null && tmp.length > 0 && !result.contains(tmp[0]))
						{
							result.add(tmp[0]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get gae application ids", e);
		}

		return result;
	}

	/**
	 * Runs three steps in order and stops at the first that yields nothing. The module must have
	 * an id before logs are added, and metadata is added only if at least one log was created.
	 */
	public static void addGAECloudApplication(CloudQuery cloudQuery)
	{
		//add module
		Module applicationModule = addGAECloudApplicationModule(cloudQuery);
		if (applicationModule != null && applicationModule.getId() != null)
		{
			//add logs			
			List<String> logIds = addGAECloudApplicationLogs(cloudQuery, applicationModule.getId());
			if (logIds != null && logIds.size() > 0)
			{
				//add meta data
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				if (mdMgr != null)
				{
					addGAECloudApplicationMetaData(cloudQuery, mdMgr, applicationModule);
				}
			}
		}
	}

	/**
	 * Finds or creates the path root -> "Google App Engine" -> account name -> application name.
	 * An existing top or account module is reloaded by id. A new one is added through the admin
	 * instance and used only if it then has an id. Returns the new application module, or null
	 * when that module already exists or any earlier step fails.
	 */
	public static Module addGAECloudApplicationModule(CloudQuery cloudQuery)
	{
		Module applicationModule = null;

		SiteManagment siteManagement = SiteManagment.getInstance();

		//get root module
		Module rootModule = null;
		try
		{
			rootModule = siteManagement.getModuleFromId("rootModule");
		}
		catch (IOException e)
		{
			log.error("Failed to get root module", e);
		}

		if (rootModule != null)
		{
			//check if top module exists
			String topModuleName = "Google App Engine";

			Module topModule = null;
			ModuleMember topModuleMember = rootModule.getMemberByNameAndType(topModuleName, "Module");
			if (topModuleMember == null)
			{
				topModule = new Module();
				topModule.setName(topModuleName);
				
				try
				{
					SiteManagment.getAdminInstance().addModule(topModule, rootModule, cloudQuery.getUserContext());
				}
				catch (Exception e)
				{
					log.error("Failed to add module " + topModuleName + " to root module", e);
				}
				
				try
				{
					// Interruptions of this pause are ignored. The new module object is used
					// afterward even if addModule threw; only its id check guards it.
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				try
				{
					topModule = siteManagement.getModuleFromId(topModuleMember.getId());
				}
				catch (IOException e)
				{
					log.error("Failed to get module " + topModuleMember.getName(), e);
				}
			}

			if (topModule != null && topModule.getId() != null)
			{
				// getAccount and getApplication are used without null checks, so a query that
				// reaches this point must carry both.
				String accountModuleName = cloudQuery.getAccount().getAccountName();

				Module accountModule = null;
				ModuleMember accountModuleMember = topModule.getMemberByNameAndType(accountModuleName, "Module");
				if (accountModuleMember == null)
				{
					accountModule = new Module();
					accountModule.setName(accountModuleName);
					
					try
					{
						SiteManagment.getAdminInstance().addModule(accountModule, topModule, cloudQuery.getUserContext());
					}
					catch (Exception e)
					{
						log.error("Failed to add module " + accountModuleName + " to module " + topModuleName, e);
					}
					
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					try
					{
						accountModule = siteManagement.getModuleFromId(accountModuleMember.getId());
					}
					catch (IOException e)
					{
						log.error("Failed to get module " + accountModuleMember.getName(), e);
					}
				}

				if (accountModule != null && accountModule.getId() != null)
				{
					// add gae application module if not exists
					String applicationModuleName = cloudQuery.getApplication().getName();
					if (cloudQuery.getApplication().getVersion() != null && cloudQuery.getApplication().getVersion().length() > 0)
					{
						// For example, name "shop" with version "3" gives the module name "shop
						// version 3". A null or empty version adds nothing.
						applicationModuleName += (" version " + cloudQuery.getApplication().getVersion());
					}

					ModuleMember applicationModuleMember = accountModule.getMemberByNameAndType(applicationModuleName, "Module");
					if (applicationModuleMember == null)
					{
						applicationModule = new Module();
						applicationModule.setName(applicationModuleName);
						try
						{
							SiteManagment.getAdminInstance().addModule(applicationModule, accountModule, cloudQuery.getUserContext());
						}
						catch (Exception e)
						{
							log.error("Failed to add module " + applicationModule + " to module " + accountModuleName, e);
						}
					}
				}
			}
		}

		return applicationModule;
	}

	/**
	 * Adds the request log and then the app log under the application module, reloading the module
	 * by id before each add. Returns the ids of the logs actually added, so the list holds zero,
	 * one or two entries.
	 */
	public static List<String> addGAECloudApplicationLogs(CloudQuery cloudQuery, String applicationModuleId)
	{
		List<String> logIds = new ArrayList<String>();
		
		//get application module
		Module applicationModule = null;
		try
		{
			applicationModule = SiteManagment.getInstance().getModuleFromId(applicationModuleId);
		}
		catch (IOException e)
		{
			log.error("Failed to get gae application module for id " + applicationModuleId, e);
		}

		if (applicationModule != null)
		{
			// add request log
			String logName = cloudQuery.getApplication().getName() + " Requests";
			// gaeRequests is the system log whose browser is loaded and saved again under a new id
			// and name. _requests becomes the last field of the source path.
			String logId = addGAECloudApplicationLog(cloudQuery, applicationModule, "gaeRequests", "_requests", logName);
			if (logId != null && logId.length() > 0)
			{
				logIds.add(logId);
			}
		}

		try
		{
			applicationModule = SiteManagment.getInstance().getModuleFromId(applicationModuleId);
		}
		catch (IOException e)
		{
			log.error("Failed to get gae application module for id " + applicationModuleId, e);
		}

		if (applicationModule != null)
		{
			// add app log
			String logName = cloudQuery.getApplication().getName() + " App";
			String logId = addGAECloudApplicationLog(cloudQuery, applicationModule, "gaeApp", "_appLog", logName);
			if (logId != null && logId.length() > 0)
			{
				logIds.add(logId);
			}
		}
		
		return logIds;
	}

	/**
	 * Loads the browser of the given system log and gives it a fresh id and name. It points the
	 * timed pumper at id_xplSep_version_xplSep_suffix with the query's account, then adds the
	 * browser under the module. Returns the log id from addLogBrowser. Returns null when the
	 * browser, its interval data source or a TimedPumperManager is missing, or when the add fails.
	 */
	private static String addGAECloudApplicationLog(CloudQuery cloudQuery, Module applicationModule, String systemLogId, String sourceLogId, String logName)
	{
		// get the lbm
		LogBrowsingManager lbm = null;
		try
		{
			lbm = SiteManagment.getInstance().getLogBrowserManager(systemLogId);
		}
		catch (Exception e)
		{
			log.error("Failed to get lbm of system log " + systemLogId);
		}
		
		if (lbm != null)
		{
			// set log id and name
			String logId = LogAdminHelper.generateLogId(logName);
			lbm.setID(logId);
			lbm.setName(logName);

			String logCollectionPolicyId = (String) cloudQuery.getExtraData("logCollectionPolicyId");
			// The collection policy is set only when the query carries a non-empty id; otherwise
			// the browser keeps whatever policy it loaded with.
			if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0)
			{
				lbm.setLogCollectionPolicyId(logCollectionPolicyId);
			}
			
			//set pumper info
			IntervalDataSource ids = IntervalAdminHelper.getIntervalDataSource(lbm);
			if (ids != null)
			{
				// The data source is told the new log id so that it matches the id just set on the
				// browser.
				ids.setLogBrowserId(logId);
				
				PumperManager pumper = ids.getPumperManager();
				if (pumper instanceof TimedPumperManager)
				{
					CloudApplication application = cloudQuery.getApplication();
					// For application id "shop", version "3" and suffix "_requests" this gives
					// "shop_xplSep_3_xplSep__requests". getGAECloudLogIds later reads the part
					// before the first separator as the application id. A null version becomes the
					// text "null" through string concatenation.
					String sourceLocation = application.getId() + "_xplSep_" + application.getVersion() + "_xplSep_" + sourceLogId;
					((TimedPumperManager) pumper).setSourceDirLocation(sourceLocation);

					pumper.setAccount(cloudQuery.getAccount());

					try
					{
						return SiteManagment.getAdminInstance().addLogBrowser(lbm, applicationModule, cloudQuery.getUserContext());
					}
					catch (Exception e)
					{
						log.error("Failed to add gae application log " + systemLogId + " to module " + applicationModule.getName());
					}
					finally
					{
						// The finally block runs after the return value of addLogBrowser has been
						// computed, so the browser is disposed whether the add succeeded or threw.
						if (lbm != null)
						{
							lbm.dispose();
						}
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Links the application to metadata on two levels: a top entry named after the parent
	 * (account) module, and an application entry named after the application. Each entry is
	 * created when missing, with a time-based id and the account's type-and-id as its source.
	 * Existing entries are found by name only, so an application name shared by two accounts
	 * reuses one entry. Returns null when the parent module cannot be found.
	 */
	private static MetaData addGAECloudApplicationMetaData(CloudQuery cloudQuery, MetaDataManager mdMgr, Module applicationModule)
	{
		Module accountModule = null;
		try
		{
			accountModule = SiteManagment.getInstance().getParentModule(applicationModule.getId());
		}
		catch (IOException e)
		{
			log.error("Failed to get parent module of module " + applicationModule.getName(), e);
		}
		
		if (accountModule == null)
		{
			return null;
		}
		
		Account acc = cloudQuery.getAccount();
		String source = (acc != null ? acc.getTypeAndId() : null);

		//get top md from account module name
		MetaData topMd = mdMgr.getMetaDataByName(accountModule.getName());
		if (topMd == null)
		{
			topMd = new MetaData();
			topMd.setId(String.valueOf(System.currentTimeMillis()));
			topMd.setName(accountModule.getName());
			if (source != null)
			{
				topMd.addSource(source);
			}
			
			mdMgr.saveMetaData(topMd, cloudQuery.getUserContext());
			
			// ids are time based, keep the next one distinct
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}

		//check if application md exists
		String applicationName = cloudQuery.getApplication().getName();

		// When an entry with this name already exists, it is reused as it is, and this account's
		// source is not added to it.
		MetaData applicationMetaData = mdMgr.getMetaDataByName(applicationName);
		if (applicationMetaData == null)
		{
			//add application md
			applicationMetaData = new MetaData();
			applicationMetaData.setId(String.valueOf(System.currentTimeMillis()));
			applicationMetaData.setName(applicationName);
			if (source != null)
			{
				applicationMetaData.addSource(source);
			}
			
			mdMgr.saveMetaData(applicationMetaData, cloudQuery.getUserContext());
		}

		//add association
		mdMgr.addXplgObjMetaData("MetaData", applicationMetaData.getId(), topMd.getId(), true, true);

		//associate application module to application md
		mdMgr.addXplgObjMetaData("Module", applicationModule.getId(), applicationMetaData.getId(), true, true);
		
		// Both associations are made on every call, whether the entries were found or created.
		return applicationMetaData;
	}

	/**
	 * Finds metadata by application name and returns it only when its sources include the
	 * account's type-and-id. That is the same source string addGAECloudApplicationMetaData stores.
	 * A missing account or source set gives null.
	 */
	public static MetaData getGAEApplication(String cloudAccountInfoId, String applicationName, UserContext userContext)
	{
		MetaDataManager metaDataMgr  = SiteManagment.getInstance().getMetaDataMgr();
		MetaData application = metaDataMgr.getMetaDataByName(applicationName);
		if (application != null)
		{
			HashSet<String> sources = application.getSources();
			if (sources != null)
			{
				Account cloudAccount = AddressBook.getInstance().getAccountById(cloudAccountInfoId);
				if (cloudAccount != null && sources.contains(cloudAccount.getTypeAndId()))
				{
					return application;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only aws yields instances; other types give null. A list of two or more is sorted in place.
	 */
	public static List<CloudInstance> getCloudInstances(CloudQuery cloudQuery)
	{
		List<CloudInstance> instances = null;

		String type = cloudQuery.getType();
		if (type.equals("aws"))
		{
			instances = CloudManagerHelper.getAWSCloudInstances(cloudQuery);
		}

		// The raw Comparator puts null elements before all others.
		if (instances != null && instances.size() > 1)
		{
			Collections.sort(instances, new  Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					if (o1 == o2)
					{
						return 0;
					}
					else if (o1 == null)
					{
						return -1;
					}
					else if (o2 == null)
					{
						return 1;
					}
					
					CloudInstance instance1 = (CloudInstance) o1;
					CloudInstance instance2 = (CloudInstance) o2;
					
					int status1 = instance1.getStatus();
					int status2 = instance2.getStatus();
					// With equal status the order is: for status 22, by lower-cased platform (an
					// instance without a platform goes first), then by lower-cased name, falling
					// back to id when the name is empty. With different status, 2 sorts before
					// everything and 22 before everything but 2; all other pairs are ordered by
					// status number.
					if (status1 == status2)
					{
						if (status1 == 22)
						{
							String platform1 = instance1.getInformations().getProperty("platform");
							String platform2 = instance2.getInformations().getProperty("platform");
							
							// When both platforms are empty the pair is ordered by name below.
							if ((platform1 == null || platform1.length() == 0) && (platform2 == null || platform2.length() == 0))
							{
							}
							else if (platform2 == null || platform2.length() == 0)
							{
								// An instance that has a platform sorts before one that does not.
								return -1;
							}
							else if (platform1 == null || platform1.length() == 0)
							{
								return 1;
							}
							else
							{
								// For example, platforms "Linux" and "windows" compare as "linux"
								// against "windows", so the Linux instance comes first. Equal
								// platforms fall through to the name comparison.
								int result = platform1.toLowerCase().compareTo(platform2.toLowerCase());
								if (result != 0)
								{
									return result;
								}
							}
						}
						
						String instanceName1 = instance1.getName();
						if  (instanceName1 == null || instanceName1.length() == 0)
						{
							// An unnamed instance with id "i-1" compares under "i-1".
							instanceName1 = instance1.getId();
						}
						
						String instanceName2 = instance2.getName();
						if  (instanceName2 == null || instanceName2.length() == 0)
						{
							instanceName2 = instance2.getId();
						}

						return instanceName1.toLowerCase().compareTo(instanceName2.toLowerCase());
					}
					else if (status1 == 2 || ((status1 == 22) && status2 != 2))
					{
						return -1;
					}
					else
					{
						return (status2 == 2 || status2 == 22) ? 1 : Integer.compare(status1, status2);
					}
				}
			});
		}

		return instances;
	}

	/**
	 * Connects an AWSMedia for the query's account and asks it for instances in the defaultRegion
	 * from the extra data. An empty value or "na" becomes null. Returns null when the query has no
	 * account, the media is not AWSMedia, the connect fails, or an exception is logged. Once the
	 * media is known to be AWSMedia, it is closed in every case.
	 */
	public static List<CloudInstance> getAWSCloudInstances(CloudQuery cloudQuery)
	{
		if (cloudQuery.getAccount() == null)
		{
			return null;
		}

		List<CloudInstance> result = null;
		
		Media media = MediaManager.newInstace().getMediaByAccount(cloudQuery.getAccount());
		if (media instanceof AWSMedia)
		{
			try
			{
				if (media.connect(cloudQuery.getAccount()))
				{
					//get default region
					String defaultEc2Region = (String) cloudQuery.getExtraData("defaultRegion");
					if (defaultEc2Region != null && (defaultEc2Region.length() == 0 || defaultEc2Region.equals("na")))
					{
						defaultEc2Region = null;
					}
					
					result = ((AWSMedia) media).getCloudInstances(defaultEc2Region);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to get AWS instances from account " + cloudQuery.getAccount().getAccountName(), e);
			}
			finally
			{
				if (media != null)
				{
					media.close();
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Delegates to CloudManager. A query without an account gives null.
	 */
	public static HashMap<String, String> getAWSCloudInstanceIps(CloudQuery cloudQuery)
	{
		if (cloudQuery.getAccount() == null)
		{
			return null;
		}
		
		return CloudManager.getInstance().getInstancesByAccount(cloudQuery.getAccount());
	}
	
	/**
	 * Only AWSAccount is handled; any other account type gives null.
	 */
	public static String getCloudInstanceHostAddress(Account cloudAccount, String cloudInstanceId)
	{
		if (cloudAccount instanceof AWSAccount)
		{
			return getAWSCloudInstanceHostAddress(cloudAccount, cloudInstanceId);
		}
		
		return null;
	}
	
	/**
	 * Connects, lists all instances without a region argument, and scans for the given id,
	 * returning the first match's publicIP. Returns null when nothing matches, the connect fails
	 * or an exception is logged. The media is closed in the finally block.
	 */
	protected static String getAWSCloudInstanceHostAddress(Account cloudAccount, String cloudInstanceId)
	{
		if (cloudAccount instanceof AWSAccount)
		{
			Media media = MediaManager.newInstace().getMediaByAccount(cloudAccount);
			if (media instanceof AWSMedia)
			{
				try
				{
					if (media.connect(cloudAccount))
					{
						List<CloudInstance> instances = ((AWSMedia) media).getCloudInstances();
						if (instances != null)
						{
							CloudInstance cloudInstance = null;
							for (int i=0; i < instances.size();i++)
							{
								cloudInstance = instances.get(i);
								if (cloudInstance.getId().equals(cloudInstanceId))
								{
									return getAWSCloudInstanceHostAddress(cloudInstance);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("Failed to get AWS instance host address from account " + cloudAccount.getAccountName(), e);
				}
				finally
				{
					if (media != null)
					{
						media.close();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the publicIP property. Returns null when the instance has no properties or no such
	 * entry.
	 */
	public static String getAWSCloudInstanceHostAddress(CloudInstance cloudInstance)
	{
		Properties informations = cloudInstance.getInformations();
		if (informations != null)
		{
			String hostAddress = informations.getProperty("publicIP");
			if (hostAddress != null)
			{
				return hostAddress;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps each instance's key accountId*;*instanceId to its public IP. For example, account "a1"
	 * with instance "i9" gives the key "a1*;*i9". A null instance list gives empty Properties.
	 */
	public static Properties createCloudInstanceIpMapping(Account cloudAccount, List<CloudInstance> instances)
	{
		Properties instanceIpMapping = new Properties();
		if (instances != null)
		{
			CloudInstance cloudInstance = null;
			String ip = null;
			for (int i=0; i < instances.size();i++)
			{
				cloudInstance = instances.get(i);
				ip = getAWSCloudInstanceHostAddress(cloudInstance);
				if (ip == null)
				{
					// Properties is a Hashtable and rejects null values, so a missing IP is stored
					// as an empty string.
					ip = "";
				}
				
				instanceIpMapping.put(getCloudInstanceIpMappingKey(cloudAccount.getId(), cloudInstance.getId()), ip);
			}
		}
		
		return instanceIpMapping;
	}
	
	public static String getCloudInstanceIpMappingKey(String cloudAccountId, String cloudInstanceId)
	{
		return cloudAccountId + CloudManagerHelper.CLOUD_INSTANCE_IP_MAPPING_KEY_SEPARATOR + cloudInstanceId;
	}
	
	/**
	 * For example "a1*;*i9" gives "a1". A key without the separator gives null.
	 */
	public static String getCloudAccountIdFromKey(String cloudInstanceIpMappingKey)
	{
		int index = cloudInstanceIpMappingKey.indexOf(CloudManagerHelper.CLOUD_INSTANCE_IP_MAPPING_KEY_SEPARATOR);
		if (index != -1)
		{
			return cloudInstanceIpMappingKey.substring(0, index);
		}
		
		return null;
	}

	/**
	 * Skips the full separator length, so "a1*;*i9" gives "i9". A key without the separator gives
	 * null.
	 */
	public static String getCloudInstanceIdFromKey(String cloudInstanceIpMappingKey)
	{
		int index = cloudInstanceIpMappingKey.indexOf(CloudManagerHelper.CLOUD_INSTANCE_IP_MAPPING_KEY_SEPARATOR);
		if (index != -1)
		{
			return cloudInstanceIpMappingKey.substring(index + CloudManagerHelper.CLOUD_INSTANCE_IP_MAPPING_KEY_SEPARATOR.length());
		}
		
		return null;
	}
	
	/**
	 * gae and aws are always queried, and hdfs only when Hadoop is enabled. The result follows
	 * this order.
	 */
	public static List<CloudData> getCloudDatas(UserContext userContext)
	{
		List<String> types = new ArrayList<>();
		types.add("gae");
		types.add("aws");
		if (ZalmerioSystemInfo.isHadoopEnabled())
		{
			types.add("hdfs");
		}
		
		return getCloudDatas(userContext, types);
	}
		
	/**
	 * getCloudData always returns an object, so each listed type contributes exactly one entry.
	 */
	public static List<CloudData> getCloudDatas(UserContext userContext, List<String> types)
	{
		List<CloudData> cloudDatas = new ArrayList<>();
		
		String type = null;
		for (int i=0; i < types.size();i++)
		{
			type = types.get(i);
			CloudData cloudData = getCloudData(userContext, type);
			if (cloudData != null)
			{
				cloudDatas.add(cloudData);
			}
		}

		return cloudDatas;
	}

	/**
	 * An unknown type still produces a CloudData, with empty names.
	 */
	public static CloudData getCloudData(UserContext userContext, String type)
	{
		CloudData data = new CloudData();
		data.setType(type);
		data.setName(getCloudDisplayName(type));
		data.setShortName(getCloudShortDisplayName(type));

		List cloudAccountInfos = CloudManager.getInstance().getCloudAccountInfos(userContext, type);
		data.setCloudAccountInfos(cloudAccountInfos);

		return data;
	}


	/**
	 * Collects logs whose XML Account id matches the query's account, caching the ids in
	 * logsAccountIds. With no account on the query, every log browser is returned, because no
	 * classKey is checked.
	 */
	public static List<String> getHDFSCloudLogIds(CloudQuery cloudQuery)
	{
		List<String> result = new ArrayList<String>();

		ModuleMember[] logs = null;
		try
		{
			logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null)
			{
				HashMap<String, String> logsAccountIds = (HashMap<String, String>) cloudQuery.getExtraData("logsAccountIds");

				SiteManagment siteManagement = SiteManagment.getInstance();

				ModuleMember log = null;
				String logId = null;
				Element lbmElem = null;
				Element accountElem = null;
				String cloudQueryAccountId = null;
				if (cloudQuery.getAccount() != null)
				{
					cloudQueryAccountId = cloudQuery.getAccount().getId();
				}

				for (int i = 0; i < logs.length; i++)
				{
					log = logs[i];
					logId = log.getId();

					String accountId = null;
					if (logsAccountIds != null)
					{
						accountId = logsAccountIds.get(logId);
					}

					// An empty cached id is read again from the XML.
					if (accountId == null || accountId.length() == 0)
					{
						lbmElem = siteManagement.getBrowserElem(logId, false);
						if (lbmElem != null)
						{
							accountElem = XMLUtil.getElementByTagName(lbmElem, "Account");
							if (accountElem != null)
							{
								accountId = accountElem.getAttribute("id");
								if (accountId != null && logsAccountIds != null)
								{
									logsAccountIds.put(logId, accountId);
								}
							}
						}
					}

					if (cloudQueryAccountId == null || cloudQueryAccountId.equals(accountId))
					{
						result.add(logId);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to get hdfs log ids", e);
		}

		return result;
	}	
	
	/**
	 * Builds an external scheduled operation from the cron expression. Its job details run
	 * CloudAccountTask for the given account id. The current time in milliseconds names the job
	 * and the first trigger, so two calls within the same millisecond get the same names.
	 */
	public static XpoScheduledOperation createScheduler(String type, String id, String cronExpression)
	{
		XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
		if (schedOp != null)
		{
			schedOp.setExternal(true);
			
			String currentTime = String.valueOf(System.currentTimeMillis());
			
			XpoJobDetails details = schedOp.getDetails();
			if (details != null)
			{
				details.setId(currentTime);
				details.setName(currentTime);
				details.setPresName(currentTime);
				details.setType("account");
				
				AccountJob job = new AccountJob();
				job.setAccountId(id);
				job.setTaskClassKey(CloudAccountTask.class.getName());
								
				details.setXpoJob(job);
			}
			
			List triggers = schedOp.getTriggers();
			if (triggers != null && triggers.size() > 0)
			{
				// Only the first trigger is renamed and given fire-once-now misfire handling. The
				// cast requires it to be a CronTrigger.
				CronTrigger trigger = (CronTrigger) triggers.get(0);
				trigger.setName(currentTime);
				trigger.setJobName(currentTime);
				trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);				
			}			
		}
		
		return schedOp;
	}

	/**
	 * Adds every application of the account, with no user context.
	 */
	public static void addGAEApplications(CloudAccountInfo cloudAccountInfo) throws Exception
	{
		addGAEApplications(cloudAccountInfo, null);
	}
	
	/**
	 * A null applicationId selects every application of the account.
	 */
	public static void addGAEApplications(CloudAccountInfo cloudAccountInfo, String applicationId) throws Exception
	{
		addGAEApplications(cloudAccountInfo, applicationId, null);
	}
	
	/**
	 * Connects the account's GAEMedia, lists its applications, and asks CloudManager to add each
	 * selected one that has no matching log yet. The two cache maps are shared across the whole
	 * loop, so GAE logs found for one application are not read again from XML for the next. A null
	 * cloud account does nothing.
	 */
	public static void addGAEApplications(CloudAccountInfo cloudAccountInfo, String applicationId, UserContext userContext) throws Exception
	{
		Media media = null;
		
		Account cloudAccount = cloudAccountInfo.getCloudAccount();
		
		if (cloudAccount != null)
		{
			try
			{
				// If the account's media is not GAEMedia, the cast throws ClassCastException,
				// which is logged and rethrown below.
				media = (GAEMedia) MediaManager.newInstace().getMediaByAccount(cloudAccount);
				if (media != null)
				{
					media.connect(cloudAccount);
					CloudApplication[] applications = ((GAEMedia) media).getCloudApplications(false);
					if (applications != null)
					{
						CloudManager cloudManager = CloudManager.getInstance();
			
						CloudApplication application = null;
			
						HashMap<String, String> logsSorucePaths = new HashMap<>();
						HashMap<String, String> logsAccountIds = new HashMap<>();
			
						for (int i = 0; i < applications.length; i++)
						{
							application = applications[i];
							
							if (applicationId == null || application.getId().equals(applicationId))
							{
								CloudQuery cloudQuery = new CloudQuery();
								cloudQuery.setType("gae");
								cloudQuery.setApplication(application);
								cloudQuery.setAccount(cloudAccount);
								cloudQuery.setUserContext(userContext);
								cloudQuery.addExtraData("logCollectionPolicyId", cloudAccountInfo.getLogCollectionPolicyId());
								cloudQuery.addExtraData("logsSorucePaths", logsSorucePaths);
								cloudQuery.addExtraData("logsAccountIds", logsAccountIds);
			
								// The existence check filters by account and application id, so
								// only applications with no matching log are added.
								if (!isApplicationExists(cloudQuery))
								{
									// add application
									cloudManager.addCloudApplication(cloudQuery);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				log.error("An error occurred while executing gae account task of account " + cloudAccount.getAccountName(), e);			
				// Rethrowing after logging lets the caller see the failure; the finally block
				// still closes the media.
				throw e;
			}
			finally
			{
				if (media != null)
				{
					media.close();
					media = null;
				}
			}
		}
	}
	
	public static void addAWSHost(CloudAccountInfo cloudAccountInfo, UserContext userContext) throws Exception
	{
		cloudAccountInfo.getCloudAccount();
	}
	
	/**
	 * Returns {cron expression, label}. Without a scheduled operation this is {"none", "None"}.
	 * Otherwise the label is looked up in the cloud.<type>.refreshRates property, a semicolon list
	 * of expression=label pairs, and stays "None" when no pair matches.
	 */
	public static String[] getCronExpressionInfo(CloudAccountInfo cloudAccountInfo)
	{
		//get custom cron expreesion
		XpoScheduledOperation schedOp = cloudAccountInfo.getSchedOp();
		
		String currentCronExpression = "";
		String currentCronExpressionText = "None";
		
		if (schedOp == null)
		{
			currentCronExpression = "none";
		}
		else
		{
			// Assumes the operation has at least one trigger and that the first one is a
			// CronTrigger.
			currentCronExpression = ((CronTrigger) schedOp.getTriggers().get(0)).getCronExpression();
		
			//find cron expression text from all available cron expreesions
			String cronExpressionsLisrStr = Configuration.getInstance().getPropertiesManager().getProperty("cloud." + cloudAccountInfo.getType() + ".refreshRates");
			if (cronExpressionsLisrStr != null && cronExpressionsLisrStr.length() > 0)
			{
				String[] cronExpressionsList = cronExpressionsLisrStr.split(";");
				if (cronExpressionsList != null && cronExpressionsList.length > 0)
				{
					for (int i=0; i < cronExpressionsList.length; i++)
					{
						// A pair must split into exactly two parts on "=". For example "0 0 * * *
						// ?=Hourly" matches the expression "0 0 * * * ?" with the label Hourly. A
						// pair whose label contains "=" never matches.
						String[] tmp = cronExpressionsList[i].split("=");
						if (tmp != null && tmp.length == 2 && tmp[0].equals(currentCronExpression))
						{
							currentCronExpressionText = tmp[1];
							break;
						}
					}
				}
			}
		}
		
		return new String[] {currentCronExpression, currentCronExpressionText};
	}
	
	/**
	 * Applies the query's logCollectionPolicyId to every log that getCloudLogIds finds. Each
	 * browser is loaded offline, given the policy, and saved back through addLogBrowser. A failing
	 * log is logged and the loop continues. Without a policy id nothing happens.
	 */
	public static void updateLogCollectionPolicy(CloudQuery cloudQuery)
	{
		String logCollectionPolicyId = (String) cloudQuery.getExtraData("logCollectionPolicyId");
		if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0)
		{
			List<String> logIds = getCloudLogIds(cloudQuery);
			if (logIds != null && logIds.size() > 0)
			{
				LogsManager logsManager = LogsManager.getInstance();

				SiteAdministrator siteAdministrator = SiteManagment.getAdminInstance();

				String lbmId = null;
				LbmRequest lbmRequest  = null;
				LogBrowsingManager lbm = null;
				for (int i = 0; i < logIds.size(); i++)
				{
					lbmId = logIds.get(i);

					// A fresh request is taken for each log and given its id before getLbm is
					// called.
					lbmRequest = logsManager.getLoadOfflineLbmRequest();
					lbmRequest.setLbmId(lbmId);
					try
					{
						lbm = logsManager.getLbm(lbmId, lbmRequest);
						if (lbm != null)
						{
							lbm.setLogCollectionPolicyId(logCollectionPolicyId);
							siteAdministrator.addLogBrowser(lbm);
						}
					}
					catch (Exception e)
					{
						log.error("Failed to get lbm for id " + lbmId, e);
					}
				}
			}
		}
	}

	/**
	 * Creates dashboards from every gae template available to the user. It passes APP =
	 * application name as a property and tags each dashboard with the source
	 * type-accountInfoId-applicationId. Each created view is linked to the application's metadata
	 * when getGAEApplication finds it. Each template is tried separately, so one failure does not
	 * stop the rest.
	 */
	public static void addGAEApplicationDashboards(String cloudAccountInfoId, String applicationId, String applicationName, UserContext userContext)
	{
		String[] dashboardTemplateIds = ZalmeRioWidgetsManager.getIntsance().getDashboardTemplates(userContext, "gae");
		if (dashboardTemplateIds != null && dashboardTemplateIds.length > 0)
		{
			Properties prop = new Properties();
			prop.put("APP", applicationName);
			
			String source = buildSource("gae", cloudAccountInfoId, applicationId);
			
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			MetaData application = getGAEApplication(cloudAccountInfoId, applicationName, userContext);
			
			for (int i=0; i < dashboardTemplateIds.length;i++)
			{
				try
				{
					WidgetsView view =  ZalmeRioWidgetsManager.getIntsance().addDashboardsFromTemplate(userContext, prop, "gae", dashboardTemplateIds[i], source);
					if (application != null && view != null)
					{
						metaDataMgr.addXplgObjMetaData("Widget", view.getId(), application.getId(), true);
					}
				}
				catch (Exception e)
				{
					log.error("Failed to add dashboard from template " + dashboardTemplateIds[i] + " to GAE application " + applicationName, e);
				}
			}
		}
	}
	
	/**
	 * For example ("gae", "7", "shop") gives "gae-7-shop". A hyphen inside any part makes the
	 * result impossible to split back into its parts.
	 */
	public static String buildSource(String type, String cloudAccountInfoId, String applicationId)
	{
		return type + "-" + cloudAccountInfoId + "-" + applicationId;
	}

}
