/*
 * Collects data-flow component form definitions from two sources. The first is JSON files under
 * the "administration/dataFlow/components" resource directory, one subdirectory per plugin type,
 * kept only when the form has a name and DataFlowManager has a component factory for that name.
 * The second is the form file of each data-flow plugin known to PluginManager, added without that
 * factory check. A failure on a single directory file is logged and skipped. Any other Throwable
 * ends the scan and the forms gathered so far are returned.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowComponentForm;

public class GetComponentTypesBEExecuter extends BEExecuter {

	@Override
	protected List<DataFlowComponentForm> executeProcess() throws Exception {
		ArrayList<DataFlowComponentForm> forms = new ArrayList<DataFlowComponentForm>();
		try {
			File dir = getResourceFile("administration/dataFlow/components");  //$NON-NLS-1$
			if (dir != null && dir.exists()) {
			    File[] pluginTypeDirs = dir.listFiles();
			    if (pluginTypeDirs != null) {
			        DataFlowManager dataFlowManager = DataFlowManager.getInstance();
			        for (File pluginTypeDir : pluginTypeDirs) {
			            // Only subdirectories of the components directory are scanned; plain files
			            // placed directly in it are ignored.
			            if (pluginTypeDir != null && pluginTypeDir.isDirectory()) {
			                File[] pluginFormFiles = pluginTypeDir.listFiles();
			                if (pluginFormFiles != null) {
                                for (File pluginFormFile : pluginFormFiles) {
                                    if (pluginFormFile != null) {
                                        try {
                                            DataFlowComponentForm componentForm = JSONUtil.parseJSON(DataFlowComponentForm.class,
                                                    pluginFormFile.getAbsolutePath());
                                            if (componentForm != null) {
                                                // A form without a name, or whose name has no
                                                // registered component factory, is dropped; e.g. a
                                                // parsed form named "X" with no factory for "X" is
                                                // not returned.
                                                boolean hasComponentFactory = componentForm.getName() != null &&
                                                        dataFlowManager.hasComponentFactory(componentForm.getName());
                                                if (hasComponentFactory) {
                                                    forms.add(componentForm);
                                                }
                                            }
                                        } catch(Exception e) {
                                            log.error("Failed to load components for path " + pluginFormFile, e); //$NON-NLS-1$
                                        }
                                    }
                                }
			                }
			            }
			        }
			    }
			}
			List<PluginSubpartMetadata> allDataFlowsMetaData = PluginManager.getInstance().getAllDataFlowsMetadatas();
	         if (allDataFlowsMetaData != null) {
	             for (PluginSubpartMetadata dataFlowsMetaData : allDataFlowsMetaData) {
	                 if (dataFlowsMetaData != null) {
	                     String pluginFormPath;
	                     try {
	                         // If the form path cannot be resolved, the error is logged with the
	                         // plugin id when a key exists, and only that plugin is skipped.
	                         pluginFormPath = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.DATA_FLOW_COMPONENT, dataFlowsMetaData.getPluginKey());
	                     } catch (Exception exc) {
	                    log.error("Error on loading plugin from path" + (dataFlowsMetaData.getPluginKey() == null ? "" : ": " + dataFlowsMetaData.getPluginKey().getPluginId()));
	                         continue;
	                     }
	                     if (pluginFormPath != null) {
	                         // Parse errors here have no per-plugin catch, so one failing plugin
	                         // form stops the remaining plugins through the outer catch.
	                         DataFlowComponentForm componentForm = JSONUtil.parseJSON(DataFlowComponentForm.class,
	                                    new File(pluginFormPath).getAbsolutePath());
	                         if (componentForm != null) {
	                             // Plugin forms are appended after the directory forms, and no
	                             // duplicate check is made between the two sources.
	                             forms.add(componentForm);
	                         }
	                     }
	                 }
	             }
	         }
		} catch (Throwable t) {
			log.error("Could not load component types ", t);  //$NON-NLS-1$
		}
		return forms;
	}

}
