/*
 * Parses a gadget's search query through GadgetsAdminHelper and returns the parse response as
 * JSON. A successful parse is put under searchQueryParseResponse. A null response instead records
 * an error naming the query, and the ErrorModel is then attached to the returned object either
 * way.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.widgets.gadgets.GadgetsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GetQueryParseResponseBEExecuter extends AppFatherBEExecuter<GadgetsAdminHelper.GadgetSearchParseRequest> {

    public GetQueryParseResponseBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Object innerExecute() throws Exception {
        JSONObject resultObj = new JSONObject();
        ErrorModel errorModel = new ErrorModel();

        JSONObject searchResponseObj = GadgetsAdminHelper.getSearchParseResponse(input);
        if (searchResponseObj != null) {
            resultObj.put("searchQueryParseResponse", searchResponseObj);
        }
        else {
            // The failing query text is included in the message, so the client can see which query
            // did not parse.
            errorModel.addError("Failed to parse search query "+ input.getSearchQuery());
        }

        addErrorModelToResponse(resultObj, errorModel);

        return resultObj;
    }


    @Override
    protected Collection<Object> getMandatoryFields() {
        // Only the search query is named as mandatory, since innerExecute reads nothing else from
        // the input itself.
        return Arrays.asList(input.getSearchQuery());
    }


    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
}
