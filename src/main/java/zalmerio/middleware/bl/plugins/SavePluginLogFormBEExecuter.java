/*
 * Plugged-in data-source log form: on init, a plugin key cached under "pluginDsKey" switches the
 * form to that plugin's data-source form path. Saving only reports success, and the form is filled
 * from the log parameters of the AddLogModel cached under "addLogData".
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;

public class SavePluginLogFormBEExecuter extends SaveFormBEExecuter {

	private String logId;

	@Override
	public void init(BERequest request) throws Exception {
		// The base init runs first, so the cached data read next is available and the path set
		// below replaces whatever the base chose.
		super.init(request);
		Object o = getCachedData("pluginDsKey");
		if (o instanceof PluginKey) {
			PluginKey pluginKey = (PluginKey) o;
			// The plugin form path is a resource path rather than a file path; any other cached
			// value keeps the base form path.
			isResourcePath = true;
			this.path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.DATASOURCE, pluginKey);
		}
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		// Nothing is persisted here; the save step reports success.
		return true;
	}

	@Override
	protected Object getResultObject() {
		// Precondition: "addLogData" must hold an AddLogModel; a missing entry throws a
		// NullPointerException on the next line.
		AddLogModel addLogModel = (AddLogModel) getCachedData("addLogData");

		return addLogModel.getLogParams();
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

}
