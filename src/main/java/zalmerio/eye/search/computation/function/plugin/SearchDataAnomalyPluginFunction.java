/*
 * Wraps an anomaly function supplied by a plugin and forwards metric processing, initialization,
 * final-result requests, merging and state transfer to it. Only processMetric checks for a missing
 * plugin function and skips the metric; every other forwarding method calls the plugin function
 * directly. Cloning gives the copy its own plugin function instance, so clones do not share
 * accumulated state.
 */
package zalmerio.eye.search.computation.function.plugin;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyResults;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.FinalAnomalyRequest;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunction;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetric;

import java.io.Serializable;

import zalmerio.eye.plugin.PluginKey;

//ZalmeRioAnomalyFunction
public class SearchDataAnomalyPluginFunction implements Cloneable{

	protected transient PluginKey pluginKey=null;
	protected transient ZalmeRioAnomalyFunction pluginFunction=null;
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}
	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}
	public ZalmeRioAnomalyFunction getPluginFunction() {
		return pluginFunction;
	}
	public void setPluginFunction(ZalmeRioAnomalyFunction pluginFunction) {
		this.pluginFunction = pluginFunction;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields as they are, so without the next step the clone would
		// share one plugin function with the original.
		SearchDataAnomalyPluginFunction func=(SearchDataAnomalyPluginFunction)super.clone();
		if(pluginFunction!=null)
		{
			// cloneFunction supplies a separate plugin instance, so metrics fed to the clone do
			// not change this object's results.
			func.pluginFunction=pluginFunction.cloneFunction();
		}
		return func;
	}

	/**
	 * Metrics are dropped when no plugin function is set.
	 */
	public void processMetric(ZalmeRioAnomalyMetric metric){
		if(pluginFunction!=null)
		{
			pluginFunction.processMetric( metric);
		}
	}
	
	public void init(ZalmeRioAnomalyFunctionMeta meta) throws Exception{
		pluginFunction.init(meta);
	}
	
	public AnomalyResults getFinalData(FinalAnomalyRequest request){
		return pluginFunction.getFinalData( request);
	}
	
	public boolean isMerge(){
		return pluginFunction.isMerge();
	}
	public void mergeFunction(Object functionObject){
		pluginFunction.mergeFunction( functionObject);
	}
	public Serializable getFunctionSerialiaze() throws Exception{
		return pluginFunction.getFunctionSerialiaze();
	}
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception{
		pluginFunction.updateFromFunctionSerialiaze(ser);
	}
}
