package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

/**
 * State that the components of a flow run keep between events, by area and key.
 */
public interface DataFlowSandBoxContext {

	/**
	 * Returns the value that was under the key before, or null.
	 */
	public Object addData(SandBoxContextDataInfo dataInfo, String key, Object data);

	public Object getData(SandBoxContextDataInfo dataInfo, String key);

	public Object removeData(SandBoxContextDataInfo dataInfo, String key);

	public void close();
}
