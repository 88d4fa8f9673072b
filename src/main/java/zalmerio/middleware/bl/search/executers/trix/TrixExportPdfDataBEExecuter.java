/*
 * Exports trix search data to PDF by overriding only the events step of the parent PDF exporter.
 * That step runs a SearchTrixEventsBEExecuter with the supplied data params and returns its
 * result.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.search.executers.v1_0.ExportPdfDataBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;

public class  TrixExportPdfDataBEExecuter extends ExportPdfDataBEExecuter {
    public TrixExportPdfDataBEExecuter(HttpServletRequest request, String searchId, ProxyRequest proxyRequest) {
        super(request, searchId, proxyRequest);

    }

    @Override
    protected Object getExecuteEventsResult(GetDataParams getDataParams) throws Exception {
        SearchTrixEventsBEExecuter trixEventsBEExecuter = new SearchTrixEventsBEExecuter(request, getDataParams);
        // The view type must be set before execute, and is passed as the CEPDetails enum name.
        trixEventsBEExecuter.setViewType(ViewType.CEPDetails.name());
        return trixEventsBEExecuter.execute();

    }
}
