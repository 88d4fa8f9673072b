/*
 * Pairs a plugin key with an anomaly operation supplied by a plugin, passes parameter text on to
 * that operation and builds anomaly function wrappers from it. Both parameter updates and the name
 * lookup do nothing, or give null, when no operation is set.
 */
package zalmerio.eye.search.computation.function.plugin;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyOperation;

import zalmerio.eye.plugin.PluginKey;

public class SearchDataPluginAnomalyOperation {

	protected PluginKey pluginKey;
	protected ZalmeRioAnomalyOperation pluginOperation;
	
	
	public SearchDataPluginAnomalyOperation()
	{
		
	}
	
	public SearchDataPluginAnomalyOperation(PluginKey pluginKey, ZalmeRioAnomalyOperation pluginOperation) {
		super();
		this.pluginKey = pluginKey;
		this.pluginOperation = pluginOperation;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public ZalmeRioAnomalyOperation getPluginOperation() {
		return pluginOperation;
	}

	public void setPluginOperation(ZalmeRioAnomalyOperation pluginOperation) {
		this.pluginOperation = pluginOperation;
	}
	
	public void updateParameters(String parameters) throws Exception
	{
		if(pluginOperation!=null)
		{
			// One pair of surrounding double quotes is removed after trimming, e.g. ` "a=1 " `
			// becomes `a=1`; a string quoted on one side only is passed on unchanged apart from
			// the trim.
			parameters=parameters.trim();
			if(parameters.startsWith("\"") && parameters.endsWith("\""))
			{
				parameters=parameters.substring(1, parameters.length()-1).trim();
			}
			pluginOperation.updateParameters(parameters);
		}
	}
	
	/**
	 * Returns a wrapper around a new function from the operation, or null when creation throws,
	 * which also covers a missing operation; the returned wrapper carries no plugin key.
	 */
	public SearchDataAnomalyPluginFunction createAnomalyFunction()
	{
		SearchDataAnomalyPluginFunction result=new SearchDataAnomalyPluginFunction();
		
		try{
			result.setPluginFunction(pluginOperation.createFunction());
		return result;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getName(){
		return pluginOperation!=null?pluginOperation.getName():null;
	}
}
