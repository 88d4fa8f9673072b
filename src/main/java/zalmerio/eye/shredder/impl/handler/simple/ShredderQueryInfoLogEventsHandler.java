/*
 * Turns a batch of log records into search result events tagged with the log's metadata. init
 * captures the log id and log browsing manager from the request, and the query optimizer when the
 * query info is a log query info. handle needs the manager and an input model; for each record in
 * a log records model it builds an event and stores it with the filters the optimizer reports as
 * accepting that record. Each event holds a search record whose date comes from the record or from
 * its date column, plus one shared metadata object built on first use. The events model is
 * forwarded with a proceed status.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryLogInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataEventsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataLogRecordsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Converts plain log records into log events
 *
 */
public class ShredderQueryInfoLogEventsHandler extends ShredderQueryInfoHandler{ 
	protected String logId;
	protected LogBrowsingManager lbm;
	/**
	 * Cached by getMetaData, so every event from this handler shares one metadata instance.
	 */
	protected SearchDataModelRecordsMeta meta;
	/**
	 * Stays null unless the query info is a log query info; while null, events are stored without
	 * filter info.
	 */
	protected QueryOptimizer queryOptimizer = null; 
	
	@Override
	public void init( ShredderQueryInfoHandlerInitRequest request ){
		super.init(request);
		if( request != null ){
			this.logId = request.getLogId();//may be null
			this.lbm = request.getLbm(); //may be null
		}
		if( this.queryInfo instanceof ShredderQueryLogInfo ){
			queryOptimizer = ((ShredderQueryLogInfo) queryInfo).getQueryOptimizer();
		}
	}

	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle( ShredderQueryInfoHandlerExecuteRequest request ) throws Exception {
		// Both the manager and an input model are required, because building each search record
		// reads the manager's record mask.
		if( lbm == null || request.getDataModel() == null ){
			return NO_RESULT_EXECUTE_RESPONSE;
		}
		
		// A fresh model on each call, so events from earlier calls are not carried over.
		ShredderDataEventsModel model = new ShredderDataEventsModel();
		
		//Expecting log records as input
		ShredderDataModel dataModel = request.getDataModel();
		// Any other model type yields an empty events model, which is still returned with a
		// proceed status.
		if( dataModel  instanceof ShredderDataLogRecordsModel ){
			ShredderDataLogRecordsModel queryModel = (ShredderDataLogRecordsModel) dataModel;
			
			List<LogRecord> records = queryModel.getRecords();
			if( records != null ){
				for( LogRecord record : records ){
					// Without an optimizer acceptingFilters is null, which selects the plain
					// addEvent path below.
					Collection<QueryFilter> acceptingFilters = (queryOptimizer != null? queryOptimizer.getAcceptingFilters(record) : null); 
						
					SearchDataModelRecordEvent event = createDataModelRecordEvent(record);
					if( event != null ){
						if( acceptingFilters == null ){
							//Store without any filter info
							model.addEvent(event);
						}else{
							//Store along with all accepting filters
							model.addEvent(event, acceptingFilters ); 
						}
						
					}
				}	
			}
		}
		
		ShredderQueryInfoHandlerExecuteResponse response = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
		response.setDataModel(model);
		
		return response;
	}
	
	protected SearchDataModelRecordEvent createDataModelRecordEvent( LogRecord record ){
		SearchResultRecord rec = createSearchEventRecord(record);
		SearchDataModelRecordEvent result = new SearchDataModelRecordEvent(rec);
		// getMetaData builds the metadata once and then returns the cached object.
		result.setMeta( getMetaData() );
		return result;
	}
	
	protected SearchResultRecord createSearchEventRecord( LogRecord record ){
		SearchResultRecord searchResultRecord = new SearchResultRecord();
				
		searchResultRecord.setLogId(logId);
		searchResultRecord.setRecord(record);
		searchResultRecord.setLbm(lbm);
		// Relies on lbm being non-null, which handle checks before any record is converted.
		searchResultRecord.setDateColumnIndex(lbm.getRecordMask().getDateColumnIndex(record));
			
		long recordDate = record.getRecordDate();
		// A record date of -1 means the record has no date, so the date column value is tried
		// next; e.g. -1 with a Date at the date column uses that Date, while a string there leaves
		// the record date unset.
		Object obj = (recordDate == -1? null : new Date(recordDate));
		if( obj == null ){
			obj = record.getFieldAt(searchResultRecord.getDateColumnIndex());
		}
		// Only a Date value is stored; any other field type leaves the search record without a
		// date.
		if( obj != null && obj instanceof Date ){
			searchResultRecord.setRecordDate( (Date) obj);
		}
		
		//Store data reference information
		searchResultRecord.setDataReference(record.getDataReference());
		
		return searchResultRecord;
	}
	
	public SearchDataModelMeta getMetaData(){
		// Lazy and unsynchronized: the first call builds the metadata and later calls return the
		// same object.
		if( this.meta != null ){
			return this.meta;
		}
		
		this.meta = new SearchDataModelRecordsMeta();
		// The entry is keyed by this.lbm, while its log info comes from a separate manager fetched
		// by log id.
		meta.addLogMetaInfo(this.lbm, createSearchResultLogInfo(lbm) );
		
		return meta;
	}
	
	protected SearchResultLogInfo createSearchResultLogInfo(LogBrowsingManager lbm){
		SearchResultLogInfo logInfo = null;

		//Extract original lbm info
		lbm = null;
		try {
			// The passed manager is not used; the info comes from a manager fetched by this.logId,
			// and the finally block disposes only this fetched manager, never the instance field.
			lbm = SiteManagment.getInstance().getLogBrowserManager(this.logId, false, false, true);
			if( lbm != null ){
				logInfo = new SearchResultLogInfo();
				logInfo.setLogId(lbm.getId());
				logInfo.setLogName(lbm.getName());
				logInfo.setRecordMask(lbm.getRecordMask());
				logInfo.setCustomizationManager(lbm.getCustomizationManager());
				
				//Host and account info
				HostsManager hostsMgr = HostsManager.getInstance();
				// The host is read only from the cache, so a log with no cached host gets no host
				// or account details.
				String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId(), false);
				if (host != null) {
					HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
					if (hostInfo != null) {
						logInfo.setHostId(hostInfo.getId());;
						logInfo.setHostName(hostInfo.getName());
						
						logInfo.setAccountName(hostsMgr.getHostAccountName(hostInfo));
					}
				}
				
				//Application info
				Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndTypeWithParents("Log", lbm.getId(), true);
				// Every metadata entry found for the log, including inherited ones, is added as an
				// application.
				if (metaDatas != null && metaDatas.size() > 0) {
					Iterator it = metaDatas.iterator();
					MetaData md = null;
					while(it.hasNext()) {
						md = (MetaData) it.next();
						logInfo.addApplication(md);
					}
					
				}

				//Types info
				List<String> list = lbm.getSourceTypesList();
				if (list != null) {
					logInfo.setLogsTypes(list);;
				}

				List<String> systems = lbm.getSystemsTypesName();
				if (systems != null) {
					logInfo.setSystems(systems);
				}
				
			}
		}catch (Exception e) {
			//Log could not be resolved, return whatever has been collected
		}finally{
			// Runs on both success and failure, so the looked-up manager is disposed even when
			// filling the info throws.
			if( lbm != null ){
				lbm.dispose();
			}
		}

		// Null when no manager is found or the lookup throws; partly filled when an exception
		// occurs after creation.
		return logInfo;	
	}
}
