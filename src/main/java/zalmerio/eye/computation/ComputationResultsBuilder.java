/*
 * Rebuilds trees of computation results for one log or one host and hands the finished tree to a
 * parent result and a shared list. There are two inputs. Record rows read through a
 * LogBrowsingManager are parsed one by one into results, registered in compResultsMap under
 * "type-id" keys and linked to their parents. Alternatively, run() takes the configured query,
 * splits its time range into an aligned middle part and partial edge parts, and loads each part
 * through load(). load() reads either through the data store reader or from stored executions,
 * then the parts are merged. The record path shares compResultsMap and rootId with the execution
 * path, which calls reset() before each execution. Callers set the query and a log or host id
 * before run().
 */
package zalmerio.eye.computation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.computation.impl.HostExecutionHelper;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.analytics.ComputationResultsFileReader;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistencyFactory;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmeRioMemoryCache;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Works as a ResourceConsumer: run() is the only entry point that loads anything, while stop() and
 * updateResourceConsumptionInfo() do nothing.
 */
public class ComputationResultsBuilder implements ResourceConsumer{
	
	public static final String compResultsLbmId = "computationResults";
	public static final String compResultsOverTimeLbmId = "computationResultsOverTime";
	/**
	 * Together with the suffix below, this names the file that holds one computation execution:
	 * baseDir/computationExecutions/<executionId>Ser.gz.
	 */
	public static final String COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_DIR = "computationExecutions";
	public static final String COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_SUFFIX = "Ser.gz";
	
	/**
	 * Read once per instance from configuration. The default -1 turns off load-time auditing, 0
	 * audits every load, and 500 audits only loads that took at least 500 milliseconds.
	 */
	protected long MIN_LOAD_TIME_TO_LOG = Configuration.getInstance().
	    getPropertiesManager().getPropertyAsLong( "computation.printPerformance.minLoadTimeToLog", -1 );
	
	/**
	 * Number of rows fetched per getNextEntries call while reading records.
	 */
	protected static final int leapSize = 1000;
	protected LogBrowsingManager lbm;
	protected ComputationsResultFilter filter;
	/**
	 * Keyed by type + "-" + id, for example type "Filter" with id "all" gives "Filter-all". Record
	 * parsing replaces an entry that has the same key, while buildComputationResults adds to the
	 * existing entry.
	 */
	protected HashMap compResultsMap = new HashMap();
	
	/**
	 * The record loops check this before every batch and every row, and stop once it is true;
	 * reset() clears it.
	 */
	protected boolean isCancel = false;
	/**
	 * Map key of the root result. When it is unset, it is taken from the first record read.
	 */
	protected String rootId = null;
	/**
	 * When set, each result published by run() is added to it as a member, and its steps are
	 * raised to at least the member's steps.
	 */
	protected MultiComputationResults parentResults;
	protected ReportRuntimeQuery query;
	protected String logId;
	protected String hostId;
	protected String groupId;
	protected String timeZoneId;
	/**
	 * Last result published by run(); it stays null when nothing was loaded.
	 */
	protected ComputationResults results;
	/**
	 * Shared output list; adds are made while holding the list's own monitor.
	 */
	protected List resultsList;
	/**
	 * Selects the run() path: true uses loadComputationResults, false uses
	 * loadComputationResultsUsingExecutionInfo.
	 */
	protected boolean useDataStore = true;

	/**
	 * Type-to-class-name table used only by buildComputationResults; types missing from it get a
	 * MultiComputationResults.
	 */
	protected final static HashMap compResultsTypesMap = new HashMap();
	protected final static Logger log = Logger.getLogger( ComputationResultsBuilder.class );
	
	/**
	 * Starts with the JVM default time zone; setLogId may later replace it with the log's own
	 * zone.
	 */
	public ComputationResultsBuilder(){
		this.timeZoneId = TimeZone.getDefault().getID();
	}
	
	/**
	 * Rewinds the source so the first read starts at its beginning. Any exception from the rewind
	 * is ignored.
	 */
	public ComputationResultsBuilder(LogBrowsingManager lbm){
		this();
		this.lbm = lbm;
		try{
		lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}catch(Exception e){}
		this.timeZoneId = TimeZone.getDefault().getID();
	}
	
	/**
	 * Returns null without a manager. Otherwise it refreshes and rewinds the source, then parses
	 * batches of leapSize rows until a batch comes back empty or cancel is set. An exception is
	 * logged, and whatever was parsed before it is still used. If the root is a
	 * LogComputationResults, its totals are then refreshed from the "all" aggregate entries.
	 */
	public ComputationResults getComputationResultsFromLbm() {
		if(lbm == null){
			return null;
		}
		try{
			// The source is updated before the rewind so reading starts at the first record and
			// includes the latest data.
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode( 6 );
			RecordsMaskTableModel model = lbm.getNextEntries( leapSize );
			// Only the first row of the first batch decides the root. That row is parsed again by
			// updateFromModel below, and the later object replaces this one under the same key.
			if(this.rootId == null && model.getRowCount() > 0){
				zalmerio.eye.data.Record rec = model.getRecordAt( 0 );
				ComputationResults compResults = getComputationResultsFromRecord( rec );
				if(compResults != null){
					this.rootId = compResults.getType() + "-" + compResults.getId();
				}
			}
			// The next batch is fetched after each one is processed; a batch with zero rows ends
			// the loop.
			for(; ! this.isCancel && model.getRowCount() > 0; model = lbm.getNextEntries( leapSize )){
				updateFromModel(model);
				model.getRowCount();
			}
				
		}catch(Exception e){
			log.error( "Failed to load computation results for " + lbm.getName() , e );
		}
		ComputationResults result = null;
		if(this.rootId != null){
			result = (ComputationResults)this.compResultsMap.get( this.rootId );
			if( result != null && result instanceof LogComputationResults){
				updateFromAllTotalComputationResults( (LogComputationResults)result );
			}
		}
		return result;
	}
	
	/**
	 * Reads only the map and never the source. loadUsingExecutionInfo relies on this after
	 * ComputationResults.loadData has filled the map through this builder.
	 */
	public ComputationResults getRootComputationResults(){
		ComputationResults result = null;
		if(this.rootId != null){
			result = (ComputationResults)this.compResultsMap.get( this.rootId );
		}
		return result;
	}
	
	/**
	 * Every row is cast to LogRecord and parsed into the map; cancel is checked before each row.
	 */
	public void updateFromModel(RecordsMaskTableModel model){
		for(int i = 0; ! this.isCancel && i < model.getRowCount(); i++ ){
			LogRecord record = (LogRecord)model.getRecordAt( i );
			getComputationResultsFromRecord( record );
		}
	}
	
	/**
	 * A null argument is ignored; a result with an existing type-id key replaces the earlier one.
	 */
	public void addComputationResults(ComputationResults compResults){		
		if(compResults != null){
			this.compResultsMap.put( compResults.getType() + "-" + compResults.getId(),  compResults); 
		}
	}
	
