package zalmerio.eye.search.computation;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Result model that runs a computation over an input model and serves its navigation (next, prev,
 * goStart, goEnd, goToRef, count, ref, type) from outputModel; every delegate tolerates a null
 * outputModel.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	/**
	 * Read once per instance from configuration; only "db" or "file" (any case) make
	 * buildRepository create a repository, any other value including the default empty string
	 * yields null.
	 */
	protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");

    protected transient ComputationComplexQuery computationQuery = null;
    protected transient SearchResultDataModel inputModel = null;
    protected transient SearchResultDataModel outputModel = null;
    protected transient HashMap namesToDataModels = null;
    protected boolean isUpdated = false;
    protected transient ThreadsUtilization threadsUtilization;
    protected transient SearchComputationDataModel[] innerModels = null;
    protected SearcComputationSharedRepository statisticsRepository = null;
    protected int index = 0;
    protected int processState = 0;
    protected transient PauseInfo pauseInfo = null;

    @Override
    public void resume() {
        setPause(false);
        isUpdated = false;
        // a process that was paused is marked as resumed after a pause
        if (processState == 2)
            processState = 3;
        // When pausing is not allowed the pause state is discarded, so the process starts over
        // rather than continuing from pauseInfo.
        if (!isAllowToPause()) {
        	processState = 0;
        	pauseInfo = null;
        }
        if (innerModels != null) {
            // The field is copied to a local so a concurrent reset of innerModels to null cannot
            // break the loop after the outer check.
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null)
                for(int j = 0; j < tmpInnerModels.length; j++)
                    if (tmpInnerModels[j] != null)
                        tmpInnerModels[j].resume();
        }
    }

    @Override
    public void fulldispose() {
        // Releases this model's own resources first; the input model is then disposed fully and
        // dropped so it is not disposed twice.
        dispose();
        if (inputModel != null) {
            this.inputModel.fulldispose();
            this.inputModel = null;
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void dispose() {
        if (outputModel != null)
            if (!isPause() || !isInner())
                outputModel.dispose();
        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null)
                for(int j = 0; j < tmpInnerModels.length; j++)
                    if (tmpInnerModels[j] != null)
                        tmpInnerModels[j].cancel();
        }
        // Local copy guards against threadsUtilization being cleared by another thread between the
        // check and the call.
        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null)
            tmpthreadsUtilization.graceCancel();
    }

    @Override
    public long eventsCount() {
        return (outputModel == null) ? 0 : outputModel.eventsCount();
    }

    @Override
    public SearchDataModelRef getRef() {
        return (outputModel == null) ? null : outputModel.getRef();
    }

    @Override
    public String getType() {
        return (outputModel == null) ? null : outputModel.getType();
    }

    @Override
    public void goEnd() {
        if (outputModel != null)
            outputModel.goEnd();
    }

    @Override
    public void goStart() {
        if (outputModel != null)
            outputModel.goStart();
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        if (outputModel != null)
            outputModel.goToRef(ref);
        // Reports success even when there is no output model or the delegate fails to find the
        // ref.
        return true;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        if (outputModel != null)
            return outputModel.next(request);
        // Null signals that no output exists yet.
        return null;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        if (outputModel != null)
            return outputModel.prev(request);
        return null;
    }

    public ComputationComplexQuery getComputationQuery() {
        return computationQuery;
    }

    public void setComputationQuery(ComputationComplexQuery computationQuery) {
        this.computationQuery = computationQuery;
    }

    public SearchResultDataModel getInputModel() {
        return inputModel;
    }

    public void setInputModel(SearchResultDataModel inputModel) {
        this.inputModel = inputModel;
    }

    @Override
    public SearchResultDataModel getOutputModel() {
        return outputModel;
    }

    public void setOutputModel(SearchResultDataModel outputModel) {
        this.outputModel = outputModel;
    }

    public HashMap getNamesToDataModels() {
        return namesToDataModels;
    }

    public void setNamesToDataModels(HashMap namesToDataModels) {
        this.namesToDataModels = namesToDataModels;
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        return new SearchDataModelComputationMeta();
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    protected SearcComputationSharedRepository buildRepository(SearchDataRepository rep) {
        SearcComputationSharedRepository result = null;
        // The key is unique per index, so each computation in a chain gets its own "db" repository
        // path; the "file" branch shares one "computation" path and relies on the files prefix
        // instead.
        String key = "repository_" + index;
        if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db")) {
            SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation/" + key, "");
            String path = rep.getRepositoryPath(req);
            result = new SearcComputationSharedRepository(path);
            
            // Both branches enable the global cache for writing and reading.
            result.setGlobalCache(true);
            result.setReadingGlobalCache(true);
        } else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file")) {
            SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
            String path = rep.getRepositoryPath(req);
            SearcComputationSharedFileRepository fileRepository = new SearcComputationSharedFileRepository(path);
            fileRepository.setKeepDataInMemory(isKeepResultsInMemory());
            result = fileRepository;
            result.setGlobalCache(true);
            result.setReadingGlobalCache(true);

            result.setPrefixName(rep.getFilesPrefix());
            // A file repository that fails to initialise is dropped and null is returned; the "db"
            // branch is never initialised here.
            if (!result.init()) {
                result = null;
            }
        }        
        return result;
    }    
    
    
    protected Object loadStatisticsResults() {
        // statisticsRepository only gates the load; the data itself comes from the request's cache
        // repository, honouring its read-only flag.
        if (statisticsRepository != null) {
            SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
            request.setReadOnly(getDataResult().getRequest().isReadOnly()); 
            return getDataResult().getRequest().getCacheRepository().loadData(request);
        } else
            return null;
    }
}
