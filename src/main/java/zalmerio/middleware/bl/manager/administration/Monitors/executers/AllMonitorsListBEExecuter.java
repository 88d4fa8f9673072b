/*
 * Lists all monitors for the current user through MonitorsHandler. One monitor id can be left out
 * of the list. It comes from the caller through setIdToIgnore or, failing that, from the
 * MonitorModel cached under "monitorCacheKey".
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;

public class AllMonitorsListBEExecuter extends ListViewBEExecuter{
	
	private MonitorsHandler handler;
	/**
	 * Stays null unless set by a caller or filled from the cache on the first getListModel call.
	 */
	private String idToIgnore = null;
	
	public AllMonitorsListBEExecuter()
	{
		handler = new MonitorsHandler();
	}
	
	@Override
	protected List<Object> getListModel() throws Exception
	{
		Object model = getCachedData("monitorCacheKey");
		// An id set explicitly wins over the cache. Once filled from the cache, the value stays
		// fixed for later calls on this instance.
		if (idToIgnore == null && model != null && model instanceof MonitorModel) {
			MonitorModel monitorModel = (MonitorModel)model;
			idToIgnore = monitorModel.getMonitorDetailed().getId();
		}
		// The excluded id goes to the handler, which does the filtering.
		return convert(handler.getAllMonitors(getUserContext(),idToIgnore), new Object());
	}
	public String getIdToIgnore() {
		return idToIgnore;
	}
	public void setIdToIgnore(String idToIgnore) {
		this.idToIgnore = idToIgnore;
	}
}
