/*
 * Contract for saved search model loaders: load a result model for a request, report a type
 * string, and act as a job status handler.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import zalmerio.eye.common.JobStatusHandler;

public interface SavedSearchModelLoader extends JobStatusHandler {
    public LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request);

    public String getType();
}
