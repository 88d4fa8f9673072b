/*
 * A range-filter executer with Long values that stores the selected range under the
 * "cep-events-count-filter-context" key. All other behaviour comes from the range base class.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchUpdateTrixSelectedEventsBEExecuter extends SearchUpdateTrixSelectedRangeAbstractBEExecuter<Long> {

    public SearchUpdateTrixSelectedEventsBEExecuter(HttpServletRequest request, SearchConfigWrapper config,
            GetDataGenericInput genericInput) {
        super(request, config, genericInput);
    }

    @Override
    protected String getContextKey() {
        return "cep-events-count-filter-context";
    }
}
