/*
 * Runs a user portal search and carries out one action on its result. Request parameters and the
 * configured display items become a UserPortalLbmRequest, which is used to find indexed logs that
 * match the application and column criteria. One matching log is opened directly, while several
 * are merged into a temporary log browser. Date and column filters are then applied, and the
 * result is kept in the session for viewing, copied into a snapshot or exported. run() drives the
 * flow and records a numeric status and an "action;message" string. The lbm field is shared by
 * run, createSnapshot and cancel, so createSnapshot relies on run having set it first.
 */
package zalmerio.eye.site.portal;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

public class UserPortalSearchRunner {


	
	
	/**
	 * Action values that run compares against the action field; NA_ACTION is used only to fill the
	 * message prefix when the action is null.
	 */
	public static final String NA_ACTION = "NA";
	public static final String VIEW_ACTION = "view";
	public static final String CREATE_SNAPSHOT_ACTION = "createSnapshot";
	public static final String EXPORT_ACTION = "export";
	/**
	 * Session attribute key under which run stores the log browser for the view action; it also
	 * serves as that action's message.
	 */
	public static final String USER_PORTAL_CURRENT_LOG = "USER_PORTAL_CURRENT_LOG";
	
	
	protected String id;
	/**
	 * Holds HtmlDisplayItem elements, cast as such in createDisplayItemRequest; they are cloned
	 * there before any value is set.
	 */
	protected List displayItems;
	protected String action = VIEW_ACTION; //view, createSnapshot or export
	protected LogBrowsingManager lbm;
	/**
	 * Values are read as String arrays, and only the first element of each is used.
	 */
	protected Map parameterMap;
	protected UserContext userContext;
	protected JobStatus jobStatus;
	
	/**
	 * Values used here: 1 while run is working, 2 after cancel, 3 for success and 4 for failure as
	 * set by run.
	 */
	protected int executionStatus = 0;
	protected String executionMessage = null;
	
	protected HttpSession session;
	
	
	/**
	 * Passed inverted to setMaskData, so false means the log browser masks data; only the full
	 * constructor computes it, and the other constructors leave it false.
	 */
	boolean showMaskedData = false;
	protected final static Logger log = Logger.getLogger(UserPortalSearchRunner.class);
	
	
	public UserPortalSearchRunner(){
		
	}
	
	public UserPortalSearchRunner(String id){
		this.id = id;
	}
	
	public UserPortalSearchRunner(String id, List displayItems, String action,  Map parameterMap,
			UserContext userContext, HttpSession session, JobStatus jobStatus) {
		super();
		this.id = id;
		this.displayItems = displayItems;
		this.action = action;
		this.parameterMap = parameterMap;
		this.userContext = userContext;
		this.session = session;
		this.jobStatus = jobStatus;
		
		// Evaluated once at construction, so later setUserContext calls do not change it.
		showMaskedData = this.isHavePermission(userContext, "showMaskedData");
	}
	
	/**
	 * Returns true when there is no user context or no user, so anonymous runs count as holding
	 * every permission; otherwise the user's own check decides.
	 */
	protected boolean isHavePermission(UserContext userContext, String permission){
		return (userContext == null || userContext.getUser() == null || userContext.getUser().isHavePermission(permission));
	}
	
	/**
	 * Builds the log browser, then dispatches on action; each branch sets a status (3 success, 4
	 * failure) and a message, and both are stored at the end.
	 */
	public void run(){
		
		this.setExecutionStatus(1);
		String msg = null;
		int execStatus = 0;
		lbm = this.createSearchPortalLogBrowserManager();
		
		boolean disposeLbm = true;
		
		try {
			
			// A null browser means the search found nothing usable, which covers no matching logs,
			// a cancel, a filter error or an empty first page.
			if (lbm  != null && action != null ){
				if (action.equals(this.VIEW_ACTION)){
					// The browser is handed to the session, so disposeLbm is cleared to keep the
					// finally block from disposing an object the session still refers to.
					this.getSession().setAttribute(UserPortalSearchRunner.USER_PORTAL_CURRENT_LOG , lbm);
					msg = UserPortalSearchRunner.USER_PORTAL_CURRENT_LOG;
					execStatus = 3;
					disposeLbm = false;
				} else if (action.equals(this.CREATE_SNAPSHOT_ACTION)){
					
					Snapshot snapshot= this.createSnapshot();
					
					if (snapshot != null){
						msg = snapshot.getId();
						execStatus = 3;
					} else {
						execStatus = 4;
						msg = "Could not create snapshot";
					}
				}  else if (action.equals(this.EXPORT_ACTION)){
					
					// When no export type is configured, neither inner branch runs, execStatus
					// stays 0 and msg stays null.
					Integer exportTo = UserPortalManager.getInstance().getExportTo();
					if (exportTo != null){
						Transformer trans = TransformationFactory.getTransformaerByType(exportTo);
						if (trans == null){
							execStatus = 4;
							msg = "Could not export log";
						} else {
							try {
								ExportFlow flow = new ExportFlow();
								flow.setLogBrowsingManager(lbm);
								flow.setTransformer(trans);
								// On success the message is only the zip file's name, not its
								// path.
								File zipFile = flow.execute();
								execStatus = 3;
								msg = zipFile.getName();
							} catch (Exception e) {
								execStatus = 4;
								msg = "Could not export log";
							}
						}
					}
				} 
			} else {
				execStatus = 4;
				msg = "No data found according to search criteria";
			}
			
			// The local variable shadows the field so the NA substitution does not change it; for
			// example a failed search with a null action yields "NA;No data found according to
			// search criteria".
			String action = this.getAction();
			if (action == null)
				action =  NA_ACTION;
			this.setExecutionStatus(execStatus);
			this.setExecutionMessage(action + ";" + msg);
		} finally {
			// Runs on every exit, including exceptions, and clears the field so a later cancel
			// does not dispose the same browser again.
			if (lbm != null && disposeLbm){
				lbm.dispose();
			}
			lbm = null;
		}
	}
	
