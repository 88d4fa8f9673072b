/*
 * Reports the indexing status of the logs as a support query result. setConfiguration reads
 * default settings from XML: the log ids to check, a size limit and an indexing interval.
 * createSupportQuery puts those defaults into an IndexStatusQuery. processSupportQuery gets the
 * visible log members and keeps either the expected ids or every log that uses indexing. For each
 * kept log it reads the index information, flags stale and oversized indexes, and adds placeholder
 * rows for expected ids that were not found. It then sets a health state and echoes the query
 * settings back as result properties.
 */
package zalmerio.eye.support.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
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
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.index.IndexStatusResult;
import zalmerio.support.index.IndexStatusResultData;
import zalmerio.support.index.LogIndexInfo;

public class IndexInfoHandler extends SupportQueryHandler{
	
	
	
	
	/**
	 * XML attribute names read by setConfiguration and echoed back by createQueryData; the log ids
	 * attribute holds a comma-separated list.
	 */
	public static final String LBMS_TO_CHECK_ATT = "lbmsToCheck";
	public static final String MAX_INDEX_SIZE_BYTES_ATT = "maxSizeBytes";
	public static final String MAX_INDEX_SIZE_PERCENT_ATT = "maxSizePercent";
	public static final String INDEXING_INTERVAL_ATT = "indexingInterval";
	
	
	
	public static final String LBMS_SEP = ",";
	
	
	protected static final Logger log = Logger.getLogger(IndexInfoHandler.class);
	
	
	/**
	 * Default expected log ids; they are used when a default query runs and are passed into every
	 * query that createSupportQuery builds.
	 */
	protected HashSet lbmsToCheck = new HashSet();
	/**
	 * For the byte limit and the interval, -1 means "not configured"; processSupportQuery and
	 * createQueryData skip the check or the property when the value is -1.
	 */
	protected long maxIndexSizeBytes;
	protected float maxIndexSizePercent;
	protected long indexingInterval;
	
	
	
	
	/**
	 * Adds the configured ids to the existing set rather than replacing it, so repeated calls
	 * accumulate ids. Values are not trimmed: "a, b" gives "a" and " b".
	 */
	public  void setConfiguration(Element elem){
	
		super.setConfiguration(elem);
		
		String lbmsValue =  XMLUtil.getAttribute(elem, LBMS_TO_CHECK_ATT, null);
		if(lbmsValue != null){
			String[] lbms = lbmsValue.split(LBMS_SEP);
			for(int i = 0; i < lbms.length; i++){
				lbmsToCheck.add(lbms[i]);
			}
		}
		
		
		// Each limit falls back to -1 when its attribute is absent.
		maxIndexSizeBytes = XMLUtil.getAttribute(elem, MAX_INDEX_SIZE_BYTES_ATT, -1);
		maxIndexSizePercent = XMLUtil.getAttribute(elem, MAX_INDEX_SIZE_PERCENT_ATT, -1);
		indexingInterval = XMLUtil.getAttribute(elem, INDEXING_INTERVAL_ATT, -1);
		
	
	}
	
	
	/**
	 * processSupportQuery casts queryResult to IndexStatusResult, so that cast depends on this
	 * method having created the result first.
	 */
	protected void initResult(){
		queryResult = new IndexStatusResult();
		queryResult.setKey(key);
		queryResult.setQueryName(name);
		
		
	}
	
		
	
	
	
	public IndexInfoHandler() {
		
	}
	
