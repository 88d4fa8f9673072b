/*
 * Lists the variables of one group monitor for the current user. The id set through
 * setGroupMonitorId goes to MonitorsHandler.getVariablesList, and the result is converted into the
 * list the ListViewBEExecuter base expects.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class GroupMonitorVariablesBEExecuter extends ListViewBEExecuter{
	/**
	 * Protected, so subclasses can read or set the group id directly.
	 */
	protected String groupMonitorId;
 
	public String getGroupMonitorId() {
		return groupMonitorId;
	}

	public void setGroupMonitorId(String groupMonitorId) {
		this.groupMonitorId = groupMonitorId;
	}

	@Override
	protected List<Object> getListModel() throws Exception
	{
		MonitorsHandler handler = new MonitorsHandler();
		return convert(handler.getVariablesList(getUserContext(), groupMonitorId), new Object()); 
	}
}
