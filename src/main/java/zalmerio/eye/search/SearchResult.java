/*
 * Collects the results of one search and serves them to the UI in three groupings. Each matched
 * log becomes a "Log" element in a log tree. It is mirrored into a "MetaData" tree, under one node
 * per linked metadata or a shared "otherApplication" node, and into a "Host" tree when the log's
 * host is cached. Every element's times are snapped to its root's slots. Computation results
 * follow the same three-way split into health views built on first use. When the time range widens
 * or the step grows, the trees are rebuilt on deep clones and swapped in under the object lock.
 * Records are stored per page group in a window of three group numbers that clears groups pushed
 * out, and the current page's record range is derived from the paging state.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewNode;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchResultPageGroupData;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchResult
{

    public static final int RESULTS_TYPE_EVENTS = 0;
    public static final int RESULTS_TYPE_TABLE_ROWS = 1;
    public static final int RESULTS_TYPE_TRANSACTIONS = 2;

    /**
     * Incremented once by each updateLogSearchResult and each addLogComputationResults call;
     * time-range rebuilds and record paging leave it unchanged.
     */
    protected int lastUpdate;

    /**
     * Roots of the three result trees, selected by the type strings "Log", "MetaData" and "Host".
     * The methods that add log results call into these roots directly, so each must be set through
     * setRootNodeResultElement before results arrive.
     */
    protected SearchResultElement rootNodeResultElementLogs;
    protected SearchResultElement rootNodeResultElementApplications;
    protected SearchResultElement rootNodeResultElementServers;

    /**
     * Health views for the same three groupings; each stays null until the first
     * addLogComputationResults call creates it.
     */
    protected HealthViewResult healthViewResultLogs;
    protected HealthViewResult healthViewResultApplications;
    protected HealthViewResult healthViewResultServers;

    /**
     * Current search range; updateResultTimes treats a zero startTime or endTime as not yet set.
     */
    protected long startTime;
    protected long endTime;

    protected long dataSteps;
    /**
     * Current UI step value; zero counts as not yet set in updateResultTimes, and it is copied
     * into each health view when that view is created.
     */
    protected long uiSteps;

    /**
     * Kept apart from startTime and endTime; updateResultTimes does not touch these.
     */
    protected long actualStartTime = 0;
    protected long actualEndTime = 0;

    protected float searchTime;

    protected boolean isLive = false;

    /**
     * Maps log id to its SearchResultLogInfo. An entry with an id already present is merged rather
     * than replaced, so the map's size is the matched-log count.
     */
    protected HashMap searchResultLogInfos = new HashMap();

    protected HashSet<String> filteredLogIds = new HashSet<String>();

    /**
     * Width of the page group window; pageGroupNumbers has this many slots.
     */
    protected final int NUMBER_OF_PAGE_GROUPS_TO_CACHE = 3;

    /**
     * Page group numbers inside the window, with -1 marking an empty slot. Slots are filled in
     * creation order until full, then shifted by handlePageGroupDatasCaching.
     */
    protected int[] pageGroupNumbers = null;

    /**
     * Maps the decimal string of a page group number to its SearchResultPageGroupData. Groups
     * pushed out of the window are cleared, but their entries stay in the map.
     */
    protected HashMap pageGroupDatas = new HashMap();
    
    /**
     * Paging state copied from the last updateCurrentPageRecords call. The record indexes are
     * 1-based positions inside the current group's record list and stay -1 until first computed.
     */
    protected int recordsPerPage;
    protected int currentRecordsPage;
    protected int currentRecordsPageGroup;
    protected boolean pagingNext = true;
    protected int minRecordIndex = -1;
    protected int maxRecordIndex = -1;
    
    /**
     * Passed to SearchUtil.createSearchResultLogInfo for every log result.
     */
    protected boolean processKnowledge;

    /**
     * Owns the UI-side page groups consulted by shouldHandlePaging and is built in the
     * constructor; the over-time model stays null until set.
     */
    protected SearchUITableDataModel tableDataModel = null;
    protected SearchUIOverTimeDataModel overtimeDataModel = null;
    
    /**
     * Marks every window slot empty with -1 and creates the table model. The three roots and the
     * three health views start null.
     */
    public SearchResult() {
        
        this.pageGroupNumbers = new int[NUMBER_OF_PAGE_GROUPS_TO_CACHE];
        for (int i = 0; i < this.pageGroupNumbers.length; i++) {
            this.pageGroupNumbers[i] = -1;
        }
        
        tableDataModel = new SearchUITableDataModel();
        
    }
    
    public int getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    
    /**
     * Maps the type string to one of the three roots, and any other string gives null. That
     * includes "total", which getHealthViewResult does accept. type must be non-null because
     * equals is called on it.
     */
    public SearchResultElement getRootNodeResultElement(String type) {
        if (type.equals("Log")) {
            return this.rootNodeResultElementLogs;
        }
        else if (type.equals("MetaData")) {
           return this.rootNodeResultElementApplications;
        }
        else if (type.equals("Host")) {
           return this.rootNodeResultElementServers;
        }

        return null;
    }
    
    /**
     * Stores the element in the slot chosen by its own getType(). An element of any other type is
     * ignored without error.
     */
    public void setRootNodeResultElement(SearchResultElement rootNodeResultElement) {
        
        String type = rootNodeResultElement.getType();
        if (type.equals("Log")) {
            this.rootNodeResultElementLogs = rootNodeResultElement;
        }
        else if (type.equals("MetaData")) {
           this.rootNodeResultElementApplications = rootNodeResultElement;
        }
        else if (type.equals("Host")) {
           this.rootNodeResultElementServers = rootNodeResultElement;
        }
    }
    
    /**
     * Returns at most count children of the chosen root. A copy of the children is sorted with the
     * frequency comparator and then reversed. If that comparator orders ascending, frequencies 3,
     * 9, 5 with count 2 give the elements with 9 and then 5. An unknown type, a missing root, no
     * children or a count of zero or less yields an empty list.
     */
    public List getTopResultElements(String type, int count) {

        List topResultElements = new ArrayList();
        SearchResultElement rootNodeResultElement = null;
        
        if (type.equals("Log")) {
            rootNodeResultElement = this.rootNodeResultElementLogs;
        }
        else if (type.equals("MetaData")) {
           rootNodeResultElement = this.rootNodeResultElementApplications;
        }
        else if (type.equals("Host")) {
           rootNodeResultElement = this.rootNodeResultElementServers;
        }

        if (rootNodeResultElement != null) {
            List rootNodeResultElements = rootNodeResultElement.getResultElements();
            if (rootNodeResultElements != null && rootNodeResultElements.size() > 0) {

                // Sorting a copy leaves the root's own child list in its stored order.
                List tmp = new ArrayList();
                tmp.addAll(rootNodeResultElements);

                Collections.sort(tmp,SearchResultElement.SEARCH_RESULT_ELEMENT_FREQUENCY_COMPARATOR);
                Collections.reverse(tmp);

                SearchResultElement resultElement = null;
                for (int i=0;i<tmp.size() && i < count;i++) {

                    resultElement = (SearchResultElement)tmp.get(i);
                    topResultElements.add(resultElement);

                }
            }
        }
        
        return topResultElements;
    }

    /**
     * Rebuilds all three trees only when the new start is earlier, the new end is later, the step
     * value is larger, or a stored value is still zero. Example: with a stored range of 1000..5000
     * and steps 10, a request for 2000..6000 with steps 10 rebuilds because the end moved forward,
     * while 2000..4000 does nothing. A rebuild takes the new start as given, so one triggered by a
     * later end can also move the start forward.
     */
    protected void updateResultTimes(long startTime,long endTime,long steps) {

        if (this.startTime == 0 ||              //not initialized yet
            this.startTime > startTime  ||      //search start time is moved backwards
            this.endTime == 0 ||                //not initialized yet
            this.endTime < endTime  ||          //search end time is moved forward
            this.uiSteps == 0 ||                //not initialized yet
            this.uiSteps < steps) {             //resolution of results was increased

            // The rebuilds work on deep clones outside the lock, so the old trees stay in place
            // until the swap below.
            SearchResultElement updatedRootNodeResultElementLogs = updateSearchResultElements(this.rootNodeResultElementLogs,startTime,endTime,steps);
            SearchResultElement updatedRootNodeResultElementApplications = updateSearchResultElements(this.rootNodeResultElementApplications,startTime,endTime,steps);
            SearchResultElement updatedRootNodeResultElementServers = updateSearchResultElements(this.rootNodeResultElementServers,startTime,endTime,steps);

            // Range, steps and the three roots are replaced together under the object lock, the
            // same monitor the synchronized page-group methods use.
            synchronized (this) {

                this.setStartTime(startTime);
                // The end time comes from the rebuilt log root rather than the argument, because
                // that root may have moved its end to the end of its last slot.
                this.setEndTime(updatedRootNodeResultElementLogs.getEndTime());

                this.setUISteps(steps);

                this.rootNodeResultElementLogs = updatedRootNodeResultElementLogs;
                this.rootNodeResultElementApplications = updatedRootNodeResultElementApplications;
                this.rootNodeResultElementServers = updatedRootNodeResultElementServers;

            }
        }
    }

    /**
     * Returns a deep clone of the root with the new range and steps and recomputed slot tables.
     * Every child is re-snapped to the new slots, and the over-time buckets are regrouped. A null
     * root gives null.
     */
    private SearchResultElement updateSearchResultElements(SearchResultElement rootNodeResultElement,long startTime,long endTime,long steps) {

        if (rootNodeResultElement != null) {
            
            //update a clone of rootNodeResultElement instead of the original
            SearchResultElement cloneRootNodeResultElement = (SearchResultElement)rootNodeResultElement.deepClone();

            cloneRootNodeResultElement.setStartTime(startTime);
            cloneRootNodeResultElement.setEndTime(endTime);
            cloneRootNodeResultElement.setSteps(steps);
            cloneRootNodeResultElement.updateStartTimesBySlots();

            long[] startTimesBySlots = cloneRootNodeResultElement.getStartTimesBySlots();
            long[] stepsBySlot = cloneRootNodeResultElement.getStepsBySlots();

            // For a step value above 1209600000, the clone's end becomes the last slot's start
            // plus the last slot's step, so the range ends on a slot boundary. Example: a last
            // slot starting at 5000 with step 2000 gives an end of 7000.
            if (steps > 1209600000L &&
                    startTimesBySlots != null &&
                    startTimesBySlots.length > 0) {

                //fix end time to be equal to the last slot end time according to initial end time given
                long newEndTime = startTimesBySlots[startTimesBySlots.length - 1] + stepsBySlot[stepsBySlot.length - 1];
                cloneRootNodeResultElement.setEndTime(newEndTime);

            }

            // Each child receives the clone's slot tables and a snapped range, and its own
            // over-time buckets are regrouped against the clone.
            ArrayList resultElements = cloneRootNodeResultElement.getResultElements();
            if (resultElements != null && resultElements.size() > 0) {

                SearchResultElement resultElement = null;
                for (int i=0; i < resultElements.size(); i++) {

                    resultElement = (SearchResultElement) resultElements.get(i);
                    this.updateSearchResultElement(cloneRootNodeResultElement, resultElement, true);

                }

                cloneRootNodeResultElement.setResultElements(resultElements);
            }

            // The root's own over-time buckets are then regrouped against itself.
            this.updateResultElementOverTime(cloneRootNodeResultElement, cloneRootNodeResultElement);

            return cloneRootNodeResultElement;
        }
        
        return null;
    }
    
    /**
     * Gives the element the root's slot tables and snaps its current range to the slot the root
     * returns for its start. Buckets are updated with updateOverTime false, so the recursion stops
     * one level down.
     */
    private void updateSearchResultElement(SearchResultElement rootNodeResultElement,
                                            SearchResultElement resultElement,boolean updateOverTime) {
        
        this.updateSearchResultsElementsSlots(rootNodeResultElement,resultElement);

        this.updateSearchResultElementTimesBySlot(rootNodeResultElement,resultElement,resultElement.getStartTime(),resultElement.getEndTime(),resultElement.getSteps());
        
        if (updateOverTime) {
            this.updateResultElementOverTime(rootNodeResultElement, resultElement);
        }
    }
    
    /**
     * Replaces the element's over-time buckets with one bucket per distinct snapped start time and
     * records them in a map keyed by that time as a string. Buckets starting at or below 86400000
     * are dropped. The first bucket for a start time is deep-cloned and later ones are merged into
     * that clone. The element's range is widened to cover every kept bucket. With no buckets, the
     * element is left as it was.
     */
    private void updateResultElementOverTime(SearchResultElement rootNodeResultElement,SearchResultElement resultElement) {
        
        SearchResultElement[] resultsOverTime = resultElement.getResultsOverTime();
        if (resultsOverTime != null && resultsOverTime.length > 0) {
            
            ArrayList overTimeResultElements = new ArrayList();
            
            HashMap resultsOverTimeByStartTime = new HashMap();
            
            for (int i=0; i < resultsOverTime.length; i++) {
                
                SearchResultElement resultOverTime = resultsOverTime[i];
                SearchResultElement tmp = null;
                
                // Each bucket is snapped to the root's slots first. If the root places two buckets
                // in the same slot, they end up with equal start times and merge into one.
                updateSearchResultElement(rootNodeResultElement,resultOverTime,false);
                
                if (resultOverTime.getStartTime() > 86400000L) { //not collapsed results
                    
                    // A start time of zero or less counts as unset and is replaced by the first
                    // kept bucket's start.
                    if (resultElement.getStartTime() <= 0 || resultElement.getStartTime() > resultOverTime.getStartTime()) {
                        resultElement.setStartTime(resultOverTime.getStartTime());
                    }
                    if (resultElement.getEndTime() < resultOverTime.getEndTime()) {    
                        resultElement.setEndTime(resultOverTime.getEndTime());
                    }
                    
                    // Buckets merge only when their snapped start times are exactly equal.
                    tmp = (SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(resultOverTime.getStartTime()));
                    if (tmp == null) {    
                        // Cloning before storing means merge acts on the copy, not on the input
                        // bucket.
                        SearchResultElement clonedTmpResultElement = (SearchResultElement)resultOverTime.deepClone();
                        overTimeResultElements.add(clonedTmpResultElement);
                        resultsOverTimeByStartTime.put(String.valueOf(resultOverTime.getStartTime()), clonedTmpResultElement);
                    }     
                    else {    
                        tmp.merge(resultOverTime);
                    }
                }
            }
            
            resultElement.setResultsOverTime(overTimeResultElements);
            resultElement.setResultsOverTimeByStartTime(resultsOverTimeByStartTime);
        }
    }

    /**
     * Turns one log's search hit into a log info entry and a log element with its over-time
     * buckets, then files them into the log map and all three trees. createSearchResultElementLog
     * reads the logs root, so that root must be set first.
     */
    protected void updateLogSearchResult(LogSearchResult logSearchResult,String searchString) {

        SearchResultLogInfo logInfo = SearchUtil.createSearchResultLogInfo(logSearchResult.getLogId(),searchString,this.isProcessKnowledge(),logSearchResult.getSearchTermFrequency());
        SearchResultElement resultElementLog = this.createSearchResultElementLog(logSearchResult, true); //create Search Result Element Log

        this.updateSearchResultLogInfo(logInfo,resultElementLog);

        // Counts one update per log result, however many tree elements it added.
        this.lastUpdate++;
    }
    
    /**
     * Builds the element for one log result, snapped to the logs root's slots. With addOverTime
     * set, each nested result becomes a child bucket through a recursive call with addOverTime
     * false. Buckets starting at or below 86400000 are skipped, and buckets with equal snapped
     * start times are merged into a deep clone of the first. The element's range is widened to
     * cover the kept buckets.
     */
    protected SearchResultElement createSearchResultElementLog(LogSearchResult logSearchResult,boolean addOverTime) {
        
        SearchResultElement resultElement = new SearchResultElement();
        resultElement.setId(logSearchResult.getLogId());
        resultElement.setName(logSearchResult.getLogName());
        resultElement.setType("Log");
        resultElement.setSearchTermFrequency(logSearchResult.getSearchTermFrequency()); //update term frequency

        //update startTime and endTime
        this.updateSearchResultElementTimesBySlot(this.rootNodeResultElementLogs,resultElement,logSearchResult.getStartTime(),logSearchResult.getEndTime(),logSearchResult.getSteps());
        
        // The snap above reads only the root, so sharing the slot tables after it gives the same
        // result as sharing them first.
        this.updateSearchResultsElementsSlots(this.rootNodeResultElementLogs,resultElement);

        if (addOverTime) {
            
            ArrayList overTimeResultElements = new ArrayList();

            LogSearchResult tmpLogSearchResult = null;
            SearchResultElement tmpResultElement = null;
            SearchResultElement tmp = null;

            LogSearchResult[] logSearchResults = logSearchResult.getResultsOverTime();
            
            HashMap resultsOverTimeByStartTime = new HashMap();

            for (int i=0; i < logSearchResults.length; i++) {
                
                tmpLogSearchResult = logSearchResults[i];
                
                // Each nested result is snapped to the logs root but not expanded further, because
                // addOverTime is false here.
                tmpResultElement = this.createSearchResultElementLog(tmpLogSearchResult,false);
                
                if (tmpResultElement.getStartTime() > 86400000L) {
                    
                    if (resultElement.getStartTime() <= 0 || resultElement.getStartTime() > tmpResultElement.getStartTime()) {
                        resultElement.setStartTime(tmpResultElement.getStartTime());
                    }
                    if (resultElement.getEndTime() < tmpResultElement.getEndTime()) {    
                        resultElement.setEndTime(tmpResultElement.getEndTime());
                    }
                    
                    tmp = (SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(tmpResultElement.getStartTime()));
                    if (tmp == null) {    
                        SearchResultElement clonedTmpResultElement = (SearchResultElement)tmpResultElement.deepClone();
                        overTimeResultElements.add(clonedTmpResultElement);
                        resultsOverTimeByStartTime.put(String.valueOf(tmpResultElement.getStartTime()), clonedTmpResultElement);
                    }     
                    else {    
                        tmp.merge(tmpResultElement);
                    }
                }

            }

            resultElement.setResultsOverTime(overTimeResultElements);
        }
        
        return resultElement;
    }
    
    /**
     * Gives the element the root's slot start times and slot steps, so the elements of one tree
     * share one slot layout.
     */
    protected void updateSearchResultsElementsSlots(SearchResultElement rootNodeResultElement,SearchResultElement resultElement) {

        //update startTimesBySlots and stepsBySlot according to rootNodeResultElement
        resultElement.setStartTimesBySlots(rootNodeResultElement.getStartTimesBySlots());
        resultElement.setStepsBySlots(rootNodeResultElement.getStepsBySlots());
        
    }
    
    /**
     * Snaps the element to the slot the root returns for startTime as {slotStart, slotStep}: the
     * element gets slotStart..slotStart+slotStep and that step. Example: {60000, 30000} gives
     * 60000..90000 with step 30000. When the root returns null, the given start, end and steps are
     * used unchanged.
     */
    protected void updateSearchResultElementTimesBySlot(SearchResultElement rootNodeResultElement,SearchResultElement resultElement,long startTime,long endTime,long steps) {
        
        long[] startTimeAndStepsBySlot = rootNodeResultElement.getStartTimeAndStepBySlot(startTime);
        if (startTimeAndStepsBySlot != null) {
            
            long startTimeBySlot = startTimeAndStepsBySlot[0];
            long stepsBySlot = startTimeAndStepsBySlot[1];
            
            resultElement.setSteps(stepsBySlot);
            resultElement.setStartTime(startTimeBySlot);

            long endTimeBySlot = startTimeBySlot + stepsBySlot;
            resultElement.setEndTime(endTimeBySlot);
        }
        else {
            resultElement.setSteps(steps);
            resultElement.setStartTime(startTime);
            resultElement.setEndTime(endTime);
        }
    }

    /**
     * Either argument may be null and is then skipped. A non-null log element is added to the log
     * tree and then wrapped into application and host elements for the other two trees.
     */
    protected void updateSearchResultLogInfo(SearchResultLogInfo logInfo,SearchResultElement resultElementLog) {
        
        if (logInfo != null) {
            this.addSearchResultLogInfo(logInfo);
        }

        if (resultElementLog != null) {
            this.rootNodeResultElementLogs.addResultElement(resultElementLog);
            this.updateSearchResultApplicationInfo(resultElementLog);
            this.updateSearchResultServerInfo(resultElementLog);
        }
    }

    /**
     * Adds one application element per metadata linked to the log, each wrapping the same log
     * element. A log with a null or empty metadata set goes under a single "otherApplication"
     * element named "Other".
     */
    private void updateSearchResultApplicationInfo(SearchResultElement resultElementLog) {

        String logId = resultElementLog.getId();

        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        HashSet mds = metaDataMgr.getMetaDatasByXplgObject("Log", logId, true);
        if (mds != null && mds.size() > 0) { //create a tree node for each log application

            Iterator it = mds.iterator();
            MetaData md = null;

            while (it.hasNext()) {

                md = (MetaData) it.next();

                SearchResultElement resultElementApplication = this.createSearchResultElementApplication(md, resultElementLog);

                this.rootNodeResultElementApplications.addResultElement(resultElementApplication);
            }
        }
        else { //create a tree node for other applications

            SearchResultElement resultElementApplication = this.createSearchResultElementApplication("otherApplication", "Other", resultElementLog);

            this.rootNodeResultElementApplications.addResultElement(resultElementApplication);
        }
    }

    /**
     * A log whose host is not in the host cache is left out of the server tree.
     */
    private void updateSearchResultServerInfo(SearchResultElement resultElementLog) {

        String logId = resultElementLog.getId();

        HostInfo hostInfo = HostsManager.getInstance().getLogsHostFromCache(logId);
        if (hostInfo != null) {

            SearchResultElement resultElementServer = this.createSearchResultElementServer(hostInfo, resultElementLog);

            this.rootNodeResultElementServers.addResultElement(resultElementServer);
        }

    }

    /**
     * Uses the metadata's id and name for the application element.
     */
    protected SearchResultElement createSearchResultElementApplication(MetaData md,SearchResultElement resultElementLog) {

        return createSearchResultElementApplication(md.getId(),md.getName(),resultElementLog);
    }

    /**
     * The application element takes the log element's range re-snapped to the application root's
     * slots and holds the log element as its child.
     */
    protected SearchResultElement createSearchResultElementApplication(String id,String name,SearchResultElement resultElementLog) {
        
        SearchResultElement resultElement = new SearchResultElement();
        resultElement.setId(id);
        resultElement.setName(name);
        resultElement.setType("MetaData");

        //update startTime and endTime
        this.updateSearchResultElementTimesBySlot(this.rootNodeResultElementApplications, resultElement, resultElementLog.getStartTime(), resultElementLog.getEndTime(),resultElementLog.getSteps());

        this.updateSearchResultsElementsSlots(this.rootNodeResultElementApplications, resultElement);

        resultElement.addResultElement(resultElementLog);

        return resultElement;
    }

    /**
     * Works like the application case, but uses the host's id and name and snaps to the server
     * root.
     */
    protected SearchResultElement createSearchResultElementServer(HostInfo hostInfo,SearchResultElement resultElementLog) {

        SearchResultElement resultElement = new SearchResultElement();
        resultElement.setId(hostInfo.getId());
        resultElement.setName(hostInfo.getName());
        resultElement.setType("Host");

        //update startTime and endTime
        this.updateSearchResultElementTimesBySlot(this.rootNodeResultElementServers, resultElement, resultElementLog.getStartTime(), resultElementLog.getEndTime(),resultElementLog.getSteps());

        this.updateSearchResultsElementsSlots(this.rootNodeResultElementServers, resultElement);

        resultElement.addResultElement(resultElementLog);

        return resultElement;
    }

    /**
     * Adds the log's computation results to the log health view. It then adds one
     * MultiComputationResults per linked metadata to the application view and one for the cached
     * host to the server view. Each view is created on first use.
     */
    public void addLogComputationResults(String logId,ComputationResults computationResults) {

        if (this.healthViewResultLogs == null) {

            this.healthViewResultLogs = this.createHealthViewResult();
        }

        HealthViewResultElement memberResultsElement = new HealthViewResultElement();
        memberResultsElement.setComputationResults(computationResults);

        this.healthViewResultLogs.addResultElement(memberResultsElement,true);

        this.addApplicationsComputationResults(logId, computationResults);
        
        this.addServerComputationResults(logId, computationResults);

        this.lastUpdate++;
    }

    private void addApplicationsComputationResults(String logId,ComputationResults computationResults) {
        
        if (this.healthViewResultApplications == null) {
            this.healthViewResultApplications = this.createHealthViewResult();
        }

        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        HashSet mds = metaDataMgr.getMetaDatasByXplgObject("Log", logId, true);
        // Unlike the tree path, a log with no linked metadata adds nothing to the application
        // view.
        if (mds != null) {

            Iterator it = mds.iterator();
            MetaData md = null;

            while (it.hasNext()) {

                md = (MetaData) it.next();

                MultiComputationResults applicationResults = new MultiComputationResults();
                applicationResults.setId(md.getId());
                applicationResults.setName(md.getName());
                applicationResults.setType("MetaData");
                
                applicationResults.addMemeberResult(computationResults, true, true);
                applicationResults.updateDateOverTime();
                
                HealthViewResultElement memberResultsElement = new HealthViewResultElement();
                memberResultsElement.setComputationResults(applicationResults);

                this.healthViewResultApplications.addResultElement(memberResultsElement,true);
            }
        }
    }
    
    private void addServerComputationResults(String logId,ComputationResults computationResults) {
        
        // The server view is created even when the host is unknown and nothing is added to it.
        if (this.healthViewResultServers == null) {
            this.healthViewResultServers = this.createHealthViewResult();
        }

        HostInfo hostInfo = HostsManager.getInstance().getLogsHostFromCache(logId);
        if (hostInfo != null) {

            MultiComputationResults applicationResults = new MultiComputationResults();
            applicationResults.setId(hostInfo.getId());
            applicationResults.setName(hostInfo.getName());
            applicationResults.setType("Host");
            
            applicationResults.addMemeberResult(computationResults, true, true);
            applicationResults.updateDateOverTime();
                
            HealthViewResultElement memberResultsElement = new HealthViewResultElement();
            memberResultsElement.setComputationResults(applicationResults);

            this.healthViewResultServers.addResultElement(memberResultsElement,true);
        }
    }

    /**
     * Creates an empty health view rooted at a "rootNode" element of type "ROOT". It copies
     * startTime, endTime and uiSteps as they are at creation, and updateResultTimes never touches
     * health views, so views already created keep their original range.
     */
    protected HealthViewResult createHealthViewResult() {

        HealthViewResult result = new HealthViewResult();

        HealthViewNode node = new HealthViewNode("rootNode", "Root Node", "ROOT");
        result.setRootNode(node);

        result.setStartTime(this.startTime);
        result.setEndTime(this.endTime);
        result.setSteps(this.uiSteps);

        MultiComputationResults rootModulesResults = new MultiComputationResults();
        rootModulesResults.setId("rootNode");
        rootModulesResults.setName("Root Node");
        rootModulesResults.setType("ROOT");
        rootModulesResults.setFixedAfterUpdate(true);

        HealthViewResultElement rootNodeResultElement = new HealthViewResultElement();
        rootNodeResultElement.setComputationResults(rootModulesResults);

        result.setRootNodeResultElement(rootNodeResultElement);

        return result;
    }
    
    public HealthViewResult getHealthViewResult(String type) {
        return this.getHealthViewResult(type, false);
    }

    /**
     * "total" is accepted as an alias for the log view. With clone set, a non-null view is
     * returned through its clone(); a missing view or an unknown type gives null either way.
     */
    public HealthViewResult getHealthViewResult(String type,boolean clone) {
        
        if (type.equals("Log") || type.equals("total")) {
            return clone && this.healthViewResultLogs != null ? (HealthViewResult)this.healthViewResultLogs.clone() : this.healthViewResultLogs;
        }
        else if (type.equals("MetaData")) {
           return clone && this.healthViewResultApplications != null ? (HealthViewResult)this.healthViewResultApplications.clone() : this.healthViewResultApplications;
        }
        else if (type.equals("Host")) {
           return clone && this.healthViewResultServers != null ? (HealthViewResult)this.healthViewResultServers.clone() : this.healthViewResultServers;
        }

        return null;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDataSteps() {
        return dataSteps;
    }

    public void setDataSteps(long dataSteps) {
        this.dataSteps = dataSteps;
    }

    public long getUISteps() {
        return uiSteps;
    }

    public void setUISteps(long uiSteps) {
        this.uiSteps = uiSteps;
    }

    public long getActualStartTime() {
        return actualStartTime;
    }

    public void setActualStartTime(long actualStartTime) {
        this.actualStartTime = actualStartTime;
    }

    public long getActualEndTime() {
        return actualEndTime;
    }

    public void setActualEndTime(long actualEndTime) {
        this.actualEndTime = actualEndTime;
    }

    public float getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(float searchTime) {
        this.searchTime = searchTime;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public HashMap getSearchResultLogInfos() {
        return searchResultLogInfos;
    }

    public SearchResultLogInfo getSearchResultLogInfo(String logId) {
        return (SearchResultLogInfo)searchResultLogInfos.get(logId);
    }

    public void setSearchResultLogInfos(HashMap logsInfos) {
        this.searchResultLogInfos = logsInfos;
    }

    /**
     * Merges the new info into an existing entry with the same log id, or stores it as new.
     * Holding the map's own lock across the lookup and the put keeps two calls for one id from
     * both inserting.
     */
    public void addSearchResultLogInfo(SearchResultLogInfo logInfo) {

        String logId = logInfo.getLogId();

        synchronized (this.searchResultLogInfos) {

            SearchResultLogInfo currLogInfo = (SearchResultLogInfo)this.searchResultLogInfos.get(logId);

            if (currLogInfo != null) {
                currLogInfo.merge(logInfo);
            }
            else {
                this.searchResultLogInfos.put(logInfo.getLogId(),logInfo);
            }
        }
    }

    /**
     * Counts distinct log ids with an info entry, since entries with the same id are merged.
     */
    public int getNumberOfLogsMatched() {
        return this.searchResultLogInfos.keySet().size();
    }

    public HashSet<String> getFilteredLogIds() {
        return filteredLogIds;
    }

    public void setFilteredLogIds(HashSet<String> filteredLogIds) {
        this.filteredLogIds = filteredLogIds;
    }

    public void addFilteredLogId(String logId) {
        this.filteredLogIds.add(logId);
    }
    
    /**
     * Looks up the current group without creating it; finding an existing group may still shift
     * the window.
     */
    private synchronized SearchResultPageGroupData getPageGroupData() {
        
        return this.getPageGroupData(this.currentRecordsPageGroup, false);
    }
    
    private synchronized SearchResultPageGroupData getPageGroupData(int pageNumber, boolean createIfNotExists) {
        
        return this.getPageGroupData(pageNumber, createIfNotExists, true);
    }

    /**
     * Returns the group's data, creating it when createIfNotExists is set. Finding an existing
     * group shifts the window to include it when the map holds at least three entries and
     * handleCaching is set, which can clear the group pushed out. With handleCaching false, no
     * group is pushed out.
     */
    private synchronized SearchResultPageGroupData getPageGroupData(int pageGroupNumber, boolean createIfNotExists, boolean handleCaching) {

        SearchResultPageGroupData pageGroupData = (SearchResultPageGroupData)this.pageGroupDatas.get(Integer.toString(pageGroupNumber));
        if (pageGroupData == null) {
            
            if (createIfNotExists) {
                
                pageGroupData = this.createSearchResultPageGroupData(pageGroupNumber, handleCaching);
            }
        }
        else if (this.pageGroupDatas.size() >= this.NUMBER_OF_PAGE_GROUPS_TO_CACHE && handleCaching) {

            this.handlePageGroupDatasCaching(pageGroupNumber);
        }

        return pageGroupData;
    }
    
    /**
     * While the map holds fewer than three entries, or when caching is off, the number goes into
     * the first empty slot, and no slot is taken if all are full; otherwise the window is shifted.
     * A fresh, empty group then replaces any map entry with that number.
     */
    protected SearchResultPageGroupData createSearchResultPageGroupData(int pageGroupNumber, boolean handleCaching) {
        
        if (this.pageGroupDatas.size() < this.NUMBER_OF_PAGE_GROUPS_TO_CACHE || !handleCaching) {

            for (int i = 0; i < this.pageGroupNumbers.length; i++) {
                if (this.pageGroupNumbers[i] == -1) {
                    this.pageGroupNumbers[i] = pageGroupNumber;
                    break;
                }
            }
        }
        else {

            this.handlePageGroupDatasCaching(pageGroupNumber);
        }

        SearchResultPageGroupData pageGroupData = new SearchResultPageGroupData(pageGroupNumber);
        this.pageGroupDatas.put(Integer.toString(pageGroupNumber), pageGroupData);

        return pageGroupData;
    }
    
    /**
     * Slides the window to take in pageGroupNumber and clears the group that falls out. Below the
     * lowest number, the slots shift right and the last one drops; above the highest, they shift
     * left and the first one drops. A number within the range changes nothing, and a dropped -1
     * slot clears nothing. Example: [2,3,4] with 5 gives [3,4,5] and clears group 2; with 1 it
     * gives [1,2,3] and clears group 4.
     */
    protected void handlePageGroupDatasCaching(int pageGroupNumber) {

        int minPageGroupNumber = -1;
        int maxPageGroupNumber = -1;
        for (int i = 0; i < this.pageGroupNumbers.length; i++) {

            if (this.pageGroupNumbers[i] != -1) {
                
                if (minPageGroupNumber == -1 || minPageGroupNumber > this.pageGroupNumbers[i]) {
                    minPageGroupNumber = this.pageGroupNumbers[i];
                }
                
                if (maxPageGroupNumber == -1 || maxPageGroupNumber < this.pageGroupNumbers[i]) {
                    maxPageGroupNumber = this.pageGroupNumbers[i];
                }
            }
        }

        int pageGroupNumberToClear = -1;
        
        if (minPageGroupNumber != -1 && maxPageGroupNumber != -1) {

            if (pageGroupNumber < minPageGroupNumber) {
                
                pageGroupNumberToClear = this.pageGroupNumbers[this.pageGroupNumbers.length - 1];
                
                for (int i = this.pageGroupNumbers.length - 2; i >= 0; i--) {
                    this.pageGroupNumbers[i + 1] = this.pageGroupNumbers[i];
                }
                
                this.pageGroupNumbers[0] = pageGroupNumber;
            }
            
            if (pageGroupNumber > maxPageGroupNumber) {
                
                pageGroupNumberToClear = this.pageGroupNumbers[0];
                
                for (int i = 1; i < this.pageGroupNumbers.length; i++) {
                    this.pageGroupNumbers[i - 1] = this.pageGroupNumbers[i];
                }
                
                this.pageGroupNumbers[this.pageGroupNumbers.length - 1] = pageGroupNumber;
            }
        }
        
        // Only the data is cleared; its map entry remains, so later lookups return the cleared
        // object instead of creating a new one.
        if (pageGroupNumberToClear != -1) {
            SearchResultPageGroupData pageGroupData = (SearchResultPageGroupData)this.pageGroupDatas.get(Integer.toString(pageGroupNumberToClear));
            if (pageGroupData != null) {
                pageGroupData.clear();
            }
        }
    }

    /**
     * Returns the current group's record list, or null when that group has not been created.
     */
    public List getSearchResultRecords() {
 
        List searchResultRecords = null;
        
        SearchResultPageGroupData pageGroupData = this.getPageGroupData();
        if (pageGroupData != null) {
            searchResultRecords = pageGroupData.getSearchResultRecords();
        }
        
        return searchResultRecords;
    }

    /**
     * Creates the current group on demand, which may shift the window and clear an older group.
     */
    public void addSearchResultRecord(SearchResultRecord searchResultRecord) {

        SearchResultPageGroupData pageGroupData = this.getPageGroupData(this.currentRecordsPageGroup, true);
        if (pageGroupData != null) {
            pageGroupData.addSearchResultRecord(searchResultRecord);
        }
    }

    /**
     * Reads the data references of the group before the current one, without creating it or
     * shifting the window. Group 0 or a missing previous group gives null.
     */
    public DataReference[] getPageGroupLogDataReferences(String logId) {

        DataReference[] dataReferences = null;

        if (this.currentRecordsPageGroup > 0) {

            SearchResultPageGroupData pageGroupData = this.getPageGroupData(this.currentRecordsPageGroup - 1, false, false);
            if (pageGroupData != null) {

                dataReferences = pageGroupData.getDataReferences(logId);
            }
        }

        return dataReferences;
    }

    public int getRecordsPerPage() {
        return recordsPerPage;
    }

    public void aetRecordsPerPage(int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    public int getCurrentrecordsPage() {
        return currentRecordsPage;
    }

    public void setCurrentrecordsPage(int currentRecordsPage) {
        this.currentRecordsPage = currentRecordsPage;
    }

    public int getMinRecordIndex() {
        return minRecordIndex;
    }

    public void setMinRecordIndex(int minRecordIndex) {
        this.minRecordIndex = minRecordIndex;
    }

    public int getMaxRecordIndex() {
        return maxRecordIndex;
    }

    public void setMaxRecordIndex(int maxRecordIndex) {
        this.maxRecordIndex = maxRecordIndex;
    }

    public boolean isProcessKnowledge() {
        return processKnowledge;
    }

    public void setProcessKnowledge(boolean processKnowledge) {
        this.processKnowledge = processKnowledge;
    }

    /**
     * Decides whether a page outside the table model's group needs fresh records. Group g covers
     * pages g*maxPagingLinks up to but excluding (g+1)*maxPagingLinks. Example: with 10 links,
     * group 2 covers pages 20..29. Page 30 returns true only if the model has no group 3 yet, and
     * page 19 only if it has no group 1. A page inside the range, a missing current group, or a
     * lower page while in group 0 returns false.
     */
    public boolean shouldHandlePaging(int maxPagingLinks,int currentRecordsPage,int currentRecordsPageGroup) {

        UISearchResultPageGroupData pageGroupData = this.tableDataModel.getPageGroupData(currentRecordsPageGroup, false);
        if (pageGroupData != null) {

            int pageGroup = pageGroupData.getPageGroup();
            int min = pageGroup * maxPagingLinks;
            int max = min + maxPagingLinks;
            if (currentRecordsPage >= max) {

                UISearchResultPageGroupData nextGroupData = this.tableDataModel.getPageGroupData(pageGroup + 1, false);
                return nextGroupData == null; //handle pages of events if next page of records is not calculated

            }
            else if (currentRecordsPage < min && pageGroup > 0) {

                UISearchResultPageGroupData prevGroupData = this.tableDataModel.getPageGroupData(pageGroup - 1, false);
                return prevGroupData == null; //handle pages of events if previous page of records is not calculated

            }
        }
        
        return false;
    }

    /**
     * Passes the paging request to the table model, stores it, marks every record of the current
     * group collapsed or expanded, and recomputes that group's record range for the page.
     */
    public void updateCurrentPageRecords(int recordsPerPage,int maxPagingLinks,int currentRecordsPage,int currentRecordsPageGroup,boolean pagingNext,boolean isEventsCollapsed) {

        this.tableDataModel.updateCurrentPageEvents(recordsPerPage, maxPagingLinks, currentRecordsPage, currentRecordsPageGroup, pagingNext,isEventsCollapsed);

        this.recordsPerPage = recordsPerPage;
        this.currentRecordsPage = currentRecordsPage;
        this.currentRecordsPageGroup = currentRecordsPageGroup;
        this.pagingNext = pagingNext;
        
        // Records are read after currentRecordsPageGroup is updated, so the range is computed
        // against the newly selected group.
        List searchResultRecords = this.getSearchResultRecords();
        if (searchResultRecords != null) {
            SearchResultRecord searchResultRecord = null;
            for (int i = 0; i < searchResultRecords.size(); i++) {

                searchResultRecord = (SearchResultRecord) searchResultRecords.get(i);
                
                searchResultRecord.getUiData().setCollapsed(isEventsCollapsed);

            }

            int numberOfRecords = searchResultRecords.size();
            // The page's position inside its group is the page number mod maxPagingLinks, and the
            // indexes are 1-based. Example: 25 per page, 10 links and page 13 give position 3, so
            // records 76..100. With 80 records, the max is cut to 80; with 70, the min falls back
            // to 1 and the max becomes 70. A maxPagingLinks of zero throws ArithmeticException.
            this.minRecordIndex = recordsPerPage * (currentRecordsPage % maxPagingLinks) + 1;
            if (this.minRecordIndex > numberOfRecords) {
                this.minRecordIndex = 1;
            }
            this.maxRecordIndex = recordsPerPage * (currentRecordsPage % maxPagingLinks + 1);
            if (this.maxRecordIndex > numberOfRecords) {
                this.maxRecordIndex = numberOfRecords;
            }
        }
    }
    
    public List getCurrentPageRecords() {
        
        return this.getCurrentPageRecords(false);
    }
    
    /**
     * Returns records minRecordIndex through maxRecordIndex inclusive in a new list. If either
     * index is unset or beyond the list, the group's own record list is returned instead, and a
     * missing group gives an empty list.
     */
    public List getCurrentPageRecords(boolean onlyVisible) {
        
        List currentPageRecords = new ArrayList();
        
        List searchResultRecords = this.getSearchResultRecords();
        if (searchResultRecords != null) {
            
            if (this.minRecordIndex < 1 || this.maxRecordIndex > searchResultRecords.size()) {
                return searchResultRecords;
            }
            
            SearchResultRecord searchResultRecord = null;
            for (int i = this.minRecordIndex - 1; i < this.maxRecordIndex; i++) {

                searchResultRecord = (SearchResultRecord) searchResultRecords.get(i);

                currentPageRecords.add(searchResultRecord);
            }
        }
        
        return currentPageRecords;
    }

    public SearchUITableDataModel getTableDataModel() {
        return tableDataModel;
    }

    public void setTableDataModel(SearchUITableDataModel tableDataModel) {
        this.tableDataModel = tableDataModel;
    }

    public SearchUIOverTimeDataModel getOvertimeDataModel() {
        return overtimeDataModel;
    }

    public void setOvertimeDataModel(SearchUIOverTimeDataModel overtimeDataModel) {
        this.overtimeDataModel = overtimeDataModel;
    }

}
