/*
 * Function result that also maps source names to their own function results; adding a source under
 * an existing name replaces the previous entry, and an unknown name looks up as null.
 */
package zalmerio.eye.shredder.impl.handler.models.complex;

import java.util.HashMap;

public class ShredderDataComplexFunctionMultiResult extends ShredderDataComplexFunctionResult
{
	private static final long serialVersionUID = 2233372450400526837L;

	protected HashMap<String, ShredderDataComplexFunctionResult> sourcesToFunctions = new HashMap<>();

	public HashMap<String, ShredderDataComplexFunctionResult> getSourcesToFunctions()
	{
		return sourcesToFunctions;
	}

	public void setSourcesToFunctions(HashMap<String, ShredderDataComplexFunctionResult> sourcesToFunctions)
	{
		this.sourcesToFunctions = sourcesToFunctions;
	}

	public void addSourceToFunction(String source, ShredderDataComplexFunctionResult functionResult)
	{
		sourcesToFunctions.put(source, functionResult);
	}

	public ShredderDataComplexFunctionResult getFunctionBySource(String source)
	{
		return sourcesToFunctions.get(source);
	}

	@Override
	protected ShredderDataComplexFunctionResult clone() throws CloneNotSupportedException
	{
		ShredderDataComplexFunctionMultiResult result = (ShredderDataComplexFunctionMultiResult) super.clone();
		if (result != null && sourcesToFunctions != null)
		{
			// Copies the map itself so the clone can add or remove sources without touching this
			// one, while the per-source results stay shared.
			result.sourcesToFunctions = (HashMap<String, ShredderDataComplexFunctionResult>) this.sourcesToFunctions.clone();
		}

		return result;
	}

	/**
	 * True only when the map exists and holds at least one source.
	 */
	protected boolean hasLogsSources()
	{
		return sourcesToFunctions != null && !sourcesToFunctions.isEmpty();
	}
}
