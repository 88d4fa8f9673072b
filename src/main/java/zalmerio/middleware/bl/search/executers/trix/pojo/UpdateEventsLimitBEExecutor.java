/*
 * Extends BEExecuter and keeps the servlet request, search configuration wrapper and data input
 * given to its constructor in protected fields, where subclasses can reach them directly.
 */
package zalmerio.middleware.bl.search.executers.trix.pojo;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class UpdateEventsLimitBEExecutor extends BEExecuter {

    protected HttpServletRequest request;
    protected GetDataGenericInput getDataGenericInput;
    protected SearchConfigWrapper searchConfigWrapper;

    /**
     * The arguments arrive as request, config, input but are assigned in another order, which has
     * no effect; none of them is checked for null.
     */
    public UpdateEventsLimitBEExecutor(HttpServletRequest request, SearchConfigWrapper searchConfigWrapper, GetDataGenericInput getDataGenericInput) {
        this.request = request;
        this.getDataGenericInput = getDataGenericInput;
        this.searchConfigWrapper = searchConfigWrapper;
    }

    @Override
    protected Object executeProcess() throws Exception {
        return null;
    }
}
