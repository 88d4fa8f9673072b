/*
 * Validates a data source expression by parsing the search query "* in <dataSource>" for the
 * current user and reporting any parse error. Unless overrideDataSources is "true", the app's
 * configured data sources may first rewrite the query. That rewritten form is returned as the
 * resolved query without the "* in " prefix. The output always marks the query as simple and not
 * complex.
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

public class GetDataSourceResponseBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput> {

    public GetDataSourceResponseBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Object innerExecute() {

        GetDataSourceResponseOutput out = new GetDataSourceResponseOutput();

        boolean isError = false;
        String errorMessage = "";

        String searchQuery = "* in " + input.getDataSource();

        UserContext userContext = this.getUserContext();
        String resolvedSearchQuery = null;

        // Boolean.parseBoolean treats null or anything other than "true" (ignoring case) as false,
        // so app data sources apply by default.
        if (!Boolean.parseBoolean(input.getOverrideDataSources())) {
            ZalmerioDataSources zalmerioDataSources = WidgetsDataHelper.getAppDataSources(input.getAppId());

            // Only a non-null, non-empty set rewrites the query; otherwise resolvedSearchQuery
            // stays null and is left unset in the output.
            if (zalmerioDataSources != null && !zalmerioDataSources.isEmpty()) {
                searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
                resolvedSearchQuery = searchQuery;

            }
        }

        SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);

        // A non-null error message marks the result as failed, and the description string is what
        // gets reported.
        if (response.getErrorMessage() != null) {
            isError = true;
            errorMessage = response.getErrorDescriptionString();
        }

        out.setError(isError);
        out.setErrorMessage(errorMessage);
        out.setIsSimple("true");
        out.setIsComplex("false");

        if (resolvedSearchQuery != null) {
            // For a rewritten query "* in web" the resolved query becomes "web"; a query not
            // starting with the prefix is returned whole.
            if (resolvedSearchQuery.startsWith("* in ")) {
                resolvedSearchQuery = resolvedSearchQuery.substring("* in ".length());
            }

            out.setResolvedSearchQuery(resolvedSearchQuery);
        }

        return out;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // dataSource is the one required field, since the query is built from it.
        return Arrays.asList(input.getDataSource());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
