/*
 * Sorts incoming log record persistencies into one inner wrapper per log key, so a single listener
 * collection run can feed many logs at once. The first record seen for a log gets a new inner
 * wrapper, built from the adapter the listener parser holds for that key. Records that the
 * adapter's own parser had already gathered in its initial wrapper are moved into the new inner
 * wrapper first. Status, error message and new-data changes go to every inner wrapper before the
 * base class applies them here. isEmpty reports data held anywhere in the tree. Adapters
 * registered during the run build up in newAdapters, filled by addAdapter from both
 * addLogRecordPersistency and loadAdapter.
 */
package zalmerio.eye.data.store.collection.listeners;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

public class ListenerLogRecordPersistenciesWrapper extends LogRecordPersistenciesWrapper {

	private static final long serialVersionUID = 6937435039319866145L;
	
	/**
	 * Account id that loadAdapter uses to find or create the listener log and its manager; only
	 * the two-argument string constructor or the setter sets it.
	 */
	protected String listenerAccountInfoId;

	/**
	 * Read by loadAdapter: an extra-data value "rewrite" equal to "true" turns on recollect for
	 * newly loaded adapters.
	 */
	protected AdapterCollectionRequest adapterRequest;
	
	protected HashSet<String> listenerLogs = new HashSet<String>();
	
	/**
	 * Inner wrappers keyed by log key, with at most one per key; the map starts empty and fills as
	 * new logs appear.
	 */
	protected HashMap<String, LogRecordPersistenciesWrapper> wrappers = new HashMap<String, LogRecordPersistenciesWrapper>();
	
	/**
	 * Stays null until the first adapter is registered; getNewAdapters can therefore return null.
	 */
	protected HashMap<String, StoreCollectionAdapter> newAdapters = null;
	
	protected HashMap<String, StoreCollectionAdapter> adaptersInfo = null;
	
	/**
	 * Packet-level last reference and metadata; getLastDataRef and getLastMetaData return them
	 * only when the matching multi value is null.
	 */
	protected DataReference lastPacketDataRef = null;
	protected DataSourceMetaData lastPacketMetaData = null;

	protected MappedMultiDataReference lastMultiDataRef = null;
	protected MultiDataSourceMetaData lastMultiMetaData = null;
	