	/**
	 * Builds the index status into queryResult; it needs initResult to have run and ends by
	 * recording the effective settings through createQueryData.
	 */
	public void processSupportQuery(SupportQuery query	){
		
		SiteManagment mgmt = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = mgmt.getMetaDataMgr();
		ModuleMember[] mema = null;
		
	
		WebSecurityManager securityMgr = WebSecurityManager.getInstance();
		// With security on, the member list is restricted to the user carried in the query's
		// "userSecurity" object; if the lookup throws, the error is only logged and mema stays
		// null.
		if(securityMgr.isSecurityEnabled()){
					
			try{		
				
				UserSecurity userSec = query != null ? (UserSecurity)query.getQueryObject("userSecurity") : null;
				UserContext userContext = new UserContext();
				if(userSec != null){
					userContext.setUser(userSec);
				}				
				mema = mgmt.getAllLogBrowsersIds(userContext,false,true);
			}
			catch(Exception e){
				log.error("Failed to get log browsers ids",e);
			}
		}		
		else{ 
			
			try{
				mema = mgmt.getAllLogBrowsersIds(null,false,true);
			}
			catch(Exception e){
				log.error("Failed to get log browsers ids",e);
			}
		}
		
		IndexStatusQuery indexQuery = null;
		
		if(query instanceof IndexStatusQuery)
			indexQuery = (IndexStatusQuery)query;
		
		// foundLbmIds starts as a copy of the expected ids; each matched id is removed, and
		// whatever remains is reported as missing.
		HashSet lbmIds = indexQuery != null ? indexQuery.getExpectedIndexedLogIds() :  null;
		HashSet foundLbmIds = lbmIds != null ? (HashSet)lbmIds.clone() : null;
		// Counted from the query's ids before the default substitution below, so a default query
		// still reports the query's own count.
		int numOfExpectedIndexedLogs = ( lbmIds == null ? 0 : lbmIds.size()); 
		// Without an IndexStatusQuery the size limit is 0, so every index larger than 0 bytes is
		// flagged, and the interval check is off (-1).
		long maxSizeInBytes = indexQuery != null ? indexQuery.getMaxIndexSizeBytes() :  0;
		long indexTimeInterval = indexQuery != null ? indexQuery.getIndexingInterval() : -1;
		
		boolean readInfoFromDocs = indexQuery != null ? indexQuery.isReadInfoFromDocuments() : false;
		// Caps reading from index documents: with the default cap of 1000, a site with 1500 logs
		// falls back to reading without documents. A cap of 0 or below removes the limit.
		int MAX_NUMBER_OF_LOGS_FOR_READ_INFO_FROM_DOCS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("support.index.maxNumberOfLogsForReadInfoFromDocs", 1000);
		if(MAX_NUMBER_OF_LOGS_FOR_READ_INFO_FROM_DOCS > 0){
			if(mema.length > MAX_NUMBER_OF_LOGS_FOR_READ_INFO_FROM_DOCS){
				readInfoFromDocs = false;
			}
		}
		
		// A default query uses this handler's configured ids, size limit and interval instead of
		// the query's values.
		if(query != null && query.isDefault()){
			lbmIds = lbmsToCheck;
			maxSizeInBytes = maxIndexSizeBytes;
			indexTimeInterval = indexingInterval;
		}
	
		
		IndexStatusResultData indexData = new IndexStatusResultData();
		HashMap excedingIndexSizeBytes = new HashMap();
		
		double totalNumOfLogsUsingIndex = 0.0;
		double totalIndexedLogs = 0.0;
		double lbmsNotIndexedDuringInterval = 0.0;
		double sizeExcedingIndexes = 0.0;
		
		// A null or empty id set switches to all-logs mode.
		boolean allLogs = lbmIds == null || lbmIds.size() == 0;
		
		// Sorts application names case-insensitively, so "alpha" sorts before "Beta".
		Comparator appsComparator = new Comparator(){
			public int compare(Object o1, Object o2){
				String mdName1 = (String)o1;
				String mdName2 = (String)o2;
				
				return(mdName1.toLowerCase().compareTo(mdName2.toLowerCase()));
			}
			
		};
		
		for(int i = 0; i < mema.length; i++){
			
			
			// Merge logs are never reported.
			if(mema[i].getLogType() != null && mema[i].getLogType().equals("MergeLog")){
				continue;
			}				
			
			String id = mema[i].getId();
			
			// In all-logs mode, only logs with indexing enabled are counted and reported.
			if(allLogs){
				if(!mema[i].isUseIndexing())
					continue;
				else
					totalNumOfLogsUsingIndex++;				
			}
			else{
				
				if(!lbmIds.contains(id)){
					continue;
				}
				else{
					if(foundLbmIds != null){
					foundLbmIds.remove(id);
				}
					
			   }
			}
			
			
			
			// Collects the "Log" metadata linked to this id, keeping one entry per metadata id,
			// and lists their names as the log's applications.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Log",id,true);	
			ArrayList appsList = new ArrayList();
			HashMap applications = new HashMap();
			
			if(set != null){
				Iterator iter = set.iterator();
				while(iter.hasNext()){
					MetaData meta = (MetaData)iter.next();
					if(!applications.containsKey(meta.getId())){
						applications.put(meta.getId(),meta);
						appsList.add(meta.getName());
					}
				}			
			}
			
			Collections.sort(appsList,appsComparator);
			
			
			String name = mema[i].getName();
			
			boolean useIndex = mema[i].isUseIndexing();
			IndexInformation info = DefaultIndexingHelper.getIndexInformation(id,readInfoFromDocs);
	
			
			// update status
			
			if(useIndex && info.isIndexed()) totalIndexedLogs++;
			
			// Stale when now minus getLastIndexed() exceeds the interval. For example, with an
			// interval of 3600000 and a last indexing two hours ago (7200000), the log is counted
			// as stale.
			if(indexTimeInterval != -1 ){
				if((System.currentTimeMillis()-info.getLastIndexed()) > indexTimeInterval){
					lbmsNotIndexedDuringInterval++;
				}
			}
			
			// Oversized ids are recorded in excedingIndexSizeBytes and also counted.
			if(maxSizeInBytes != -1){
				if(info.getIndexSize() > maxSizeInBytes){
					excedingIndexSizeBytes.put(id,id);
					sizeExcedingIndexes++;
				}
			}
			
			
			LogIndexInfo indexInfo = new LogIndexInfo(id,name,null, info,useIndex,true);
			indexInfo.setApplications(appsList);
								
			indexData.addLogIndexInfo(indexInfo);
			
		}
		
		IndexStatusResult indexResult = (IndexStatusResult)queryResult;
		
		// Expected ids that match no member get a row with "NA" values and exists set to false.
		if(foundLbmIds != null){
			Iterator it = foundLbmIds.iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				
				LogIndexInfo indexInfo = new LogIndexInfo(id,"NA","NA",  null,false,false);
				indexInfo.setExists(false);
				indexData.addLogIndexInfo(indexInfo);
			}
		}
		
