/*
 * Pairs a string key with an anomaly plugin function. Only the key survives Java serialization
 * because the function field is transient. Cloning gives the copy the result of the function's own
 * clone rather than the same function reference.
 */
package zalmerio.eye.search.computation.function.anomaly;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.plugin.SearchDataAnomalyPluginFunction;

public class SearchDataAnomalyPluginFunctionWrapper implements Serializable, Cloneable {
	
	
	

	private static final long serialVersionUID = 2812526715153077408L;
	


	protected String key;
	/**
	 * Transient, so a deserialized wrapper has a null function until setFunction is called.
	 */
	protected transient SearchDataAnomalyPluginFunction function;
	

	
	
	
	public SearchDataAnomalyPluginFunctionWrapper() {
		super();
	}

	
	public SearchDataAnomalyPluginFunctionWrapper(String key, SearchDataAnomalyPluginFunction function) {
		super();
		this.key = key;
		this.function = function;
	}


	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	public SearchDataAnomalyPluginFunction getFunction() {
		return function;
	}


	public void setFunction(SearchDataAnomalyPluginFunction function) {
		this.function = function;
	}





	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		
		// Object.clone copies the fields shallowly, so the key string is shared between the two
		// wrappers.
		SearchDataAnomalyPluginFunctionWrapper result = (SearchDataAnomalyPluginFunctionWrapper)super.clone();
		
		// A null function is left null in the copy instead of being cloned.
		if (this.function != null) {
			result.function = (SearchDataAnomalyPluginFunction)this.function.clone();
		}
		
		return result;
		
	}
	

}
