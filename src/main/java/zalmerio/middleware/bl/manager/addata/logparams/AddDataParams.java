/*
 * Serves as the base for all add-data parameter objects and holds the source type and key that
 * every subtype shares. During deserialization, Jackson reads the logSourceType property to pick
 * the concrete subclass. Because the id is marked visible, it is also stored back into
 * logSourceType. Several ids share one class, so that field is what tells an SSH source from an
 * HDFS one once both are SimpleAddLogParams.
 */
package zalmerio.middleware.bl.manager.addata.logparams;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.logparams.datastore.DataStoreAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.db.DBAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.importlog.ImportLogZalmerioAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.listener.ListenerZalmerioAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.plugin.PluginAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.remotexpolog.RemoteZalmerioAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.simple.SimpleAddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.winevent.WinEventAddLogParams;

/**
 * When logSourceType is absent or is not a registered name, SimpleAddLogParams is built. The GAE
 * ids map to AddLogParams itself, and ImportLog and plugin are registered only under their
 * camel-case names.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME, 
		include = JsonTypeInfo.As.PROPERTY, 
		property = "logSourceType", 
		defaultImpl = SimpleAddLogParams.class, 
		visible = true)
@JsonSubTypes({
	// Each source is registered under an upper-case constant and a legacy camel-case name, so both
	// spellings deserialize.
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "SIMPLE_LOG_TYPE"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "SSH_LOG_TYPE"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "HDFS_LOG_TYPE"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "EXTERNAL_MEDIA_LOG_TYPE"),
	@JsonSubTypes.Type(value = WinEventAddLogParams.class, name = "EVENT_VIEWER_TYPE"),
	@JsonSubTypes.Type(value = AddLogParams.class, name = "GAE_LOG_TYPE"),
	@JsonSubTypes.Type(value = DBAddLogParams.class, name = "ONLINE_DB_LOG_TYPE"),
	@JsonSubTypes.Type(value = DataStoreAddLogParams.class, name = "DATA_STORE_LOG_TYPE"),
	@JsonSubTypes.Type(value = RemoteZalmerioAddLogParams.class, name = "PROXY_LOG_TYPE"),
	@JsonSubTypes.Type(value = ListenerZalmerioAddLogParams.class, name = "LISTENER_LOG_TYPE"),
	
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "simple"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "SshLog"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "HdfsLog"),
	@JsonSubTypes.Type(value = SimpleAddLogParams.class, name = "externalLog"),
	@JsonSubTypes.Type(value = WinEventAddLogParams.class, name = "eventViewerLog"),
	@JsonSubTypes.Type(value = AddLogParams.class, name = "GAELog"),
	@JsonSubTypes.Type(value = DBAddLogParams.class, name = "OnlineDBLog"),
	@JsonSubTypes.Type(value = DataStoreAddLogParams.class, name = "DataStoreLog"),
	@JsonSubTypes.Type(value = RemoteZalmerioAddLogParams.class, name = "RemoteLogBuilder"),
	@JsonSubTypes.Type(value = ListenerZalmerioAddLogParams.class, name = "ListenerLog"),
	@JsonSubTypes.Type(value = ImportLogZalmerioAddLogParams.class, name = "ImportLog"),
	@JsonSubTypes.Type(value = PluginAddLogParams.class, name = "plugin")
})
public class AddDataParams implements Serializable {

	private static final long serialVersionUID = -1341204353112100410L;

	protected String logSourceType;
	protected String logSourceKey;
	
	public AddDataParams() {
		// init runs from this constructor, so a subclass override runs before that subclass's own
		// field initializers. Any value it assigns to a field that has an initializer is
		// overwritten afterwards.
		init();
	}
	
	protected void init() {		
		
	}
	
	public String getLogSourceType() {
		return logSourceType;
	}

	public void setLogSourceType(String logSourceType) {
		this.logSourceType = logSourceType;
	}

	public String getLogSourceKey() {
		return logSourceKey;
	}

	public void setLogSourceKey(String logSourceKey) {
		this.logSourceKey = logSourceKey;
	}

}
