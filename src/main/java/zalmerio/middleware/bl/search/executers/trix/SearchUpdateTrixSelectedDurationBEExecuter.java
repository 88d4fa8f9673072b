/*
 * A range-filter executer with Float values that stores the selected range under the
 * "cep-events-duration-filter-context" key of the search context. All other behaviour comes from
 * the range base class.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchUpdateTrixSelectedDurationBEExecuter
        extends SearchUpdateTrixSelectedRangeAbstractBEExecuter<Float> {

    public SearchUpdateTrixSelectedDurationBEExecuter(HttpServletRequest request, SearchConfigWrapper config,
            GetDataGenericInput genericInput) {
        super(request, config, genericInput);
    }

    @Override
    protected String getContextKey() {
        return "cep-events-duration-filter-context";
    }
}
