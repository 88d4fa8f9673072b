/*
 * Aggregate index result that also keeps a per-source index result keyed by source name; adding
 * under an existing name replaces the earlier entry, and an unknown name looks up as null.
 */
package zalmerio.eye.shredder.impl.handler.models.index;

import java.util.HashMap;

public class ShredderDataMultiIndexResult extends ShredderDataIndexResult
{
	private static final long serialVersionUID = -23221245347694983L;

	/**
	 * The inherited clone and deepClone do not copy this map, so a clone shares it with the
	 * original.
	 */
	protected HashMap<String, ShredderDataIndexResult> sourcesToIndexes = new HashMap<>();

	public HashMap<String, ShredderDataIndexResult> getSourcesToIndexes()
	{
		return sourcesToIndexes;
	}

	public void setSourcesToIndexes(HashMap<String, ShredderDataIndexResult> sourcesToIndexes)
	{
		this.sourcesToIndexes = sourcesToIndexes;
	}

	public void addSourceToIndex(String source, ShredderDataIndexResult indexResult)
	{
		sourcesToIndexes.put(source, indexResult);
	}

	public ShredderDataIndexResult getIndexBySource(String source)
	{
		return sourcesToIndexes.get(source);
	}
}
