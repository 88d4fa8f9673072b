package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Performs the search.
 * 
 */
public class DefaultSearcher extends SearchAdapter {

    
    protected VersionFileNamesMapper fileNamesMapper;
    
    protected LinearMultiDataSourceManager lmdsm;
    protected boolean isDataSourceNeedUpdateChecked    = false;
    protected LogSearchQuery   lsq;
    
    protected long dataSteps = -1;
    
    protected Calendar cal;
    
    protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
    
    public static final boolean USE_ACUTAL_LBM_PATH = 
        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useActualLbmPath", false);
    
    
    
    static class AverageScore {
        LogSearchResult result;
        float currentScore;
        int counter;
        HashMap dataSourceResults;
        float frequency;
        
        AverageScore(LogSearchResult _result, float _currentScore, int _counter, HashMap _dataSourceResults, float _frequency) {
            currentScore  = _currentScore;
            counter       = _counter;
            result        = _result;
            dataSourceResults = _dataSourceResults;
            frequency     = _frequency;
        }
        
    }
    
    
    
    
    
    /**
     * Groups results by log name. The hit is a running average: scores 4 then 2 give (4*1+2)/2 =
     * 3. Frequencies are summed, and the last result per source name is kept as a data source
     * entry.
     */
    private List quickMergeLogSearchResults(List list) {
        Iterator it = list.iterator();
        Map map = new HashMap();
        LogSearchResult result = null;
        while (it.hasNext()) {
            result = (LogSearchResult)it.next();
            String sourceName = result.getSourceName();
            String logId      = result.getLogId();
            String logName    = result.getLogName();
            
            AverageScore averageScore = (AverageScore) map.get(logName.intern());
            if (averageScore == null) {
                HashMap dsResultsMap = new HashMap();
                dsResultsMap.put(sourceName,result);
                LogSearchResult r = new LogSearchResult(sourceName, result.getStartRef(), result.getEndRef(), logId, logName);
                r.setIndexingDate(result.getIndexingDate());
                averageScore = new AverageScore(r, result.getHit(), 1,dsResultsMap, result.getSearchTermFrequency());
            } else {
                averageScore.currentScore = (averageScore.currentScore * averageScore.counter +  result.getHit()) / (averageScore.counter + 1);
                averageScore.counter++;
                // Updating the dsResults
                averageScore.dataSourceResults.put(sourceName, result);
                if (result.getSearchTermFrequency() <= 0) {
                }
                averageScore.frequency += result.getSearchTermFrequency();
            }
            map.put(logName.intern(), averageScore);            
        }
        
        it = map.values().iterator();
        List resultList = new ArrayList();
        while(it.hasNext()) {
            AverageScore as = (AverageScore)it.next();
            Collection dsResults = as.dataSourceResults.values();
            LogSearchResult[] allResults = (LogSearchResult[])dsResults.toArray(new LogSearchResult[dsResults.size()]);
            as.result.setDataSources(allResults);
            as.result.setHit(as.currentScore);
            
            resultList.add(as.result);
        }
        
        return resultList;
    }
    
    