	/**
	 * Resolves matching log ids, opens one browser or merges several, applies masking, date and
	 * column filters, and checks that at least one entry matches. It returns null when no ids are
	 * found, when the single browser fails to load, when canceled before merging, when the date
	 * filter fails or when the first page is empty. Each outcome is audited with the elapsed time.
	 */
	public LogBrowsingManager createSearchPortalLogBrowserManager(){
		LogBrowsingManager lbm = null;
		
		long start = System.currentTimeMillis();
		
		UserPortalLbmRequest displayItemRequest = this.createDisplayItemRequest(parameterMap, userContext);

		// The summary text is reused in every audit message below.
		String userSearchSummary = (displayItemRequest != null)? displayItemRequest.getSummary(null): "";
	
		if (jobStatus != null)
			jobStatus.setCurrentStatus("Searching index for query parameters");
		
		String[] lbmIds = this.searchLbms(displayItemRequest);
		
		long end = System.currentTimeMillis();
		
		if (lbmIds == null|| lbmIds.length == 0){
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search",  "USER_PORTAL_SEARCH", "No logs found for search " + userSearchSummary + " (" + (end - start) + " ms)");
			
			return null;
		}
			
		// A single hit is opened as is, with no merge settings applied.
		if (lbmIds.length == 1){
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmIds[0]);
			} catch(Exception e){
				log.error("Failed to create log browsing manager from " + lbmIds[0], e);
				
				return null;
			}
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search",  "USER_PORTAL_SEARCH", "1 log found for search " + userSearchSummary + " (" + (end - start) + " ms)");
			
		} else {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search",  "USER_PORTAL_SEARCH", lbmIds.length + " logs found for search " + userSearchSummary + " (" + (end - start) + " ms)");
			
			
			MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
			
			// The fixed id is used unless multiple results are allowed; then the current time in
			// milliseconds is appended, giving ids such as "searchPortalResultlbm" followed by
			// digits.
			String id = "searchPortalResultlbm";
			
			boolean allowMultipleResults = UserPortalManager.allowMultipleResults;
			if (allowMultipleResults){
				id = id + System.currentTimeMillis();
			}
			
			
			builder.setID(id);
			builder.setName("Search Portal Result");
			builder.setLogDescription("");
			builder.setTimeZoneId("default"); //TODO other tz?
			
			builder.setLogsToMergeIds(lbmIds);
			
			// A charset is set only when all logs that report one agree on it.
			String cs = this.getCharset(lbmIds);
			
			if (cs != null)
				builder.setCharset(cs);
			
			// Checked before the costly builder update so a cancel that arrives during the index
			// search stops here.
			if (this.isCanceled())
				return null;
			
			if (jobStatus != null)
				jobStatus.setCurrentStatus("Preparing logs");
			
			// A builder failure is only logged, and the method goes on to use whatever merged
			// browser the builder holds.
			try{
				builder.updateBuilder();	
			}catch (ZalmerioBuilderException e) {
				log.error("Failed to create merged log browser manager", e);
			}
			
			MergedLogBrowserManager mergeLbm = builder.getMergeLogBrowser();
			
			BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
			
			mergeLbm.setRecordMask(info.getRecordMask());
			
			// The merge descriptors from the automatic mask are copied one by one into the merged
			// browser's own indexing object.
			MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);
			int size = info.getMergeIndexing().getDescriptorCount();
			MergeDescriptor[] mds = new MergeDescriptor[size];
			for (int i= 0; i < mds.length; i++){
				mds[i] = info.getMergeIndexing().getDescriptorAt(i);
			}
			indexing.setDescriptors(mds);
			
			MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());
			
			mergeLbm.setCustomizationManager(mcm);
			
			//assign the default merge background colors to the logs
			DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
			String[] mc = defc.getDefMergeBgColors();
			
			String[] logIds = mergeLbm.getLogBrowsersIds();
			// Colors are applied to as many logs as there are colors, or to all logs if there are
			// fewer. With 5 colors and 3 logs, logs 0 to 2 get colors 0 to 2; with 3 colors and 5
			// logs, the last two logs get no default color.
			int number = (mc.length <= logIds.length)? mc.length :  logIds.length;
			
			for (int i=0; i < number; i++){
				mcm.setLogColor(logIds[i], mc[i]);
			}
			
			

			mergeLbm.updateLegend();
			// Marked temporary because it exists only for this search result.
			mergeLbm.setTemporary(true);
			
			lbm = mergeLbm;
		}
		
		if (lbm != null)
			lbm.setMaskData(!showMaskedData);
		
		//update date filter
		DateFilter dateFilter = null;
		
		try {
				
			// If a prefix+"userPortalMaxTimeStr" parameter is present, the fixed date form is
			// parsed; otherwise the older date fields are parsed against this browser's record
			// mask. A missing prefix becomes the empty string.
			String[] prefixArr = (String[]) parameterMap.get("prefix");
			String prefix = (prefixArr != null && prefixArr.length > 0)? prefixArr[0] : null;
			
			if (prefix == null)
				prefix = "";
			
			boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null;
			
			if (isOldHtmlDate){
				dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, lbm.getRecordMask());
			} else {
				dateFilter = DateFilterHelper.createFixedDateFilter(parameterMap);
			}
			
			// This time filter is the one updateFilter reads to build the browser's date filter
			// collection.
			displayItemRequest.setTimeFilter(dateFilter);
		} catch (Exception e) {
			// Any failure here, including one from a null browser, aborts the whole search with
			// null.
			log.error("Failed to create date filter from " + parameterMap.toString() , e);
			
			return null;
		}	
			
		this.updateFilter(displayItemRequest, lbm);
		
		if (lbm != null && !isCanceled()){
			
			// The proxy is switched off only around the first-entry fetch and restored right
			// after, so the browser keeps its original setting.
			boolean useProxy = lbm.isUsingProxy();
			
			if (useProxy){
				lbm.setUsingProxy(false);
			}
			
			if (jobStatus != null)
				jobStatus.setCurrentStatus("Searching logs");
			
			// One entry is enough to learn whether the filters match anything; an empty page makes
			// the method return null.
			RecordsMaskTableModel model = lbm.getFirstEntries(1);
			
			// end is refreshed so this audit reports the total time since start, not just the
			// index search.
			end = System.currentTimeMillis();
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search",  "USER_PORTAL_SEARCH", "Total search time for search " + userSearchSummary  + " (" + (end - start) + " ms)");
			
			
			if (useProxy){
				lbm.setUsingProxy(true);
			}
			
			if (model == null || model.getRowCount() == 0){
				
				//TODO handle empty result
				return null;
			}
			
		}
		
		this.lbm = lbm;
			
		return lbm;
	
	}

	/**
	 * Returns the charset shared by all given logs. Logs that fail to load or report none are
	 * skipped, and any disagreement returns null at once. For example "UTF-8", none, "UTF-8" gives
	 * "UTF-8", while "UTF-8", "ISO-8859-1" gives null.
	 */
	protected String getCharset(String[] lbmIds){
		
		String charset = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		
		for (int i=0; i < lbmIds.length; i++){
			try {
				LogBrowsingManager lbm = mgmt.getLogBrowserManager(lbmIds[i], true);
				if (lbm == null)
					continue;
				
				String cs = lbm.getCharset();
				if(cs == null)
					continue;
				
				if (charset == null){
					charset = cs;
				} else if (!charset.equals(cs)){
					//Can't merge - different charsets
					return null;
				}
			} catch (Exception e){
				log.error("Failed to load lbm " + lbmIds[i], e);
			}
		}
		
		return charset;
	}
	
	/**
	 * Turns parameters into a request of filled-in display items and works out which mandatory
	 * items and mandatory groups lack a value. A null parameter map returns an empty request
	 * without even a user context. The missing criteria are only recorded on the request, and
	 * nothing here rejects the search.
	 */
	public UserPortalLbmRequest createDisplayItemRequest(Map parameterMap, UserContext userContext){
	
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();
		
		if (parameterMap == null){
			return displayItemRequest;
		}
		
		displayItemRequest.setUserContext(userContext);
		
		String value = null;
		
		HashMap mandatoryGroups = new HashMap();
		HashMap mandatoryGroupItems = new HashMap();
		List missingMandatoryItems = new LinkedList();
		
		for (int i=0; i < displayItems.size(); i++){
			HtmlDisplayItem item = (HtmlDisplayItem) displayItems.get(i);
			
			// setValue below applies to the object returned here, not to the element of the
			// configured list.
			item = (HtmlDisplayItem) item.clone();
		
			String name = item.getName();
			String type = item.getType();
			String zalmerioType = item.getZalmerioType();
		
			if (name != null){
				String[] values = (String[]) parameterMap.get(name);
				
				if (values != null && values.length > 0){
					value = values[0];
					
					// Only Column and Application items are added to the request; items of other
					// types still take part in the mandatory checks through value.
					if (zalmerioType != null  && (zalmerioType.equals("Column") || zalmerioType.equals("Application"))){
						
						// A select left at "NONE" counts as no value, so the item is not added and
						// stays empty for the mandatory checks.
						if (item.getType().equals("select") && value.equals("NONE")){
							value = null; //set nothing
						}
						
						if (value !=  null && value.length() > 0){
							
							if (zalmerioType.equals("Application")){
								//get app id from app name
								MetaData md = metaDataMgr.getMetaData(value);
								if (md == null){
									md = metaDataMgr.getMetaDataByName(value);
									if (md != null){
										value = md.getId();
									}
								}
							}
							
							item.setValue(value);
				
							displayItemRequest.addHtmlDisplayItem(item);
						}
					} 
				} else {
					// Items with no parameter are skipped entirely, mandatory checks included,
					// unless they are of type time.
					if (!type.equals("time"))
						continue;
					
					// A throwaway mask with date column 0 is enough to parse the date parameters
					// before any log is known.
					RecordMask mask = new RecordMask();
					mask.setDateColumnIndex(0);
					
					try {
						
						String[] prefixArr = (String[]) parameterMap.get("prefix");
						String prefix = (prefixArr != null && prefixArr.length > 0)? prefixArr[0] : null;
						
						if (prefix == null)
							prefix = "";
						
						boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null;
						
						DateFilter dateFilter = null;
						
						if (isOldHtmlDate){
							
							dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, mask);
							
						} else {
						
							dateFilter = DateFilterHelper.createFixedDateFilter(parameterMap);
							
							String[] timeIntervalArr = (String[]) parameterMap.get(prefix + "timeInterval");
							String timeInterval = (timeIntervalArr != null && timeIntervalArr.length > 0)? timeIntervalArr[0] : null;
							
							displayItemRequest.setTimeIntervalStr(timeInterval);
							
						}
						
						displayItemRequest.setDisplayTimeFilter(dateFilter);
						
						// The filter's summary stands in as the item's value, so a time item is
						// satisfied for the mandatory checks when a filter could be built.
						if (dateFilter != null)
							value = dateFilter.getSummary(false);
						else 
							value = null;
						
					} catch (Exception e) {
						log.error("Failed to create date filter", e);
					}
				}
				
				if (item.isMandatory()){
					
					// A mandatory item is missing when the value reached in this pass is null or
					// empty.
					if (value == null || value.length() == 0){
						missingMandatoryItems.add(item);
					}
					
				} else if (item.isGroupMandatory()){
					
					// The group keeps the first non-empty value it sees. Items are collected into
					// the group's list only while the group is still empty, so later items after a
					// value is found are not recorded.
					String group = item.getMandatoryGroup();
					
					String groupValue = (String) mandatoryGroups.get(group);
						
					if (groupValue == null || groupValue.length() <= 0){
						mandatoryGroups.put(group, value);
							
						List groupItems = (LinkedList) mandatoryGroupItems.get(group);
						if (groupItems == null){
							groupItems = new LinkedList();
							mandatoryGroupItems.put(group, groupItems);
						}
							
						groupItems.add(item);
					}
				}
			}
		}
	
		// Groups that ended with no value are the missing ones; groups with any non-empty value
		// are satisfied.
		List missingMandatoryGroups = new LinkedList();
		Iterator it = mandatoryGroups.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			
			String group = (String) entry.getKey();
			String groupValue = (String) entry.getValue();
					
			if (groupValue != null && groupValue.length() != 0)
				continue;//we have value - do nothing
			else{
				missingMandatoryGroups.add(group);
			}
					
		}
		
		UserPortalLbmRequest.MissingMandatoryItemsAndGroups missingSearchCriteria = 
			new UserPortalLbmRequest.MissingMandatoryItemsAndGroups(missingMandatoryItems, missingMandatoryGroups, mandatoryGroupItems);
	
		displayItemRequest.setMissingSearchCriteria(missingSearchCriteria);
		
		return displayItemRequest;
	}
	
	/**
	 * Builds an index query and candidate logs from the request, runs the search and returns the
	 * ids of the matching logs, capped at maxNumberOfLogsToMerge unless that is -1. It returns
	 * null if there is no request, no items, no candidate logs or no results.
	 */
	public String[] searchLbms(UserPortalLbmRequest request){
		
		String[] result = null;
		
		if (request != null){
			UserContext userContext = request.getUserContext();
			HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();
			
			if (displayItems != null){
				
				StringBuffer sb = new StringBuffer();
				
				HashSet applications = new HashSet();
				
				for (int i=0 ; i < displayItems.length; i++){
					String value = displayItems[i].getValue();
					
					String zalmerioType = displayItems[i].getZalmerioType();
					String zalmerioSubType = displayItems[i].getZalmerioSubType();
					
					if (value != null && value.length() > 0 && zalmerioType != null){
					
						// Non-date column values are joined with AND, each in parentheses; for
						// example "error" and "user=x" give "(error) AND (user=x)".
						if (zalmerioType.equals("Column") && (zalmerioSubType == null || !zalmerioSubType.equals("date"))){
							//TODO handle constraint for time
							if (sb.length() > 0){
								sb.append(" AND ");
							}
							sb.append("(" + value + ")");
						} else if (zalmerioType.equals("Application") && value != null && value.length() > 0 && !value.equals("noValue")){	
							applications.add(value);
						}
					}
				}
				
				// An empty application set makes the lookup consider all indexed logs.
				String[] lbmIds = this.getLbmIdsFromApplications(userContext, applications);
				
				if (lbmIds != null){	
					// The date filter is taken from the first source that has one: the request
					// time filter, then the display time filter, then a filter built from the
					// parameter map.
					DateFilter dateFilter = request.getTimeFilter();
					
					if (dateFilter == null){
						dateFilter = request.getDisplayTimeFilter();
					}
					
					if (dateFilter == null && this.parameterMap != null){ //create date filter
						RecordMask mask = new RecordMask();
						mask.setDateColumnIndex(0);
						try {
							dateFilter = DateFilterHelper.createDateFilter(this.parameterMap, null, mask);
						} catch (Exception e) {
							log.error("Failed to create date filter", e);
						}
					}		
					LogSearchResults logSearchResults = searchLogs(lbmIds, sb.toString(), dateFilter, userContext);
					
					if (logSearchResults != null){
						int maxResults = UserPortalManager.maxNumberOfLogsToMerge;
						
						List searchResults = logSearchResults.getAllResults();
								
						if (searchResults != null){
							List list = new LinkedList();
							for (int i = 0; i < searchResults.size(); i++){
								// The cap is applied in result order; with a cap of 3 and 5
								// results, only the first 3 ids are returned.
								if (maxResults != -1 && i == maxResults){
									break;
								}
								
								LogSearchResult logSearchResult = (LogSearchResult) searchResults.get(i);
							
								list.add(logSearchResult.getLogId());
							}
							result = (String[]) list.toArray(new String[list.size()]);
						}
					}
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Resolves the applications to log ids, with duplicates removed and first-seen order kept.
	 * With applications given, logs come from each application's modules and from logs tagged
	 * directly. With none given, every log browser is considered. The same modulePermissions map
	 * is passed to each isModuleMemberVisible call in one invocation.
	 */
	protected  String[] getLbmIdsFromApplications(UserContext userContext, HashSet applications){
	
		String[] result = null;
		
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		
		HashMap modulePermissions = new HashMap();
		
		if (applications != null && !applications.isEmpty()){
			
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			
			Iterator it = applications.iterator();
			
			HashSet lbmIdsSet = new HashSet();
			List list = new LinkedList();
			
			SiteManagment mgmt = SiteManagment.getInstance();
			
			UserSecurity user =  (userContext != null)? userContext.getUser() : null;
			
			while(it.hasNext()){
				String appId = (String) it.next();
				
				//get modules from app
				
				String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Module");
				
				if (modules != null){
					
					for (int i=0; i < modules.length; i++){
						try {
							zalmerio.eye.Module module = mgmt.getModuleFromId(modules[i]);
							
							if (module != null){
								List allMembers = module.getDeepModuleMembers(user);
								
								if (allMembers != null){
									for (int j=0; j < allMembers.size(); j++){
										ModuleMember mm = (ModuleMember) allMembers.get(j);
										
										String id = mm.getId();
										
										// A module member counts only if it is a Log with indexing
										// enabled, is visible to the user context, and the default
										// index adapter allows and holds an index for it.
										if (mm.getType().equals("Log") && !lbmIdsSet.contains(id) && mm.isUseIndexing()){
											
											if (userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)){
												if (indexer.isIndexedAllowed(new IndexedObject(id)) && indexer.isIndexed(new IndexedObject(id))){
													lbmIdsSet.add(id);
													list.add(id);
												}
											}
										}
									}
								}
							}	
						} catch (IOException e) {
							log.error("Failed to get module from id " + modules[i], e);
						}
						
					}
				}
				
				// Directly tagged logs are merged with the updated module list through
				// ModuleMembersUtil before being added.
				modules = ModuleMembersUtil.updateModules(modules, true);
				
				String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Log");
				logs = ModuleMembersUtil.updateLogs(modules, logs, true);
				if (logs != null){
					for (int i = 0; i < logs.length; i++){
						// Unlike module members, these ids are added with only the duplicate
						// check, and no indexing or visibility test is done here.
						if (!lbmIdsSet.contains(logs[i])){
						
							//TODO handle userContext?
							
							lbmIdsSet.add(logs[i]);
							list.add(logs[i]);
						}
					}
				}
			}
				
			result = (String[]) list.toArray(new String[list.size()]);
				
		} else { //all applications
			try{
				// An exception in this branch is logged, and result stays null, which searchLbms
				// treats as no candidates.
				ModuleMember[] allLogBrowsers = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false, true);
				if (allLogBrowsers != null){
					
					LinkedList list = new LinkedList();
					
					for (int i=0; i < allLogBrowsers.length; i++){
						String id = allLogBrowsers[i].getId();
						
						//remove none-indexed
						if (allLogBrowsers[i].isUseIndexing() && (userContext == null  || userContext.isModuleMemberVisible(id, modulePermissions))){
							
							if (indexer.isIndexedAllowed(new IndexedObject(id)) && indexer.isIndexed(new IndexedObject(id)))
								list.add(id);
						}
					}
					result = (String[]) list.toArray(new String[list.size()]);
				}
			}catch (Exception e) {
				log.error("Failed to get all log browser ids from applications " + applications, e);
			}
		}
		
		return result;
		
	}
	
	/**
	 * Searches the given logs with all words and whole-word matching over indexed data only. If a
	 * date filter exists and the first pass found logs, the search is repeated on just those logs
	 * with the date filter as a date search term. The second result replaces the first; if the
	 * date term is null, the first result is returned.
	 */
	protected LogSearchResults searchLogs(String[] lbmIds, String searchTerm, DateFilter dateFilter, UserContext userContext){
		
		UserSearch userSearch = new UserSearch();
		userSearch.setSearchString(searchTerm);
		userSearch.setUserContext(userContext);
		userSearch.setLogs(lbmIds);
		userSearch.setOnlyIndexed(true);
		userSearch.setFindAllWords(true);
		userSearch.setMatchWholeWordsOnly(true);
		userSearch.setSearchMode(1);
		userSearch.setUseQueryFilterParser(true);
		userSearch.updateSourcesToQueries();
		
		userSearch.doSearch();
		
		LogSearchResults results = (LogSearchResults) userSearch.getResults();
		
		if (results != null && dateFilter != null){
			
			List list = results.getAllResults();
			
			List resultLbmIdsList = new LinkedList();
			
			for (int i=0; i < list.size(); i++){
				LogSearchResult r =  (LogSearchResult) list.get(i);
				resultLbmIdsList.add(r.getLogId());
			}
			
			if (resultLbmIdsList.size() > 0){
				lbmIds = (String[]) resultLbmIdsList.toArray(new String[resultLbmIdsList.size()]);
				userSearch.setLogs(lbmIds);	
				
				// The filter's minimum time is refreshed before it is turned into a search term.
				dateFilter.updateMinTime();
				
				SearchTerm dateFilterSearchTerm = dateFilter.getFilterEntriesAsSearchTerm();
				if (dateFilterSearchTerm != null){
					userSearch.setDateSearch(dateFilterSearchTerm);
				
					userSearch.doSearch();
					
					results = (LogSearchResults) userSearch.getResults();
				}
			} 
		}
		
		return results;
	}
	
	/**
	 * Installs the search criteria on the browser's filter manager. Column items of string or
	 * number subtype each get a collection with one StringFilter per term. One collection is used
	 * directly, and several are combined under an AND MultiFilter. The date filter joins the
	 * combined collection or, when there is none, is installed alone. Both installs sit inside the
	 * display-item branch, so a request with no display items gets no filter here.
	 */
	public void updateFilter(UserPortalLbmRequest request, LogBrowsingManager lbm){
		
		RecordMask recordMask = lbm.getRecordMask();
		
		DateFilter timeFilter = request.getTimeFilter();
		
		FilterCollection dateFc = null;
		DateFilter d = null;
		
		if (timeFilter != null){
			
			timeFilter.updateMinTime();
			
			dateFc = new FilterCollection();
			dateFc.setName("searchPortalDateFilter");
		
			d = new DateFilter();
			d.setMinDate(timeFilter.getMinDate());
			// A missing maximum date becomes the current time, giving an open-ended range up to
			// now.
			d.setMaxDate((timeFilter.getMaxDate() != null)? timeFilter.getMaxDate() : new Date());
			d.setIndexing(lbm.getRecordMask());
			d.setColInd(recordMask.getDateColumnIndex());
		
			dateFc.addFilter(d);
			dateFc.setSearchEngineResultsOnly(true);
		}
		
		FilterManager filterManager = lbm.getFilterManager();
		
		HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();
		
		if (displayItems != null && displayItems.length > 0){
			
			List filterCollections = new LinkedList();
			
			MultiFilter mf = new MultiFilter(); 
			mf.setBooleanOpAsAND();
			mf.setFman(filterManager);	
			
			for (int i=0; i < displayItems.length; i++){
				String name = displayItems[i].getName();
				String zalmerioType = displayItems[i].getZalmerioType();
				String zalmerioSubType = displayItems[i].getZalmerioSubType();
				String value = displayItems[i].getValue();
				
				
				// The converter splits the raw value into separate terms, and each term becomes
				// its own StringFilter within the item's collection.
				String[] values = FilterTermsConverter.getFormattedTermAsStrings(value);
				
				if (zalmerioType == null || !zalmerioType.equals("Column")){
					continue; //TODO handled manually
				} else {
					
					if (zalmerioSubType != null && (zalmerioSubType.equals("string") || zalmerioSubType.equals("number"))){
						
						FilterCollection filterCollection = new FilterCollection();
						filterCollection.setName(name);
						
						int colIndex = -1;
						// The filter is limited to one column only when the item asks for it and
						// the mask holds a column of that subtype and name; otherwise colIndex
						// stays -1 and no column limit is set here.
						if (zalmerioSubType != null && displayItems[i].isFilterOnColumn()){
							MaskColumn maskColumn = new MaskColumn(zalmerioSubType);
							maskColumn.setName(name);
							maskColumn = recordMask.getColumnByColumn(maskColumn);
							if (maskColumn != null){
								colIndex = recordMask.getColumnIndex(maskColumn);
							}
						}
						
						for (int j=0; j < values.length; j++){
							
							// A term containing "|" is treated as a regular expression; for
							// example "warn|error" sets regExp to true, while "warn" does not.
							boolean regExp = values[j].indexOf("|") > -1;
							FilterField ff = new FilterField(values[j], false, regExp);
							
							StringFilter stringFilter = new StringFilter();
							stringFilter.setIndexing(recordMask);
							if (colIndex != -1){
								stringFilter.setForColumns(new int[]{colIndex});
							}
							
							//TODO select can output exact words...
							ff.setMatchWholeWords(true);
							
							stringFilter.addField(ff);
							
							// This column setting is applied after the one above, so when the mask
							// ignores column indexes it takes effect last.
							if (lbm.getRecordMask().isUseIgnoreColIndex()) {
								stringFilter.setForColumns(lbm.getRecordMask().getUseIndexColumns());
							}
							
							filterCollection.addFilter(stringFilter);
						}
						
						filterCollection.setSearchEngineResultsOnly(true);
						filterCollections.add(filterCollection);
						// Each item's collection is registered with the filter manager that mf was
						// given, since mf refers to it only by its id.
						lbm.getFilterManager().addFilterCollection(filterCollection);
						
						mf.addFilteCollection(filterCollection.getId());
					} 
				}
			}
			
			FilterCollection fc = null;
			
			if (!filterCollections.isEmpty()){
				//TODO in separate method
				if (filterCollections.size() == 1){
					fc = (FilterCollection) filterCollections.get(0);
				} else {
					fc = new FilterCollection();
					fc.addFilter(mf);
				}
	
				fc.setName("Search portal filter");
				fc.setTransientFilter(true);
				fc.setSearchEngineResultsOnly(true);
				
				// The date filter is attached to the column filter collection when one exists;
				// otherwise its own collection is installed.
				if (d != null)
					fc.addFilter(d);
				
				//have to be visible
				filterManager.addFilterCollection(fc);
			} else if (dateFc != null){
				filterManager.addFilterCollection(dateFc);
			}
		}
	}
	
	
	/**
	 * Copies every entry of the current browser into a new snapshot in pages of 100 and returns
	 * it. The name comes from a parameter or defaults to the user's display name, or "User", plus
	 * " search from " and the current date as "MMM dd". run must have set lbm before this is
	 * called.
	 */
	public Snapshot createSnapshot(){
		
		UserSecurity userSecurity = (this.userContext != null)? this.userContext.getUser() : null;
		
		String user = (userSecurity != null)? userSecurity.getUser().getDisplayName() : null;
		if (user == null){
			user = "User";
		}
		
		String dFormat = "MMM dd";
		String date = (dFormat != null)? new SimpleDateFormat(dFormat).format(new Date()) : null;
		
		String  [] nameArr = (String[]) this.parameterMap.get("userPortalSnapshotName");
		String name = (nameArr != null && nameArr.length > 0)? nameArr[0] : null;
		
		if (name == null || name.length() == 0){
			name = user + " search" + ((date != null)? " from " + date : "");
		}
		
		String [] descriptionArr = (String[]) this.parameterMap.get("description");
		String description = (descriptionArr != null && descriptionArr.length > 0)? descriptionArr[0] : null;
		
		if (description == null){
			description = "";
		}
		
		SnapshotManager smgr = SnapshotManager.getInstance();
		
		Snapshot snapshot = new Snapshot();
		snapshot.setName(name);
		
		// The id comes from the current time in milliseconds, so two snapshots created in the same
		// millisecond get the same id.
		String id = "userPortalSnapshot" + System.currentTimeMillis();
		
		snapshot.setId(id);
		snapshot.setDescription(description);
		snapshot.setCreatedTime(System.currentTimeMillis());
		
		
		//store temporary
		snapshot = smgr.addSnapshot(snapshot, this.userContext);
		
		// The proxy is turned off and original-data inclusion turned on for the copy; both are put
		// back afterwards only if they were changed.
		boolean useProxy = this.lbm.isUsingProxy();
		
		if (useProxy){
			this.lbm.setUsingProxy(false);
		}
		
		boolean addOriginalDataToResult = lbm.isAddOrigDataToResult();
		if (!addOriginalDataToResult ){
			lbm.setAddOrigDataToResult(true);
		}
		
		RecordsMaskTableModel model = this.lbm.getFirstEntries(100);
		
		int addedRecords = 0;
		int failedRecords = 0;
		Exception lastException = null;
		
		while(true){
			
			// Checked once per page, so a cancel stops the copy at the next page boundary and the
			// partial snapshot is still finalized and returned.
			if (isCanceled() || model == null || model.getRowCount() <= 0)
				break;
			
			for (int i=0; i < model.getRowCount(); i++){
				zalmerio.eye.data.Record rec = model.getRecordAt(i);
				
				if (rec != null){
					try {
						
						snapshot.addToSnapshot(lbm, rec);
						addedRecords++;
						
						if (jobStatus != null)
							jobStatus.setCurrentStatus("Added " + addedRecords + " records to snapshot " + name);
						
					} catch(Exception e){
						// A failing record is counted and skipped; only the last exception is kept
						// for the single log entry after the loop.
						failedRecords++;
						lastException = e;
					}
				}
			}		
			
			// After the first page, getNewEntries continues from where the browser stopped, until
			// an empty or null page ends the loop.
			model = this.lbm.getNewEntries(100);
		}
		
		if (failedRecords > 0){
			log.error("Failed to enter " + failedRecords + " to snapshot", lastException);
		}
		
		smgr.updateActiveSnapshotInfo(snapshot.getId(), this.userContext);
		
		if (useProxy){
			this.lbm.setUsingProxy(true);
		}
		
		if (!addOriginalDataToResult){
			lbm.setAddOrigDataToResult(false);
		}
		
		return snapshot;
		
	}
	
	/**
	 * Sets status 2, which isCanceled reports, then stops and disposes the current browser and
	 * clears the field so run's finally block will not dispose it twice.
	 */
	public void cancel(){
		this.setExecutionStatus(2);
		
		if (lbm != null){
			lbm.cancelOperation();
			lbm.dispose();
			lbm = null;
		}
		
	}
	
	public boolean isCanceled(){
		return this.getExecutionStatus() == 2;
	}
	
	public List getDisplayItems() {
		return displayItems;
	}
	public void setDisplayItems(List displayItems) {
		this.displayItems = displayItems;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}

	public String getExecutionMessage() {
		return executionMessage;
	}

	public void setExecutionMessage(String executionMessage) {
		this.executionMessage = executionMessage;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

}
