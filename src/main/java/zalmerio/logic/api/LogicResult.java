/*
 * Serializable holder for session results, indexed in a map from node id to SessionResult.
 */
package zalmerio.logic.api;

import java.io.Serializable;
import java.util.HashMap;

public class LogicResult implements Serializable{
	private static final long serialVersionUID = -1537764215574227200L;
	public LogicQuery resultQuery = null;
	public  SessionResult sesResult[];
	public HashMap nodeIdToSessionResult = new HashMap();
	
	public LogicResult(LogicQuery query , SessionResult[] _sesResult)
	{
		resultQuery = query;
		sesResult = _sesResult;
		// A null array leaves the map empty; otherwise each result is keyed by its own nodeId, so
		// a later duplicate id replaces the earlier one.
		if (sesResult != null)
		{
			for (int i=0 ; i < _sesResult.length ; i++)
			{
				nodeIdToSessionResult.put(_sesResult[i].nodeId, _sesResult[i]);
			}
		}
	}
	
	public LogicResult()
	{
		
	}
	
	/**
	 * Keys by the given id, not by the result's nodeId field.
	 */
	public void addResultForNode(String nodeId , SessionResult _sesResult)
	{
		nodeIdToSessionResult.put(nodeId, _sesResult);
	}
	
	public LogicQuery getResultQuery() {
		return resultQuery;
	}
	public void setResultQuery(LogicQuery resultQuery) {
		this.resultQuery = resultQuery;
	}
	
	
}
