/*
 * Builds the input-range view for a trix summary model from bounds that subclasses supply.
 * Subclasses give min and max as a numeric type T and name the context key. The summary executer's
 * createView hands this method a model that is never null. Any failure to fetch the search context
 * is logged rather than thrown, so a range view is still returned.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.common.dataviewbuilder.InputRangeDataViewBuilder;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public abstract class SearchGetTrixSelectedRangeAbstractBEExecuter <T extends Number> extends SearchTrixSummaryBEExecuter{

    public SearchGetTrixSelectedRangeAbstractBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {

        T min = getMin(uiDataModel);
        T max = getMax(uiDataModel);

        String contextKey = getContextKey();
        SearchContext context = null;
        // If getSearchContext throws, the error is logged under the state key and the builder
        // receives a null context instead of the call failing.
        try {
            context = getSearchContext();
        } catch (Exception e) {
            log.error("Failed to update range filter " + getStateKey(), e);
        }
        return new InputRangeDataViewBuilder<T>()
                .setContext(context)
                .setContextKey(contextKey)
                .setMin(min)
                .setMax(max)
                .build();

    }

    /**
     * Implementations read the upper bound from the summary model; the result may be any Number
     * subtype matching T.
     */
    protected abstract T getMax(CEPSummaryUIDataModel uiDataModel);

    protected abstract T getMin(CEPSummaryUIDataModel uiDataModel);

    protected abstract String getContextKey();


}
