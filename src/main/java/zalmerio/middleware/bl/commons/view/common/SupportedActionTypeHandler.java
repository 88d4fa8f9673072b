package zalmerio.middleware.bl.commons.view.common;

import java.util.List;

/**
 * Resolves the actions allowed for a single table row.
 */
public interface SupportedActionTypeHandler {
    /**
     * get actions by request
     */
    List<String> getItemActionResponses(SupportedActionTypesRequest request);

    /**
     * get action id  by request
     */
    String getDoubleClickActionResponses(SupportedActionTypesRequest request);
}
