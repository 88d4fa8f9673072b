/*
 * Static helpers that build config, metadata and data parameter objects from one search id. Each
 * builder wraps the id in a new SearchConfigWrapper.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchExecuterUtil {
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private SearchExecuterUtil() {
        
    }
    public static SearchConfigWrapper buildSearchConfigWrapper(String searchId) {
        SearchConfigWrapper config = new SearchConfigWrapper();
        config.setSearchId(searchId);

        return config;
    }

    public static GetMetaParams buildGetMetaParams(String searchId) {
        GetMetaParams metaParams = new GetMetaParams();
        metaParams.setConfig(buildSearchConfigWrapper(searchId));

        return metaParams;
    }

    public static GetDataParams buildGetDataParams(String searchId) {
        // Same as the two-argument form with no transaction-events parameters, so the data params
        // carry null for them.
        return buildGetDataParams(searchId, null);
    }

    public static GetDataParams buildGetDataParams(String searchId, GetTransactionEventsParams transactionEventsParams) {
        GetDataParams dataParams = new GetDataParams();
        dataParams.setConfig(buildSearchConfigWrapper(searchId));
        // Data params built here are always marked as not first.
        dataParams.setFirst(false);
        // Modifies the caller's object: it is marked embedded and given the complex-event source
        // name before being attached. A null value is attached as null.
        if (transactionEventsParams != null) {
            transactionEventsParams.setEmbeded(true);
            transactionEventsParams.setSourceName(ComplexEventRepositoryWrapper.PARADIGM_ID);
        }
        dataParams.setTransactionEventsParams(transactionEventsParams);

        return dataParams;
    }
}
