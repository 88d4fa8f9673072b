/*
 * Lists alerts of one type for a list view. The result holds the handler's alerts of that type for
 * the current user, then the failure alerts and the positive alerts of any MonitorModel cached
 * under MonitorBEExecuter.CACHE_KEY. A null or empty type raises a MiddlewareException instead.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;

public class MonitorAlertsByTypeBEExecuter extends ListViewBEExecuter {

    private String type;

    private MonitorsHandler handler = new MonitorsHandler();

    @Override
    protected List<Object> getListModel() throws Exception {
        List<Object> result = new ArrayList<>();
        if (type != null && type.length() > 0) {
            List<Object> allCoreAlertsByType = handler.getAllAlertsByType(getUserContext(), type);
            result.addAll(allCoreAlertsByType);

            // The cache entry is used only if it is a MonitorModel; a missing entry or any other
            // object adds nothing. The lists are appended in order, and duplicates are not
            // removed.
            Object monitorCachedData = getCachedData(MonitorBEExecuter.CACHE_KEY);
            if (monitorCachedData instanceof MonitorModel) {
                MonitorModel monitorModel = (MonitorModel)monitorCachedData;
                List<Object> failureAlerts = monitorModel.getFailureAlerts();
                if (failureAlerts != null) {
                    result.addAll(failureAlerts);
                }
                List<Object> positiveAlerts = monitorModel.getPositiveAlerts();
                if (positiveAlerts != null) {
                    result.addAll(positiveAlerts);
                }
            }
            return result;
        } else {
            throw new MiddlewareException("Could not get list of exsiting monitor alerts. Type is null");
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
