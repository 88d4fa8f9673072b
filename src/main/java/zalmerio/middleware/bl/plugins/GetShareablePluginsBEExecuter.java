/*
 * Lists the sender parts of installed plugins that are marked as shareable in search. It walks the
 * metadata of every plugin the plugin manager reports and takes each plugin's Sender subparts. For
 * each shareable subpart it adds a ShareablePluginDetails holding the display name, the image key
 * and the plugin key as a JSON string. When the plugin manager returns no list, the result is an
 * empty list.
 */
package zalmerio.middleware.bl.plugins;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.plugins.pojo.ShareablePluginDetails;

public class GetShareablePluginsBEExecuter extends ListViewBEExecuter
{
	@Override
	protected List<Object> getListModel() throws Exception {
		List<Object> result = new ArrayList<>();
		PluginManager pluginManager = PluginManager.getInstance();
		List<PluginMetadata> pluginMetadataList = pluginManager.getAllPluginsMetadata();
		if (pluginMetadataList != null) {
			for (PluginMetadata pluginMetadata : pluginMetadataList) {
				List<PluginSubpartMetadata> sendersMetadata = pluginMetadata.getSubpartMetadatas(PluginSubtypes.Sender);
				// The Sender subpart list is used without a null check, so a plugin with no
				// senders is skipped cleanly only when it returns an empty list.
				for (PluginSubpartMetadata pluginSubpartMetadata : sendersMetadata) {
					if (pluginSubpartMetadata.isSearchShareable()) {
						ShareablePluginDetails shareablePluginDetails = new ShareablePluginDetails();
						shareablePluginDetails.setDisplayName(pluginSubpartMetadata.getDisplayName());
						shareablePluginDetails.setPluginKey(pluginSubpartMetadata.getPluginKey().toJsonString());
						shareablePluginDetails.setImageKey(pluginSubpartMetadata.getImageKey());
						result.add(shareablePluginDetails);
					}
				}
			}
		}
		return result;
	}

}
