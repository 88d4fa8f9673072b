/*
 * Checks whether a query built from the requested data source parses for the current user, and
 * reports the result. innerExecute adds the sources prefix to the data source and may rewrite the
 * query with the app's configured data sources. It then parses the query through SearchUtil and
 * fills a GetDataSourceResponseOutput with the error flag, the message and, when the query was
 * rewritten, the resolved query. The data source is the only field listed as mandatory, and the
 * executer returns no audit message.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;
import zalmerio.middleware.bl.applications.getData.pojo.output.GetDataSourceResponseOutput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GetDataSourceResponseBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput>{


	public GetDataSourceResponseBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@Override
	protected Object innerExecute() {

		GetDataSourceResponseOutput out = new GetDataSourceResponseOutput();
		boolean isError = false;
		String errorMessage = "";

		String searchQuery = SearchUtil.appendSourcesQueryPrefix(input.getDataSource(),  false);
		UserContext userContext = getUserContext();
		
		// Stays null unless the app's data sources rewrote the query; that later decides whether a
		// resolved query goes into the output.
		String resolvedSearchQuery = null;
		// Boolean.parseBoolean gives true only for "true" in any case, so null or any other value
		// lets the app's data sources apply.
		if(!Boolean.parseBoolean(input.getOverrideDataSources())) {
			ZalmerioDataSources zalmerioDataSources = WidgetsDataHelper.getAppDataSources(input.getAppId()); 
			if(zalmerioDataSources != null && !zalmerioDataSources.isEmpty()) {
				searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
				resolvedSearchQuery = searchQuery;
			}
		}
		
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
		// The error is detected by a non-null error message, but the text sent back is the error
		// description string.
		if(response.getErrorMessage() != null) {
			isError = true;
			errorMessage = response.getErrorDescriptionString();
		}
		out.setError(isError);
		out.setErrorMessage(errorMessage);
		// These two flags are set the same way whether or not parsing failed.
		out.setIsSimple("true");
		out.setIsComplex("false");
		if(resolvedSearchQuery != null) {
			// The prefix added at the start is stripped before the resolved query is returned.
			resolvedSearchQuery = SearchUtil.removeSourcesQueryPrefix(resolvedSearchQuery);
			out.setResolvedSearchQuery(resolvedSearchQuery);
		}

  		return out;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(input.getDataSource());
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

}
