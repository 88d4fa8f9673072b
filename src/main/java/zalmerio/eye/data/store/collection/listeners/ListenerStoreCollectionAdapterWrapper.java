/*
 * Tracks how a listener log's record pattern should evolve from the data it collects.
 * updateFromLbm finds the column-type placeholder in the lbm's pattern, treats the last record
 * column as that column, and initialises a type-specific extractor. updateLogDataPattern then runs
 * each batch's values for that column through the extractor and merges the results. When the
 * extractor yields a different pattern, it stores it, audits it and rebuilds and re-adds the lbm
 * through updateLbm. The remaining fields are settings exposed through accessors.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractor;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractorInitRequest;
import zalmerio.eye.data.util.records.ColumnDataPatternUpdateResult;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.site.SystemUserConext;

public class ListenerStoreCollectionAdapterWrapper{
	private static final Logger log = Logger.getLogger(ListenerStoreCollectionAdapterWrapper.class);

	protected StoreCollectionAdapter storeCollectionAdapter;
	protected boolean useOwnParser = false;

	/**
	 * Stays -1 until updateFromLbm finds both the placeholder and a record mask; while -1,
	 * updateLogDataPattern does nothing.
	 */
	protected int column = -1;
	protected String columnType;
	protected String zalmerioDataPattern = null;
	protected ColumnDataPatternExtractor columnPatternExtractor = null;
	protected int messageColumnIndex = -1;
	
	protected boolean usePartialPattern = false;
	
	protected long multiLineWaitingTime = -2;
	
	protected Set<String> hostNames = null;
	
	public ListenerStoreCollectionAdapterWrapper(StoreCollectionAdapter storeCollectionAdapter,	boolean useOwnParser) {
		this.storeCollectionAdapter = storeCollectionAdapter;
		this.useOwnParser = useOwnParser;
	}

	public void updateFromLbm(LogBrowsingManager lbm, String columnType,  ListenerAccountInfo listenerAccountInfo) {
		zalmerioDataPattern = LogAdminHelper.getZalmerioPattern(lbm);
		if(columnType != null){
			// Group 1 is the greedy prefix, group 2 "{" plus the type, group 3 the options up to
			// the next brace, group 4 the brace. Because matches() spans the whole string, the
			// placeholder must end the pattern: "{date} {text:m}" with type "text" gives "{date}
			// ", "{text", ":m", "}". The type is inserted into the regex unquoted.
			Pattern pattern = Pattern.compile("(.*)(\\{" + columnType + ")([^\\}]*)(\\})");
			Matcher m = pattern.matcher(zalmerioDataPattern);
			if(m.matches()){
				// Keeps the placeholder intact and inserts the literal marker just before its
				// closing brace.
				String replaceString = "$1$2$3XPLG_PATTERN_DIFF$4";
				
				RecordMask recordMask = lbm.getRecordMask();
				if(recordMask != null){
					int numberOfColumns = recordMask.getCulomnsNumber();
					// The matched placeholder ends the pattern, so it is taken to be the last
					// column; with 5 columns the index is 4.
					column = numberOfColumns - 1;

					columnPatternExtractor = ColumnDataPatternExtractor.getColumnDataPatternExtractor(columnType);
					if(columnPatternExtractor != null){
						
						ColumnDataPatternExtractorInitRequest initRequest = new ColumnDataPatternExtractorInitRequest();
						initRequest.setColumnType(columnType);
						initRequest.setZalmerioDataPattern(zalmerioDataPattern);
						initRequest.setPattern(pattern);
						initRequest.setPatternColumnGroup(3);
						initRequest.setReplaceString(replaceString);
						
						// The listener account may adjust the request before the extractor is
						// initialised from it.
						ListenersManagerHelper.updateColumnDataPatternExtractorInitRequest(listenerAccountInfo, initRequest);
						columnPatternExtractor.init(initRequest);
					}
				}
			}
		}
	}

	public void updateLogDataPattern(LogRecordPersistenciesWrapper persistenciesWrapper){
		if(persistenciesWrapper != null && column != -1 && columnPatternExtractor != null){
			List<LogRecordPersistency> persistencies = persistenciesWrapper.getRecordPersistencies();
			if(persistencies != null && persistencies.size() > 0){
				LogRecordPersistency logRecordPersistency = null;
				ColumnDataPatternUpdateResult columnPatternUpdateResult = null;
				ColumnDataPatternUpdateResult tmp = null;
				LogRecord record = null;
				Object obj;
				for(int i= 0;i < persistencies.size();i++){
					logRecordPersistency = persistencies.get(i);
					if(logRecordPersistency instanceof LogRecordPersistencyWrapper){
						record = ((LogRecordPersistencyWrapper)logRecordPersistency).getRecord();
						// Only wrapped records with exactly column + 1 fields are sampled; shorter
						// or longer records are skipped.
						if(record != null && record.getSize() == (column + 1)){
							obj = record.getFieldAt(column);
							if(obj != null){
								tmp = columnPatternExtractor.extract(obj);
								if(tmp != null){
									// The first non-null result becomes the accumulator, and later
									// results are merged into that same object.
									if(columnPatternUpdateResult == null){
										columnPatternUpdateResult = tmp;
									}else{
										columnPatternUpdateResult.merge(tmp);
									}
								}
							}
						}
					}
				}
				
				if(columnPatternUpdateResult != null){
					String newPattern = columnPatternExtractor.updatePattern(columnPatternUpdateResult);
					// Null or unchanged patterns leave the field, the audit log and the lbm
					// untouched.
					if(newPattern != null && !newPattern.equals(getZalmerioDataPattern())){
						setZalmerioDataPattern(newPattern);
						AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL, 
								SystemUserConext.getSystemUserContext(), 
								"CHANGE", 
								"Listener Data Store Collection", 
								"DATA_STORE", 
								"Update lbm " + storeCollectionAdapter.getLbmId() + " with new pattern: " + newPattern);
						// Update lbm
						updateLbm();
					}
				}
			}
		}
	}

	/**
	 * Loads the lbm offline and lets the builder copy its settings. The builder then replaces only
	 * the record pattern, and the rebuilt lbm is re-added under its parent module. Any failure is
	 * only logged.
	 */
	protected void updateLbm(){
		String lbmId = storeCollectionAdapter.getLbmId();
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
		lbmRequest.setLbmId(lbmId);
		SiteManagment mgmt = SiteManagment.getInstance();

		try {
			LogBrowsingManager lbm = mgmt.getLogBrowserManager(lbmId, lbmRequest);
			if(lbm != null){
				ListenerLogBuilder listenerLogBuilder = new ListenerLogBuilder();
				listenerLogBuilder.setLogBrowserManager(lbm);
				
				listenerLogBuilder.updateFromLogBrowserManager();
				listenerLogBuilder.setRecordPattern(getZalmerioDataPattern());
				listenerLogBuilder.updateBuilder();
				lbm = listenerLogBuilder.getLogBrowserManager();
				
				SiteAdministrator siteAdmin = SiteManagment.getAdminInstance();
				zalmerio.eye.Module module = SiteManagment.getInstance().getParentModule(lbm.getId());
				SiteAdministrator.AddLogBrowserRequest addLbmRequest = new SiteAdministrator.AddLogBrowserRequest(true, false);
				siteAdmin.addLogBrowser(lbm, module, null, addLbmRequest);
				
			}
		} catch (Exception e) {
			log.error("Failed to get log browsing manager from id " + lbmId, e);
		}
	}
	
	public StoreCollectionAdapter getStoreCollectionAdapter() {
		return storeCollectionAdapter;
	}

	public void setStoreCollectionAdapter(StoreCollectionAdapter storeCollectionAdapter) {
		this.storeCollectionAdapter = storeCollectionAdapter;
	}

	public boolean isUseOwnParser() {
		return useOwnParser;
	}

	public void setUseOwnParser(boolean useOwnParser) {
		this.useOwnParser = useOwnParser;
	}

	public String getZalmerioDataPattern() {
		return zalmerioDataPattern;
	}

	public void setZalmerioDataPattern(String zalmerioDataPattern) {
		this.zalmerioDataPattern = zalmerioDataPattern;
	}

	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}
	
	public boolean isUsePartialPattern() {
		return usePartialPattern;
	}

	public void setUsePartialPattern(boolean usePartialPattern) {
		this.usePartialPattern = usePartialPattern;
	}

	public long getMultiLineWaitingTime() {
		return multiLineWaitingTime;
	}

	public void setMultiLineWaitingTime(long multiLineWaitingTime) {
		this.multiLineWaitingTime = multiLineWaitingTime;
	}

	/**
	 * The set is created on first use, so getHostNames returns null until a name is added;
	 * duplicate names collapse.
	 */
	public void addHostName(String hostName){
		if(hostNames == null){
			hostNames = new HashSet<String>();
		}
		hostNames.add(hostName);
	}
	
	public Set<String> getHostNames() {
		return hostNames;
	}
	
}
