/*
 * Runs a search to get events and turns the result into a view. The constructors create a
 * SearchHandler bound to the request and, when GetDataParams are given, set its config and model.
 * executeProcess has the handler run the search with those params and the PDF-export flag, then
 * builds a ZalmerioView from the handler's view representation. It returns null when the handler
 * has no view representation.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.GetDataParams;

public class SearchGetEventsDataBEExecuter extends BEExecuter {
    private HttpServletRequest request;
    private SearchHandler handler;
    private GetDataParams getDataParams;
    private Boolean isExportToPdf;

    /**
     * Leaves handler null, so executeProcess depends on one of the request constructors.
     */
    public SearchGetEventsDataBEExecuter() {
        super();
    }

    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    public SearchGetEventsDataBEExecuter(HttpServletRequest request) {
        super();

        this.request = request;
        handler = new SearchHandler();
        handler.setRequest(request);

        // Null means the PDF-export flag was not given; setExportToPdf sets it before execution.
        isExportToPdf = null;
    }

    public SearchGetEventsDataBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
        this(request);

        this.getDataParams = getDataParams;

        // getDataParams must be non-null; a null value throws here.
        handler.setConfig(getDataParams.getConfig());

        handler.setModel();
    }

    @Override
    protected Object executeProcess() throws Exception {
        handler.executeSearchToGetEvents(getDataParams, isExportToPdf);

        // Stores the handler's view representation in the inherited viewBuilder field, which
        // builds the view from the handler's view.
        viewBuilder = handler.getViewRepresentation();
        if (viewBuilder != null) {
            ZalmerioView view = viewBuilder.buildViewFromModel(handler.getZalmerioView());
            return view;
        }

        return null;
    }

    protected void updateViewFromModel(ZalmerioView view, Object model) {
    }

    public GetDataParams getGetDataParams() {
        return getDataParams;
    }

    public void setGetDataParams(GetDataParams getDataParams) {
        // Changes only the params passed to executeSearchToGetEvents; the handler keeps the config
        // and model set in the constructor.
        this.getDataParams = getDataParams;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        // Changes only this field; the handler keeps the request it was given at construction.
        this.request = request;
    }

    public Boolean getExportToPdf() {
        return isExportToPdf;
    }

    public void setExportToPdf(Boolean exportToPdf) {
        isExportToPdf = exportToPdf;
    }
}
