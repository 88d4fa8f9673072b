/*
 * Collects the forms that describe available data flow component types from two sources and
 * returns them in one list. First, every file in each subdirectory of the
 * administration/dataFlow/components resource directory is loaded as a form, kept only when it has
 * a name for which DataFlowManager has a component factory. Then the form path of every data flow
 * plugin is resolved and its form added without that check. Failures are logged and skipped per
 * file or plugin, and anything thrown beyond that ends the scan while keeping the forms found so
 * far.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowComponentForm;

public class GetComponentTypesBEExecuter extends BEExecuter {


	public GetComponentTypesBEExecuter() {
		super();
	}



	/**
	 * Loads the component forms from the resource directory and from the data flow plugins.
	 */
	@Override
	protected List<DataFlowComponentForm> executeProcess() throws Exception {
		ArrayList<DataFlowComponentForm> forms = new ArrayList<DataFlowComponentForm>();
		try {
			File dir = getResourceFile("administration/dataFlow/components");

			// A missing resource directory skips straight to the plugin forms.
			if ((dir != null) && dir.exists()) {
				File[] pluginTypeDirs = dir.listFiles();

				if (pluginTypeDirs != null) {
					DataFlowManager dataFlowManager = DataFlowManager.getInstance();
					for (File pluginTypeDir : pluginTypeDirs) {
						// Entries directly under the resource directory that are not directories
						// are ignored.
						if (pluginTypeDir != null && pluginTypeDir.isDirectory()) {
							File[] pluginFormFiles = pluginTypeDir.listFiles();
							if (pluginFormFiles != null) {
								for (File pluginFormFile : pluginFormFiles) {
									if (pluginFormFile != null) {
										try {
											DataFlowComponentForm componentForm = loadFile(pluginFormFile.getAbsolutePath(), DataFlowComponentForm.class, true);
											if (componentForm != null) {
												// A form without a name or without a registered
												// factory is dropped without a log entry.
												boolean hasComponentFactory = componentForm.getName() != null && dataFlowManager.hasComponentFactory(componentForm.getName());
												if (hasComponentFactory) {
													forms.add(componentForm);
												}
											}
										} catch (Exception e) {
											log.error("Failed to load components for path "+pluginFormFile ,e);
										}
									}
								}
							}
						}
					}
				}
			}
			List<PluginSubpartMetadata> allDataFlowsMetaData = PluginManager.getInstance().getAllDataFlowsMetadatas();
			if(allDataFlowsMetaData != null) {
				for (PluginSubpartMetadata dataFlowsMetaData : allDataFlowsMetaData) {
					if(dataFlowsMetaData != null) {
						String pluginFormPath;
						try {
							pluginFormPath = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.DATA_FLOW_COMPONENT, dataFlowsMetaData.getPluginKey());
						} catch (Exception exc) {
							log.error("Error on loading plugin from path"  + ((dataFlowsMetaData.getPluginKey() == null) ? "" : (": " + dataFlowsMetaData.getPluginKey().getPluginId())));
							continue;
						}
						if (pluginFormPath != null) {
							DataFlowComponentForm componentForm = loadFile(pluginFormPath, DataFlowComponentForm.class, true);
							if (componentForm != null) {
								forms.add(componentForm);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("Could not load component types ", t);
		}
		return forms;
	}

}
