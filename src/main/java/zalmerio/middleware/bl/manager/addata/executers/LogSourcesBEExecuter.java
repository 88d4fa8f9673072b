/*
 * Loads the available log sources from a JSON file under the root configuration path and drops
 * entries that do not fit the running system. It then appends one entry per data-source plugin.
 * init must run before executeProcess so that isWindows reflects the host, and the file path
 * doubles as the cache key.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.pojo.LogSource;
import zalmerio.middleware.bl.manager.addata.pojo.LogSources;
import zalmerio.middleware.bl.manager.addata.pojo.PluginLogSource;
import zalmerio.tools.ZalmerioSystemInfo;

public class LogSourcesBEExecuter extends BEExecuter {

	private static final String LOG_SOURCES_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/resources/administration/logSources.json";
	
	/**
	 * Defaults to false until init sets it from the system info.
	 */
	protected boolean isWindows = false;
	
	public LogSourcesBEExecuter() {
		setCacheKey(LOG_SOURCES_FILE_PATH);
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		//get the resources file.
		File f = new File(LOG_SOURCES_FILE_PATH);
		// A missing file yields null rather than an empty source list.
		if (!f.exists())
			return null;
		
		ObjectMapper mapper = new ObjectMapper();
		LogSources logSources = mapper.readValue(f, LogSources.class);
		
		//filter log sources
		if (logSources != null) {
			// Filtering runs before plugins are appended, so plugin entries are never dropped by
			// isAcceptLogSource.
			filterLogSources(logSources);
		}
		
		//load all the plugins data sources as sources view (change the type to view)
		loadPluginDataSources(logSources);

		return logSources;
	}

	/**
	 * Plugin entries go after the file entries, in the order the plugin manager lists them.
	 * Nothing is added when either the metadata list or the existing sources array is null.
	 */
	private void loadPluginDataSources(LogSources logSources) {
		LogSource[] sources = logSources.getSources();
		List<PluginSubpartMetadata> allDataSourcePluginKeys = PluginManager.getInstance().getAllDataSourcesMetadatas();
		PluginLogSource[] pluginSources;
		if (allDataSourcePluginKeys != null && sources != null) {
			pluginSources = new PluginLogSource[allDataSourcePluginKeys.size()];
			for (int i=0;i<allDataSourcePluginKeys.size();i++) {
				PluginSubpartMetadata pluginSubpartMetadata = allDataSourcePluginKeys.get(i);
				PluginKey allDataSourcePluginKey = pluginSubpartMetadata.getPluginKey();
				pluginSources[i] = new PluginLogSource(allDataSourcePluginKey);
				pluginSources[i].setIcon(pluginSubpartMetadata.getImageKey());
				pluginSources[i].setName(pluginSubpartMetadata.getDisplayName());
				pluginSources[i].setId(pluginSubpartMetadata.getId());
			}

			LogSource[] result = ArrayUtils.addAll(sources, pluginSources);
			logSources.setSources(result);
		}
	}

	/**
	 * filter the log sources based on system support
	 * @param logSources
	 */
	protected void filterLogSources(LogSources logSources) {
		LogSource[] sources = logSources.getSources();
		if (sources != null) {
			List<LogSource> list = new ArrayList<>();
			for (LogSource source : sources) {
				if (isAcceptLogSource(source)) {
					list.add(source);
				}
			}
			
			// The filtered array replaces the original one in the same LogSources object.
			logSources.setSources(list.toArray(new LogSource[list.size()]));
		}
	}

	/**
	 * determine if this log source is applicable to the analyzer runtime
	 * @param source
	 * @return
	 */
	protected boolean isAcceptLogSource(LogSource source) {
		// Windows-only sources are rejected on other systems, and HdfsLog sources are rejected
		// when Hadoop is disabled. A "simple" source is kept only when its windows-only flag
		// equals isWindows, so on Windows the non-Windows simple sources are dropped. Every other
		// source is accepted.
		if (source.isWindowsOnly()==true && isWindows==false) {
			return false;
		}
		if (source.getType().equalsIgnoreCase("HdfsLog") && ZalmerioSystemInfo.isHadoopEnabled()==false) {
			return false;
		}
		if (source.getType().equalsIgnoreCase("simple")) {
			if (isWindows == true)
				return source.isWindowsOnly();
			else
				return !source.isWindowsOnly();
		}
		return true;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);

		isWindows = ZalmerioSystemInfo.isWindows();
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Get log sources", AuditActionType.VIEW, AuditActionContext.ADD_DATA);
	}
}
