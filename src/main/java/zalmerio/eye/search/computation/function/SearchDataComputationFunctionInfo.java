/*
 * Serializable holder of a function's two flags, reusable and ignore empty data, both false by
 * default.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

public class SearchDataComputationFunctionInfo implements Serializable,Cloneable
{
	private static final long serialVersionUID = 6761083524298552815L;
	protected boolean reusable = false;
	protected boolean ignoreEmptyData = false;
	public boolean isReusable()
	{
		return reusable;
	}
	public void setReusable(boolean reusable)
	{
		this.reusable = reusable;
	}
	public boolean isIgnoreEmptyData()
	{
		return ignoreEmptyData;
	}
	public void setIgnoreEmptyData(boolean ignoreEmptyData)
	{
		this.ignoreEmptyData = ignoreEmptyData;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough because only primitive flags are held.
		return super.clone();
	}
	
	
}
