/*
 * Base class for multi-select input filters on complex events. It takes all values for one meta
 * key from the filters model through TrixUtil. It then hands them, with the subclass's context key
 * and column name, to InputMultiSelectListDataViewBuilder and returns that builder's view.
 * Subclasses supply the column name, context key and meta key.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.ui.cep.CEPMetaInputFiltersDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.common.dataviewbuilder.InputMultiSelectListDataViewBuilder;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public abstract class SearchGetTrixSelectedInputsBEExecuter extends SearchTrixInputFilterBEExecuter {


    public SearchGetTrixSelectedInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromInputFilterModel(CEPMetaInputFiltersDataModel uiDataModel) {

        try{

            SearchContext context = getSearchContext();

            Collection<String> allValues = TrixUtil.getAllValuesForMetaKey(uiDataModel, getMetaKey());

            return new InputMultiSelectListDataViewBuilder()
                    .setContext(context)
                    .setContextKey(getContextKey())
                    .setColumnName(getExtColumnName())
                    .setAllValues(allValues)
                    .build();
        } catch (Exception e) {
            // Only an exception thrown before build runs reaches here, because build catches its
            // own errors and returns an empty DataView.
            log.error("Failed to update selected filter " + getStateKey(), e);
        }

        // Reached only after the builder path threw; the parent's view is used instead.
        return super.createViewFromInputFilterModel(uiDataModel);
    }

    /**
     * Column name used in the contains clause of the generated query.
     */
    protected  abstract String getExtColumnName();
    protected  abstract String getContextKey() ;

    /**
     * Key whose values in the filters model become the list entries.
     */
    protected abstract String getMetaKey();

}