	public ListenerLogRecordPersistenciesWrapper(String sourceId, String listenerAccountInfoId) {
		super(sourceId);
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public ListenerLogRecordPersistenciesWrapper(String sourceId, int status) {
		super(sourceId, status);
	}

	public ListenerLogRecordPersistenciesWrapper(String sourceId, List recordPersistencies) {
		super(sourceId, recordPersistencies);
	}
	
	/**
	 * The parser must be a ListenerDataSourceResultsParser, because it is cast before any check.
	 * Input that is not a LogRecordPersistencyWrapper, or that has a null log name, is dropped
	 * without error. A log key with no adapter wrapper in the parser throws.
	 */
	@Override
	public void addLogRecordPersistency(LogRecordPersistency logRecordPersistency, boolean isNewData, DataSourceResultsParser parser, LogRecord record) throws Exception {
		if(logRecordPersistency instanceof LogRecordPersistencyWrapper) {
			ListenerDataSourceResultsParser listenerParser = (ListenerDataSourceResultsParser)parser;
			
			ListenerStoreCollectionAdapterWrapper listenerAdapterWrapper = null;
			StoreCollectionAdapter listenerAdapter = null;
			LogRecordPersistenciesWrapper wrapper;
			String logKey;
			
			LogRecordPersistencyWrapper logRecordPersistencyWrapper = (LogRecordPersistencyWrapper)logRecordPersistency;
			
			logKey = logRecordPersistencyWrapper.getLogName();
			if(logKey != null) {
				listenerAdapterWrapper = listenerParser.getStoreCollectionAdapterWrapper(logKey);
				if(listenerAdapterWrapper == null) {
					throw new Exception("No collection adapter loaded for log " + logKey);
				}
			
				listenerAdapter = listenerAdapterWrapper.getStoreCollectionAdapter();
				
				wrapper = wrappers.get(logKey);
				
				// First record for this key: the inner wrapper takes the adapter's manager id and
				// this run's execution id. If the adapter is null, no wrapper is made and the
				// record is dropped.
				if(wrapper == null && parser instanceof ListenerDataSourceResultsParser) {
					if(listenerAdapter != null) {
						if(newAdapters == null) {
							newAdapters = new HashMap<String, StoreCollectionAdapter>();
						}
					
						addAdapter(logKey, listenerAdapter);
					
						wrapper = new LogRecordPersistenciesWrapper(listenerAdapter.getLbmId());
						wrapper.setExecutionId(this.executionId);
					
						// move the records the log's parser already collected into the new wrapper
						DataSourceResultsParser listenerLogParser = listenerAdapter.getParser();
						if(listenerLogParser != null) {
						LogRecordPersistenciesWrapper listenerInitialWrapper = listenerLogParser.getInitialWrapper();
						if(listenerInitialWrapper != null) {
							List<LogRecordPersistency> logRecordPersistencies = listenerInitialWrapper.getRecordPersistencies();
							if(logRecordPersistencies != null) {
								// Copies the earlier records in list order, ahead of the current
								// record, so the inner wrapper keeps them in arrival order.
								for(int i = 0; i < logRecordPersistencies.size(); i++) {
									LogRecordPersistency initialLogRecordPersistency = logRecordPersistencies.get(i);
									wrapper.addLogRecordPersistency(initialLogRecordPersistency);
								}
							}
							// Clearing the parser's initial wrapper keeps the same records from
							// being handed over a second time.
							listenerLogParser.setInitialWrapper(null);
						}
						}
					
						wrappers.put(logKey, wrapper);
					}
				}
				
				if(wrapper != null) {
					// The parser may veto a record. A vetoed record reaches no wrapper and adds
					// nothing to dataSize.
					if(listenerAdapter != null && !listenerParser.canAddLogRecordPersistency(listenerAdapter, logRecordPersistency, logKey, record)) {
						return;
					}
					
					wrapper.addLogRecordPersistency(logRecordPersistency, isNewData, parser, record);
					// This wrapper's dataSize sums the sizes accepted through this method across
					// all inner wrappers. Wrappers added through addLogRecordPersistenciesWrapper
					// do not count toward it.
					dataSize += logRecordPersistency.getDataSize();
				}
			}
		}
	}
	
	/**
	 * A second call with the same log key replaces the adapter stored earlier.
	 */
	public void addAdapter(String logKey, StoreCollectionAdapter listenerAdapter) {
		if(newAdapters == null) {
			newAdapters = new HashMap<String, StoreCollectionAdapter>();
		}	
			
		newAdapters.put(logKey, listenerAdapter);
	}

	/**
	 * Replaces any inner wrapper already held for the key and leaves dataSize unchanged.
	 */
	public void addLogRecordPersistenciesWrapper(String logKey, LogRecordPersistenciesWrapper wrapper) {
		wrappers.put(logKey, wrapper);
	}
	
	/**
	 * If listener log info exists, the existing manager is fetched by its log id; otherwise a new
	 * listener manager is created from the builder info. The execution wrapper must pass both init
	 * and initWorkers and yield an adapter. Only then is the adapter registered under logName and
	 * returned; any failure along the way returns null.
	 */
	protected StoreCollectionAdapter loadAdapter(String logName, SimpleLogBuilderCreatorInfo info) throws Exception {
		StoreCollectionAdapter listenerAdapter = null;
		
		ListenersManager listenersManager = ListenersManager.getInstance();
		ListenerLogInfo listenerLogInfo = listenersManager.getListenerLogInfo(listenerAccountInfoId, logName, null, null);
				
		String lbmId = (listenerLogInfo != null) ? listenerLogInfo.getLogId() : null;
		LogBrowsingManager lbm = null;
		
		boolean adapterAdded = false;
		if(lbmId != null) {
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		}
		else {
			lbm = ListenersManagerHelper.createListenerLbm(listenerAccountInfoId, null, logName, 
					null, null, null, info, null, null);						
		}
		
		if(lbm != null) {
			String listenerLbmId = lbm.getId();

			StoreCollectionAdapterExecutionWrapper listenerAdapterWrapper = new StoreCollectionAdapterExecutionWrapper();

			listenerAdapterWrapper.setLbmId(listenerLbmId);
			listenerAdapterWrapper.setExecutionId(this.executionId);
			if(adapterRequest != null) {
				String recollect = (String)adapterRequest.getExtraData("rewrite");
				if(recollect != null && recollect.equals("true")) {
					listenerAdapterWrapper.setRecollect(true);
				}
			}				
			boolean wrapperInit = listenerAdapterWrapper.init();
			if(wrapperInit) {
				boolean workersInit = listenerAdapterWrapper.initWorkers();
				if(workersInit) {
					listenerAdapter = listenerAdapterWrapper.getStoreCollectionAdapter();					
					if(listenerAdapter != null) {
						if(newAdapters == null) {
							newAdapters = new HashMap<String, StoreCollectionAdapter>();
						}	
						
						addAdapter(logName, listenerAdapter);
						adapterAdded = true;
						return listenerAdapter;
					}
				}
			}
		}
				
		return null;
	}

	/**
	 * The status setters below share one pattern: each inner wrapper is updated first, then this
	 * wrapper through super. A null wrappers map skips straight to super.
	 */
	@Override
	public void setParserFailedStatus() {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setParserFailedStatus();
			}
		}
		
