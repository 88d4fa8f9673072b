/*
 * Builds the collection health snapshot for monitored logs. It computes per-log volume and rule
 * status, rolls them up into metadata, host, folder, collection-policy and all-logs groups, and
 * adds data-integrity flags, rule alerts and a license data-volume check. generateData calls init
 * first, which stores the request, aligns the run time and reads integrity settings into instance
 * fields that the helper methods then read. It narrows the logs to an optional selected group,
 * creates the group records, then walks the log list once, feeding each log's statistics into
 * per-group GroupDataInfo and per-rule RuleGroupDataInfo accumulators. After the walk, group
 * statistics become averages, group rules are validated and the queued alerts are sent; a
 * view-only request with previous data reuses the stored records instead of recomputing them.
 */
package zalmerio.eye.system.monitor.collection;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.data.store.log.issues.LogDataInfoIssues;
import zalmerio.eye.data.store.log.issues.OutOfRangeTimeLogDataInfoIssue;
import zalmerio.eye.data.store.log.issues.TimeDiffLogDataInfoIssue;
import zalmerio.eye.data.store.log.issues.UnparsedLogDataInfoIssue;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.security.datalimitation.ZalmeRioLicenseDataLimitationInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.SystemOverviewData;
import zalmerio.eye.system.alerts.MultiSystemAlert;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthThresholdConfiguration;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.validate.SystemHealthCollectionRuleValidationRequest;
import zalmerio.eye.system.health.collection.rules.validate.SystemHealthCollectionRuleValidationResult;
import zalmerio.eye.system.health.collection.rules.validate.SystemHealthCollectionRuleValidator;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionAbstractData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionGroupData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionLogData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleGroupData;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataAbstractIntegrityStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataIntegrityOutOfRangeTimeStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataIntegrityTimeDiffStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataIntegrityUnparsedStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataRulesStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionDataStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionGroupDataIntegrityStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionGroupDataStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionLogDataIntegrityStatus;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionLogDataStatus;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Instances carry per-run state in fields written by init, so each generateData call reconfigures
 * the same instance before the helper methods read those fields.
 */
public class ZalmeRioSystemHealthCollectionDataGenerator {

	
	
	protected static final Logger log = Logger.getLogger(ZalmeRioSystemHealthCollectionDataGenerator.class);
	
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected ZalmeRioSystemHealthDataGeneratorRequest request = null;
	/**
	 * Run timestamp in milliseconds, rounded down by init to a 300,000 ms boundary and -1 until
	 * init runs. It is passed to every addToStatistics call and to each validator, so all
	 * statistics built in one run share the same reference time.
	 */
	protected long time = -1;
	
	/**
	 * Unparsed-event check: a log is flagged when its unparsed share is strictly above
	 * unparsedPercentageLimit. Both values keep these defaults unless the collection configuration
	 * supplies them.
	 */
	protected boolean unparsedPercentageLimitEnabled = true;
	protected double unparsedPercentageLimit = 50;
	
	/**
	 * Include and exclude filters for the unparsed check, filled by getMembers. A null set means
	 * no restriction on that side, as isMemberValid reads it.
	 */
	protected HashSet<String> unparsedPercentageLimitIncludeSet = null;
	protected HashSet<String> unparsedPercentageLimitExcludeSet = null;

	
	/**
	 * Enable flag and include/exclude filters for the time-difference check. They are read in init
	 * only while the check is enabled and are applied in getDataIntegrityForLog.
	 */
	protected boolean timeDiffEnabled = true;
	protected HashSet<String> timeDiffIncludeSet = null;
	protected HashSet<String> timeDiffExcludeSet = null;

	/**
	 * Enable flag and filters for the out-of-range-time check. When this check flags a log, the
	 * time-difference check is skipped for that log.
	 */
	protected boolean outOfRangeTimeEnabled = true;
	protected HashSet<String> outOfRangeTimeIncludeSet = null;
	protected HashSet<String> outOfRangeTimeExcludeSet = null;
	
	
	/**
	 * hourCount is the number of statistics slots in one hour. businessHourStart and
	 * businessHourEnd are slot offsets back from time that bound the business part of the last
	 * hour. All three stay -1 when the interval is not positive or business hours are off, which
	 * makes updateData leave the hourly or business sums at 0.
	 */
	protected int hourCount = -1;
	protected int businessHourStart = -1;
	protected int businessHourEnd = -1;
	/**
	 * The request's existing data. It is reused as the output in view-only runs (see isUsingPrev)
	 * and is consulted by updateWithPrevData and the folder walk.
	 */
	protected SystemHealthRepositoryCollectionData prevData = null;
	/**
	 * Severity given to any log with a data-integrity issue. A log whose severity is already
	 * higher keeps its own value.
	 */
	protected int dataIntegrityErrorSevrity = 4; 

	protected Calendar cal = null;
	
	/**
	 * Must run before any helper, because it sets request, cal, prevData and time, which they
	 * read. Each integrity setting keeps its field default when the configuration is null or lacks
	 * the key. Include and exclude sets are read only while the matching check is enabled.
	 */
	protected void init(ZalmeRioSystemHealthDataGeneratorRequest request){	
		this.request = request;
		cal = Calendar.getInstance();
		prevData = request.getData();
		SystemHealthCollectionMonitorConfiguration collectionConfig = request.getCollectionConfig();
		
		if (collectionConfig != null){
			unparsedPercentageLimitEnabled = collectionConfig.getDataIntegrityPropertyAsBoolean("unparsedPercentageLimitEnabled", unparsedPercentageLimitEnabled);
			if (unparsedPercentageLimitEnabled){
				// The limit is read as a percentage value and compared against a 0 to 100 share in
				// getDataIntegrityForLog, so 50 means half the events.
				unparsedPercentageLimit = collectionConfig.getDataIntegrityPropertyAsPercentageDouble("unparsedPercentageLimit", unparsedPercentageLimit);
				unparsedPercentageLimitIncludeSet = getMembers(collectionConfig, "unparsedPercentageLimitInclude");
				unparsedPercentageLimitExcludeSet = getMembers(collectionConfig, "unparsedPercentageLimitExclude");
			}
			
			timeDiffEnabled = collectionConfig.getDataIntegrityPropertyAsBoolean("timeDiffEnabled", timeDiffEnabled);
			if (timeDiffEnabled){
				timeDiffIncludeSet = getMembers(collectionConfig, "timeDiffInclude");
				timeDiffExcludeSet = getMembers(collectionConfig, "timeDiffExclude");
			}

			outOfRangeTimeEnabled = collectionConfig.getDataIntegrityPropertyAsBoolean("outOfRangeTimeEnabled", outOfRangeTimeEnabled);
			if (outOfRangeTimeEnabled){
				outOfRangeTimeIncludeSet = getMembers(collectionConfig, "outOfRangeTimeInclude");
				outOfRangeTimeExcludeSet = getMembers(collectionConfig, "outOfRangeTimeExclude");
			}
			
			// The configured value is read from the key dataIntegrityErrorSevirity, spelled as it
			// stands here, and falls back to the current default of 4.
			dataIntegrityErrorSevrity = collectionConfig.getDataIntegrityPropertyAsInt("dataIntegrityErrorSevirity", dataIntegrityErrorSevrity);
		}

		// align to a 5 minutes slot
		time = System.currentTimeMillis();
		// Worked example: a clock value of 1,000,123 ms leaves a remainder of 100,123 modulo
		// 300,000, so time becomes 900,000.
		time = time - time % 300000L;
		BusinessHoursUtil businessUtil = BusinessHoursUtil.getInstance();
		// A zero or negative interval leaves hourCount and both business offsets at -1, which
		// turns off the hourly sums.
		if (LogDataInfoStatistics.minutesInterval > 0){
			// This gives the slots per hour. With an interval of 5, and HOUR equal to sixty MINUTE
			// units, the division yields 12.
			hourCount = (int)(DateUtil.HOUR / (long)LogDataInfoStatistics.minutesInterval / DateUtil.MINUTE);
			if (businessUtil.isEnabled()){
				// The business-hour slots of the hour ending at time come back as timestamps. The
				// offset from the last returned slot becomes businessHourStart and the offset from
				// the first becomes businessHourEnd, each measured in interval slots. For example,
				// with an interval of 5 minutes, slots 10 and 40 minutes back give start 2 and end
				// 8.
				long[] businessHours = businessUtil.getBusinessHoursSlots(time - DateUtil.HOUR, time, cal);
				if (businessHours != null && businessHours.length > 0){
					long diff = time - businessHours[businessHours.length - 1];
					// A slot at or after time gives a negative difference, which is counted as
					// offset 0 rather than a negative index.
					if (diff < 0) diff = 0; 
					businessHourStart = (int)(diff / (long)LogDataInfoStatistics.minutesInterval / DateUtil.MINUTE);
					diff = time - businessHours[0];
					if (diff < 0) diff = 0; 
					businessHourEnd = (int)(diff / (long)LogDataInfoStatistics.minutesInterval / DateUtil.MINUTE);
					// Clamped so the business range never reaches past the hourCount slots summed
					// in updateData.
					if (businessHourEnd > hourCount) businessHourEnd = hourCount;
				}
			}
			
		}
		
	}
	
