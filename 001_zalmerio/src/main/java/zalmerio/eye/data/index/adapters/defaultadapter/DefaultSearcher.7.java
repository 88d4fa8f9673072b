package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentSearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

public class DefaultSearcher extends SearchAdapter{
	protected boolean isCancel=false;
	protected LogSearchQuery lsq;
	protected Calendar cal;
	protected boolean updateSearchErrorOnIOFailure=false;
	
	protected static final Logger log=Logger.getLogger(DefaultSearcher.class);
	

	private static final Pattern isRegExpPattern;
	
	protected static class IndexInfo{
		long indexDate;
		long indexCreated;
		long lastIndexed;
		public IndexInfo(long indexDate,long indexCreated,long lastIndexed){
			this.indexDate=indexDate;
			this.indexCreated=indexCreated;
			this.lastIndexed=lastIndexed;
		}
	}
	
	

	/**
	 * Merged logs are searched child by child. Each child is searched with a cloned query limited
	 * to its own id, and children without an index get one result spanning the whole child. Result
	 * ranges are then emitted by repeatedly taking the helper that gets the most votes from
	 * getNextHelper.
	 */
	protected LogSearchResults search(LogSearchQuery lsq,LinearBrowsingManager lbm,MultiLogBrowsingDataSource ds) {
		LogSearchResults results=new LogSearchResults();
		boolean isAscend=lsq.isAscend();
		try{
			MergeSearchHelper[] helpers=new MergeSearchHelper[ds.getLogBrowingDataSourceCount()];
			// Cancelling part way leaves later helpers null; the following loop would then fail,
			// and the exception is logged and the partial results returned.
			for(int i=0;!isCancel&&i<helpers.length;i++){
				helpers[i]=new MergeSearchHelper(ds.getLogBrowsingDataSourceAt(i),isAscend);
				LinearBrowsingManager childsLbm=helpers[i].lbm;
				
				// The query is cloned so that narrowing the lbm ids does not change the caller's
				// query, which is still used below.
				LogSearchQuery tmpLsq=(LogSearchQuery)lsq.clone();
				tmpLsq.setLbmsIds(new String[]{childsLbm.getId()});
				LogSearchResults searchResults=isIndexed(new IndexedObject(childsLbm))?search(tmpLsq,childsLbm):null;
				if(searchResults==null){
					searchResults=createLogSearchResults(lsq, helpers[i]);
				}
				
				helpers[i].setSearchResults(searchResults);
			}
			HashMap idsToHelper=new HashMap();
			for(int i=0;i<helpers.length;i++){
				helpers[i].updateData(ds, helpers);
				idsToHelper.put(helpers[i].lbds.getID(),helpers[i]);
			}
			LogSearchResult result=null;
			MultiLogBrowingDataReference startRef=null,endRef=null;
			// Each pass emits one range from the current combined bounds to the chosen helper's
			// reference, then moves that helper forward. The loop ends when no helper has a
			// reference left or the search is cancelled.
			while(!isCancel){	
				for(int i=0;i<helpers.length;i++){
					helpers[i].updateRef();
				}
				if(isAscend){
					startRef=createMultiRef(helpers,true);	
				}else{
					endRef=createMultiRef(helpers,false);
				}
				// Must run after updateRef and createMultiRef, because getNextHelper narrows
				// helper bounds that the next pass reads.
				int position=getNextHelper(helpers,isAscend);
				if(position<0) break;
				if(isAscend){
					endRef=helpers[position].mdf;
					endRef= updateMultiRef(endRef,idsToHelper,true);
				}else{
					startRef=helpers[position].mdf;
					startRef=updateMultiRef(startRef,idsToHelper,false);
				}
				helpers[position].nextPosition();
				helpers[position].updateData(ds, helpers);
				result=new LogSearchResult(startRef,endRef);
				results.add(result);
			}
			
			LogSearchInfo info=createLogSearchInfo(lsq,lbm,helpers);
			results.addLogsSearchInfo(info);
		}catch(Exception e){
			log.error("Failed to search on merge log",e);
		}
		return results;
	}
	
