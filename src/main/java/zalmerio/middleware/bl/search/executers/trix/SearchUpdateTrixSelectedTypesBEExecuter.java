/*
 * A list-filter executer that applies the user's choices to the entries cached under the
 * "cep-selected-types-filter-context" key. All other behaviour comes from the list base class.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchUpdateTrixSelectedTypesBEExecuter
        extends SearchUpdateTrixSelectedListInputAbstractBEExecuter {


    public SearchUpdateTrixSelectedTypesBEExecuter(HttpServletRequest request, SearchConfigWrapper config,
            GetDataGenericInput genericInput) {
        super(request, config, genericInput);
    }

    @Override
    protected String getContextKey() {
        return "cep-selected-types-filter-context";
    }
}