	/**
	 * Turns a configured member list into ids by parsing it as the search query "* in " followed
	 * by the list, and keeping the source keys of the parsed result. A missing or empty property,
	 * a parse error, an ignored search or a result with no sources all return null rather than an
	 * empty set, and isMemberValid reads null as no restriction.
	 */
	protected HashSet<String> getMembers(SystemHealthCollectionMonitorConfiguration collectionConfig, String key){
		HashSet<String> members = new HashSet<String>();
		String membersStr = collectionConfig.getDataIntegrityProperty(key);
		if (membersStr != null && membersStr.length() > 0){
			SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, "* in " + membersStr);
			if (parseResponse != null){
				boolean isError = parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0;
				if (!isError){
					if (!parseResponse.isIgnoreSearch()){
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries(); 
						boolean hasSourcesToQueries = sourcesToQueries != null;
						if (hasSourcesToQueries){
							members.addAll(sourcesToQueries.keySet());
						}
					}
				}
			}
			
		}
		return members.size() == 0 ? null : members;
	}
	
	/**
	 * An id passes when it is in the include set (or there is none) and not in the exclude set (or
	 * there is none). For example, with include {a,b} and exclude {b}: a passes, b fails on the
	 * exclude set, and c fails on the include set. With both sets null, every id passes.
	 */
	protected boolean isMemberValid(String id, HashSet<String> includeSet, HashSet<String> excludeSet){
		boolean isMemberValid = true;
		if (
					(includeSet != null && !includeSet.contains(id)) || 
					(excludeSet != null && excludeSet.contains(id))
					){
			isMemberValid = false;
		}
		return isMemberValid;
	}
	
	/**
	 * Always returns a response object. Its data is left unset when request is null or when
	 * building the per-log data throws. In agent mode, or when getDataVolumeAllowed() is 0, it
	 * skips collection and returns an empty snapshot with severity 0.
	 */
	public ZalmeRioSystemHealthDataGeneratorResponse generateData(ZalmeRioSystemHealthDataGeneratorRequest request){
		ZalmeRioSystemHealthDataGeneratorResponse result = new ZalmeRioSystemHealthDataGeneratorResponse();
		if (request == null) return result;
		// init must precede everything below, since isUsingPrev, updateData and the integrity
		// checks read the fields it sets.
		init(request);
		
		if (!Configuration.getInstance().isAgentMode() && SiteManagment.getInstance().getZalmerioManagment().getDataVolumeAllowed() != 0){
			SystemHealthCollectionMonitorConfiguration collectionConfig = request.getCollectionConfig();
			List<SystemHealthCollectionGroupConfiguration> rules = collectionConfig ==  null ? null : collectionConfig.getCollectionGroupsConfig();
			SiteManagment mgmt = SiteManagment.getInstance();
			MetaDataManager metaMgr = mgmt.getMetaDataMgr();
			HostsManager hostsMgr = HostsManager.getInstance();
			
			LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
			// A selected group key has the form Type-key and is split at the first hyphen, so
			// "Host-web-01" gives type "Host" and key "web-01". A key without a hyphen selects
			// nothing, and every group is built.
			String selectedGroupKey = request.getSelectedGroupKey();
			String selectedKey = null;
			String selectedType = null;
			Set<String> selectedLogs = null;
			if (selectedGroupKey != null && selectedGroupKey.length() > 0){
				int index = selectedGroupKey.indexOf("-");
				if (index >= 0){
					selectedKey = selectedGroupKey.substring(index+1);
					selectedType = selectedGroupKey.substring(0, index);
					// Once a type is parsed, selectedLogs is non-null and becomes a filter, and
					// logs not in it are skipped later. A type other than the four handled here
					// leaves the set empty, so no log passes.
					selectedLogs = new HashSet<String>();
					if (selectedType.equals("Module")){
						try{
							// Selecting a module takes every Log found anywhere below it. A lookup
							// failure is logged and leaves the set as filled so far.
							ModuleMember member = mgmt.getModuleMember(selectedKey);
							if (member != null){
								((zalmerio.eye.Module)member).addDeepChildsSet(null, selectedLogs, "Log");
							}
						}catch (Exception e){
							log.error("Failed to get selected module childs for " + selectedKey, e);
						}
					}else if (selectedType.equals("MetaData")){
						// A MetaData selection combines logs tagged with the metadata directly and
						// all children of modules tagged with it. A module that fails to load is
						// logged and skipped.
						String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(selectedKey, "Log");
						for (int i = 0; (tmpArr != null && i < tmpArr.length); i++) {
							String id = tmpArr[i];
							selectedLogs.add(id);
						}
						tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(selectedKey, "Module");
						for (int i = 0; (tmpArr != null && i < tmpArr.length); i++) {
							try{
								zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[i]);
								HashSet tmpSet = mod != null ? mod.getAllChildren(null, true) : null;
								if (tmpSet != null){
									selectedLogs.addAll(tmpSet);
								}
							}catch (Exception e){
								log.error("Failed to get load folder for " + tmpArr[i] + " with app " + selectedKey, e);
							}
						}
					}else if (selectedType.equals("Host")){
						// A Host selection takes the logs the hosts manager lists for that host; a
						// null set adds nothing.
						Set set = hostsMgr.getHostLogs(selectedKey);
						if(set != null){
							selectedLogs.addAll(set);
						}
					}else if (selectedType.equals("LogCollectionPolicy")){
						// A LogCollectionPolicy selection takes the log ids the admin helper
						// returns for the policy, and only when the policy exists.
						LogCollectionPolicy policy = manager.getLogCollectionPolicy(selectedKey);
						if (policy != null){
							List<String> logIds = ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy( policy.getId(), null, true);
							if(logIds != null){
								selectedLogs.addAll(logIds);
							}
						}
					}
				}
			}
			
			// A fresh container is used when there is no previous data or when previous data is
			// being reused for view-only output. Only a non-view-only request that carries data
			// gets its own object refilled.
			SystemHealthRepositoryCollectionData data = ((request.getData() == null || isUsingPrev()) ? (new SystemHealthRepositoryCollectionData()) : request.getData());
			// Group records are keyed by type prefix plus id, for example "MetaData-" plus the
			// metadata id, or "Host-" plus the host. The per-log loop and the rule validation look
			// them up by building the same keys.
			HashMap<String, SystemHealthRepositoryCollectionGroupData> applicationsCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
			HashMap<String, SystemHealthRepositoryCollectionGroupData> hostsCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
			HashMap<String, SystemHealthRepositoryCollectionGroupData> foldersCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
			HashMap<String, SystemHealthRepositoryCollectionGroupData> policiesCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
			HashMap<String, SystemHealthRepositoryCollectionLogData> logsCollections = new HashMap<String, SystemHealthRepositoryCollectionLogData>();
			// The all-logs group receives every processed log, and its statistics feed rules of
			// type 6.
			SystemHealthRepositoryCollectionGroupData allGroupData = new SystemHealthRepositoryCollectionGroupData("all");
			SystemOverviewData overviewData = new SystemOverviewData();
			
			// Severity starts at 0 and is raised by updateBasicData as logs are added.
			allGroupData.setSeverity(0);
			
			allGroupData.setType(1);
			
			// With a selection, only the selected metadata gets a group, and it is merged with
			// previous data. Without one, each system metadata gets a fresh group with no
			// previous-data merge.
			if (selectedType != null){
				if (selectedType.equals("MetaData")){
					MetaData metaData = metaMgr.getMetaData(selectedKey);
					SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("MetaData-"  + metaData.getId());
					d.setName(metaData.getName());
					d.setType(2);
					d.setSeverity(0);
					d = updateWithPrevData(d, true);
					applicationsCollections.put(d.getKey(), d);
				}
				
			}else{
				MetaData[] metas = metaMgr.getAllSystemMetaDatas();
				if (metas != null){
					for (int i = 0; i < metas.length; i++) {
						MetaData metaData = metas[i];
						SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("MetaData-"  + metaData.getId());
						d.setName(metaData.getName());
						d.setType(2);
						d.setSeverity(0);
						applicationsCollections.put(d.getKey(), d);
					}
				}
			}	
			// Host groups follow the same pattern: the selected host is merged with previous data,
			// while in the full build every known host gets a fresh group.
			if (selectedType != null){
				if (selectedType.equals("Host")){
					HostInfo host = hostsMgr.getHostInfo(selectedKey);
					SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("Host-"  + host.getHost());
					String name = host.getHost();
					String accountId = host.getDefaultAccountId();
					if (accountId != null && accountId.length() > 0){
						try{
							AddressBook addressBook = AddressBook.getInstance();
							Account acc = addressBook.getAccountById(accountId);
							if (acc != null && acc.getAccountName() != null){
								String accName = acc.getAccountName();
								// The account name is shown before the host only when it differs
								// from the host name, ignoring case. Account "Web" on host "srv1"
								// gives "Web (srv1)", while account "SRV1" keeps "srv1". Any
								// lookup failure leaves the plain host name.
								if (accName.length() > 0 && !accName.equalsIgnoreCase(name)){
									name = accName + " (" + name + ")";
								}
							}
						}catch (Exception e){
							
						}
					}
					d.setName(name);
					d.setType(SystemHealthRepositoryCollectionGroupData.HOST);
					d.setSeverity(0);
					d = updateWithPrevData(d, true);

					hostsCollections.put(d.getKey(), d);
				}
				
			}else{
				HostInfo[] hosts = hostsMgr.getAllHostInfos();
				if (hosts != null){
					AddressBook addressBook = AddressBook.getInstance();
					for (int i = 0; i < hosts.length; i++) {
						HostInfo host = hosts[i];
						SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("Host-"  + host.getHost());
						String name = host.getHost();
						String accountId = host.getDefaultAccountId();
						if (accountId != null && accountId.length() > 0){
							try{
								Account acc = addressBook.getAccountById(accountId);
								if (acc != null && acc.getAccountName() != null){
									String accName = acc.getAccountName();
									if (accName.length() > 0 && !accName.equalsIgnoreCase(name)){
										name = accName + " (" + name + ")";
									}
								}
							}catch (Exception e){
								
							}
						}

						d.setName(name);
						d.setType(SystemHealthRepositoryCollectionGroupData.HOST);
						hostsCollections.put(d.getKey(), d);
					}
				}
			}	
	
			
			
			
			// Maps each log id to the folder ids it counts toward. When a selection is walked
			// recursively, the value is a comma-separated chain.
			HashMap<String, String> logsToFolders = new HashMap<String, String>();
			try{
				if (selectedType != null){
					ModuleMember rootModule = mgmt.getModuleMember("rootModule");
					String folders = "";
					// Selecting a module makes it the walk's starting point and puts its id first
					// in the chain. Any other selection walks from rootModule with an empty chain,
					// keeping only folders that contain selected logs.
					if (selectedType.equals("Module")){
						rootModule = mgmt.getModuleMember(selectedKey);
						if (rootModule != null){
							SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("Module-"  + rootModule.getId());
							d.setName(rootModule.getName());
							d.setType(SystemHealthRepositoryCollectionGroupData.FOLDER);
							d.setSeverity(0);
							d = updateWithPrevData(d, true);
							foldersCollections.put(d.getKey(), d);
							folders = rootModule.getId();
						}
					}
					if (rootModule != null && rootModule instanceof zalmerio.eye.Module){
						updateSelectedFoldersToLogs(mgmt, rootModule, folders, logsToFolders, foldersCollections, selectedLogs, null);
						
					}
				}else{
					// Without a selection, only top-level folders under rootModule get groups, and
					// every log at any depth below one maps to that single folder id. A log
					// reached from two top-level folders keeps the one visited last.
					ModuleMember rootModule = mgmt.getModuleMember("rootModule");
					if (rootModule != null && rootModule instanceof zalmerio.eye.Module){
						List members = ((zalmerio.eye.Module)rootModule).getModuleMembers();
						for (int i = 0; i < members.size(); i++) {
							ModuleMember member = (ModuleMember)members.get(i);
							if (member.getType().equalsIgnoreCase("Module")){
								member = mgmt.getModuleMember(member.getId());
								if (member instanceof zalmerio.eye.Module){
									HashSet<String> childsSet = new HashSet<String>();
									((zalmerio.eye.Module)member).addDeepChildsSet(null, childsSet, "Log");
									Iterator<String> iterator = childsSet.iterator();
									while (iterator.hasNext()) {
										String logId = iterator.next();
										logsToFolders.put(logId, member.getId());								
									}
									
									SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("Module-"  + member.getId());
									d.setName(member.getName());
									d.setType(SystemHealthRepositoryCollectionGroupData.FOLDER);
									d.setSeverity(0);
									foldersCollections.put(d.getKey(), d);
								}
							}
						}
					}
				}
	
			}catch (Exception e1) {
				// A failure here is printed and the run continues with whatever folders and
				// mappings were built before it.
				e1.printStackTrace();
			}
			
			
			// cachePoliciesToSummary is scratch space for updateBasicData's merged schedule
			// strings. policiesToSchedSummary maps a policy id to its display schedule and is
			// filled only for policies with a non-empty schedule.
			HashMap<String, String> cachePoliciesToSummary = new HashMap<String, String>();	
			HashMap<String, String> policiesToSchedSummary = new HashMap<String, String>();
			
			if (selectedType != null){
				// The policy lookup is repeated, so an unknown selected policy simply produces no
				// policy group.
				if (selectedType.equals("LogCollectionPolicy") && manager.getLogCollectionPolicy(selectedKey) != null){
					LogCollectionPolicy policy = manager.getLogCollectionPolicy(selectedKey);
					SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("LogCollectionPolicy-" + policy.getId());
					d.setName(policy.getName());
					d.setType(SystemHealthRepositoryCollectionGroupData.COLLECTION_POLICY);
					d.setSeverity(0);
					d = updateWithPrevData(d, true);
					policiesCollections.put(d.getKey(), d);
					String schedOpSummary = policy.getSchedOp() == null ? null : ZalmerioUtil.convertSchedulerCronToDisplayFormat(policy.getSchedOp());
					if (schedOpSummary != null && schedOpSummary.length() > 0){
						policiesToSchedSummary.put(policy.getId(), schedOpSummary);
					}			
				}
			}else{
				List policies = manager.getLogCollectionPolicies(null);
				if (policies != null){
					for (int i = 0; i < policies.size(); i++) {
						LogCollectionPolicy policy = (LogCollectionPolicy)policies.get(i);
						SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("LogCollectionPolicy-" + policy.getId());
						d.setName(policy.getName());
						d.setType(SystemHealthRepositoryCollectionGroupData.COLLECTION_POLICY);
						d.setSeverity(0);
						policiesCollections.put(d.getKey(), d);
						String schedOpSummary = policy.getSchedOp() == null ? null : ZalmerioUtil.convertSchedulerCronToDisplayFormat(policy.getSchedOp());
						if (schedOpSummary != null && schedOpSummary.length() > 0){
							policiesToSchedSummary.put(policy.getId(), schedOpSummary);
						}			
					}
				}
			}
			
			// Per-group accumulators keyed by the bare id with no type prefix. They hold combined
			// statistics, integrity counts and log counts, and updateGroupData turns them into
			// group values after the walk.
			HashMap<String, GroupDataInfo> metaInfoMap = new HashMap<String, GroupDataInfo>();
			HashMap<String, GroupDataInfo> hostsInfoMap = new HashMap<String, GroupDataInfo>();
			HashMap<String, GroupDataInfo> foldersInfoMap = new HashMap<String, GroupDataInfo>();
			HashMap<String, GroupDataInfo> policiesInfoMap = new HashMap<String, GroupDataInfo>();
			
			
			// Each configured rule group becomes a RuleGroupDataInfo whose numeric type matches
			// the codes used when logs are added to groups: 2 metadata, 3 host, 4 folder, 5
			// policy, 6 log. A blank type is dropped without being added, and any other value is
			// skipped by continue.
			RuleGroupDataInfo[] allRulesInfo = new RuleGroupDataInfo[0];
			if (rules != null){
				List<RuleGroupDataInfo> allRulesInfoList = new ArrayList<RuleGroupDataInfo>();
				for (int i = 0; i < rules.size(); i++) {
					SystemHealthCollectionGroupConfiguration rule = rules.get(i);
					RuleGroupDataInfo info = new RuleGroupDataInfo();
					info.key = rule.getId();
					info.rule = rule;
					String type = rule.getType();
					if (type != null && type.trim().length() != 0){
						if (type.equals("Module")){
							info.type = 4;
						}else if (type.equals("Log")){
							info.type = 6;
							// Log-type rules always validate per log. Other types do so only when
							// they carry log rule configurations, as checked just below.
							info.addLogs = true;
						}else if (type.equals("MetaData")){
							info.type = 2;
						}else if (type.equals("Host")){
							info.type = 3;
						}else if (type.equals("LogCollectionPolicy")){
							info.type = 5;
						}else continue;
						List<SystemHealthCollectionRuleConfiguration> logsRules = rule.getLogsCollectionRuleConfigurations();
						if (logsRules != null && logsRules.size() > 0){
							info.addLogs = true;
						}
						allRulesInfoList.add(info);
						try{
							Set<String> members = rule.getGroupMembers();
							// A null member set marks the rule as covering everything of its type.
							// Otherwise its members go into logsInfoSet, which later code matches
							// against log ids.
							if (members == null){
								info.all = true;
							}else{
								Iterator iterator = members.iterator();
								while(iterator.hasNext()){
									String member = (String)iterator.next();
									info.logsInfoSet.add(member);
								}
							}
						}catch (Exception e){
							log.error("Failed to get members from rule " + rule.getName() + " (" + rule.getId() + ")", e);
						}
					}
				}
				allRulesInfo = allRulesInfoList.toArray(new RuleGroupDataInfo[allRulesInfoList.size()]);
			}
			
			// Starts at -1 and is raised to the highest log severity and validated group severity;
			// it is reported as 0 if nothing raises it.
			int generalSeverity = -1;
			LogDataInfoStatistics allStat = new LogDataInfoStatistics();
			try{
				long curr = System.currentTimeMillis();
				long currDayStart = DateUtil.getStartTimeByStep(curr, DateUtil.DAY, cal);
				long currPrevWeek = (currDayStart - DateUtil.WEEK);
				LogsManager logsManager = LogsManager.getInstance();
		        ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds();
		        if (members != null){
		        	for (int j = 0; j < members.length; j++) {
		        		ModuleMember moduleMember = members[j];
						// Logs outside the selection and logs of non-collected types are skipped
						// before any work is done on them.
						if (selectedLogs != null && !selectedLogs.contains(moduleMember.getId())){
							continue;
						}
						if (!isCollectedLog(moduleMember.getLogType())) continue;
						// In a view-only reuse run, each log's previous record is copied as is,
						// and no statistics, rules or groups are updated for it.
						if (isUsingPrev()){
							SystemHealthRepositoryCollectionLogData logData = prevData.getLogsCollections().get(moduleMember.getId());
							if (logData != null){
								logsCollections.put(logData.getKey(), logData);
							}
						}else{
							LogInfo info = logsManager.getLogInfo(moduleMember.getId());
							if (info != null){
								LogDataInfo dataInfo = info.getLogDataInfo();
								if(dataInfo!=null){
									long storeLastModified = dataInfo.getStoreLastModified();
									long size = dataInfo.getSize();
									int count = 0;
									LogDataInfoStatistics stat = dataInfo.getStatistics();
									String policyId = info.getLogCollectionPolicyId();
									SystemHealthRepositoryCollectionLogData logData = new SystemHealthRepositoryCollectionLogData(moduleMember.getId());
									logData.setName(moduleMember.getName());
									
									// Basic totals are recorded with severity 0 here. The rule and
									// integrity checks below raise the log's own severity
									// afterward.
									updateBasicData(logData, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, 0);
									boolean rulesValid = true;
						            if (stat != null){
						            	LogDataInfoStatistics logStatistics = new LogDataInfoStatistics();
						            	// addToStatistics returns an extra amount. When positive,
						            	// it is taken off the log's size and floored at 0; for
						            	// example, size 1,000 with extra 1,200 becomes 0.
						            	long extra = stat.addToStatistics(logStatistics, time, cal);
						            	if (extra > 0){
						            		size -= extra;
						            		if (size < 0){
						            			size = 0;
						            		}
						            		logData.setSize(size);
						            	}
						            	updateData(logData, logStatistics);
						            	
						            	// Log-level rules run against this log's own copied
						            	// statistics. A false result later counts the log as a
						            	// problem in each group it belongs to.
						            	rulesValid = updateRulesForLog(allRulesInfo, logStatistics, moduleMember.getId(), time, cal, logData, collectionConfig);
						            }
						            // Integrity issues are examined only for logs with a positive
						            // adjusted size. Passing null makes getDataIntegrityForLog
						            // return at once, leaving the record's status untouched.
						            LogDataInfoIssues dataIntegrityIssues = size <= 0 ? null : dataInfo.getDataIntegrityIssues();
						            int[] dataIntegrityIssuesArr = getDataIntegrityForLog(dataIntegrityIssues,logData);
						            // The log's final severity, after rules and integrity checks,
						            // feeds the snapshot's overall severity.
						            if (logData.getSeverity() > generalSeverity){
						            	generalSeverity = logData.getSeverity();
						            }
						            logsCollections.put(logData.getKey(), logData);
						            // Each metadata the log carries adds the log to that
						            // metadata's group. Basic totals are added with the log's
						            // final severity. When the log has statistics, its statistics,
						            // its type-2 rule-group statistics and its integrity counts
						            // are added too.
						            if (applicationsCollections.size() > 0){
						            	HashSet set = mgmt.getModuleMemberMetaData(members[j].getId(), true);
							            if (set != null && set.size() > 0){
							            	Iterator iter = set.iterator();
							            	while (iter.hasNext()) {
												MetaData metaData = (MetaData) iter.next();
												SystemHealthRepositoryCollectionGroupData d = applicationsCollections.get("MetaData-" + metaData.getId());
												// Metadata with no group, for example anything
												// outside a MetaData selection, is skipped.
												if (d == null) continue;
												updateBasicData(d, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, logData.getSeverity());
												if (stat != null){
													GroupDataInfo groupInfo = metaInfoMap.get(metaData.getId());
													if (groupInfo == null){
														groupInfo = new GroupDataInfo();
														groupInfo.key = metaData.getId();
														metaInfoMap.put(groupInfo.key, groupInfo);
													}
													if (groupInfo.statistics == null){
														groupInfo.statistics = new LogDataInfoStatistics();
													}
													// The log's original statistics object is folded in
													// again for each group it joins, always with the
													// same aligned time, so every group sums the same
													// window.
													stat.addToStatistics(groupInfo.statistics, time, cal);
													updateRulesGroupWithLog(allRulesInfo, stat, 2, moduleMember.getId(), metaData.getId(), time, cal);
													updateDataIntegrityWithLog(groupInfo, dataIntegrityIssuesArr);
													groupInfo.logsCount++;
													if (!rulesValid) groupInfo.logsProblems++;
												}
											}
							            }
						            }
						            
						            if (hostsCollections.size() > 0){
						            	// The host comes from the manager's cached log-to-host
						            	// mapping. A log with no cached host, or whose host has no
						            	// group, adds nothing to host groups.
						            	String host = hostsMgr.getCachedHostForLog(moduleMember.getId());
							            SystemHealthRepositoryCollectionGroupData d = host == null ? null : hostsCollections.get("Host-" + host);
							            if (d != null){
							            	updateBasicData(d, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, logData.getSeverity());
											if (stat != null){
												GroupDataInfo hostInfo = hostsInfoMap.get(host);
												if (hostInfo == null){
													hostInfo = new GroupDataInfo();
													hostInfo.key = host;
													hostsInfoMap.put(hostInfo.key, hostInfo);
												}
												if (hostInfo.statistics == null){
													hostInfo.statistics = new LogDataInfoStatistics();
												}
												stat.addToStatistics(hostInfo.statistics, time, cal);
												hostInfo.logsCount++;
												if (!rulesValid) hostInfo.logsProblems++;
												updateRulesGroupWithLog(allRulesInfo, stat, 3, moduleMember.getId(), host, time, cal);
												updateDataIntegrityWithLog(hostInfo, dataIntegrityIssuesArr);
											}
							            }
						            }
	
						            if (policiesCollections.size() > 0){
						            	// A log without a collection policy id is not counted in
						            	// any policy group.
						            	SystemHealthRepositoryCollectionGroupData d = policyId == null ? null : policiesCollections.get("LogCollectionPolicy-" + policyId);
							            if (d != null){
							            	updateBasicData(d, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, logData.getSeverity());
											if (stat != null){
												GroupDataInfo policyInfo = policiesInfoMap.get(policyId);
												if (policyInfo == null){
													policyInfo = new GroupDataInfo();
													policyInfo.key = policyId;
													policiesInfoMap.put(policyInfo.key, policyInfo);
												}
												if (policyInfo.statistics == null){
													policyInfo.statistics = new LogDataInfoStatistics();
												}
												stat.addToStatistics(policyInfo.statistics, time, cal);
												policyInfo.logsCount++;
												if (!rulesValid) policyInfo.logsProblems++;
												updateRulesGroupWithLog(allRulesInfo, stat, 5, moduleMember.getId(), policyId, time, cal);
												updateDataIntegrityWithLog(policyInfo, dataIntegrityIssuesArr);
											}
							            }
						            }	
	
						            if (foldersCollections.size() > 0){
						            	// a log may belong to a comma separated chain of folders
						            	String folderId = logsToFolders.get(moduleMember.getId());
						            	if (folderId != null){
						            		// A chain such as "M,A,B" is split so that the log
						            		// counts toward M, A and B alike, while a single id is
						            		// used as is. A chain starting with a comma is not
						            		// split, since indexOf must be above 0.
						            		String[] foldersIds = new String[]{folderId};
						            		if (folderId.indexOf(",") > 0){
						            			foldersIds = folderId.split(",");
						            		}
						            		for (int i = 0; i < foldersIds.length; i++) {
						            			folderId = foldersIds[i];
								            	SystemHealthRepositoryCollectionGroupData d = folderId == null ? null : foldersCollections.get("Module-" + folderId);
									            if (d != null){
									            	updateBasicData(d, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, logData.getSeverity());
									            	if (stat != null){
									            		GroupDataInfo folderInfo = foldersInfoMap.get(folderId);
														if (folderInfo == null){
															folderInfo = new GroupDataInfo();
															folderInfo.key = folderId;
															foldersInfoMap.put(folderInfo.key, folderInfo);
														}
														if (folderInfo.statistics == null){
															folderInfo.statistics = new LogDataInfoStatistics();
														}
														folderInfo.logsCount++;
														if (!rulesValid) folderInfo.logsProblems++;
														stat.addToStatistics(folderInfo.statistics, time, cal);
														updateRulesGroupWithLog(allRulesInfo, stat, 4, moduleMember.getId(), folderId, time, cal);
														updateDataIntegrityWithLog(folderInfo, dataIntegrityIssuesArr);
									            	}
									            }
						            		}
						            	}
						            }
						            
					            	// Every processed log also goes into the all-logs group, whose
					            	// statistics accumulate in allStat.
					            	SystemHealthRepositoryCollectionGroupData d = allGroupData;
					            	if (d != null){
						            	updateBasicData(d, size, storeLastModified, policyId, policiesToSchedSummary, cachePoliciesToSummary, logData.getSeverity());
										if (stat != null){
											stat.addToStatistics(allStat, time, cal);
										}
						            }		            
						            
						            // The overview data is updated with each processed log's info,
						            // in addition to the health records.
						            overviewData.checkUpdateLogs( info);
								}
				            }

						}
					}
					// Group values are derived only after every log is folded in, since averages
					// and statuses need the complete statistics. In reuse runs, the groups keep
					// their copied values.
					if (!isUsingPrev()){
						updateGroupData(applicationsCollections, metaInfoMap, "MetaData");
						updateGroupData(hostsCollections, hostsInfoMap, "Host");
						updateGroupData(foldersCollections, foldersInfoMap, "Module");
						updateGroupData(policiesCollections, policiesInfoMap, "LogCollectionPolicy");
						updateData(allGroupData, allStat);
					}			
		        }
			}catch (Exception e){
				// Any failure in the walk returns the response without data.
				log.error("Failed update system health data",e);
				return result;
			}
			
			if (!isUsingPrev()){
				// Rules covering everything of their type take the group statistics gathered
				// above: every group of the matching map, or allStat under the key "all" for log
				// rules. Non-all rules were filled during the walk by updateRulesGroupWithLog,
				// which is called only with types 2 to 5, so a non-all log rule gets no group
				// statistics.
				for (int i = 0; i < allRulesInfo.length; i++) {
					if (allRulesInfo[i].all){
						HashMap<String, GroupDataInfo> infoMap = null;
						switch(allRulesInfo[i].type){
						case 2:
							infoMap = metaInfoMap;
							break;
						case 3:
							infoMap = hostsInfoMap;
							break;
						case 4:
							infoMap = foldersInfoMap;
							break;
						case 5:
							infoMap = policiesInfoMap;
							break;
						case 6:
							allRulesInfo[i].groupInfoMap.put("all", allStat);
							break;
						}
						
						if (infoMap != null){
							Iterator iterator = infoMap.entrySet().iterator();
							while(iterator.hasNext()){
								Map.Entry entry = (Map.Entry) iterator.next();
								String key = (String)entry.getKey();
								GroupDataInfo value = (GroupDataInfo) entry.getValue();
								if (value.statistics != null){
									allRulesInfo[i].groupInfoMap.put(key, value.statistics); 
								}
							}
						}
					}
				}
				
				if (rules != null){
					for (int i = 0; i < allRulesInfo.length; i++) {
						RuleGroupDataInfo ruleGroupDataInfo = allRulesInfo[i];
						// Group rule configurations run once per group key gathered for the rule.
						// Each key is turned back into a record by adding the type's prefix, and
						// keys with no record are skipped.
						List<SystemHealthCollectionRuleConfiguration> groupRulesConfigs = ruleGroupDataInfo.rule.getGroupCollectionRuleConfigurations();
						if (groupRulesConfigs != null && groupRulesConfigs.size() > 0){
							if (ruleGroupDataInfo.groupInfoMap != null && ruleGroupDataInfo.groupInfoMap.size() > 0){
								Iterator<Map.Entry<String,LogDataInfoStatistics>> iterator = ruleGroupDataInfo.groupInfoMap.entrySet().iterator();
								while(iterator.hasNext()){
									Map.Entry<String,LogDataInfoStatistics> entry = iterator.next();
									LogDataInfoStatistics stat = entry.getValue();
									String key = entry.getKey();
									SystemHealthRepositoryCollectionAbstractData d = null;
									switch(ruleGroupDataInfo.type){
									case 2:
										d = applicationsCollections.get("MetaData-" + key);
										break;
									case 3:
										d = hostsCollections.get("Host-" + key);
										break;
									case 4:
										d = foldersCollections.get("Module-" + key);
										break;
									case 5:
										d = policiesCollections.get("LogCollectionPolicy-" + key);
										break;
									case 6:
										d = allGroupData;
										break;
									}
									
									if (d != null){
										validateData(collectionConfig, groupRulesConfigs, ruleGroupDataInfo, d, key, stat, false);
										if (d.getSeverity() > generalSeverity){
							            	generalSeverity = d.getSeverity();
							            }
									}
								}
							}
						}
						// Alerts that validateData queued for this rule, failures and resolutions
						// separately, are sent as one MultiSystemAlert each. Each uses the rule's
						// alert policy or, when that is null, the configuration's default.
						if (ruleGroupDataInfo.groupSystemAlerts != null && ruleGroupDataInfo.groupSystemAlerts.size() > 0){
							MultiSystemAlert multiAlert = new MultiSystemAlert();
							multiAlert.setSystemAlerts(ruleGroupDataInfo.groupSystemAlerts);
							String alertsPolicyId = ruleGroupDataInfo.rule.getAlertsPolicyId();
							if (alertsPolicyId == null){
								alertsPolicyId = collectionConfig.getAlertPolicyId();
							}
							multiAlert.setAlertsPolicyId(alertsPolicyId);
							SystemAlertsManager.getInstance().addAlert(multiAlert);
						}
						if (ruleGroupDataInfo.groupPositiveSystemAlerts != null && ruleGroupDataInfo.groupPositiveSystemAlerts.size() > 0){
							MultiSystemAlert multiAlert = new MultiSystemAlert();
							multiAlert.setPositive(true);
							multiAlert.setSystemAlerts(ruleGroupDataInfo.groupPositiveSystemAlerts);
							String alertsPolicyId = ruleGroupDataInfo.rule.getAlertsPolicyId();
							if (alertsPolicyId == null){
								alertsPolicyId = collectionConfig.getAlertPolicyId();
							}
							multiAlert.setAlertsPolicyId(alertsPolicyId);
							SystemAlertsManager.getInstance().addAlert(multiAlert);
						}
					}
				}
			}
			
			
			// The summary uses the all-logs totals and is written only for requests that are not
			// view only.
			if (!request.isViewOnly() && allGroupData != null){
				StringBuffer buffer = new StringBuffer();
				buffer.append("Total Size: " );
				buffer.append(data.formatVolume(allGroupData.getSize()));
				buffer.append(", Today: " );
				buffer.append(data.formatVolume(allGroupData.getToday()));
				buffer.append(", Last Hour: " );
				buffer.append(data.formatVolume(allGroupData.getHourly()));
				data.setSummary(buffer.toString());
			}
			
			// Results are attached after rule validation, so the records already carry the
			// severities and statuses set by the rule checks.
			data.setApplicationsCollections(applicationsCollections);
			data.setHostsCollections(hostsCollections);
			data.setPoliciesCollections(policiesCollections);
			data.setFoldersCollections(foldersCollections);
			data.setLogsCollections(logsCollections);
			data.setAllData(allGroupData);
			if (generalSeverity == -1){
				generalSeverity = 0;
			}
			data.setSeverity(generalSeverity);
			data.updateLastTime();
			result.setData(data);
			
			//Appending license data volume info to data
			if (!request.isViewOnly() && Configuration.getInstance().isMaster()){
					ZalmerioManagment zalmerioManagement = SiteManagment.getInstance().getZalmerioManagment();					
					SystemHealthThresholdsConfiguration thresholdsConfig = collectionConfig == null ? null : collectionConfig.getThresholdConfig("totalDataVolume");

					if (zalmerioManagement.isDataVolumeLimited() && thresholdsConfig != null){
						SystemHealthThresholdConfiguration[] thresholds = thresholdsConfig.getSystemHealthThresholdsConfiguration();						
						if (thresholds != null){
							long size = zalmerioManagement.getCurrentDataSlotIndexSize();
							long allowedSize = zalmerioManagement.getDataVolumeAllowed();
							// The percentage compares the current slot's indexed size with the
							// allowed volume; for example, 80 against 100 gives 80.0. This branch
							// is reached only when getDataVolumeAllowed() returned non-zero
							// earlier in the method.
							double percentage = ((double)size / (double)allowedSize) * 100;
							Object thresholdValue;
							SystemHealthPercentage thresholdPercentage;
							double exceededPercentage = -1;
							int exceededSeverity = -1;
							// Thresholds are checked in array order, and the last one the
							// percentage reaches wins. With 80% and thresholds 50% (severity 3)
							// then 75% (severity 5), the result is 75% at severity 5. If no
							// threshold is reached, both values stay -1.
							for (int i=0;i<thresholds.length;i++){
								thresholdValue = thresholds[i].getValue();
								if (thresholdValue instanceof SystemHealthPercentage){
									thresholdPercentage = (SystemHealthPercentage)thresholdValue;

									if (percentage>=thresholdPercentage.getPercentage()){
										exceededPercentage = thresholdPercentage.getPercentage();
										exceededSeverity = thresholds[i].getSeverity();
									}
								}
							}
							data.setLicenseSeverity(exceededSeverity);
							String shortMessage = ZalmeRioLicenseDataLimitationInfo.getShortPercentageMessage(size, allowedSize);
							data.setLicenseMessage(shortMessage);
							// An alert needs a reached positive threshold whose severity is at
							// least licenseSeverityAlert, which is 4 unless configured.
							int licenseSeverityAlert = collectionConfig.getPropertyAsInt("licenseSeverityAlert", 4);
							if (exceededPercentage>0 && exceededSeverity>=licenseSeverityAlert){

								
								// The key combines the severity with the current slot's start and
								// end, so shouldSendAlert sees a distinct key for each severity in
								// each data slot.
								String key = "dataVolumeExceeds_" + exceededSeverity + "_" + 
											zalmerioManagement.getCurrentDataSlotStartTime() + "-" + 
											zalmerioManagement.getCurrentDataSlotEndTime();
								
								String policyId = "defaultSystemAlertsPolicy";
								int type = 3;
								if (SystemAlertsManager.getInstance().shouldSendAlert(type, key, policyId)){

									String message = ZalmeRioLicenseDataLimitationInfo.getPercentageMessage(size, allowedSize);
									String templateId = "DataVolumeHighTemplate";
									SystemAlert alert = new SystemAlert(type, key, policyId, templateId, 2, "CONFIGURATION", message);
									HashMap<String, Object> extraData = new HashMap<String, Object>();
									extraData.put("DATA_VOLUME_MSG", message);
									alert.setExtraData(extraData);
									SystemAlertsManager.getInstance().addAlert(alert);   
									AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data volume high", "CONFIGURATION", message);
								}
								
								// The snapshot's severity is raised to the license severity only
								// when that is above every log and group severity.
								if (exceededSeverity != -1 && exceededSeverity > generalSeverity){
									data.setSeverity(exceededSeverity);
								}
							}
						}
					}
			}
			// The overview file is written after every collecting run, view-only ones included.
			overviewData.setDataToday(data.formatVolume(allGroupData.getToday()));
			saveOverviewData(overviewData);
			return result;
		}
		
		// The empty snapshot still gets severity 0 and a last-update time, so callers in agent
		// mode or with zero allowed volume receive populated data.
		SystemHealthRepositoryCollectionData data = new SystemHealthRepositoryCollectionData();
		data.setSeverity(0);
		data.updateLastTime();
		result.setData(data);
		return result;
	}
	/**
	 * Persists the overview gathered during the log walk by delegating to its own saveToFile.
	 */
	private void saveOverviewData(SystemOverviewData overviewData) {
		overviewData.saveToFile();
		
	}
	

	/**
	 * Runs every validator of the given rule list against one statistics object and records the
	 * outcome on d. It returns false if any validator reports a failure. Each failing result's rule data
	 * is kept at the same index as its configuration. Validators that cannot be created are logged
	 * and do not affect validity.
	 */
	private boolean validateData(SystemHealthCollectionMonitorConfiguration collectionConfig, List<SystemHealthCollectionRuleConfiguration> rulesConfigs, RuleGroupDataInfo ruleGroupDataInfo, 
			SystemHealthRepositoryCollectionAbstractData d,
			String key, LogDataInfoStatistics stat, boolean isLog) {
		// valid starts true, and a null result leaves it unchanged. Only invalid results that
		// carry rule data land in arr and count toward failures, which keeps failures equal to the
		// number of non-null entries that handleInvalidData compacts.
		SystemHealthRepositoryCollectionRuleData[] arr = new SystemHealthRepositoryCollectionRuleData[rulesConfigs.size()];
		boolean valid = true;
		int failures = 0;
		if (rulesConfigs != null && rulesConfigs.size() > 0){
			// ignore stays true unless some validator returns a result not marked ignore. If all
			// results are ignored or null, no status or alert is produced even when valid is
			// false, though the return value still reflects validity.
			boolean ignore = true;
			for (int j = 0; j < rulesConfigs.size(); j++) {
				int position = j;
				arr[position] = null;
				SystemHealthCollectionRuleConfiguration ruleConfig = rulesConfigs.get(j);
				String validatorClass = ruleConfig.getValidatorClassKey();
				try{
					SystemHealthCollectionRuleValidator validator = (SystemHealthCollectionRuleValidator)ClassResourceManager.createObject(validatorClass);
					if (validator != null){
						SystemHealthCollectionRuleValidationRequest validatorRequest = new SystemHealthCollectionRuleValidationRequest();
						validatorRequest.setCollectionConfiguration(collectionConfig);
						validatorRequest.setCollectionRuleConfiguration(ruleConfig);
						validatorRequest.setRule(ruleGroupDataInfo.rule);
						validatorRequest.setStat(stat);
						validatorRequest.setKey(key);
						// The group flag is set to true for log checks as well; isLog only changes
						// the alert text.
						validatorRequest.setGroup(true);
						validatorRequest.setTime(time);
						SystemHealthCollectionRuleValidationResult r = validator.validate(validatorRequest);
						if (r != null){
							valid = valid && r.isValid();
							if (!r.isValid() && r.getRuleData() != null){
								arr[position] = r.getRuleData();
								failures++;
							}
							if (!r.isIgnore()){
								ignore = false;
							}
						}				
					}else{
						log.error("Failed to create SystemHealthCollectionRuleValidator " + validatorClass);
					}
				}catch (Exception e){
					log.error("Failed to create SystemHealthCollectionRuleValidator " + validatorClass, e);
				}
			}
			if (!ignore){
				if (d != null){
					if (valid){
						if (ruleGroupDataInfo.groupPositiveSystemAlerts == null){
							ruleGroupDataInfo.groupPositiveSystemAlerts = new ArrayList<SystemAlert>();
						}
						handleValidData(collectionConfig, arr, ruleGroupDataInfo, d, ruleGroupDataInfo.groupPositiveSystemAlerts, isLog);
					}else{
						if (ruleGroupDataInfo.groupSystemAlerts == null){
							ruleGroupDataInfo.groupSystemAlerts = new ArrayList<SystemAlert>();
						}
						handleInvalidData(collectionConfig, arr, failures, ruleGroupDataInfo, d, ruleGroupDataInfo.groupSystemAlerts, isLog);
					}
				}			
			}
		}
		return valid;
	}


	/**
	 * With full set, a view-only run returns a clone of the stored group instead of d, discarding
	 * d. If there is no stored group or the clone is null, d gets the stored status merged in by
	 * the overload. Outside view-only reuse, d is returned unchanged.
	 */
	protected SystemHealthRepositoryCollectionGroupData updateWithPrevData(SystemHealthRepositoryCollectionGroupData d, boolean full){
		if (isUsingPrev()){
			SystemHealthRepositoryCollectionGroupData prevD = prevData.getCollectionGroupData(d.getType(), d.getKey());
			if (full && prevD != null){
				prevD = (SystemHealthRepositoryCollectionGroupData)prevD.clone();
				if (prevD != null) return prevD;
			}
			updateWithPrevData(d, prevD, full);
		}
		return d;
	}
	
	/**
	 * full copies the whole previous status. Otherwise only its rules status is copied, and a
	 * status is created on d if needed. The severity is lifted to the previous one only when the
	 * previous rules status had failure groups, and the last update time is copied whenever a
	 * previous record exists.
	 */
	protected void updateWithPrevData(SystemHealthRepositoryCollectionGroupData d, SystemHealthRepositoryCollectionGroupData prevD, boolean full){
		if (prevD != null){
			SystemHealthRepositoryCollectionDataStatus stat = prevD.getDataStatus();
			if (stat != null){
				if (full){
					d.setDataStatus(stat);
				}else if (stat.getRulesStatus() != null){
					if (d.getDataStatus() == null){
						d.createDataStatus();
					}
					d.getDataStatus().setRulesStatus(stat.getRulesStatus());
				}
				if (stat.getRulesStatus() != null && stat.getRulesStatus().getFailureRulesGroups() != null && stat.getRulesStatus().getFailureRulesGroups().length > 0){
					if (d.getSeverity() < prevD.getSeverity()){
						d.setSeverity(prevD.getSeverity());
					}
				}
			}
			d.setLastUpdateTime(prevD.getLastUpdateTime());
		}
	}

	
	/**
	 * Returns a clone of the stored log record during view-only reuse. d is returned when there is
	 * no stored record or the clone is null.
	 */
	protected SystemHealthRepositoryCollectionLogData updateLogWithPrevData(SystemHealthRepositoryCollectionLogData d, boolean full){
		if (isUsingPrev()){
			HashMap<String, SystemHealthRepositoryCollectionLogData> col = prevData.getLogsCollections();
			if (col != null){
				SystemHealthRepositoryCollectionLogData prevD = col.get(d.getKey());
				if (prevD != null){
					prevD = (SystemHealthRepositoryCollectionLogData)prevD.clone();
					if (prevD != null) return prevD;
				}
			}
		}
		return d;
	}
	
	
	/**
	 * Queues a resolution alert for the rule and record unless the request is view only.
	 * SystemAlertsManager.shouldSendPositiveAlert decides using the same key format as failure
	 * alerts: rule id, underscore, record key, for example "r1_Host-srv1". The positive alert
	 * carries severity -1 and an empty message.
	 */
	private void handleValidData(SystemHealthCollectionMonitorConfiguration collectionConfig, SystemHealthRepositoryCollectionRuleData[] arr, RuleGroupDataInfo ruleGroupDataInfo,
			SystemHealthRepositoryCollectionAbstractData d, List<SystemAlert> groupPositiveSystemAlerts, boolean isLog) {

		if (!request.isViewOnly()){
			String key = ruleGroupDataInfo.rule.getId() + "_" + d.getKey();
			String alertsPolicyId = ruleGroupDataInfo.rule.getAlertsPolicyId();
			if (alertsPolicyId == null){
				alertsPolicyId = collectionConfig.getAlertPolicyId();
			}
			String templateId = collectionConfig.getAlertPositiveTemplateId();
			if (SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.DATA_INFORMATION, key)){

				int severity = -1;
				StringBuffer message = new StringBuffer();
				String source = null;
				String fullSource = null;
				if (isLog){
					// For a log, the source is the singular label of type 6 plus the log name. Its
					// path to the root is appended in parentheses when one exists.
					source = SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(6).toLowerCase() + " " + d.getName();
					fullSource = source;
					String path = ModuleMembersUtil.getPathToRoot(d.getKey());
					if (path != null && path.length() > 0){
						fullSource += " (" + path + ")";
					}
				}else if (ruleGroupDataInfo.type == 6){
					source = "all logs";
					fullSource = source;
				}else{
					source = SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(ruleGroupDataInfo.type).toLowerCase() + " " + d.getName();
					fullSource = source;
					// Folder keys carry the "Module-" prefix, which is removed before the path
					// lookup. The path is not appended when it equals the source text.
					if (ruleGroupDataInfo.type == 4){
						String moduleId = d.getKey();
						String modulePrefix = "Module-"; 
						if (moduleId.startsWith(modulePrefix)){
							moduleId = moduleId.substring(modulePrefix.length());
						}
						String path = ModuleMembersUtil.getPathToRoot(moduleId);
						if (path != null && path.length() > 0 && !path.equals(fullSource)){
							fullSource += " (" + path + ")";
						}
					}
				}				

				String alertMsg = "Abnormal data behavior for Rule " + ruleGroupDataInfo.rule.getName() + " from source " + fullSource + " resolved";
				
				SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DATA_INFORMATION, key, alertsPolicyId, templateId, 2, "SYSTEM_HEALTH", alertMsg);
				alert.setPositive(true);
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("RULE_NAME", ruleGroupDataInfo.rule.getName());
				extraData.put("SOURCE", source);
				extraData.put("FULL_SOURCE", fullSource);
				extraData.put("SEVERITY", SystemHealthStatus.getSeverityAsString(severity));
				extraData.put("MESSAGE", message.toString());
				alert.setExtraData(extraData);
				groupPositiveSystemAlerts.add(alert);   
			}
		}
	}
	/**
	 * Records the rule's failures on d and, unless the request is view only, queues a failure
	 * alert. Failures are compacted from arr, whose non-null count equals failures, into one rule
	 * group that is appended to d's failure groups.
	 */
	private void handleInvalidData(SystemHealthCollectionMonitorConfiguration collectionConfig, SystemHealthRepositoryCollectionRuleData[] arr, int failures, RuleGroupDataInfo ruleGroupDataInfo,
			SystemHealthRepositoryCollectionAbstractData d, List<SystemAlert> groupSystemAlerts, boolean isLog) {
		if (d != null){
			SystemHealthRepositoryCollectionRuleGroupData ruleGroupData = new SystemHealthRepositoryCollectionRuleGroupData();
			SystemHealthRepositoryCollectionRuleData[] failuresArr = new SystemHealthRepositoryCollectionRuleData[failures];
			int count = 0;
			for (int j = 0; j < arr.length; j++) {
				if (arr[j] != null){
					failuresArr[count++] = arr[j];
				}
			}
			ruleGroupData.setRuleId(ruleGroupDataInfo.rule.getId());
			ruleGroupData.setRulesData(failuresArr);
			if (!request.isViewOnly()){
				String key = ruleGroupDataInfo.rule.getId() + "_" + d.getKey();
				String alertsPolicyId = ruleGroupDataInfo.rule.getAlertsPolicyId();
				if (alertsPolicyId == null){
					alertsPolicyId = collectionConfig.getAlertPolicyId();
				}
				String templateId = collectionConfig.getAlertTemplateId();
				if (SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.DATA_INFORMATION, key, alertsPolicyId)){

					int severity = -1;
					StringBuffer message = new StringBuffer();
					// The alert severity is the highest failure severity, and the message joins
					// the failure messages with ", ". For example, "too low" and "no data" give
					// "too low, no data".
					for (int i = 0; i < failuresArr.length; i++) {
						SystemHealthRepositoryCollectionRuleData systemHealthRepositoryCollectionRuleData = failuresArr[i];
						if (systemHealthRepositoryCollectionRuleData.getSeverity() > severity){
							severity = systemHealthRepositoryCollectionRuleData.getSeverity();
						}
						if (message.length() > 0){
							message.append(", ");
						}
						message.append(systemHealthRepositoryCollectionRuleData.getMessage());
					}
					
					String source = null;
					String fullSource = null;
					if (isLog){
						source = SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(6).toLowerCase() + " " + d.getName();
						fullSource = source;
						String path = ModuleMembersUtil.getPathToRoot(d.getKey());
						if (path != null && path.length() > 0){
							fullSource += " (" + path + ")";
						}
					}else if (ruleGroupDataInfo.type == 6){
						source = "all logs";
						fullSource = source;
					}else{
						source = SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(ruleGroupDataInfo.type).toLowerCase() + " " + d.getName();
						fullSource = source;
						if (ruleGroupDataInfo.type == 4){
							String moduleId = d.getKey();
							String modulePrefix = "Module-"; 
							if (moduleId.startsWith(modulePrefix)){
								moduleId = moduleId.substring(modulePrefix.length());
							}
							String path = ModuleMembersUtil.getPathToRoot(moduleId);
							if (path != null && path.length() > 0 && !path.equals(fullSource)){
								fullSource += " (" + path + ")";
							}
						}
					}
					

					String alertMsg = "Rule " + ruleGroupDataInfo.rule.getName() + " from source " + fullSource + ": " + message.toString();
					SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DATA_INFORMATION, key, alertsPolicyId, templateId, 2, "SYSTEM_HEALTH", alertMsg);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("RULE_NAME", ruleGroupDataInfo.rule.getName());
					extraData.put("SOURCE", source);
					extraData.put("FULL_SOURCE", fullSource);
					extraData.put("SEVERITY", SystemHealthStatus.getSeverityAsString(severity));
					extraData.put("MESSAGE", message.toString());
					alert.setExtraData(extraData);
					groupSystemAlerts.add(alert);   
				}
			}
			
			
			SystemHealthRepositoryCollectionDataStatus dataStatus = d.getDataStatus();
			// A missing status is created to match the record kind. Any other record kind leaves
			// dataStatus null and skips the failure list, though the severity step still runs.
			if (dataStatus == null){
				if (d instanceof SystemHealthRepositoryCollectionGroupData){
					dataStatus = new SystemHealthRepositoryCollectionGroupDataStatus();
				}else if (d instanceof SystemHealthRepositoryCollectionLogData){
					dataStatus = new SystemHealthRepositoryCollectionLogDataStatus();
				}
				d.setDataStatus(dataStatus);
			}
			SystemHealthRepositoryCollectionRuleGroupData[] groups = null;
			SystemHealthRepositoryCollectionDataRulesStatus rulesStatus = null;
			if (dataStatus != null){
				rulesStatus = dataStatus.getRulesStatus();
				if (rulesStatus == null){
					rulesStatus = new SystemHealthRepositoryCollectionDataRulesStatus();
					dataStatus.setRulesStatus(rulesStatus);
				}
				
				groups = rulesStatus.getFailureRulesGroups();
				if (groups == null){
					groups = new SystemHealthRepositoryCollectionRuleGroupData[]{ruleGroupData};
				}else{
					// Groups added by earlier rules in this run are kept, so a record that fails
					// two rules lists two groups.
					SystemHealthRepositoryCollectionRuleGroupData[] tmp = new SystemHealthRepositoryCollectionRuleGroupData[groups.length + 1];
					System.arraycopy(groups, 0, tmp, 0, groups.length);
					tmp[tmp.length - 1] = ruleGroupData;
					groups = tmp;
				}
				rulesStatus.setFailureRulesGroups(groups);
			}
			// d's severity becomes the highest of its current value and all its failure groups'
			// severities; it is never lowered here.
			int severity = d.getSeverity();
			if (groups != null){
				for (int j = 0; j < groups.length; j++) {
					SystemHealthRepositoryCollectionRuleGroupData systemHealthRepositoryCollectionRuleGroupData = groups[j];
					if (systemHealthRepositoryCollectionRuleGroupData.getSeverity() > severity){
						severity = systemHealthRepositoryCollectionRuleGroupData.getSeverity();
					}
				}
			}
			d.setSeverity(severity);
		}		
	}

	/**
	 * Null log types and the two listed types are excluded from collection health; any other type
	 * is collected.
	 */
	protected boolean isCollectedLog(String logType) {		
		return (logType != null && !logType.equals("MergeLog") && !logType.equals("PROXY_LOG_TYPE"));
	}

	/**
	 * Prints a rule group's failures to standard output. Each failure is appended as a tab, its
	 * severity text and its reason.
	 */
	protected void printRuleGroupData(SystemHealthCollectionGroupConfiguration rule, SystemHealthRepositoryCollectionRuleGroupData group, String key){
		SystemHealthRepositoryCollectionRuleData[] failures = group.getRulesData();
		StringBuffer buffer = new StringBuffer();
		buffer.append("Alert for " + rule.getName() + " and key " + key + " from the following reasons:\n");
		if (failures != null){
			for (int i = 0; i < failures.length; i++) {
				SystemHealthRepositoryCollectionRuleData systemHealthRepositoryCollectionRuleData = failures[i];
				buffer.append("\tSeverity: " + SystemHealthStatus.getSeverityAsString(systemHealthRepositoryCollectionRuleData.getSeverity()));
				buffer.append(" Reason: " + systemHealthRepositoryCollectionRuleData.getMessage());
			}
		}
		System.out.println(buffer.toString());
	}


	/**
	 * Walks a module tree depth first and returns true when the subtree holds at least one
	 * collected log that passes the selection. A subfolder gets a group only when its subtree
	 * returned true, so empty branches produce no groups. Each qualifying log maps to the chain of
	 * folder ids above it; for example, rootModule > A > B > log L, walked with an empty chain,
	 * maps L to "A,B".
	 */
	protected boolean updateSelectedFoldersToLogs(SiteManagment mgmt, ModuleMember rootModule, String folders, HashMap<String, String> logsToFolders,
			HashMap<String, SystemHealthRepositoryCollectionGroupData> foldersCollections, Set<String> selectedLogs, SystemHealthRepositoryCollectionGroupData parentData) throws Exception {
		boolean result = false;
		if (rootModule != null && rootModule instanceof zalmerio.eye.Module){
			List members = ((zalmerio.eye.Module)rootModule).getModuleMembers();
			for (int i = 0; i < members.size(); i++) {
				ModuleMember member = (ModuleMember)members.get(i);
				if (member.getType().equalsIgnoreCase("Module")){
					member = mgmt.getModuleMember(member.getId());
					String childFolders = folders.length() > 0 ? (folders + "," + member.getId()): member.getId();
					SystemHealthRepositoryCollectionGroupData d = new SystemHealthRepositoryCollectionGroupData("Module-"  + member.getId());
					d.setName(member.getName());
					d.setType(SystemHealthRepositoryCollectionGroupData.FOLDER);
					d.setSeverity(0);
					// The recursion runs before the folder's own record is merged with previous
					// data. In view-only reuse, the children are attached to d through addData
					// before d is stored.
					boolean memberResult = updateSelectedFoldersToLogs(mgmt, member, childFolders, logsToFolders, foldersCollections, selectedLogs, d);
					if (memberResult){
						d = updateWithPrevData(d, false);
						if (isUsingPrev() && parentData != null){
							parentData.addData(d);
						}
						foldersCollections.put(d.getKey(), d);
					}
					result = result || memberResult;
				}else{
					// Logs outside the selection, or of a non-collected type, are skipped and do
					// not mark the folder as having content.
					if (selectedLogs != null && !selectedLogs.contains(member.getId())) continue;
					if (!isCollectedLog(member.getLogType())) continue;
					result = true;
					// A log directly under the starting module maps to the incoming chain, which
					// is empty when the walk starts at rootModule.
					logsToFolders.put(member.getId(), folders);										
					if (isUsingPrev() && parentData != null){
						SystemHealthRepositoryCollectionLogData logData = prevData.getLogsCollections().get(member.getId());
						if (logData != null){
							parentData.addData(logData);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True only for view-only requests that carry previous data. Such runs reuse the stored
	 * records instead of computing new statistics, rules or alerts.
	 */
	protected boolean isUsingPrev(){
		return ((prevData != null) && request.isViewOnly());
	}

	/**
	 * Adds a log's statistics to every non-all rule of the given type whose member set contains
	 * the log id. The statistics are kept per group id and created on first use, so the later
	 * group validation sees one combined object per group.
	 */
	protected void updateRulesGroupWithLog(RuleGroupDataInfo[] allRulesInfo, LogDataInfoStatistics stat, int type, String logId, String groupId, long time, Calendar cal){
		if (stat == null) return;
		for (int i = 0; i < allRulesInfo.length; i++) {
			if (!allRulesInfo[i].all && allRulesInfo[i].type == type && allRulesInfo[i].logsInfoSet.contains(logId)){
				LogDataInfoStatistics ruleGroupStat = allRulesInfo[i].groupInfoMap.get(groupId);
				if (ruleGroupStat == null){
					ruleGroupStat = new LogDataInfoStatistics();
					allRulesInfo[i].groupInfoMap.put(groupId, ruleGroupStat);
				}
				stat.addToStatistics(ruleGroupStat, time, cal);
			}
		}
	}
	
	/**
	 * Returns true when the log has no statistics or no applicable rule; otherwise it returns the
	 * AND of every applicable rule's validation. All applicable rules run even after one fails, so
	 * each can record its failure and queue its alert.
	 */
	protected boolean updateRulesForLog(RuleGroupDataInfo[] allRulesInfo, LogDataInfoStatistics stat, String logId, long time, Calendar cal, SystemHealthRepositoryCollectionLogData logData, SystemHealthCollectionMonitorConfiguration collectionConfig){
		if (stat == null) return true;
		boolean valid = true;
		for (int i = 0; i < allRulesInfo.length; i++) {
			if (allRulesInfo[i].addLogs && (allRulesInfo[i].all || allRulesInfo[i].logsInfoSet.contains(logId))){
				List<SystemHealthCollectionRuleConfiguration> rulesConfigs = allRulesInfo[i].rule.getLogsCollectionRuleConfigurations();
				if (rulesConfigs != null && rulesConfigs.size() > 0){
					boolean v = validateData(collectionConfig, rulesConfigs, allRulesInfo[i], logData, logId, stat, true);
					valid = valid && v;
				}
			}
		}
		return valid;
	}

	/**
	 * Adds a log's per-issue flags into the group's counts, allocating the array on the first
	 * flagged log. A null issues array, meaning no flagged issue, changes nothing. For example,
	 * flags [1,0,0,1] then [1,1,0,0] give [2,1,0,1].
	 */
	protected void updateDataIntegrityWithLog(GroupDataInfo dataInfo, int[] issues){
		if (issues != null){
			if (dataInfo.dataIntegrityIssues == null){
				dataInfo.dataIntegrityIssues = new int[issues.length];
			}
			for (int i = 0; i < issues.length; i++) {
				dataInfo.dataIntegrityIssues[i] += issues[i]; 
			}
		}
	}

	


	/**
	 * Returns one flag per issue kind, at index 0 for unparsed, 1 for time difference and 3 for
	 * out of range; index 2 is never set here. It returns null when issues is null or nothing was
	 * flagged, and in the second case it also clears an existing integrity status on the record.
	 * Each flagged issue raises the log's severity to at least dataIntegrityErrorSevrity.
	 */
	protected int[] getDataIntegrityForLog(LogDataInfoIssues issues, SystemHealthRepositoryCollectionLogData logData){
		if (issues == null) return null;
		int[] result = new int[4];
		boolean find = false;
		int severity = logData.getSeverity();
		List<SystemHealthRepositoryCollectionDataAbstractIntegrityStatus> list = null;
		UnparsedLogDataInfoIssue unparsedIssue = unparsedPercentageLimitEnabled ? issues.getUnparsedIssue() : null;
		if (unparsedIssue != null && unparsedIssue.getTotal() > 0){
			boolean memberValid = isMemberValid(logData.getKey(), unparsedPercentageLimitIncludeSet, unparsedPercentageLimitExcludeSet);
			if (memberValid){
				// For example, 60 unparsed out of 100 gives 60.0, which is above the default limit
				// of 50, so the log is flagged. Exactly 50.0 is not flagged.
				double d = (((double)unparsedIssue.getUnparsed() / (double)unparsedIssue.getTotal())*100);
				if (d > unparsedPercentageLimit){
					result[0] = 1;
					find = true;
					if (list == null){
						list = new ArrayList<SystemHealthRepositoryCollectionDataAbstractIntegrityStatus>();
					}
					SystemHealthRepositoryCollectionDataIntegrityUnparsedStatus issue = new SystemHealthRepositoryCollectionDataIntegrityUnparsedStatus();
					issue.setEventsCount(unparsedIssue.getTotal());
					issue.setUnparsed(unparsedIssue.getUnparsed());
					list.add(issue);
					if (severity < dataIntegrityErrorSevrity){
						severity = dataIntegrityErrorSevrity;
					}
				}
			}
		}

		OutOfRangeTimeLogDataInfoIssue timeRangeIssue = outOfRangeTimeEnabled ? issues.getTimeRangeIssue() : null;
		boolean outOfRange = false;
		// Any positive maximum time counts as an out-of-range issue, and it is recorded as a
		// future time.
		if (timeRangeIssue != null && timeRangeIssue.getMaxTime() > 0){
			boolean memberValid = isMemberValid(logData.getKey(), outOfRangeTimeIncludeSet, outOfRangeTimeExcludeSet);
			if (memberValid){
				result[3] = 1;
				find = true;
				if (list == null){
					list = new ArrayList<SystemHealthRepositoryCollectionDataAbstractIntegrityStatus>();
				}
				SystemHealthRepositoryCollectionDataIntegrityOutOfRangeTimeStatus issue = new SystemHealthRepositoryCollectionDataIntegrityOutOfRangeTimeStatus();
				issue.setTime(timeRangeIssue.getMaxTime());
				issue.setFuture(true);
				list.add(issue);
				outOfRange = true;
				if (severity < dataIntegrityErrorSevrity){
					severity = dataIntegrityErrorSevrity;
				}
			}
		}
		
		// the time diff issue is ignored when an out of range issue was found
		TimeDiffLogDataInfoIssue timeIssue = timeDiffEnabled ? issues.getTimeIssue() : null;
		if (!outOfRange){
			// A non-zero average difference in either direction is flagged.
			if (timeIssue != null && timeIssue.getAvgTimeDiff() != 0){
				boolean memberValid = isMemberValid(logData.getKey(), timeDiffIncludeSet, timeDiffExcludeSet);
				if (memberValid){
					result[1] = 1;
					find = true;
					if (list == null){
						list = new ArrayList<SystemHealthRepositoryCollectionDataAbstractIntegrityStatus>();
					}
					SystemHealthRepositoryCollectionDataIntegrityTimeDiffStatus issue = new SystemHealthRepositoryCollectionDataIntegrityTimeDiffStatus();
					issue.setTimeDiff(timeIssue.getAvgTimeDiff());
					list.add(issue);		
					if (severity < dataIntegrityErrorSevrity){
						severity = dataIntegrityErrorSevrity;
					}
				}
			}
		}
		if (!find){
			result = null;
		}
		if (severity > logData.getSeverity()){
			logData.setSeverity(severity);
		}

		// A found issue replaces the record's integrity status with a new list.
		SystemHealthRepositoryCollectionDataStatus status = logData.getDataStatus();
		if (list != null){
			if (status == null){
				status = new SystemHealthRepositoryCollectionLogDataStatus();
				logData.setDataStatus(status);
			}
			SystemHealthRepositoryCollectionLogDataIntegrityStatus integrityStat = new SystemHealthRepositoryCollectionLogDataIntegrityStatus();
			integrityStat.setDataintegrityIssues(list.toArray( new SystemHealthRepositoryCollectionDataAbstractIntegrityStatus[list.size()]));
			status.setIntegrityStatus(integrityStat);
		}else{
			if (status != null && status.getIntegrityStatus() != null){
				status.setIntegrityStatus(null);
			}
		}



		return result;
	}


	/**
	 * Adds one log's size into d, keeps the latest store modification time, raises the severity to
	 * the one passed, and sets status 1 for severity below 1 and 2 otherwise. It also merges the
	 * log's policy schedule text. Group records count one more log per call, so logsCount equals
	 * the number of logs added.
	 */
	protected void updateBasicData(SystemHealthRepositoryCollectionAbstractData d, long size, long storeLastModified, String policyId,
			HashMap<String, String> policiesToSchedSummary,HashMap<String, String> cachePoliciesToSummary, int severity) {
		if (d == null) return;
		if (d != null){
			d.setSize(d.getSize() + size);
		}
		// A max date of 0 or less is always replaced, so the first log sets it.
		if (d.getMaxDate() <= 0 || d.getMaxDate() < storeLastModified){
			d.setMaxDate(storeLastModified);
		}
		if (severity > d.getSeverity()){
			d.setSeverity(severity);
		}
		if (d.getSeverity() < 1){
			d.setStatus(1);
		}else{
			d.setStatus(2);
		}
		
		if (policyId != null && policyId.length() > 0){
			String policy = policiesToSchedSummary.get(policyId);
			if (policy != null && policy.length() > 0){
				// A schedule that already appears as a substring of the current list is not added
				// again.
				if (d.getPolicies() == null || d.getPolicies().indexOf(policy) == -1){
					if (d.getPolicies() == null){
						d.setPolicies(policy);
					}else{
						String str = d.getPolicies() + "," + policy;
						String cachePolicy = cachePoliciesToSummary.get(str);
						if (cachePolicy == null){
							// The combined list is split, sorted and rejoined, so the same set of
							// schedules gives the same text in any log order. For example,
							// "Weekly" followed by "Daily" becomes "Daily,Weekly".
							String[] policies = str.split(",");
							Arrays.sort(policies);
							StringBuilder builder = new StringBuilder();
							for (int i = 0; i < policies.length; i++) {
								if (i > 0){
									builder.append(",");
								}
								builder.append(policies[i]);
							}
							str = builder.toString();
							cachePolicy = cachePoliciesToSummary.get(str);
							if (cachePolicy == null){
								cachePoliciesToSummary.put(str, str);
							}
							cachePolicy = str;
						}
						if (cachePolicy != null){
							d.setPolicies(cachePolicy);
						}
					}
				}
			}
		}
		
		if (d instanceof SystemHealthRepositoryCollectionGroupData){
			SystemHealthRepositoryCollectionGroupData groupData = (SystemHealthRepositoryCollectionGroupData)d;
			groupData.setLogsCount(groupData.getLogsCount() + 1);
		}
	}


	/**
	 * Applies each accumulator to the group whose key is groupType, a hyphen, and the
	 * accumulator's key. Accumulators without statistics or without a matching group are skipped.
	 */
	protected void updateGroupData(HashMap<String, SystemHealthRepositoryCollectionGroupData> groupsData, HashMap<String, GroupDataInfo> groupsInfo, String groupType) {
		Iterator<GroupDataInfo> iterator = groupsInfo.values().iterator();
		while (iterator.hasNext()) {
			GroupDataInfo info = iterator.next();
			SystemHealthRepositoryCollectionGroupData d = groupsData.get(groupType + "-" + info.key);
			if (d != null && info.statistics != null){
				updateData(d, info.statistics);
				updateGroupDataStatus(d, info);
			}
		}
		
	}


	/**
	 * Sets the log and failure counts only when some log failed rules, and the integrity status
	 * only when some log had integrity issues. With neither, the status is left as it is, possibly
	 * null. The cast expects group records to hold a group status.
	 */
	protected void updateGroupDataStatus(SystemHealthRepositoryCollectionGroupData d, GroupDataInfo info){
		SystemHealthRepositoryCollectionGroupDataStatus status = (SystemHealthRepositoryCollectionGroupDataStatus)d.getDataStatus();
		int[] dataIntegrityIssues = info.dataIntegrityIssues;
		if (info.logsProblems > 0 || dataIntegrityIssues != null){
			if (status == null){
				status = new SystemHealthRepositoryCollectionGroupDataStatus();
				d.setDataStatus(status);
			}
			if (info.logsProblems > 0){
				status.setLogsCount(info.logsCount);
				status.setLogsFailuresCount(info.logsProblems);
			}
			if (dataIntegrityIssues != null){
				SystemHealthRepositoryCollectionGroupDataIntegrityStatus dataIntegrityStatus = new SystemHealthRepositoryCollectionGroupDataIntegrityStatus();
				dataIntegrityStatus.setDataIntegrityLogsCount(dataIntegrityIssues);
				dataIntegrityStatus.setLogsCount(info.logsCount);
				status.setIntegrityStatus(dataIntegrityStatus);
			}
		}
	}

	/**
	 * Derives display values from the statistics lists. In the daily and business-hour lists,
	 * index 0 is today and indexes 1 to 7 are the prior seven days, with negative entries left
	 * out. For example, [500, 100, -1, 300] gives today 500, average 200.0, max 300 and min 100.
	 * Today is set only when positive, and the 7-day values only when some day counted.
	 */
	protected void updateData(SystemHealthRepositoryCollectionAbstractData d, LogDataInfoStatistics stat){
		if (d == null || stat == null) return;
		if (stat != null){
	        if (stat.getDailyList() != null){
	        	long[] days = stat.getDailyList().toLongArr();
	        	
	        	if (days != null){
	        		long volume = 0;
	        		double count = 0;
	        		long max = 0;
	        		long min = -1;
	        		long today = days.length > 0 ? days[0] : -1;
	        		for (int i = 1; i < days.length && i < 8; i++) {
	        			long l = days[i];
	        			if (l >= 0){
	        				count++;
	        				volume += l;
	        				if (l > max) max = l;
	        				if (min == -1 || l < min) min = l;
	        			}	
	        		}					        		
	        		if (count > 0){
	        			d.setAvgLast7Days(volume/count);
	        			d.setMaxLast7Days(max);
	        			if (min >= 0){
	        				d.setMinLast7Days(min);
	        			}
	        		}
	        		if (today > 0){
	        			d.setToday(today);
	        		}
	        	}
	        }
	        if (stat.getBusinessHoursList()!= null){
	        	long[] days = stat.getBusinessHoursList().toLongArr();
	        	if (days != null){
	        		long volume = 0;
	        		double count = 0;
	        		long max = 0;
	        		long min = -1;
	        		long today = days.length > 0 ? days[0] : -1;
	        		for (int i = 1; i < days.length && i < 8; i++) {
	        			long l = days[i];
	        			if (l >= 0){
	        				count++;
	        				volume += l;
	        				if (l > max) max = l;
	        				if (min == -1 || l < min) min = l;
	        			}	
	        		}					        		
	        		if (count > 0){
	        			d.setAvgLast7DaysBusiness(volume/count);
	        			d.setMaxLast7DaysBusiness(max);
	        			if (min >= 0){
	        				d.setMinLast7DaysBusiness(min);
	        			}
	        		}
	        		if (today > 0){
	        			d.setTodayBusiness(today);	        			
	        		}
	        	}
	        }
	        long hourly = 0;
    		long hourlyBusiness = 0;
	        if (stat.getMinutesList() != null){
	        	long[] minutes = stat.getMinutesList().toLongArr();
	        	// Hourly sums add minutes[1] through minutes[hourCount], leaving out index 0, and
	        	// need the list to hold more than hourCount entries; otherwise both sums stay 0. A
	        	// slot counts as business when its position i lies in [businessHourStart,
	        	// businessHourEnd): with start 2 and end 8, positions 2 to 7 count.
	        	if (minutes != null && hourCount > 0 && hourCount < minutes.length){	        		
	        		for (int i = 0; i < hourCount; i++) {
	        			if (minutes[i+1] > 0){
	        				hourly += minutes[i+1];
	        				if (businessHourStart >= 0 && i >= businessHourStart && i < businessHourEnd){
	        					hourlyBusiness += minutes[i+1];
	        				}		        				
	        			}
	        		}
	        	}
	        	// The hourly values are written whenever a minutes list exists, as 0 when the
	        	// length test fails.
	        	d.setHourly(hourly);
				d.setHourlyBusiness(hourlyBusiness);
	        }
		}			
	}
	
	
	/**
	 * Per-group accumulator for one run. It holds the bare group id, combined statistics, summed
	 * integrity flags, the number of logs with statistics, and how many of those failed log rules.
	 */
	public static class GroupDataInfo{
		String key = null;
		LogDataInfoStatistics statistics = null;
		int[] dataIntegrityIssues = null;
		int logsProblems = 0;
		int logsCount = 0;
	}
	
	/**
	 * Per-rule-group run state: its type code, whether it covers all members and whether it
	 * validates each log, its member ids, and statistics gathered per group key. It also holds the
	 * failure and resolution alerts that validateData queues and generateData sends together.
	 */
	public static class RuleGroupDataInfo{
		boolean all = false;
		boolean addLogs = false;
		String key = null;
		int type = 0;
		SystemHealthCollectionGroupConfiguration rule = null;
		HashMap<String, LogDataInfoStatistics> groupInfoMap = new HashMap<String, LogDataInfoStatistics>();
		HashSet<String> logsInfoSet = new HashSet<String>();
		List<SystemAlert> groupSystemAlerts = null;
		List<SystemAlert> groupPositiveSystemAlerts = null;
	}
	
	
	/**
	 * Builds one sample rule alert with fixed extra data, hands it to SystemAlertsManager, then
	 * prints done.
	 */
	public static void main(String[] args) {

		String key = String.valueOf(System.currentTimeMillis());
		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.DATA_INFORMATION, key, "monitor_collection_policy", "DataCollectionMonitorTemplate", 2, "SYSTEM_HEALTH", "Message");
		HashMap<String, Object> extraData = new HashMap<String, Object>();
		extraData.put("RULE_NAME", "Rule Name");
		extraData.put("SOURCE", "Source");
		extraData.put("FULL_SOURCE", "Full Source");
		extraData.put("SEVERITY", SystemHealthStatus.getSeverityAsString(2));
		extraData.put("MESSAGE", "The Message");
		alert.setExtraData(extraData);
		SystemAlertsManager.getInstance().addAlert(alert);   
		System.out.println("done");
	}
	

	

}
