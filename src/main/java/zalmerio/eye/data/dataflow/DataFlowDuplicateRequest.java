package zalmerio.eye.data.dataflow;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

/**
 * How to duplicate a data flow: the strings to replace in its configuration (in the order
 * added) and the context the copy runs in.
 */
public class DataFlowDuplicateRequest
{
	protected Map<String, String> replaceMap = new LinkedHashMap<String, String>();
	protected DataFlowContext context;

	public DataFlowDuplicateRequest()
	{
	}

	public void addToReplaceMap(String from, String to)
	{
		replaceMap.put(from, to);
	}

	public Map<String, String> getReplaceMap()
	{
		return replaceMap;
	}

	public DataFlowContext getContext()
	{
		return context;
	}

	public void setContext(DataFlowContext context)
	{
		this.context = context;
	}
}
