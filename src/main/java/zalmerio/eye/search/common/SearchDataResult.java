/*
 * Holds the outcome of one search request: the request, index results, result and computation data
 * models, a cached computation, a state and a status code, and timing values. The result start,
 * end and step come from the index results when they are present, and from the request otherwise.
 * createJobSearchDataResult copies four fields (index results, description, result model, status)
 * into a JobSearchDataResult, and updateFromJobSearchDataResult copies the same four back.
 * isKeepResultsInMemory and isClearResultsModel read the request and its repository to decide
 * whether results are kept in memory.
 */
package zalmerio.eye.search.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataResult implements Cloneable {

    /**
     * Values for the state field; a new result starts in NO_STATE and changes only through
     * setState.
     */
    public static final int NO_STATE = 0;
    public static final int INIT_STATE = 1;
    public static final int SEARCH_STATE = 2;
    public static final int COMPUTATION_STATE = 3;
    public static final int UI_STATE = 4;


    /**
     * Values for the status field; a new result starts with OK_STATUS, and this status is carried
     * to and from JobSearchDataResult.
     */
    public static final int OK_STATUS = 1;
    public static final int FAILURE_STATUS = 2;
    public static final int CHANGE_TO_REMOTE_STATUS = 3;
    public static final int OVERFLOW_MAX_RESULTS_STATUS = 4;
    public static final int WAITING_FOR_GLOBAL_CACHE_STATUS = 5;

    protected SearchDataRequest request = null;
    protected IndexSearchResults indexResults = null;
    protected SearchResultDataModel resultModel = null;
    protected SearchComputationSerialiaze cacheComputation = null;
    protected SearchResultDataModel computationOutputDataModel = null;
    protected SearchResultDataModel computationSimpleOutputDataModel = null;

    protected String resultDescription = "";

    protected int state = NO_STATE;
    protected int status = OK_STATUS;

    /**
     * Added to the index results' end time in getResultEndTime, and forwarded to the request by
     * its setter.
     */
    protected long futureTimeInterval = 0;

    /**
     * Stays -1 until setStoppedTime is called; no other method of this class reads it.
     */
    protected long stoppedTime = -1;

    protected SearchExecutionInfo searchExecutionInfo = null;

    public SearchDataResult () {

    }


    public SearchDataRequest getRequest() {
        return request;
    }

    public void setRequest(SearchDataRequest request) {
        this.request = request;
    }

    public String getResultDescription() {
        return resultDescription;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }

    /**
     * Builds "query <q>", followed by a time clause when the request has a start or end time above
     * 0. Example: query "x", start 0, end above 0 and step 60 gives "query x for time until
     * <formatted end> and step 60". If the request is null or its query is null or empty,
     * resultDescription keeps its previous value.
     */
    public void generateDescription () {
        if (request == null || request.getQuery() == null || request.getQuery().length() == 0)
            return;

        // A new formatter is made on each call, so no formatter instance is shared between
        // callers; it uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");


        StringBuffer buffer = new StringBuffer();
        buffer.append("query ");
        buffer.append(request.getQuery());

        // Time values of 0 or less count as unset. The step is written only inside this clause, so
        // with start and end both 0 a step of 60 adds nothing.
        if (request.getStartTime() > 0 || request.getEndTime() > 0) {
            buffer.append(" for time");

            if (request.getStartTime() > 0) {
                buffer.append(" from ");
                buffer.append(dateFormat.format(new Date(request.getStartTime())));
            }

            if (request.getEndTime() > 0) {
                buffer.append(" until ");
                buffer.append(dateFormat.format(new Date(request.getEndTime())));
            }

            if (request.getStep() > 0) {
                buffer.append(" and step ");
                buffer.append(request.getStep());
            }
        }


        resultDescription = buffer.toString();



    }


    public IndexSearchResults getIndexResults() {
        return indexResults;
    }

    public void setIndexResults(IndexSearchResults indexResults) {
        this.indexResults = indexResults;
    }


    public SearchResultDataModel getResultModel() {
        return resultModel;
    }

    public void setResultModel(SearchResultDataModel resultModel) {
        this.resultModel = resultModel;
    }


    /**
     * Index results take priority even when the request also has a start time; -1 is returned when
     * both are null.
     */
    public long getResultStartTime () {
        long resultStartTime = -1;
        if (indexResults != null)
            resultStartTime = indexResults.getResultStartTime();
        else if (request != null)
            resultStartTime = request.getStartTime();

        return resultStartTime;
    }

    public long getResultEndTime () {
        long resultEndTime = -1;

        // Example: an index end time of 1000 and a future interval of 500 give 1500. The request
        // branch returns the request's end time without adding the interval.
        if (indexResults != null)
            resultEndTime = indexResults.getResultEndTime() + getFutureTimeInterval();
        else if (request != null)
            resultEndTime = request.getEndTime();

        return resultEndTime;
    }


    public long getResultStep () {
        long resultStep = -1;

        if (indexResults != null)
            resultStep = indexResults.getResultStep();
        else if (request != null)
            resultStep = request.getStep();

        return resultStep;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JobSearchDataResult  createJobSearchDataResult () {
        return createJobSearchDataResult(false);
    }

    /**
     * With optimize true, the index results are replaced by their cloneBasic() copy. Otherwise the
     * same index results and result model instances are shared with the job result. The request,
     * state and computation models are not carried over.
     */
    public JobSearchDataResult  createJobSearchDataResult (boolean optimize) {

        JobSearchDataResult result  =new JobSearchDataResult();


        IndexSearchResults indexResults = getIndexResults();
        if (optimize && indexResults != null)
            indexResults = indexResults.cloneBasic();


        result.setIndexResults(indexResults);

        result.setResultDescription(getResultDescription());
        result.setResultModel(resultModel);
        result.setStatus(getStatus());


        return result;
    }

    /**
     * Overwrites all four fields unconditionally, so null values in the job result clear them
     * here.
     */
    public void updateFromJobSearchDataResult(JobSearchDataResult result) {

        setIndexResults(result.getIndexResults());
        setResultDescription(result.getResultDescription());
        setResultModel(result.getResultModel());
        setStatus(result.getStatus());

    }


    public SearchComputationSerialiaze getCacheComputation() {
        return cacheComputation;
    }

    public void setCacheComputation(SearchComputationSerialiaze cacheComputation) {
        this.cacheComputation = cacheComputation;
    }

    /**
     * Requires a non-null request, because getRequest() is dereferenced without a check. The first
     * gate requires a repository, together with either the user-gadget or type-2 requester, or a
     * cache repository in search-monitor execute mode. The second gate refuses a global-cache
     * search that is not saved when it is either writable or only updating merge results. If both
     * gates pass, the repository's own flag decides.
     */
    public boolean isKeepResultsInMemory() {
        // only requester types 4 and 2 with a repository, or a cached repository in execute mode 4, may keep results
        if (!(((getRequest().getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET || getRequest().getRequesterType() == 2) &&
                getRequest().getRepository() != null) ||
                (getRequest().getRepository() != null && getRequest().getCacheRep() != null &&
                        getRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR)))
            return false;


        if (getRequest().isGlobalCache() && !request.isSavedSearch() &&
                (!getRequest().isReadOnly() || getRequest().isUpdatingMergeResultOnly()))
            return false;


        // The repository is non-null here, because every branch of the first gate that passes
        // requires it.
        return getRequest().getRepository().isKeepResultsInMemory();

    }


    /**
     * Search-monitor execute mode alone is enough to return true, whatever the repository says.
     */
    public boolean isClearResultsModel() {


        return  isKeepResultsInMemory() ||
                getRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR;

    }


    public SearchResultDataModel getComputationOutputDataModel() {
        return computationOutputDataModel;
    }

    public void setComputationOutputDataModel(SearchResultDataModel computationOutputDataModel) {
        this.computationOutputDataModel = computationOutputDataModel;
    }

    public SearchResultDataModel getComputationSimpleOutputDataModel() {
        return computationSimpleOutputDataModel;
    }

    public void setComputationSimpleOutputDataModel(SearchResultDataModel computationSimpleOutputDataModel) {
        this.computationSimpleOutputDataModel = computationSimpleOutputDataModel;
    }

    public long getFutureTimeInterval() {
        return futureTimeInterval;
    }

    /**
     * The value reaches the request only if one is already set; a request assigned later does not
     * get it.
     */
    public void setFutureTimeInterval(long futureTimeInterval) {
        this.futureTimeInterval = futureTimeInterval;

        if (request != null)
            request.setFutureTimeInterval(futureTimeInterval);
    }


    /**
     * Object.clone copies field references, so the clone shares the request, index results and
     * data models with this object.
     */
    public SearchDataResult clone () throws CloneNotSupportedException {
        return (SearchDataResult) super.clone();
    }

    public long getStoppedTime() {
        return stoppedTime;
    }

    public void setStoppedTime(long stoppedTime) {
        this.stoppedTime = stoppedTime;
    }

    public SearchExecutionInfo getSearchExecutionInfo() {
        return searchExecutionInfo;
    }

    public void setSearchExecutionInfo(SearchExecutionInfo searchExecutionInfo) {
        this.searchExecutionInfo = searchExecutionInfo;
    }
}
