/*
 * Gathers the prepared search data of a set of search verifiers into one shredder reader request
 * with ignore-reading-all turned on, then feeds the read results back to each verifier. init asks
 * every verifier for its prepared execution data and registers the search ones under the source
 * Verifier-<id>. updateWithResults rebuilds the same source from each verifier id to find its
 * request, sets the returned data model on it and passes it to updateFromPreparedExecutionData.
 * Verifiers must be added before init, and their ids must stay the same until results come back.
 */
package zalmerio.eye.jobs.executers.externals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.ShredderSearchDataRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderResponse;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.verifiers.SearchVerifier;

public class ZalmeRioQueueJobExecuterExternalMonitorsRunner extends ZalmeRioQueueJobExecuterExternalRunner {

    /**
     * Verifiers to read for; a verifier added after init is not part of the request.
     */
    protected List<SearchVerifier> searchVerifiers = new ArrayList<>();

    public List<SearchVerifier> getSearchVerifiers() {
        return searchVerifiers;
    }

    public void setSearchVerifiers(List<SearchVerifier> searchVerifiers) {
        this.searchVerifiers = searchVerifiers;
    }


    public void addSearchVerifier(SearchVerifier searchVerifier) {
        searchVerifiers.add(searchVerifier);
    }


    @Override
    public void init() throws Exception {
        super.init();

        request = new ShredderSearchReaderRequest();
        // Set before any verifier is prepared, so the verify-previous-data branch in
        // prepareExternalInformationRequest is reached for every verifier that does not run from
        // its last location.
        request.setIgnoreReadingAll(true);

        for (SearchVerifier searchVerifier : searchVerifiers) {
            prepareExternalInformationRequest(request, searchVerifier);
        }
    }


    protected void prepareExternalInformationRequest(ShredderSearchReaderRequest request, SearchVerifier searchMonitor) {
        // Only prepared data that is a SearchDataRequest is sent; any other kind, or null, leaves
        // the verifier out and updateWithResults skips it.
        Serializable monitorSearchRequest = searchMonitor.getAnUpdatePreparedExecutionData();

        ShredderSearchDataRequest dataRequest = new ShredderSearchDataRequest();

        if (monitorSearchRequest instanceof SearchDataRequest) {
            SearchDataRequest monitorSearchDataRequest = (SearchDataRequest) monitorSearchRequest;
            dataRequest.setSearchRequest(monitorSearchDataRequest);
            // Verifier id 7 gives source Verifier-7; updateWithResults must build the same string
            // to find this request.
            dataRequest.setSource("Verifier-" + searchMonitor.getId());
            request.addSearchRequest(dataRequest);


            // The flag is shared by the whole request, so the last qualifying verifier's setting
            // wins; each property defaults to true, and a null complex query leaves the flag as it
            // was.
            if (request.isIgnoreReadingAll() && !searchMonitor.isRunFromLastLocation()) {
                ComplexSearchQuery complexQuery = monitorSearchDataRequest.getComplexQuery();
                if (complexQuery != null) {
                    boolean isComplex = complexQuery.isComplexQuery();
                    if (isComplex) {
                        request.setVerifyPreviousData(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.shredder.read.complex.verifyPreviousDataAndTime", true));
                    } else {
                        request.setVerifyPreviousData(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.shredder.read.search.verifyPreviousDataAndTime", true));
                    }
                }
            }
        }
    }

    @Override
    protected void updateWithResults(ShredderSearchReaderResponse result) throws Exception {

        // A null response leaves every verifier untouched.
        if (result == null) {
            return;
        }

        Map<String, ExternalSearchDataModel> dataModelsResults = result.getDataModelsResults();
        Map<String, ShredderSearchDataRequest> searchRequestsMap = request.getSearchRequestsMap();

        for (SearchVerifier searchMonitor : searchVerifiers) {
            String source = "Verifier-" + searchMonitor.getId();

            ShredderSearchDataRequest shredderSearchDataRequest = searchRequestsMap.get(source);

            if (shredderSearchDataRequest == null) {
                continue;
            }

            // The search request is taken back from the registered data request rather than asked
            // for again from the verifier.
            SearchDataRequest searchRequest = shredderSearchDataRequest.getSearchRequest();

            if (dataModelsResults != null) {
                ExternalSearchDataModel shredderDataModel = dataModelsResults.get(source);
                searchRequest.setExternalDataModel(shredderDataModel);
            }

            // The verifier is updated even when the response has no result map, in which case its
            // request keeps whatever data model it already held.
            searchMonitor.updateFromPreparedExecutionData(searchRequest);
        }
    }

    protected String getProcessDescription() {
        String desc = super.getProcessDescription();

        StringBuilder builder = new StringBuilder(desc);

        builder.append(" for monitors with keys:");

        if (searchVerifiers != null && !searchVerifiers.isEmpty()) {
            boolean first = true;
            for (SearchVerifier searchVerifier : searchVerifiers) {
                if (!first) {
                    builder.append(",");
                }

                // Each verifier shows as name(id), comma-joined, e.g. Disk(7),Cpu(9).
                builder.append(searchVerifier.getName() + "(" + searchVerifier.getId() + ")");
                first = false;
            }
        }

        return builder.toString();
    }


    @Override
    protected String getType() {
        return "MONITORS";
    }

    @Override
    protected String getProcessName() {
        return "Monitors Shredder Reader";
    }
}
