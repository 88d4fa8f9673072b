/*
 * Shared helpers for search resources. Each helper builds a v1_0 executer from the servlet request
 * and from parameters derived from an id. It then sets that executer's state key to the caller's
 * restName and runs it through proccessRequest, reusing the same restName as the request label.
 */
package zalmerio.middleware.rest.resources.search;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.search.executers.util.GetDataParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.GetMetaParamsBuilder;
import zalmerio.middleware.bl.search.executers.v1_0.SearchGetTopSummaryBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchSourcesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;

public abstract class AbstractSearchResource extends ZalmeRioRestResource {
	protected Response getTopSummary(HttpServletRequest request,String id,String restName) {
		SearchGetTopSummaryBEExecuter executor = new SearchGetTopSummaryBEExecuter(request, GetDataParamsBuilder.buildGetDataParams(id));
		executor.setStateKey(restName);
		BERequest req = createRequest(request, restName, null);
	    return proccessRequest(executor, req);
		
	}
	/**
	 * The meta params are built from searchId alone, and the pipeline's Response is returned
	 * unchanged.
	 */
	protected Response getSources(HttpServletRequest request, String type, String searchId,String restName) {
		SearchSourcesBEExecuter executor = new SearchSourcesBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(searchId));
		executor.setStateKey(restName);
		BERequest req = createRequest(request, restName, null);
	    return proccessRequest(executor, req);
		
	}
}