		super.setParserFailedStatus();
	}	

	@Override
	public void setParserCompleteOkStatus() {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setParserCompleteOkStatus();
			}
		}
		
		super.setParserCompleteOkStatus();
	}

	@Override
	public void setParserCompleteWithErrorsStatus() {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setParserCompleteWithErrorsStatus();
			}
		}
		
		super.setParserCompleteWithErrorsStatus();
	}
	
	@Override
	public void setParserStoppedStatus() {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setParserStoppedStatus();
			}
		}
		
		super.setParserStoppedStatus();
	}

	/**
	 * The same numeric status is copied to every inner wrapper, so they all report this wrapper's
	 * state.
	 */
	@Override
	public void setStatus(int status) {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setStatus(status);
			}
		}
		
		super.setStatus(status);
	}

	/**
	 * Every inner wrapper gets the identical message, whichever log caused the error.
	 */
	@Override
	public void setErrorMessage(String errorMessage) {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				wrapper.setErrorMessage(errorMessage);
			}
		}
		
		super.setErrorMessage(errorMessage);
	}

	@Override
	public void setHasNewData(boolean hasNewData) {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				// Inner wrappers take the same value as this wrapper.
				wrapper.setHasNewData(hasNewData);
			}
		}
		
		super.setHasNewData(hasNewData);
	}

	/**
	 * The multi reference takes priority: if both it and the packet reference are set, the multi
	 * one is returned.
	 */
	public DataReference getLastDataRef() {
		if(lastMultiDataRef != null) {
			return lastMultiDataRef;
		}
		return lastPacketDataRef;
	}

	public DataSourceMetaData getLastMetaData() {
		if(lastMultiMetaData != null) {
			return lastMultiMetaData;
		}
		return lastPacketMetaData;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public AdapterCollectionRequest getAdapterRequest() {
		return adapterRequest;
	}

	public void setAdapterRequest(AdapterCollectionRequest adapterRequest) {
		this.adapterRequest = adapterRequest;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller affect fan-out and isEmpty.
	 */
	public HashMap<String, LogRecordPersistenciesWrapper> getWrappers() {
		return wrappers;
	}

	public void setWrappers(HashMap<String, LogRecordPersistenciesWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	public HashMap<String, StoreCollectionAdapter> getNewAdapters() {
		return newAdapters;
	}

	public void setNewAdapters(HashMap<String, StoreCollectionAdapter> newAdapters) {
		this.newAdapters = newAdapters;
	}

	public DataReference getLastPacketDataRef() {
		return lastPacketDataRef;
	}

	public void setLastPacketDataRef(DataReference lastPacketDataRef) {
		this.lastPacketDataRef = lastPacketDataRef;
	}

	public DataSourceMetaData getLastPacketMetaData() {
		return lastPacketMetaData;
	}

	public void setLastPacketMetaData(DataSourceMetaData lastPacketMetaData) {
		this.lastPacketMetaData = lastPacketMetaData;
	}

	public MappedMultiDataReference getLastMultiDataRef() {
		return lastMultiDataRef;
	}

	public void setLastMultiDataRef(MappedMultiDataReference lastMultiDataRef) {
		this.lastMultiDataRef = lastMultiDataRef;
	}

	public MultiDataSourceMetaData getLastMultiMetaData() {
		return lastMultiMetaData;
	}

	public void setLastMultiMetaData(MultiDataSourceMetaData lastMultiMetaData) {
		this.lastMultiMetaData = lastMultiMetaData;
	}

	/**
	 * Returns false at the first inner wrapper that holds data. With no inner wrappers, or only
	 * empty ones, the base class decides.
	 */
	@Override
	public boolean isEmpty() {
		if(wrappers != null) {
			Iterator<LogRecordPersistenciesWrapper> it = wrappers.values().iterator();
			LogRecordPersistenciesWrapper wrapper;
			while(it.hasNext()) {
				wrapper = it.next();
				if(!wrapper.isEmpty()) {
					return false;
				}
			}
		}

		return super.isEmpty();
	}	
}