		indexResult.setData(indexData);
		indexResult.setExpectedNumOfIndexedLogs(numOfExpectedIndexedLogs);
		indexResult.setMaxIndexSizeBytes(maxSizeInBytes);
		
		
		// unindexed, stale or oversized indexes mark the result as unhealthy
		double healthState = 0;
		
		// Logs that should be indexed minus logs that are indexed. For example, 5 expected and 3
		// indexed gives 2, which becomes 10. Otherwise any stale or oversized index also gives 10;
		// failing that, the difference (0 or below) is kept.
		if(allLogs){
			healthState = totalNumOfLogsUsingIndex - totalIndexedLogs;
		}
		else{
			healthState = lbmIds.size() - totalIndexedLogs;
		}
		
		if(healthState > 0){
			healthState = 10;
			
		}
		else{
			if(lbmsNotIndexedDuringInterval > 0 || sizeExcedingIndexes > 0 ){
				healthState = 10;				
			}
		}
		
		indexResult.setHealthState( (int)healthState);
		indexResult.setMaxIndexSizePercent(maxIndexSizePercent);
		
		// Echoes the effective settings back; createQueryData reports "All" when lbmIds is null.
		createQueryData(lbmIds,indexTimeInterval,maxSizeInBytes);
	
	}
	
	protected void createQueryData(HashSet lbmIds, long indexTimeInterval, long maxIndexSizeBytes){
		String s = "All";
		if(lbmIds != null){
			s = "";
			Iterator it = lbmIds.iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				if(s.length() > 0){
					s += ",";
				}
				s += id;
			}
		}
		queryResult.addQueryProperty("lbmsToCheck",s);
		
		if(indexTimeInterval != -1){
			queryResult.addQueryProperty("indexingInterval",String.valueOf(indexTimeInterval));
		}
		
		if(maxIndexSizeBytes != -1){
			queryResult.addQueryProperty("maxSizeBytes",String.valueOf(maxIndexSizeBytes));
		}
	}
	
	public Set getLogsToCheck() {
		return lbmsToCheck;
	}
	public void setLbmsToCheck(HashSet lbmsToCheck) {
		this.lbmsToCheck = lbmsToCheck;
	}
	public long getMaxIndexSizeBytes() {
		return maxIndexSizeBytes;
	}
	public void setMaxIndexSizeBytes(long maxIndexSizeBytes) {
		this.maxIndexSizeBytes = maxIndexSizeBytes;
	}
	public float getMaxIndexSizePercent() {
		return maxIndexSizePercent;
	}
	public void setMaxIndexSizePercent(float maxIndexSizePercent) {
		this.maxIndexSizePercent = maxIndexSizePercent;
	}
	
	
	public SupportQuery createSupportQuery(){
		return createSupportQuery(null);
	}
	
	/**
	 * Copies the configured defaults into a new query. Reading info from index documents is turned
	 * on only when queriesData maps READ_INFO_FROM_INDEX_DOCS to exactly "true". The query is kept
	 * in supportQuery as well as returned.
	 */
	public SupportQuery createSupportQuery(HashMap queriesData) {
		IndexStatusQuery query = new IndexStatusQuery();
		query.setQueryKey(key);
		query.setName(name);
		query.setExpectedIndexedLogIds(lbmsToCheck);
		query.setMaxIndexSizeBytes(maxIndexSizeBytes);
		query.setMaxIndexSizePercent(maxIndexSizePercent);
		query.setIndexingInterval(indexingInterval);
		
		if(queriesData != null){
			String readInfoFromIndexDocs = (String)queriesData.get("READ_INFO_FROM_INDEX_DOCS");
			if(readInfoFromIndexDocs != null && readInfoFromIndexDocs.equals("true")){
				query.setReadInfoFromDocuments(true);
			}
			
		}
		
		
		supportQuery = query;
		
		return supportQuery;
	}

	@Override
	protected void updateSupportData() {
				
	}

	

	
	

}
