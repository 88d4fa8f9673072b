/*
 * Tells whether the current request has not yet run a search for the handler's search id. It
 * returns true when no model exists, or when the model lacks a context, a view context or a search
 * type.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;

public class GetIsFirstSearchBEExecuter extends BEExecuter {

	private HttpServletRequest request;
	private SearchHandler handler;

	public GetIsFirstSearchBEExecuter(HttpServletRequest request) {
		this.request = request;
	}

	public void setHandler(SearchHandler handler) {
		this.handler = handler;
	}

	@Override
	protected Object executeProcess() throws Exception {
		try {
			// Precondition: setHandler must be called first; a null handler throws here, the catch
			// below turns that into true.
			Object o = MultiSearchModelHelper.getSearchModelFromRequest(request, handler.getSearchId());
			if (o instanceof SearchModel) {
				SearchModel model = (SearchModel) o;
				SearchContext context = model.getContext();
				if (context == null) {
					return true;
				}
				SearchViewContext viewContext = context.getViewContext();
				if (viewContext == null || StringUtil.isEmpty(viewContext.getSearchType())) {
					return true;
				}
			}

			// Reached with a non-null object only when it is a SearchModel whose view already has
			// a search type, or when it is not a SearchModel; both give false.
			return o == null;
		} catch (Exception e) {
			// Any failure counts as a first search.
			return true;
		}
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
}