	/**
	 * Fallback for a child without an index: the whole child from start to end counts as one
	 * match. Note that it moves the child's data source cursor to its end.
	 */
	protected  LogSearchResults createLogSearchResults(LogSearchQuery lsq, MergeSearchHelper helper) throws Exception {
		LogSearchResults results=new LogSearchResults();
		helper.lbds.goStart();
		DataReference startRef=helper.lbds.getRef();
		helper.lbds.goEnd();
		DataReference endRef=helper.lbds.getRef();
		LogSearchResult result=new LogSearchResult(startRef,endRef);
		results.add(result);
		if(lsq.isUpdateSearchBlock()||lsq.isKeepDocScoresList()){
			LogSearchInfo info=new LogSearchInfo(helper.lbds.getID());
			results.addLogsSearchInfo(info);
		}
		return results;
	}

	protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq,	LinearBrowsingManager lbm, MergeSearchHelper[] helpers) {
		LogSearchInfo result=new LogSearchInfo(lbm.getId());
		if(lsq.isUpdateSearchBlock()){
			MultiDataReference[] maxRefs=new MultiDataReference[]{
					createMultiRef(helpers,true,true)
					,createMultiRef(helpers,false,true)};
			// maxRefs is never null here; slot 0 holds the combined start refs and slot 1 the
			// combined end refs taken from each child's search info.
			if(maxRefs!=null) result.setEndRefs(maxRefs);
		}
		return result;
	}

	// Picks the helper whose current reference is not past the bounds of the most other helpers
	protected int getNextHelper(MergeSearchHelper[] helpers,boolean isAscend) {
		int result=-1;
		int maxNotBigger=0;
		HashMap resultMap=null;
		for(int i=0;i<helpers.length;i++){
			if(helpers[i].mdf==null) continue;
			HashMap map=new HashMap();
			for(int j=0;j<helpers[i].mdf.getIDsCount();j++){
				map.put(helpers[i].mdf.getIDAt(j),helpers[i].mdf.getDataReferenceAt(j));
			}
			int notBigger=0;
			// A helper counts itself as not bigger. A helper missing from the reference counts
			// only when it has no bound of its own either.
			for(int j=0;j<helpers.length;j++){
				if(i==j){
					notBigger++;
					continue;
				}
				DataReference df=(DataReference)map.get(helpers[j].lbds.getID());
				DataReference helperDf=isAscend?helpers[j].getEndDF():helpers[j].getStartDF();
				if(df==null){
					if(helperDf==null) notBigger++;
				}else{
					if(isAscend){
						// A null bound compares as -1, so a reference into a helper with no end
						// bound always counts as not past it.
						int compare=helperDf==null?-1:helpers[j].lbds.getDataRefComparator().compare(df,helperDf);
						if(compare<=0) notBigger++;
					}else{
						int compare=helperDf==null?-1:helpers[j].lbds.getDataRefComparator().compare(helperDf,df);
						if(compare<=0) notBigger++;
					}
				}
			}
			// Strict greater-than keeps the lowest index among ties. With no helper holding a
			// reference the result stays -1, and that ends the merge loop.
			if(notBigger>maxNotBigger){
				result=i;
				maxNotBigger=notBigger;
				resultMap=map;
			}
		}
		
		// After choosing a helper, the other helpers' bounds are narrowed to the chosen
		// reference's position in their log. Ascending moves startRef forward and descending moves
		// endRef back, so later picks never go behind what was already emitted.
		if(result>=0&&resultMap!=null){
			for(int j=0;j<helpers.length;j++){
				if(result==j) continue;
				DataReference df=(DataReference)resultMap.get(helpers[j].lbds.getID());
				if(isAscend){
					if(helpers[j].startRef!=null&&helpers[j].lbds.getDataRefComparator().compare(df,helpers[j].startRef)>0){
						helpers[j].startRef=(DataReference)resultMap.get(helpers[j].lbds.getID());
					}
				}else{
					if(helpers[j].endRef!=null&&helpers[j].lbds.getDataRefComparator().compare(df,helpers[j].endRef)<0){
						helpers[j].endRef=(DataReference)resultMap.get(helpers[j].lbds.getID());
					}
				}
			}
		}
		return result;
	}
	

	protected MultiLogBrowingDataReference updateMultiRef(MultiLogBrowingDataReference mdf, HashMap idsToHelper,
			boolean isAscend) {
		MultiLogBrowingDataReference ref=new MultiLogBrowingDataReference();
		for(int i=0;i<mdf.getIDsCount();i++){
			MergeSearchHelper helper=(MergeSearchHelper)idsToHelper.get(mdf.getIDAt(i));
			if(helper==null){
				continue;
			}
			// When the helper has a bound for this direction, the reference's own position is used
			// but clamped to the helper's start (ascending) or end (descending). Without a bound,
			// the helper's opposite bound is used.
			DataReference df=isAscend?helper.getEndDF():helper.getStartDF();
			if(df!=null){
				df=mdf.getDataReferenceAt(i);
				if(df!=null){
					if(isAscend){
						if(helper.lbds.getDataRefComparator().compare(df,helper.getStartDF())<0){
							df=helper.getStartDF();
						}
					}else{
						if(helper.lbds.getDataRefComparator().compare(df,helper.getEndDF())>0){
							df=helper.getEndDF();
						}
					}
				}
			}else{
				df=isAscend?helper.getStartDF():helper.getEndDF();
			}
			if(df!=null){
				ref.addDataReference(df);
				ref.addID(helper.lbds.getID());
			}
		}
		// -1 leaves no entry selected in the combined reference.
		ref.setSelectedIndex(-1);
		return ref;
	}

	protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper[] helpers,boolean start) {
		return createMultiRef(helpers, start, false);
	}
	
	protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper[] helpers,boolean start,boolean isInfo) {
		MultiLogBrowingDataReference ref=new MultiLogBrowingDataReference();
		for(int i=0;i<helpers.length;i++){
			DataReference df=null;
			if(isInfo){
				LogSearchInfo info=helpers[i].results.getLogSearchInfo(helpers[i].lbds.getID());
				if(info!=null&&info.getEndRefs()!=null){
					// End refs are read as [start, end], matching the order createLogSearchInfo
					// writes them in.
					df=start?info.getEndRefs()[0]:info.getEndRefs()[1];
				}
			}else{
				df=start?helpers[i].getStartDF():helpers[i].getEndDF();
			}
			if(df!=null){
				ref.addDataReference(df);
				ref.addID(helpers[i].lbds.getID());
			}
		}
		ref.setStartOfRecordDataReference(true);
		ref.setSelectedIndex(-1);
		ref.setDataRefsCorrolated(false);
		return ref;
	}

	protected LinearBrowsingManager createLbm(SearchQuery searchQuery,String lbmId) {
		return createLbm(searchQuery,lbmId,false);
	}
	
	protected LinearBrowsingManager createLbm(SearchQuery searchQuery,String lbmId,boolean loadDataSource) {
		LinearBrowsingManager result=null;
		try{
			result=SiteManagment.getInstance().getLogBrowserManager(lbmId,false,false,true);
		}catch(Exception e){
			log.error("Failed to create linear browing manager "+lbmId,e);
		}
		return result;
	}

	@Override
	public String updateAllWordsSearchTerm(String searchTerm) {
		StringBuffer sb=new StringBuffer();
		StringTokenizer st=new StringTokenizer(searchTerm," ");
		while(st.hasMoreTokens()){
			// Every space-separated word gets a leading '+', so each word becomes required. For
			// example "a b" becomes "+a +b"; an empty input gives an empty string.
			sb.append((sb.length()==0?"":" ")+"+"+st.nextToken());
		}
		return sb.toString();
	}

	@Override
	public SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection termsCol) {
		SearchTermsCollection result=SearchTermsCoverter.convertSearchTerm(termsCol,4);
		return result;
	}

	@Override
	public SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm) {
		SearchTerm result=null;
		try{
			result=SearchTermConverter.convertSearchTerm(searchTerm,4);
		}catch(Exception e){
			// On failure the error is logged and null is returned, so callers must handle a null
			// term.
			log.error("Failed to convert term "+searchTerm);
		}
		return result;
	}


	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm,ProxyLinearDataSource ds) {
		ProxyDataBuilder builder=(ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
		// A disabled proxy builder gives null rather than empty results.
		if(!builder.isEnabled()) return null;
		ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
				builder.getComMgr(), builder.getRemoteLogId());
		// This changes the caller's query in place to target the remote log id.
		lsq.setLbmsIds(new String[] { builder.getRemoteLogId() });
		LogSearchResults logSearchResults = (LogSearchResults) searcher
				.search(lsq);
		replaceLbmIdInRemoteLogSearchResults(logSearchResults,
				builder.getRemoteLogId(), lbm.getId(), lbm.getName());
		return logSearchResults;
	}
	
	protected void replaceLbmIdInRemoteLogSearchResults(
			LogSearchResults logSearchResults, String remoteLbmId, String lbmId,
			String lbmName) {
		if (logSearchResults == null || lbmId == null || remoteLbmId == null) {
			return;
		}
		List list=logSearchResults.getAllResults();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				LogSearchResult lsr=(LogSearchResult)list.get(i);
				replaceLbmIdInRemoteLogSearchResults(lsr, remoteLbmId, lbmId, lbmName);
			}
		}
	}
	
	protected void replaceLbmIdInRemoteLogSearchResults(	LogSearchResult logSearchResult, String remoteLbmId, String lbmId,	String lbmName) {
		String resultId = logSearchResult.getLogId();
		// Remote results carry the remote log's id; they are renamed to the local manager's id and
		// name, and nested over-time results are renamed recursively.
		if (resultId != null && resultId.equals(remoteLbmId)) {
			logSearchResult.setLogId(lbmId);
			logSearchResult.setLogName(lbmName);
		}
		LogSearchResult[] overTimeResults=logSearchResult.getResultsOverTime();
		if(overTimeResults!=null){
			for(int i=0;i<overTimeResults.length;i++){
				replaceLbmIdInRemoteLogSearchResults(overTimeResults[i], remoteLbmId, lbmId, lbmName);
			}
		}
	}
	
	static class ResultWrapper{
		final static int OK=1;
		final static int FAILED=2;
		final static int TOO_MANY_CLAUSES=3;
		final static int QUERY_NOT_SUPPORTED=4;
		final static int CANCELED=5;
		final static int CONTINUE=6;
		int status;
		Set results;
		DocScores docScores;
		SearchState searchState;
		ResultWrapper(){
		}
		ResultWrapper(int status,Set results){
			this.status=status;
			this.results=results;
		}
		ResultWrapper(int status,Set results,DocScores docScores,SearchState searchState){
			this.status=status;
			this.results=results;
			this.docScores=docScores;
			this.searchState=searchState;
		}
	}
	
	static class AverageScore{
		LogSearchResult result;
		float currentScore;
		int counter;
		HashMap dataSourceResults;
		float frequency;
		AverageScore(LogSearchResult _result,float _currentScore,int _counter,HashMap _dataSourceResults,float _frequency){
			currentScore=_currentScore;
			counter=_counter;
			result=_result;
			dataSourceResults=_dataSourceResults;
			frequency=_frequency;
		}
	}

	public static boolean isRegExp(SearchTerm searchTerm){
		if(searchTerm==null) return false;
		// Term type 2 always counts as a regular expression. Types 3 and 4 count only if the term
		// matches isRegExpPattern, and any other type never does.
		if(searchTerm.getTermType()==2) return true;
		if(searchTerm.getTermType()!=3&&searchTerm.getTermType()!=4) return false;
		Matcher m=isRegExpPattern.matcher(searchTerm.getTerm());
		return m.find();
	}
	
	public static boolean isReformattingRequired(SearchTerm searchTerm){
		SearchTerm luceneSearchTerm=SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermToSearcher(searchTerm);
		String searchString=SearchTermConverter.getFormattedTerm(luceneSearchTerm);
		// A leading wildcard always needs reformatting, whether or not the term contains a space.
		if(searchString.startsWith("*")||searchString.startsWith("?")){
			if(searchString.indexOf(" ")==-1) return true; else return true;
		}
		
		if(luceneSearchTerm.getStringType()==2) return true;
		return false;
	}
	

	protected DefaultHitCollector getDefaultHitCollector(final Set resultSet,IndexSearcherWrapper searcher,IndexInfo indexInfo,LinearBrowsingManager lbm,boolean searchEngineSearch,LinearDataSource ds,int searchTermType,	String searchString,final boolean isNot){
		// Only multi-segment searchers get a collector; any other searcher yields null.
		if(searcher instanceof MultiSegmentIndexSearcher){
			MultiSegmentDefaultHitCollector multiSegmentDefaultHitCollector=new MultiSegmentDefaultHitCollector(resultSet,(MultiSegmentIndexSearcher)searcher,indexInfo,lbm,searchEngineSearch,ds,searchTermType,searchString,isNot);
			if(lsq!=null){
				HashMap<String,SearchState> searchStates=lsq.getSearchStates();
				if(searchStates!=null){
					SearchState searchState=searchStates.get(lbm.getId());
					if(searchState instanceof MultiSegmentSearchState){
						MultiSegmentSearchState multiSegmentSearchState=(MultiSegmentSearchState)searchState;
						HashSet<String> segmentsToUse=multiSegmentSearchState.getNonCompletedSegments();
						// Restricts collection to segments that the earlier state left unfinished.
						// A null or empty set leaves all segments in use.
						if(segmentsToUse!=null&&segmentsToUse.size()>0){
							multiSegmentDefaultHitCollector.setSegmentsToUse(segmentsToUse);
						}
					}
				}
			}
			multiSegmentDefaultHitCollector.setUpdateErrorOnIOFailure(updateSearchErrorOnIOFailure);
			return multiSegmentDefaultHitCollector;
		}
		return null;
	}
	

	
	protected void mergeResultsOverTime(List<LogSearchResult> resultsOverTime, Collection<LogSearchResult> resultsOverTimeToMerge,long step){
		// A null target list means nothing is merged and the incoming results are dropped.
		if(resultsOverTime!=null){
			StoreDataSourceComparator dsComp=StoreDataSourceComparator.DEFAULT_COMP;
			if(resultsOverTimeToMerge!=null&&resultsOverTimeToMerge.size()>0){
				Iterator<LogSearchResult> it=resultsOverTimeToMerge.iterator();
				// Iterates by count with a separate iterator; this relies on the collection not
				// changing size during the loop.
				for(int i=0;i<resultsOverTimeToMerge.size();i++){
					LogSearchResult logSearchResult=it.next();
					long logSearchResultStartTime=logSearchResult.getStartTime();
					long logSearchResultStartTimeByStep=DateUtil.getStartTimeByStep(logSearchResultStartTime,step,cal);
					boolean logSearchResultMerged=false;
					for(int j=0;j<resultsOverTime.size();j++){
						LogSearchResult currLogSearchResult=resultsOverTime.get(j);
						long currLogSearchResultStartTime=currLogSearchResult.getStartTime();
						long currLogSearchResultStartTimeByStep=DateUtil.getStartTimeByStep(currLogSearchResultStartTime,step,cal);
						if(logSearchResultStartTimeByStep<currLogSearchResultStartTimeByStep){
							// Results to merge are assumed sorted by bucket; one whose bucket
							// start is earlier than an existing entry is inserted in front of it,
							// so the list stays in ascending bucket order.
							resultsOverTime.add(j,logSearchResult);
							logSearchResultMerged=true;
							break;
						}else if(logSearchResultStartTimeByStep==currLogSearchResultStartTimeByStep){
							currLogSearchResult.mergeLogSearchResult(logSearchResult,dsComp);
							logSearchResultMerged=true;
							break;
						}
					}
					// Bucket later than every existing entry, or the target list is empty, so the
					// result is appended at the end.
					if(!logSearchResultMerged){
						resultsOverTime.add(logSearchResult);
					}
				}
			}
		}
	}
}
