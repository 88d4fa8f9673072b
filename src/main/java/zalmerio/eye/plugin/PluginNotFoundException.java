/*
 * Checked exception whose message embeds the id of the plugin that was not found.
 */
package zalmerio.eye.plugin;

public class PluginNotFoundException extends Exception{

	private static final long serialVersionUID = 7251424125636655921L;
	
	public PluginNotFoundException(String pluginId){
		super("Plugin was not found (plugin id: "+pluginId+")");
	}

}
