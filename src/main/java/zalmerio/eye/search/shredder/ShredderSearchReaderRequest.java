/*
 * Collects the per-source data requests for one engine read, together with the repository path,
 * job status, read limitation and flags that steer reading. Another request can be merged in by
 * appending its list. shouldOptimizeRequests reports when there are several requests and merging
 * is allowed. clone gives a copy with its own list and, if a job status was set, a fresh JobStatus
 * rather than the shared one.
 */
package zalmerio.eye.search.shredder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;

/**
 * Engine read request.
 */
public class ShredderSearchReaderRequest implements Serializable, Cloneable {

    private static final long serialVersionUID = 5790859398472201531L;

    /**
     * Starts as an empty list so the add methods work without a setter call. setSearchRequests
     * must not be given null, since the add methods, isMultiRequest and getSearchRequestsMap all
     * dereference this list.
     */
    protected List<ShredderSearchDataRequest> searchRequests = new ArrayList<>();
    protected String repositoryPath = null;
    /**
     * Defaults to true and, with isMultiRequest, decides shouldOptimizeRequests.
     */
    protected boolean allowMergeRequest = true;
    protected JobStatus jobStatus = null;

    protected boolean ignoreReadingAll = false;
    protected boolean verifyPreviousData = false;

    protected LogShredderReadLimitation readLimitation = null;

    public List<ShredderSearchDataRequest> getSearchRequests() {
        return searchRequests;
    }

    public void setSearchRequests(List<ShredderSearchDataRequest> searchRequests) {
        this.searchRequests = searchRequests;
    }

    public void addSearchRequest(ShredderSearchDataRequest request) {
        searchRequests.add(request);
    }

    public void addSearchRequests(List<ShredderSearchDataRequest> addSearchRequests) {
        searchRequests.addAll(addSearchRequests);
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    /**
     * Builds a new map on every call, keyed by each request's source. A later request with the
     * same source overwrites an earlier one, so two requests for source a give one entry holding
     * the second. A null source becomes the HashMap null key.
     */
    public Map<String, ShredderSearchDataRequest> getSearchRequestsMap() {
        HashMap<String, ShredderSearchDataRequest> result = new HashMap<>();
        for(ShredderSearchDataRequest searchRequest : searchRequests) {
            result.put(searchRequest.getSource(), searchRequest);
        }
        return result;
    }

    /**
     * True only for two or more requests; an empty list and a single request both give false.
     */
    public boolean isMultiRequest() {
        return searchRequests.size() > 1;
    }

    public boolean isAllowMergeRequest() {
        return allowMergeRequest;
    }

    public void setAllowMergeRequest(boolean allowMergeRequest) {
        this.allowMergeRequest = allowMergeRequest;
    }

    /**
     * For example, 3 requests with merging allowed give true, while 3 requests with
     * allowMergeRequest false, or a single request, give false.
     */
    public boolean shouldOptimizeRequests() {
        return (isAllowMergeRequest() && isMultiRequest());
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the steps below replace the mutable parts that
        // would otherwise be shared.
        ShredderSearchReaderRequest result = (ShredderSearchReaderRequest)super.clone();
        // The copy gets a new JobStatus, not the original's state; a null job status stays null in
        // the copy.
        if(jobStatus != null) {
            result.setJobStatus(new JobStatus());
        }
        // A new list holding the same ShredderSearchDataRequest objects, so adding to the copy
        // leaves this list unchanged while the elements themselves are still shared.
        result.searchRequests = new ArrayList<>(searchRequests);
        return result;
    }

    /**
     * Appends the other request's data requests after this one's. Its path, flags, job status and
     * limitation are not taken, duplicate sources are kept in the list, and a null argument
     * changes nothing.
     */
    public void merge(ShredderSearchReaderRequest otherRequest) throws Exception {
        if(otherRequest != null) {
            addSearchRequests(otherRequest.getSearchRequests());
        }
    }

    public boolean isIgnoreReadingAll() {
        return ignoreReadingAll;
    }

    public void setIgnoreReadingAll(boolean ignoreReadingAll) {
        this.ignoreReadingAll = ignoreReadingAll;
    }

    public boolean isVerifyPreviousData() {
        return verifyPreviousData;
    }

    public void setVerifyPreviousData(boolean verifyPreviousData) {
        this.verifyPreviousData = verifyPreviousData;
    }

    public LogShredderReadLimitation getReadLimitation() {
        return readLimitation;
    }

    public void setReadLimitation(LogShredderReadLimitation readLimitation) {
        this.readLimitation = readLimitation;
    }

}
