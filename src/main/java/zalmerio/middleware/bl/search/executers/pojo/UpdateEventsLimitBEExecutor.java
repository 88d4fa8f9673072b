/*
 * Back-end executer that stores the servlet request, search configuration wrapper and data input
 * given to its constructor in protected fields. Its process step returns null and reads none of
 * them.
 */
package zalmerio.middleware.bl.search.executers.pojo;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class UpdateEventsLimitBEExecutor extends BEExecuter {


    protected HttpServletRequest request;
    protected GetDataGenericInput getDataGenericInput;
    protected SearchConfigWrapper searchConfigWrapper;


    /**
     * The arguments are stored as given, with no null checks; the wrapper comes before the data
     * input in the parameter order.
     */
    public UpdateEventsLimitBEExecutor(HttpServletRequest request,
                                       SearchConfigWrapper searchConfigWrapper,
                                       GetDataGenericInput getDataGenericInput) {
        this.request = request;
        this.getDataGenericInput = getDataGenericInput;
        this.searchConfigWrapper = searchConfigWrapper;
    }

    @Override
    protected Object executeProcess() throws Exception {
        return null;
    }
}
