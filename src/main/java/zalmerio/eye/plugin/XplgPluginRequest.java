/*
 * Plain holder pairing a DataRequest with a PluginKey; both stay null until their setters are
 * called.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.DataRequest;

public class XplgPluginRequest {
	private DataRequest dataRequest;
	private PluginKey pluginKey;
	
	public DataRequest getDataRequest() {
		return dataRequest;
	}
	
	public void setDataRequest(DataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}
	
	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}
}