    /**
     * Collapses every result into a single LogSearchResult that holds each input as an over-time
     * entry. Identity fields come from the first entry after sorting or the over-time merge. An
     * empty list yields a list holding null.
     */
    private List mergeLogSearchResults(List list) {
        List resultList = new ArrayList();
        boolean sort = true;
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        
        // The over-time merge already orders the list, so sorting is skipped after it.
        if (queryStartTime == -1 && queryEndTime == -1 && lsq.isGetOverTimeResults()) {
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
            sort = false;
        } else if (queryStartTime > 0 && lsq.isComplex() && !lsq.isIndexSummary() && DefaultSearcherHelper.mergeStepInComplex() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.mergeLogSearchResults.merge.mergeOverTimes", true)) {
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
            sort = false;
        }
        
        if (sort) {
            Collections.sort(list,logSearchResultComparator);
        }
        LogSearchResult result = null;
        LogSearchResult tmp = null;
        for (int i = 0; i < list.size(); i++) {
            tmp = (LogSearchResult)list.get(i);
            if (result == null) {
                result = new LogSearchResult();
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());
                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());
                result.setSegmentId(tmp.getSegmentId());
            }
            result.addLogSearchResultOverTime(tmp);
        }
        resultList.add(result);
        return  resultList;
    }
    
    protected UID getUidFromString(String uid) {
        if (uid == null) {
            return null;
        }
        int firstSepIndex = uid.indexOf("@");
        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
        if (secondSepIndex == -1) {
            secondSepIndex = uid.length();
        }
        String fileName = uid.substring(0, firstSepIndex);
        String refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
        int fileNameVersion = 0;
        
        if (secondSepIndex < uid.length()) {
            String versionStr = uid.substring(secondSepIndex + 1);
            fileNameVersion = Integer.parseInt(versionStr);
            
            VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
            if (fileNamesMapper != null) {
                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
            }
        }
        
        return new UID(fileName, refKey, fileNameVersion);        
    }

    
    static class UID {
        String fileName;
        String refKey;
        UID(String fileName, String refKey, int version) { 
            this.fileName = fileName;
            this.refKey = refKey;
        }
    }

    
    public LogSearchResult createLogSearchResult(Document doc, DocScore docScore, long indexDate, 
            HashMap dsNamesMap, HashMap resultsOverTime, LinearBrowsingManager lbm, boolean searchEngineSearch, 
            LinearDataSource lds, int searchTermType, long[] lastWindow, String segmentId, LogSearchResult lastResult, List<DocScore> docScoresList, 
            TimeZone storedTimeZone, TimeZone lbmTimeZone) {
        float score = docScore.getScore();
        long frequency = docScore.getFrequency();
        long startTimeByStep = -1;
        long endTimeByStep = -1;
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        
        String path        = doc.get("path");
        String fileName    = doc.get("fileName");
        String startRefKey = doc.get("startRefKey");
        String endRefKey   = doc.get("lastRefKey");
        String length      = doc.get("length");
        String startTimeStr= doc.get("startTimeLong");
        String stepsStr=doc.get("steps");
        // An empty or missing steps field falls back to 300000 ms.
        if(stepsStr==null || stepsStr.length()==0){
            stepsStr="300000";
        }
        
        long startTimeLong = docScore.getStartTime();

        // A query step of -1 means no fixed step. In that case a stored start of "-1" is read as
        // time 0. Otherwise the searcher's dataSteps replaces the query step unless this is a
        // global cache search.
        long steps = lsq.getSteps();
        if (steps == -1) {
            if (startTimeStr != null && startTimeStr.equals("-1")) {
                startTimeLong = 0;
            }
        } else {
            if (!lsq.isGlobalCacheSearch()) {
                steps = dataSteps;
            }
        }
        
        // The indexed start time is used only when docScore had none. It is shifted from the
        // stored time zone into the log's time zone, and a value that fails to parse leaves -1.
        if (startTimeLong == -1 && startTimeStr != null && !startTimeStr.equals("-1") && startTimeStr.length() > 0) {
            try {
                startTimeLong = Long.parseLong(startTimeStr);
                //Add timezone info
                startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
            } catch (Exception e) {
            }
        }
        // calc the Start Time If needed (not defined in the index) and NOT General Search
        
        if (searchEngineSearch || lsq.getSearchMode() == 1) {
        	if (lsq.isGetOverTimeResults()) {
	            // Check if it's in Last Block
	            if (startTimeLong >= lastWindow[0] && startTimeLong < lastWindow[1]) {
	                startTimeByStep = lastWindow[0];
	                endTimeByStep =  lastWindow[1];
	            } else {
	                
	                if (queryStartTime == -1 && queryEndTime == -1) {
	                    
	                    if (steps == -1) {
	                        if (stepsStr != null && !stepsStr.equals("-1") && stepsStr.length() > 0) {
	                            try {
	                                steps = Long.parseLong(stepsStr);                  
	                            } catch (Exception e) {
	                            }
	                        }
	                    }
	                    
	                    if (steps != -1) {
	                        startTimeByStep = DateUtil.getStartTimeByStep(startTimeLong, steps, cal);
	                        endTimeByStep = startTimeByStep + steps;
	                    }
	                  
	                } else {
	                    
	                    if (steps == -1) {
	                        steps = DateUtil.getSteps(queryStartTime,queryEndTime);                        
	                        // Spans over 1209600000 ms use calendar-month buckets instead of
	                        // fixed-length steps. The month count is steps / 2592000000 with
	                        // truncation, so a span of 2.5 such units gives monthsToAdd 2.
	                        if (steps > 1209600000L) {
	                            // use monthly summery result 
	                            startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal);
	                            int monthsToAdd = (int)(steps / 2592000000L); // number of months
	                            long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
	                            // Walk forward month block by month block until the next block
	                            // would start after this document's time. startTimeByStep then
	                            // holds the block that contains the document.
	                            while (nextStartTime < startTimeLong) {
	                                startTimeByStep = nextStartTime;                                         
	                                nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
	                            }
	                            // The real step becomes the length of the chosen month block, so
	                            // the bucket end follows month lengths rather than a fixed
	                            // millisecond count.
	                            steps = nextStartTime - startTimeByStep;
	                        } else {
	                            startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal);
	                        }
	                    } else {                             
	                        startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal);                        
	                    }
	                    endTimeByStep = startTimeByStep + steps;
	                    // Bucket boundaries computed from the step can fall before queryStartTime,
	                    // so they are clamped here.
	                    if (startTimeByStep < queryStartTime) {
	                        startTimeByStep = queryStartTime;
	                    }
	                    if (endTimeByStep > queryEndTime) {
	                        // Clamp the bucket to the query window so the first and last buckets
	                        // never reach outside the requested range, even when step alignment
	                        // puts them there.
	                        endTimeByStep = queryEndTime;
	                    }
	                    
	                }
	                
	                // set current block
	                lastWindow[0] = startTimeByStep; 
	                lastWindow[1] = endTimeByStep;
	            }
        	}            
        }
        
        VersionFileNamesMapper fileNamesMapper = null;
        // A file name version maps an old indexed name to its name in the latest indexing version.
        // A parse failure is logged and the name is left as it was.
        String fileNameVersionStr = doc.get("fileNameVersion");
        if (fileNameVersionStr != null && fileNameVersionStr.length() > 0) {
	        try {
	            int fileNameVersion = Integer.parseInt(fileNameVersionStr);
	            fileNamesMapper = getFileNamesMapper();
	            if (fileNamesMapper != null) {
	                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
	            }
	        } catch (Exception e) {
	            log.error("Failed to parse file name version", e);
	        }
        }
        
        DataReference endRef = null;
        DataReference ref = null;
        if (lds instanceof MultiFilesDataSource) {
        	MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
    		// dsNamesMap caches how each indexed file name resolves. A file that was found maps to
    		// its current name, and a missing file maps to DOES_NOT_EXIST_STR so later hits return
    		// null without checking the disk again.
    		String currentDsFileName = (String)dsNamesMap.get(fileName);

            if(currentDsFileName == null){

        		// Sources that are SSH based, dynamic or forced to check meta data are resolved
        		// through the stored .meta file rather than the indexed path.
        		if(mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile()|| mfds.isForceMetaDataCheck()){
        			
        			//Checking if MetaData file exists
            		
            		if(fileNamesMapper == null){
                        fileNamesMapper = getFileNamesMapper();
                    }

                    if (fileNamesMapper != null) {
                        File directory = fileNamesMapper.getMetaDataDir();
                        // Try the file name with special characters replaced first, then the raw
                        // name.
                        File file = new File(directory,ZalmerioUtil.replaceSpecialCharecters(fileName)+".meta");
                        boolean exists = file.exists();
                        if(!exists){
                        	file = new File(directory,fileName+".meta");
                        	exists = file.exists();
                        }
                        if(exists){
                            FileDataSourceMetaData meta =(FileDataSourceMetaData) MetaDataReader.readMetaData(file);
                            // The data source update below runs at most once per searcher, guarded
                            // by isDataSourceNeedUpdateChecked. It refreshes lmdsm before the meta
                            // data is matched.
                            if(meta == null) return null;
                            updateDataSourceIfNeeded(mfds, searchTermType);
                            DataSource ds = getDataSource(meta);
                            if(ds!=null){
                                if(ds instanceof FileDataSource)
                                {
                                    currentDsFileName = ((FileDataSource) ds).getFile().getName();
                                    dsNamesMap.put(fileName, currentDsFileName);
                                }
                            }else{
                                // With no matching data source, the file name stored in the meta
                                // data is used, so the file can still be opened when allowNullDs
                                // permits it.
                                if (!allowNullDs(searchEngineSearch, lds)) {
                                    return null;
                                }
                                currentDsFileName = meta.getFileName();//this is a must, because we need to know how to open the file 
                                dsNamesMap.put(fileName, currentDsFileName);
                            }
                        }
                    }                    
        		}
        		else {
        			File f = null;
        			if(path != null && path.length() > 0) {
        				f = new File(path);
        				if(f.exists()) {
        					currentDsFileName = fileName;
    						dsNamesMap.put(fileName, currentDsFileName);
        				}
        				else {
        					//what if the file was synced from log location and it moved or was renamed from path??? try look for it
        					if (!USE_ACUTAL_LBM_PATH) {
                                currentDsFileName = DOES_NOT_EXIST_STR;
                                dsNamesMap.put(fileName, currentDsFileName);
                                return null;
        					} else {
        					    ArrayList locations = LogAdminHelper.getLogLocations(lds);
        					    if(locations != null) {
        					        String fn = fileName;
        					        int ind = -1;
        					        // Drop anything from "?" onward, so only the plain name is
        					        // looked up in each location directory.
        					        if((ind = fn.indexOf("?")) != -1) {
        					            fn = fn.substring(0,ind);
        					        }
        					        
        					        boolean exists = false;
        					        for(int i = 0; i < locations.size(); i++) {
        					            MultiFileLocationInfo location = (MultiFileLocationInfo)locations.get(i);
        					            if(location != null) {
        					                File dir = location.getDir();
        					                f = new File(dir,fn);
        					                if(f.exists()) {
        					                    currentDsFileName = fileName;
        					                    dsNamesMap.put(fileName, currentDsFileName);
        					                    exists = true;
        					                }
        					            }
        					        }
        					        if(!exists) {
                                        currentDsFileName = DOES_NOT_EXIST_STR;
                                        dsNamesMap.put(fileName, currentDsFileName);
                                        return null;
        					        }
        					    }
        					}
        				}
        			}
        			else {
        				currentDsFileName = DOES_NOT_EXIST_STR;
        				dsNamesMap.put(fileName, currentDsFileName);
        				return null;
        			}
        		}
            }
            else{
            	if(currentDsFileName.equals(DOES_NOT_EXIST_STR)) return null;
            }
            fileName = currentDsFileName;
            
            ref = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, -1);
            
            if (endRefKey != null && !endRefKey.equals("")) {            	
            	endRef = MultiFilesDataReference.createFileDataReference(endRefKey, fileName, -1);
            } else { 
            	// With no stored end key, the end reference is built from the start key plus the
            	// stored length. The length must then be a parseable int, or NumberFormatException
            	// is thrown.
            	endRef = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, Integer.parseInt(length));
            }
        } else if (lds instanceof WinEventDataSource) {
            ref = WinEventDataReference.createWinEventDataReference(startRefKey, -1);
            if (endRefKey != null && !endRefKey.equals("")) {            
                endRef = WinEventDataReference.createWinEventDataReference(endRefKey, -1);
            } else { 
                endRef = WinEventDataReference.createWinEventDataReference(startRefKey, Integer.parseInt(length));
            }   
        } else if(lds instanceof OnlineDBDataSource) {
           ref = OnlineDBDataReference.createOnlineDbDataReference(startRefKey);
           
           // The end key is read from the document a second time.
           if(endRefKey == null || endRefKey.length() == 0) {
               endRefKey = doc.get("lastRefKey");
           }
           
           if (endRefKey != null && !endRefKey.equals("")) {            
               endRef = OnlineDBDataReference.createOnlineDbDataReference(endRefKey);
           } else {
               endRef = null;
           }
        } else {
            // For other source types the references are also stored on docScore.
            ref = DataReference.createInstanceFromKey(startRefKey);
            docScore.setStartRef(ref);
            if (endRefKey != null && endRefKey.length() > 0) {
                endRef = DataReference.createInstanceFromKey(endRefKey);
                docScore.setEndRef(endRef);
            }
        }

        
        
        LogSearchResult result = null;
        if(ref!=null){
            if (endRef != null) {
            	result = new LogSearchResult(ref, endRef);
            } else {
            	result = new LogSearchResult(ref);
            }
                        
            result.setHit(score);
            result.setSourceName(fileName);
            result.setLogName(lbm.getName());
            result.setLogId(lbm.getId());
            result.setIndexingDate(indexDate);
            result.setStartTimeOfBlockLong(startTimeLong);
            result.setSearchTermFrequency(frequency);
            result.setSteps(steps);
            result.setStartTime(startTimeByStep);
            result.setEndTime(endTimeByStep);
            result.setSegmentId(segmentId);

            // Doc scores are merged only when this hit starts at or before where the last result
            // ended. That makes the two documents contiguous in the data, and only then is the
            // doc-id adjacency check done.
            boolean canMergeDocScores = false;
            if(mergeDocScores){
                if (lastResult != null) {
                    if(lds!=null){
                        Comparator dsComp = lds.getDataRefComparator();
                        // The comparator belongs to the data source, so a start ref that is less
                        // than or equal to the previous end ref counts as overlapping or touching.
                        if(dsComp.compare(ref, lastResult.getEndRef()) <= 0){
                            canMergeDocScores = true;
                        }
                    }
                    else{
                        if(fileName != null && fileName.equals(lastResult.getSourceName())){
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if(lastResultEndRef instanceof FileDataReference){
                                FileDataReference lastResultEndFileRef = (FileDataReference) lastResultEndRef;
                                FileDataReference currResultStartFileRef = (FileDataReference) ref; 
                                if(FileDataSource.FileDataSourceComparator.compare(currResultStartFileRef, lastResultEndFileRef)==0){
                                    //Points to the same reference
                                    canMergeDocScores = true;
                                }
                            }
                        }
                        else{
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof StoreFileDataReference) {
                                String lastResultEndRefKey = lastResultEndRef!=null ? lastResultEndRef.getKey() : null;
                                if (lastResultEndRefKey != null) {
                                    String refKey = ref.getKey();
                                    if (lastResultEndRefKey.equals(refKey)) {
                                        canMergeDocScores = true;
                                    }
                                }
                            }    
                        }
                    }
                }
                udpateDocScoresList(docScore, docScoresList, canMergeDocScores);                
            }            
            // Only results with a positive bucket start go into resultsOverTime. Two exceptions:
            // an over-time search with no fixed step, and a log whose record mask has no date
            // column.
            boolean addResult = startTimeByStep > 0 || (lsq.getSteps()==-1 && lsq.isGetOverTimeResults());
            if (!addResult && lsq.isGetOverTimeResults()) {
            	addResult = lbm.getRecordMask()==null?false:lbm.getRecordMask().getDateColumnIndex()==-1;
            }
            if (addResult) {
            	// Results are keyed by the decimal string of the bucket start. A second hit in the
            	// same bucket is merged into the stored result, which then takes the newer end
            	// reference and is returned in its place.
            	LogSearchResult r = (LogSearchResult) resultsOverTime.get(String.valueOf(startTimeByStep));
            	if (r != null) {
            		r.mergeLogSearchResult(result);
            		r.setEndRef(result.getEndRef());
            		result = r;
            	} 
                resultsOverTime.put(String.valueOf(startTimeByStep), result);    
            }
        }
        
        return result;
    }
    
    /**
     * Extends the last entry when merging is allowed and the new doc id is exactly one past its
     * last id. For example, last to-id 41 with current id 42 merges, and 43 starts a new entry. A
     * single DocScore is replaced by a DocScoreRange that spans both.
     */
    protected void udpateDocScoresList(DocScore currDocScore, List<DocScore> docScoresList, boolean canMerge){
        int index = docScoresList.size()-1;
        if(index>=0){
            DocScore lastDocScore = docScoresList.get(index);
            if( !canMerge || (lastDocScore.getToDocId()!=currDocScore.getDocId()-1) ){
                docScoresList.add(currDocScore);
            }
            else{
                if(lastDocScore instanceof DocScoreRange){
                    DocScoreRange docScoreRangeRef = (DocScoreRange)lastDocScore;
                    docScoreRangeRef.setTo(currDocScore);
                }
                else{
                    DocScoreRange docScoreRange = new DocScoreRange(lastDocScore, currDocScore);
                    docScoresList.set(index, docScoreRange);
                }
            }            
        }
        else{
            docScoresList.add(currDocScore);
        }
    }
    
    /**
     * The check runs only once per searcher instance, even if the update fails. A failed update is
     * logged and lmdsm keeps its old value.
     */
    protected void updateDataSourceIfNeeded(MultiFilesDataSource ds, int searchTermType){
    	if ( !isDataSourceNeedUpdateChecked ) {
            isDataSourceNeedUpdateChecked = true;
            if ( isDataSourceNeedsUpdate(ds, searchTermType) ) {
                try {
                	ds.update();
                	lmdsm = ds.getDataSourceManager();
                } catch (Exception e) {
                	log.error("Cannot execute ds.update()",e);
                }
                
            }
        }
    }
    
    protected boolean isDataSourceNeedsUpdate(MultiFilesDataSource ds, int searchTermType){
        boolean datasourceNeedsUpdate = false;
        
        // SSH sources need an update unless searchTermType is 3. Dynamic file sources need one
        // when they were not updated on init.
        if(ds instanceof SshMediaMultiFilesDataSource && (searchTermType != 3)){
            datasourceNeedsUpdate = true;
        }
        else if(ds.isDynamicFile() && !ds.isDoUpdateOnInit()){
            datasourceNeedsUpdate = true;
        }
        return datasourceNeedsUpdate;
    }
    
    
    /**
     * The data source found by key is tried first. If its meta data does not match, the other data
     * sources are scanned in order and the first match is returned.
     */
    private DataSource getDataSource(DataSourceMetaData meta){
        int fileDsCount = lmdsm.getDataSourceCount();
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        if(index >=0){
            DataSource ds = lmdsm.getDataSourceAt(index);
            if (ds instanceof FileDataSource){
                FileDataSource fds = (FileDataSource)ds;
                if (fds.metaDataMatches(meta)) {
                    return ds;
                }
            }
        }
        for(int i = 0; i < fileDsCount; i++){
            if(index < 0 || i!=index){
                DataSource ds = lmdsm.getDataSourceAt(i);
                if (ds instanceof FileDataSource){
                    FileDataSource fds = (FileDataSource)ds;
                    if (fds.metaDataMatches(meta)) {
                        return ds;
                    }
                }
            }
        }
        return null;
    }

   
    public static Comparator logSearchResultComparator;
    
    
    protected static String DOES_NOT_EXIST_STR;
    
    protected boolean mergeDocScores = true;
    
}