	/**
	 * Registers the result and makes its key the root, so getRootComputationResults returns it
	 * afterwards.
	 */
	public void setRoot(ComputationResults compResults){
		if(compResults != null){
			addComputationResults( compResults );
			this.setRootId( compResults.getType() + "-" + compResults.getId() );
		}
	}
	
	static{
		// Only "Subject" has its own class here.
		compResultsTypesMap.put( "Subject", SubjectComputationResults.class.getName() );
	}
	
	/**
	 * Keeps the bytes of the last decoded hex payload between calls.
	 */
	byte[] bytes = null;
	
	/**
	 * Maps one record's fields by position: 0 class key, 1 type, 2 id, 3 name, 4 parent type, 5
	 * parent id, 6 steps, 7 start, 8 end, 9 saved flag, 10 total, 11 packed totals, 13 payload, 15
	 * extra data. It returns null only when the class key is null. A steps, total or filtered
	 * value that is null or not numeric makes Long.parseLong throw NumberFormatException to the
	 * caller.
	 */
	protected ComputationResults getComputationResultsFromRecord( zalmerio.eye.data.Record rec) {
		Object[] fields = rec.getAllFields();
		ComputationResults result = null;
		String clsKey = (String)fields[0];
		if(clsKey == null){
			return null;
		}
		// A key unknown to getClassStringFromKey is used directly as the class name.
		String cls = ComputationResults.getClassStringFromKey( clsKey );
		if(cls == null){
			cls = clsKey;
		}
		result = (ComputationResults)Configurator.createInstance( cls );
		String type = (String)fields[1];
		if(type != null){
		    // Interning makes equal type strings share one instance across the many parsed
		    // records.
		    type= type.intern();
		}
		String id = (String)fields[2];
		String name = (String)fields[3];
		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		// The object returned by the shared memory cache replaces the parsed string for the id,
		// name and parent id.
		id = (String)memory.getObject( id , id,
	            1,
	            true );
	    name = (String)memory.getObject( name , name,
                1,
                true );
		String parentType = (String)fields[4];
		if(parentType != null){
            parentType= parentType.intern();
        }
		String parentId = (String)fields[5];
		parentId = (String)memory.getObject( parentId , parentId,
	            1,
	            true );
		String stepsStr = (String)fields[6];
		long steps = Long.parseLong( stepsStr );
		// a zero step marks an over-time entry of an existing result
		boolean isOverTimeResult = steps == 0;
	    Date startTime = (Date)fields[7];
		Date endTime = (Date)fields[8];
		String savedDataStr = (String)fields[9];
		// Only the exact text "true" marks saved data; null or any other text gives false.
		boolean savedData = savedDataStr != null && savedDataStr.equals( "true" );
		String totalStr = (String)fields[10];
		long total = Long.parseLong( totalStr );
		String totalFilteredStr = (String)fields[11];
		String totalKnowledgeStr = null;	
		String totalAnalyticsStr = null;	
		String totalAnomalyStr = null;	
		// format: filtered[:knowledge[:analytics[:anomaly]]]
		if(totalFilteredStr != null && totalFilteredStr.indexOf( ":" ) != -1){
		    // Traced: "5" has no colon and is parsed whole as filtered 5. "5:3" gives filtered 5
		    // and knowledge 3. "5:3:2:1" also gives analytics 2 and anomaly 1. A five-part string
		    // keeps the first three values, and anomaly becomes 0 because the length must be
		    // exactly 4.
		    String str[] = totalFilteredStr.split( ":" );
		    if(str != null){
		        if(str.length >= 2){
		            totalFilteredStr = str[0];
		            totalKnowledgeStr = str[1];
		        }
		        if(str.length >= 3){
	                totalAnalyticsStr = str[2];
	            }
		        if(str.length == 4){
                    totalAnomalyStr = str[3];
                }
		    }		    
		}
		long totalFiltered = Long.parseLong( totalFilteredStr );
		// Parts that are missing default to zero.
		long totalKnowledge = totalKnowledgeStr != null ? Long.parseLong( totalKnowledgeStr ) : 0;
		long totalAnalytics = totalAnalyticsStr != null ? Long.parseLong( totalAnalyticsStr ) : 0;
        long totalAnomaly = totalAnomalyStr != null ? Long.parseLong( totalAnomalyStr ) : 0;
		String resultsXML = (String)fields[13];
		ComputationResult compResult = null;
		Element dataElement = null;		 
		// An empty payload or "-" means the record carries no result data.
		if(resultsXML != null && resultsXML.length() > 0 && !resultsXML.equals( "-" )){
			// non-XML content holds a hex encoded serialized result
			if(! resultsXML.startsWith( "<" )){
				try {
					bytes = ZalmerioUtil.hexToByteArray( resultsXML );
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    			ObjectInputStream ois = new ObjectInputStream(bais);
	    			// The payload is read back with Java serialization, and postReadSerializable
	    			// lets the object finish its setup. On any failure the stack trace is printed
	    			// and the record is still built without the payload.
	    			compResult = (ComputationResult)ois.readObject();
	    			if(compResult != null){
	    			    compResult.postReadSerializable();    			    
	    			}
	    			bais.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}else{
				if(resultsXML != null && resultsXML.length() > 0 && !resultsXML.equals( "-" )){
					try {
						// A parse failure leaves dataElement null, so no data configuration is
						// set.
						dataElement = XMLUtil.parseString( resultsXML, "UTF-8" );
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
			}
		}
		
		// Field 15 is applied only when it is non-empty and not "-".
		String extraData = (String)fields[15];	
		result.setType( type );
		result.setId( id );
		result.setName( name );
		result.setSteps( steps );
		if(startTime != null){
			result.setStartTime( startTime.getTime() );
		}
		if(endTime != null){
			result.setEndTime(  endTime.getTime() );
		}
		result.setSavedData( savedData );
		result.setTotal( total );
		result.setTotalFiltered(  totalFiltered ); 
		result.setTotalKnowledgeEvents( totalKnowledge );
		result.setTotalAnalyticsEvents( totalAnalytics );
        result.setTotalAnomalyEvents( totalAnomaly );
		// The problem count is set equal to the total, the same as in buildComputationResults.
		result.setTotalProblems( total );
		// At most one of these two is non-null, because the payload is either hex or XML.
		if(compResult != null){
			result.addComputationResult( compResult );
		}else{
			if(dataElement != null){
				result.setDataConfiguration( dataElement );
			}
		}
		if(extraData != null && extraData.length() > 0 && ! extraData.equals("-")){
			result.setExtraData(  extraData );
		}
		// A regular entry is registered first and then linked to the parent found under
		// parentType-parentId. The parent must have been parsed from an earlier row; otherwise no
		// link is made, so row order matters.
		if( ! isOverTimeResult ){
			compResultsMap.put( type + "-" + id,  result ); 
			ComputationResults parent = (ComputationResults)compResultsMap.get( parentType + "-" + parentId );	
			if( parent instanceof LogComputationResults){
				LogComputationResults logCompResults = (LogComputationResults)parent;
		      // The aggregate ids are kept in the map but are not made members or top results of a
		      // log parent. Their totals reach the log through
		      // updateFromAllTotalComputationResults instead.
		      if( ! id.equals( "all" ) && ! id.equals( "allEvents" ) && ! id.equals( "allFilterEvents" )
		              && ! id.equals( "allKnowledgeEvents" ) && ! id.equals( "allAnalyticsEvents" )
		              && ! id.equals( "allAnomalyEvents" )){
		    		logCompResults.addMemeberResult( result );
		    		logCompResults.addTopResult( result.createTopComputationResult() );
		        }
			}else{
				if(parent != null && parent instanceof MultiComputationResults){
					((MultiComputationResults)parent).addMemeberResult( result );
				}
			}
		}else{
			// An over-time entry is not put into the map, so it never replaces the main entry with
			// the same key. It is attached to that entry, or else to the root; with neither
			// present it is only returned.
			ComputationResults parent = (ComputationResults)compResultsMap.get( type + "-" + id );
			if(parent == null){
				parent = (ComputationResults)compResultsMap.get( this.rootId );
			}
			if( parent != null){
				parent.addComutationResultsOverTime( result );
			}			
		}
		return result;
	}
	
	/**
	 * Looks up the aggregates by fixed keys and uses "Filter-allFilterEvents" when
	 * "Filter-allEvents" is absent. Each aggregate that is present is folded into "Filter-all",
	 * which is then copied into the log results. Nothing happens without "Filter-all".
	 */
	protected void updateFromAllTotalComputationResults(LogComputationResults logResults){
		ComputationResults all = (ComputationResults)compResultsMap.get( "Filter-all" );
		ComputationResults allEvents = (ComputationResults)compResultsMap.get( "Filter-allEvents" );
		if( allEvents == null )
		{
		  allEvents = (ComputationResults)compResultsMap.get( "Filter-allFilterEvents" );
		}
		ComputationResults allKnowledgeEvents = (ComputationResults)compResultsMap.get( "knowledge-allKnowledgeEvents" );
		ComputationResults allAnalyticsEvents = (ComputationResults)compResultsMap.get( "Analytics-allAnalyticsEvents" );
		ComputationResults allAnomalyEvents = (ComputationResults)compResultsMap.get( "Anomaly-allAnomalyEvents" );
		if(all != null){   				
    		if(allEvents != null){
    		    LogComputationUnit.updateAllResultWithAllEvents( all, allEvents );
    		}
            if(allKnowledgeEvents != null){
                LogComputationUnit.updateAllResultWithAllKnowledgeEvents( all, allKnowledgeEvents );
            }
    		if(allAnalyticsEvents != null){
                LogComputationUnit.updateAllResultWithAllAnalyticsEvents( all, allAnalyticsEvents );
            }
    		if(allAnomalyEvents != null){
                LogComputationUnit.updateAllResultWithAllAnomalyEvents( all, allAnomalyEvents );
            }
    		LogComputationUnit.updateLogComputationResultsFromAllTotal( logResults, all);			
        }
	}
	
	/**
	 * Get-or-create with accumulation. A new result is filled, registered and linked to the parent
	 * once. An existing one widens its time range and adds the counts. Example: start 100, end
	 * 200, total 5, merged with start 50, end 150, total 3, becomes start 50, end 200, total 8. On
	 * a merge the name and steps are not changed. Both dates must be non-null.
	 */
	protected ComputationResults buildComputationResults( String type, String id, String name, long steps, Date startTime,
	        Date endTime, long total, long totalFiltered, long totalKnowledge, long totalAnalytics, long totalAnomaly, ComputationResults parent   ) {
		ComputationResults result = (ComputationResults)compResultsMap.get( type + "-" + id );
		if(result == null){
		
			String cls = (String)compResultsTypesMap.get( type );
			if(cls != null){
				result = (ComputationResults)Configurator.createInstance(cls);
				
			}
			if(result == null){
			     result = new MultiComputationResults();			
			}
			result.setType( type );
			result.setId( id );
			result.setName( name );
			result.setSteps( steps );
			result.setStartTime( startTime.getTime() );
			result.setEndTime( endTime.getTime() );
			result.setSavedData( false );
			result.setTotal( total );
			result.setTotalFiltered(  totalFiltered ); 
			result.setTotalKnowledgeEvents( totalKnowledge );
			result.setTotalAnalyticsEvents( totalAnalytics );
	        result.setTotalAnomalyEvents( totalAnomaly );
			result.setTotalProblems( total );
			compResultsMap.put( type + "-" + id,  result );
			if(parent instanceof LogComputationResults){
				((LogComputationResults)parent).addMemeberResult( result );
			}else{
				if(parent != null && parent instanceof MultiComputationResults){
					((MultiComputationResults)parent).addMemeberResult( result );
				}
			}
		}else{			
			if(startTime.getTime() < result.getStartTime()){
				result.setStartTime( startTime.getTime() );
			}
			if(endTime.getTime() > result.getEndTime()){
				result.setEndTime( endTime.getTime() );
			}
			result.setTotal( result.getTotal() + total );
			result.setTotalFiltered(  result.getTotalFiltered() + totalFiltered ); 
			result.setTotalKnowledgeEvents( result.getTotalKnowledgeEvents() + totalKnowledge );
			result.setTotalAnalyticsEvents( result.getTotalAnalyticsEvents() + totalAnalytics );
			result.setTotalAnomalyEvents( result.getTotalAnomalyEvents() + totalAnomaly );
		}
		return result;
	}
	
	protected LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * A null manager makes the rewind throw NullPointerException, which is caught, so setLbm(null)
	 * only clears the field.
	 */
	protected void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try{
		lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}catch(Exception e){}
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}
	
	
	/**
	 * Disposes the manager this builder holds and drops it and the filter. The map and results
	 * stay available.
	 */
	public void dispose(){
		if(this.lbm != null){
			this.lbm.dispose();
		}
		this.lbm = null;
		this.filter = null;
	}
	
	/**
	 * Gives the builder a fresh map and root so the next execution's records do not mix with the
	 * previous one. Query, ids, filter and manager are kept.
	 */
	protected void reset(){
		this.compResultsMap = new HashMap();		
		this.isCancel = false;
		this.rootId = null;
		this.results = null;
	}
	
	/**
	 * Caches lookups per call-site map. The key is aggType (null becomes "") plus "*;*" + group
	 * when a group is given; for example, a null aggType with group "cpu" gives "*;*cpu". A null
	 * lookup result is stored, but get() then returns null, so the manager is asked again next
	 * time. The key ignores entity and query type, so a map must serve only one builder.
	 */
	protected ExecutionInfo getExecutionInfo( ComputationExecutionManager compExecMgr, HashMap executionsMap,
	        ComputationExecutionQuery execQuery ){
	        String aggType = execQuery.getAggType();
	        if(aggType == null){
	            aggType = "";
	        }
	        String key = aggType;
	        String group = execQuery.getGroup();
	        if(group != null && group.length() > 0){
	            key = aggType + "*;*" + group;
	        }
	        ExecutionInfo result = executionsMap == null ? null : (ExecutionInfo)executionsMap.get( key );
	        if(result == null){
	            result = compExecMgr.getExecutionInfo( execQuery );
	            if(executionsMap != null){
	                executionsMap.put( key, result );
	            }
	        }
	        return result;
	}

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
	    // This flag only picks the run path; which storage load() reads from is decided separately
	    // by ZalmerioDataStoreManager.isEnabled().
	    if( this.useDataStore ){
	        loadComputationResults(info);
	    }else{
	        loadComputationResultsUsingExecutionInfo( info );
	    }
		
	}
	
	/**
	 * Does nothing without a query. It loads when the log's module member exists and is used in
	 * the dashboard, or the site-wide flag allows it, or when the host is known. A failed member
	 * lookup is logged and leaves mm null. The result is published to parentResults, results and
	 * resultsList, and slow loads are audited.
	 */
	protected void loadComputationResults(ResourceConsumptionInfo info) throws Exception {
	    if(this.query == null){
            return;
        }
        ModuleMember mm = null;
        HostInfo host = null;
        if(this.logId != null){
            try {
                mm = SiteManagment.getInstance().getModuleMember( logId );
            } catch (IOException e) {
                log.error( "Failed to load log module member from id " + logId, e );
            }
        }else if(this.hostId != null){
            host = HostsManager.getInstance().getHostInfo( this.hostId );
        }
        if( mm != null && ( mm.isUseInDashboard() || 
                ( SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRunOnLogDisabled() ) ) || host != null ){
            String group = getGroupId();
            if(group == null){
                // With no group set, "cpu" is used.
                group = "cpu";
            }
            long startLoad = System.currentTimeMillis();
            long step = this.query.getSteps();
            String aggType = ComputationExecutionManager.getAggTypeByTimeInterval(step);
            // This query type loads without an aggregation type.
            if(this.query.getType() == 2){
                aggType = null;
            }
            // Each call returns the aggregation interval around one time, as a two-element array
            // when one applies; the first element is that interval's start.
            long[] intervalStart = ComputationExecutionManager.getAggStartEndTimes( this.query.getStartTime(), this.query.getStartTime(), aggType, true );
            long[] intervalEnd = ComputationExecutionManager.getAggStartEndTimes( this.query.getEndTime(), this.query.getEndTime(), aggType, true );
            long start = this.query.getStartTime();
            long end = this.query.getEndTime();
            ReportRuntimeQuery qStart = null;
            ReportRuntimeQuery qEnd = null;
            String aggTypeStart = null;
            String aggTypeEnd = null;
            DateFilter df = this.query.getDateFilter();
            boolean truncate = false;
            boolean createEmptyResult = false;
            StringFilter stringFilter = this.query.getStringFilter();
            if(this.query instanceof HealthReportRuntimeQuery){    
                HealthReportRuntimeQuery healthQuery = (HealthReportRuntimeQuery)this.query;           
                truncate = healthQuery.isTruncate();
                createEmptyResult = healthQuery.isCreateEmptyResult();
            }
            // split partial aggregation intervals at both ends into separate queries
            if( df != null ) {
                // When the aligned interval starts before the query start, the edge from the query
                // start to that interval's end becomes its own query with a matching step and
                // aggregation type. The main date filter then starts at the interval's end, and
                // the end edge is handled the same way. These changes are made to this.query's own
                // filter, and later reads of its start and end times happen after them.
                if( intervalStart != null && intervalStart.length == 2 && intervalStart[0] < start ) {
                    long stepStart = ComputationExecutionManager.getStepByStartAndEndTime( intervalStart[0], start );
                    aggTypeStart = ComputationExecutionManager.getAggTypeByTimeInterval( stepStart );
                    qStart = (ReportRuntimeQuery)this.query.clone();
                    DateFilter dfStart = qStart.getDateFilter();
                    dfStart.setMaxDate( new Date( intervalStart[1] ) );
                    qStart.setSteps( stepStart );
                    df.setMinDate( new Date(intervalStart[1]) );
                }
                if( intervalEnd != null && intervalEnd.length == 2 && intervalEnd[0] < end ) {
                    long stepEnd = ComputationExecutionManager.getStepByStartAndEndTime( intervalEnd[0], end );
                    aggTypeEnd = ComputationExecutionManager.getAggTypeByTimeInterval( stepEnd );
                    qEnd = (ReportRuntimeQuery)this.query.clone();
                    DateFilter dfEnd = qEnd.getDateFilter();
                    dfEnd.setMinDate( new Date( intervalEnd[0] ) );
                    qEnd.setSteps( stepEnd );
                    df.setMaxDate( new Date(intervalEnd[0]) );
                }
            }
            String entId = this.logId == null ? this.hostId : this.logId;
            ComputationExecutionQuery execQuery = createComputationExecutionQuery( null );
            if( this.hostId != null ){
                execQuery.setGroup( group );
            }
            HashMap executionsMap = new HashMap();
            long startTime = this.query.getStartTime();
            // load() takes an inclusive end, hence the minus one. Traced: start 1000 and end 1000
            // give endTime 999, which is below startTime, so load returns null.
            long endTime = this.query.getEndTime() - 1;
            ComputationResults logResults = null;
            boolean loadOverTimeData = true;
            if(this.query instanceof HealthReportRuntimeQuery){
                loadOverTimeData = ((HealthReportRuntimeQuery)this.query).isLoadOverTimeData();
            }
            // Over-time data is rebuilt inside load only when there are no edge pieces. Otherwise
            // the pieces are merged first, and the over-time data is rebuilt once over the whole
            // range below.
            boolean updateOverTimeResults =  qStart == null && qEnd == null;
            logResults = load(startTime, endTime,  aggType,loadOverTimeData, truncate, updateOverTimeResults, stringFilter, executionsMap );
            // With a specific computation execution id, the main load result is published as is.
            // The edge pieces, empty placeholder, parent link and audit are all skipped.
            if( this.query instanceof HealthReportRuntimeQuery && ((HealthReportRuntimeQuery)this.query).getComputationExecutionId() != null &&
                    ((HealthReportRuntimeQuery)this.query).getComputationExecutionId().length() > 0 ){
                if(logResults != null){
                    results = logResults;
                    if(this.resultsList != null && this.results != null){
                        synchronized (this.resultsList) {
                            this.resultsList.add( results );
                        }
                    }
                }
                return;
            }
            if(qStart != null){
                // Edge pieces are loaded with their own aggregation type and merged into the main
                // result. Either side may be missing.
                ComputationResults tmp = load( qStart.getStartTime(), qStart.getEndTime() - 1, aggTypeStart, loadOverTimeData, truncate,false, stringFilter, executionsMap );
                if(tmp != null){
                    if(logResults != null){
                        logResults = logResults.mergeResults( new ComputationResults[]{ tmp } );
                    }else{
                        logResults = tmp;
                    }
                }
            }
            if(qEnd != null){
                ComputationResults tmp = load( qEnd.getStartTime(), qEnd.getEndTime() - 1, aggTypeEnd, loadOverTimeData, truncate, false, stringFilter, executionsMap );
                if(tmp != null){
                    if(logResults != null){
                        logResults = logResults.mergeResults( new ComputationResults[]{ tmp } );
                    }else{
                        logResults = tmp;
                    }
                }
            }
            boolean isEmpty = false;
            // If nothing loaded, a placeholder is created only when createEmptyResult is set. A
            // host gets a MultiHostComputationResults typed "Host"; a log gets a plain result
            // typed "Log". The name comes from the module member or host.
            if(logResults == null){
                if(! createEmptyResult){
                    return;
                }
                logResults = this.logId != null ? new ComputationResults() : new MultiHostComputationResults();
                logResults.setId( entId );
                if(mm != null){
                    logResults.setName( mm.getName() );
                }else if(host != null){
                    logResults.setName( host.getName() );
                }
                logResults.setStartTime( start );
                logResults.setEndTime( end );
                logResults.setSteps( step );
                logResults.setType( this.logId != null ? "Log" : "Host" );
                isEmpty = true;
            }else if(! updateOverTimeResults){
                // The merged pieces each cover part of the range, so the deep range is widened to
                // the full query and the over-time data is rebuilt with the query step.
                logResults.setDeepStartTime( start );
                logResults.setDeepEndTime( end );
                logResults.updateResultsOverTime(step);
            }
            if(logResults != null){	
                if(this.query instanceof HealthReportRuntimeQuery){  
                    // Truncation copies the result into a plain ComputationResults. Otherwise,
                    // with over-time data on and a real result, it is sliced to the query's start
                    // and end.
                    if(truncate){
                        ComputationResults compResults = new ComputationResults(); 
                        compResults.updateFromComputationResults( logResults );
                        logResults = compResults;
                    }else if(loadOverTimeData && ! isEmpty){
                        logResults = logResults.getResultsByTime( start, end);
                    }                 
                }
                if(this.parentResults != null){
                    this.parentResults.addMemeberResult( logResults );
                    // Example: a parent with steps 60 and a result with steps 300 gives the parent
                    // synchronized steps of 300.
                    if(this.parentResults.getSteps() < logResults.getSteps()){
                        this.parentResults.setSynchronizedSteps( logResults.getSteps() );
                    }
                }
                results = logResults;
                if(this.resultsList != null && this.results != null){
                    synchronized (this.resultsList) {
                        this.resultsList.add( results );
                    }
                }
            }
            // Elapsed time is measured from startLoad, so it includes all edge loads and merges.
            if(MIN_LOAD_TIME_TO_LOG >= 0){
                long endLoad = System.currentTimeMillis();
                long timeToLoadLog = endLoad - startLoad;
                if(timeToLoadLog >= MIN_LOAD_TIME_TO_LOG){
                    String logHost = lbm != null ?lbm.getHost() : "";
                    if(logHost == null){
                        logHost = "";
                    }
                    if(logHost != null && logHost.length() > 0){
                        logHost = " of host " + logHost;
                    }
                    // Without a manager, the description is the log id in parentheses followed by
                    // the host's string form.
                    String lbmDesc = lbm != null ?  lbm.getName() : (" (" + logId + ")" + host);
                    
                    
                    AuditManager.getInstance().write( new LogSystemAuditEvent( AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
                            "VIEW", "Computation Load", "COMPUTATION", 
                            "Time to load computations data for log " + lbmDesc + ": " + timeToLoadLog + ", query: " + this.query, lbm ) );                    
                }
            }
        }

	}
	
	/**
	 * Follows the same steps as loadComputationResults, but first requires stored execution info.
	 * It also stamps the published result with the non-aggregated execution info and writes no
	 * audit entry. A failed module member lookup is ignored without logging.
	 */
	protected void loadComputationResultsUsingExecutionInfo(ResourceConsumptionInfo info) throws Exception {
		if(this.query == null){
			return;
		}
		ModuleMember mm = null;
		HostInfo host = null;
		if(this.logId != null){
    		try {
    			mm = SiteManagment.getInstance().getModuleMember( logId );
    		} catch (IOException e) {}
		}else if(this.hostId != null){
		    host = HostsManager.getInstance().getHostInfo( this.hostId );
		}
		if( mm != null && ( mm.isUseInDashboard() || 
				( SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRunOnLogDisabled() ) ) || host != null ){
		    String group = getGroupId();
	        if(group == null){
	            group = "cpu";
	        }
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			long step = this.query.getSteps();
			String aggType = ComputationExecutionManager.getAggTypeByTimeInterval(step);
			if(this.query.getType() == 2){
			    aggType = null;
	        }
			long[] intervalStart = ComputationExecutionManager.getAggStartEndTimes( this.query.getStartTime(), this.query.getStartTime(), aggType, true );
			long[] intervalEnd = ComputationExecutionManager.getAggStartEndTimes( this.query.getEndTime(), this.query.getEndTime(), aggType, true );
			long start = this.query.getStartTime();
			long end = this.query.getEndTime();
			ReportRuntimeQuery qStart = null;
			ReportRuntimeQuery qEnd = null;
			String aggTypeStart = null;
			String aggTypeEnd = null;
			DateFilter df = this.query.getDateFilter();
			boolean truncate = false;
			boolean createEmptyResult = false;
			StringFilter stringFilter = this.query.getStringFilter();
			if(this.query instanceof HealthReportRuntimeQuery){    
				HealthReportRuntimeQuery healthQuery = (HealthReportRuntimeQuery)this.query;           
    			truncate = healthQuery.isTruncate();
    			createEmptyResult = healthQuery.isCreateEmptyResult();
			}
			if( df != null ) {
				if( intervalStart != null && intervalStart.length == 2 && intervalStart[0] < start ) {
					long stepStart = ComputationExecutionManager.getStepByStartAndEndTime( intervalStart[0], start );
					aggTypeStart = ComputationExecutionManager.getAggTypeByTimeInterval( stepStart );
					qStart = (ReportRuntimeQuery)this.query.clone();
					DateFilter dfStart = qStart.getDateFilter();
					dfStart.setMaxDate( new Date( intervalStart[1] ) );
					qStart.setSteps( stepStart );
					df.setMinDate( new Date(intervalStart[1]) );
				}
				if( intervalEnd != null && intervalEnd.length == 2 && intervalEnd[0] < end ) {
					long stepEnd = ComputationExecutionManager.getStepByStartAndEndTime( intervalEnd[0], end );
					aggTypeEnd = ComputationExecutionManager.getAggTypeByTimeInterval( stepEnd );
					qEnd = (ReportRuntimeQuery)this.query.clone();
					DateFilter dfEnd = qEnd.getDateFilter();
					dfEnd.setMinDate( new Date( intervalEnd[0] ) );
					qEnd.setSteps( stepEnd );
					df.setMaxDate( new Date(intervalEnd[0]) );
				}
			}
			
			String entId = this.logId == null ? this.hostId : this.logId;
			ComputationExecutionQuery execQuery = createComputationExecutionQuery( null );
				if( this.hostId != null ){
			    execQuery.setGroup( group );
			}
			HashMap executionsMap = new HashMap();
			// Logs use the cached manager lookup; hosts use HostExecutionHelper. At this point
			// execQuery has no aggregation type, so this finds the non-aggregated execution.
			ExecutionInfo logExecutionInfo = this.logId != null ? getExecutionInfo( compExecMgr, executionsMap, execQuery ) :
			    HostExecutionHelper.getExecutionInfo( execQuery );
			ExecutionInfo executionInfo =  logExecutionInfo;
			if( aggType != null) {
			    // The same query object now carries the aggregation type, so its cache key differs
			    // from the previous lookup.
			    execQuery.setAggType( aggType );
			    executionInfo = getExecutionInfo( compExecMgr, executionsMap, execQuery ); 
			    // fall back to the non-aggregated execution when no aggregated one exists
			    if(executionInfo == null && aggType != null){
			        executionInfo = logExecutionInfo;
			        aggType = null;
			    }
			    // A log with no usable execution info stops here; a host continues and lets load()
			    // decide per group.
			    if(this.hostId == null && executionInfo == null){
			        return;
			    }
			}else if(this.hostId == null && logExecutionInfo == null){
				return;
			}
			long startTime = this.query.getStartTime();
			long endTime = this.query.getEndTime() - 1;
			ComputationResults logResults = null;
			boolean loadOverTimeData = true;
			if(this.query instanceof HealthReportRuntimeQuery){    
				loadOverTimeData = ((HealthReportRuntimeQuery)this.query).isLoadOverTimeData();
			}
			boolean updateOverTimeResults =  qStart == null && qEnd == null;
			logResults = load(startTime, endTime,  aggType,loadOverTimeData, truncate, updateOverTimeResults, stringFilter, executionsMap );	
			if( this.query instanceof HealthReportRuntimeQuery && ((HealthReportRuntimeQuery)this.query).getComputationExecutionId() != null &&
			        ((HealthReportRuntimeQuery)this.query).getComputationExecutionId().length() > 0 ){
			    if(logResults != null){
	                results = logResults;
	                if(this.resultsList != null && this.results != null){
	                    synchronized (this.resultsList) {
	                        this.resultsList.add( results );
	                    }
	                }
	            }
			    return;
			}
			if(qStart != null){
				ComputationResults tmp = load( qStart.getStartTime(), qStart.getEndTime() - 1, aggTypeStart, loadOverTimeData, truncate,false, stringFilter, executionsMap );
				if(tmp != null){
					if(logResults != null){
						logResults = logResults.mergeResults( new ComputationResults[]{ tmp } );
					}else{
						logResults = tmp;
					}
				}
			}
			if(qEnd != null){
				ComputationResults tmp = load( qEnd.getStartTime(), qEnd.getEndTime() - 1, aggTypeEnd, loadOverTimeData, truncate, false, stringFilter, executionsMap );
				if(tmp != null){
					if(logResults != null){
						logResults = logResults.mergeResults( new ComputationResults[]{ tmp } );
					}else{
						logResults = tmp;
					}
				}
			}
			boolean isEmpty = false;
			if(logResults == null){
				if(! createEmptyResult){
					return;
				}
				logResults = this.logId != null ? new ComputationResults() : new MultiHostComputationResults();
				logResults.setId( entId );
				if(mm != null){
					logResults.setName( mm.getName() );
				}else if(host != null){
				    logResults.setName( host.getName() );
				}
				logResults.setStartTime( start );
				logResults.setEndTime( end );
				logResults.setSteps( step ); 
				logResults.setType( this.logId != null ? "Log" : "Host" );
				isEmpty = true;
			}else if(! updateOverTimeResults){
				logResults.setDeepStartTime( start );
				logResults.setDeepEndTime( end );
				logResults.updateResultsOverTime(step);
			}
			if(logResults != null){
				// This is always the non-aggregated info, even when an aggregated execution
				// supplied the data.
				logResults.setExecutionInfo( logExecutionInfo );		
				if(this.query instanceof HealthReportRuntimeQuery){  
        			if(truncate){
        			    ComputationResults compResults = new ComputationResults(); 
        			    compResults.updateFromComputationResults( logResults );
        			    logResults = compResults;
        			}else if(loadOverTimeData && ! isEmpty){
        			    logResults = logResults.getResultsByTime( start, end);
        			}                 
    			}
				if(this.parentResults != null){
					this.parentResults.addMemeberResult( logResults );
					if(this.parentResults.getSteps() < logResults.getSteps()){
						this.parentResults.setSynchronizedSteps( logResults.getSteps() );
					}
				}
				results = logResults;
				if(this.resultsList != null && this.results != null){
					synchronized (this.resultsList) {
						this.resultsList.add( results );
					}
				}
			}
		}
	}	
	
	/**
	 * Passes no group, so no group is set on the query; this.query must be non-null.
	 */
	protected ComputationExecutionQuery createComputationExecutionQuery(String aggType ){
        return createComputationExecutionQuery( aggType, null, this.query.getType() );
    }
	
	/**
	 * The entity is the log when logId is set, otherwise the host. The group is applied only for
	 * hosts, and the query is marked read-only.
	 */
	protected ComputationExecutionQuery createComputationExecutionQuery(String aggType, String group, int queryType ){
        String entId = this.logId == null ? this.hostId : this.logId;
        ComputationExecutionQuery execQuery = new ComputationExecutionQuery( queryType, this.logId != null ?
                "Log" : "Host", entId, aggType );
        if( this.hostId != null && group != null){
            execQuery.setGroup( group );
        }
        execQuery.setReadOnly( true );
        return execQuery;
	}
	
	/**
	 * Shortcut with over-time data on, no truncation, no over-time rebuild, no string filter and
	 * no lookup cache.
	 */
	protected ComputationResults load(long startTime, long endTime, String aggType){
		return load( startTime,  endTime,   aggType, true, false, false, null, null );
	}
	
	/**
	 * A reversed range gives null. For a host, each enabled measurement group is loaded
	 * separately. The first non-null group result sets the combined result's id, name, steps,
	 * times, execution time and data read time. updateData runs once after all groups are added,
	 * and a host with no loaded group gives null.
	 */
	protected ComputationResults load(long startTime, long endTime, String aggType, boolean loadOverTimeData, boolean truncate,
			boolean updateResultsOverTime, StringFilter stringFilter, HashMap exectionsMap){
	    if(endTime < startTime){
            return null;
        }
	    if(this.hostId != null){
	        // a host is loaded per measurement group and combined into one result
	        String[] groups = getHostGroups( aggType );
	        MultiHostComputationResults multiHostCompResult = null;
	        ComputationResults tmp = null;
	        for( int i = 0 ; i < groups.length; i++){
	            tmp = load( startTime,  endTime,   aggType, loadOverTimeData,  truncate,  updateResultsOverTime, stringFilter, groups[i], exectionsMap );
	            if(tmp != null){
	                if(multiHostCompResult == null){
	                    multiHostCompResult = new MultiHostComputationResults();
	                    multiHostCompResult.setId( this.hostId );
	                    multiHostCompResult.setName( this.hostId );
	                    multiHostCompResult.setType( "Host" );
	                    multiHostCompResult.setSteps( tmp.getSteps() );
	                    multiHostCompResult.setStartTime( tmp.getStartTime() );
	                    multiHostCompResult.setEndTime( tmp.getEndTime() );
	                    multiHostCompResult.setExecutionTime( tmp.getExecutionTime() );
	                    multiHostCompResult.setDataReadTime( tmp.getDataReadTime() );
	                }
	                multiHostCompResult.addMemeberResult( tmp );
	            }
	        }
	        if(multiHostCompResult != null){
	            multiHostCompResult.updateData();
	        }
	        return multiHostCompResult;
	    }else{
	        return load(startTime, endTime,   aggType, loadOverTimeData,  truncate,
	                updateResultsOverTime, stringFilter, null, exectionsMap);
	    }
	    
	}
	
	/**
	 * Uses the host's base directory, with no aggregation type and query type -1. Each
	 * subdirectory name is a group, kept only if the host has an enabled measurement configuration
	 * for it. Returns null when there is no base directory.
	 */
	protected String[] getHostGroups(String aggType){
	    ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
	    ComputationExecutionQuery execQuery = createComputationExecutionQuery( null, null, -1 );
	    File baseDir = compExecMgr.getBaseDir(execQuery);
	    HostsManager hostsMgr = HostsManager.getInstance();
	    if(baseDir != null){
	        File[] dirs = baseDir.listFiles( new FileFilter() {
                @Override
                public boolean accept(File pathname) {                                    
                    return pathname != null && pathname.isDirectory() && pathname.exists();
                }
            } );
	        List groups = new LinkedList();
	        if(dirs != null){
	            for(int i = 0; i < dirs.length; i++){
	                String group = dirs[i].getName();
	                HostMeasurementConfiguration hostMeasurementConf = hostsMgr.getHostMeasurementConfiguration( this.hostId, group );
	                if(hostMeasurementConf != null && hostMeasurementConf.isEnabled()){
	                    groups.add( group );
	                }
	            }
	        }
	        return (String[])groups.toArray( new String[groups.size()] );
	    }
	    return null;
	}

	protected ComputationResults load(long startTime, long endTime, String aggType, boolean loadOverTimeData, boolean truncate,
			boolean updateResultsOverTime, StringFilter stringFilter, String group, HashMap exectionsMap){
		// The global data store setting decides the storage here, independently of this builder's
		// useDataStore flag.
		if(ZalmerioDataStoreManager.getInstance().isEnabled()){
			return loadFromDataStore( startTime, endTime,   aggType, loadOverTimeData,truncate,
					updateResultsOverTime,   stringFilter, group  );
		}else{
			return loadUsingExecutionInfo( startTime, endTime,   aggType, loadOverTimeData, truncate,
					updateResultsOverTime,   stringFilter, group, exectionsMap  );
		}
					
	}
	
	/**
	 * Reads through a file reader rooted at the entity's base directory (no aggregation type) and
	 * uses this builder's time zone. Its key is the aggregation type, or "default" when there is
	 * none. init() must run before loadComputationResults, which receives the query steps and this
	 * builder's filter.
	 */
	protected ComputationResults loadFromDataStore(long startTime, long endTime, String aggType, boolean loadOverTimeData, boolean truncate,
			boolean updateResultsOverTime, StringFilter stringFilter, String group){
	    ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery execQuery = createComputationExecutionQuery( null, group, this.query.getType() );

		
		File baseDir = compExecMgr.getBaseDir( execQuery );
		
		// The factory is fetched by its registered name and told the query's object type before
		// the reader uses it.
		ComputationResultsPersistencyFactory factory = (ComputationResultsPersistencyFactory)FilePersistencyFactory.getFilePersistencyFactory( "COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE" );		
		factory.setObjectType( execQuery.getObjectType() );
		ComputationResultsFileReader reader = new ComputationResultsFileReader( baseDir, factory); 
		reader.setTimeZoneId(  this.timeZoneId );
		if(aggType == null){
			reader.setKey( "default" );
		}else{
			reader.setKey( aggType );
		}
		reader.init();
		return reader.loadComputationResults( startTime, endTime, this.query.getSteps(), aggType, 
				loadOverTimeData, truncate, updateResultsOverTime, stringFilter, group, this.filter );
	}
	
	/**
	 * Finds the execution info for the aggregation type and group; without it, it returns null.
	 * With a computation execution id it loads that single serialized file instead. Otherwise
	 * every execution overlapping the range is loaded, either from its serialized file or by
	 * parsing records through this builder, and the loaded executions are merged into one result.
	 */
	protected ComputationResults loadUsingExecutionInfo(long startTime, long endTime, String aggType, boolean loadOverTimeData, boolean truncate,
			boolean updateResultsOverTime, StringFilter stringFilter, String group, HashMap executionsMap){
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String entId = this.logId == null ? this.hostId : this.logId;
		ComputationExecutionQuery execQuery = createComputationExecutionQuery( aggType,group, this.query.getType() );
		
		ExecutionInfo executionInfo =  getExecutionInfo( compExecMgr, executionsMap, execQuery );
		if( executionInfo == null){
			return null;
		}
		ExecutionResult[] execResults = null;
		String computationExecutionId = null;
		if(this.query instanceof HealthReportRuntimeQuery){    
			computationExecutionId = ((HealthReportRuntimeQuery)this.query).getComputationExecutionId();
		}
		if(computationExecutionId != null && computationExecutionId.length() > 0){
			// The single execution file is looked up under the base directory without an
			// aggregation type.
			ComputationExecutionQuery tmpQuery = createComputationExecutionQuery( null, group, this.query.getType() );
			File logComputationBaseDir = compExecMgr.getBaseDir(tmpQuery);
			return loadComputationExecutionResults( logComputationBaseDir , computationExecutionId );
		}
		execResults = executionInfo.getExecutionResultsByTime( startTime, endTime );
		if(execResults == null || execResults.length == 0){
			return null;
		}
		
		ExecutionResult execResult = null;
		String executionId = null;
		ComputationResults logResults = null, tmp = null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		for(int i = 0; i < execResults.length; i++){
		    tmp = null;
			// reset() clears the map and root, so getRootComputationResults below returns only
			// this execution's root.
			reset(); 
			execResult = execResults[i];
			executionId = execResult.getExecutionId();
			File logComputationBaseDir = compExecMgr.getBaseDir(execQuery);
			File logBaseFile = new File(logComputationBaseDir, executionId );
			File serializedFile = null;
			// older executions keep their files in a directory per execution
			if(executionInfo.getVersion() < 1){
				serializedFile = new File(logBaseFile, "computationResultsSer.gz");
			}else{
				logBaseFile = logComputationBaseDir;
				// From version 1, all executions share one directory, and each file name carries
				// its execution id as a prefix.
				String fileName = ComputationResults.createComputationResultsPrefixFileName( executionId, "computationResultsSer.gz" );
				serializedFile = new File(logBaseFile, fileName );
			}
			// A clone keeps this execution's time and string filter settings off this.filter. Only
			// unset times are filled: a filter with start 0 takes the load start.
			ComputationsResultFilter f = null;
			if(this.filter != null){
				f = (ComputationsResultFilter)this.filter.clone();
			}else{
				f = new ComputationsResultFilter();
			}
			if( f.getStartTime() <= 0 ){
				f.setStartTime(startTime);
			}
			if( f.getEndTime() <= 0 ){
				f.setEndTime(endTime);
			}
			f.setStringFilter( stringFilter );		
			// The serialized fast path is used only when truncating without a string filter. If it
			// throws, the file is deleted and this execution falls through to the record-based
			// load below.
			if( truncate && stringFilter == null){
				try {
					if(executionInfo.getVersion() < 1){
						tmp = ComputationResults.loadSerializedData( logBaseFile, f );
					}else{
						tmp = ComputationResults.loadSerializedData( logBaseFile, executionId, f );
					}
				} catch (Throwable e) {					
					log.error("Failed to load serialized computation results data for  " + entId, e);	
					try {
						FileUtil.deleteFile( serializedFile );
					} catch (IOException e1) {
						log.error("Failed to remove serialized computation results file "+ serializedFile.getAbsolutePath(), e1);
					}
					
				}
			}
			LogBrowsingManager resultsLbm = null;
			LogBrowsingManager resultsLbmOverTime= null;
			// The record path passes this builder to loadData, which fills compResultsMap and
			// rootId; over-time rows are added when requested. Failure to get a manager is logged
			// and a null manager is passed on.
			if(tmp == null){
				if(resultsLbm == null){
					try {
						resultsLbm = ComputationResults.getCompResultLbm( mgmt, logComputationBaseDir, executionId );
					} catch (Exception e) {
						log.error("Failed to load computation results builder log browsing manager", e );
					}
				}
				if(executionInfo.getVersion() < 1){
					ComputationResults.loadData( logBaseFile, null, this, f, resultsLbm );
				}else{
					ComputationResults.loadData( logBaseFile, executionId, this, f,  resultsLbm );
				}
				if( loadOverTimeData ){
					if(resultsLbmOverTime == null){
						try {
							resultsLbmOverTime = ComputationResults.getCompResultOverTimeLbm( mgmt, logComputationBaseDir, executionId );
						} catch (Exception e) {
							log.error("Failed to load computation results builder log browsing manager", e );
						}
					}		
					ComputationResults.loadOverTimeData( logBaseFile, executionId, this, f, resultsLbmOverTime);					
				}
				tmp = getRootComputationResults();
				if(tmp != null && truncate){
					// With a string filter, problem counts are recomputed from members during
					// updateData, and the flag is turned off again afterwards.
					if(stringFilter != null && tmp instanceof LogComputationResults){						
						((LogComputationResults)tmp).setUpdateProblemsFromMembers( true );
					}
					tmp.updateData();
					if(stringFilter != null && tmp instanceof LogComputationResults){						
						((LogComputationResults)tmp).setUpdateProblemsFromMembers( false );
					}
					ComputationResults compResults = new ComputationResults(); 
					compResults.updateFromComputationResults( tmp );
					tmp = compResults;
				}
			}			
			// Results without an id are skipped. The first one becomes the base and the rest are
			// merged into it.
			if(tmp != null  && tmp.getId() !=  null){
				if(logResults == null){
					logResults = tmp;
				}else{
					logResults = logResults.mergeResults( new ComputationResults[]{ tmp } );
				}
			}
		}
		if(logResults != null){
			logResults.updateData();
			logResults.setDeepStartTime( startTime );
			logResults.setDeepEndTime( endTime );
			// The over-time data is rebuilt whenever a string filter is used. It is also rebuilt
			// when the query step is coarser than the result's step while over-time data is loaded
			// and rebuilding is requested. Example: query steps 3600 and result steps 60 rebuild
			// to 3600.
			if((this.query != null && stringFilter != null) || (logResults != null && 
			        this.query.getSteps() > logResults.getSteps() && loadOverTimeData && updateResultsOverTime)){ 
				logResults.updateResultsOverTime( this.query.getSteps() );
			}
			String name = logResults.getName();
			// For example, a result named "db" with an id ending in "_STORAGE" is renamed "db
			// (Storage)".
			if(logResults.getId().endsWith( "_STORAGE" )){
			    name =  name + " (Storage)";
			}
			logResults.setName( name );
		}
		return logResults;
	}
	
	/**
	 * Example: id "x" reads baseDir/computationExecutions/xSer.gz with no filter.
	 */
	protected ComputationResults loadComputationExecutionResults(File baseDir, String computationExecutionId){
		File resultBaseDir = new File(baseDir,COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_DIR);
		String resultFileName = computationExecutionId + COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_SUFFIX;
		return ComputationResults.loadSerializedDataFromFile(resultBaseDir, resultFileName , null);
	}
	
	
	@Override
	public void stop() {		
	}

	public void updateResourceConsumptionInfo(ResourceConsumptionInfo info) {	
	}

	public ComputationResults getParentResults() {
		return parentResults;
	}

	/**
	 * Only a MultiComputationResults is accepted, because run() adds members to it and sets its
	 * steps.
	 */
	public void setParentResults(MultiComputationResults parentResults) {
		this.parentResults = parentResults;
	}

	public ReportRuntimeQuery getQuery() {
		return query;
	}

	/**
	 * run() returns without loading while no query is set.
	 */
	public void setQuery(ReportRuntimeQuery query) {
		this.query = query;
	}

	public String getLogId() {
		return logId;
	}

	/**
	 * Also switches the time zone to the log's own, when its manager and info are found; otherwise
	 * the previous zone stays. When both ids are set, the log id wins in every run path.
	 */
	public void setLogId(String logId) {
		this.logId = logId;
		LogManager logManager = LogsManager.getInstance().getLogManager(logId);
		if(logManager != null){
			LogInfo logInfo = logManager.getLogInfo();
			if(logInfo != null){
				this.timeZoneId = logInfo.getTimeZone();
			}
		}
	}

	public ComputationResults getResults() {
		return results;
	}

	/**
	 * Each result published by run() is appended to this list.
	 */
	public void setResultsList(List resultsList) {
		this.resultsList = resultsList;
	}

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Read by the run paths, where a null group means "cpu".
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

	
}
