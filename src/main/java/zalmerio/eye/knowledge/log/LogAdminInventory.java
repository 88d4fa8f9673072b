/*
 * Holds what the log adapter works through: a pattern inventory, the pattern handlers that
 * LogAdminKnowledgeAdapter runs for every request, and the InventoryPathInfo entries it matches
 * against the request's file.
 */
package zalmerio.eye.knowledge.log;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.log.pattern.PatternInventory;
import zalmerio.eye.knowledge.log.template.InventoryPathInfo;

public class LogAdminInventory 
{
	protected PatternInventory patternInventory;
	protected ArrayList patternsHandlers = new ArrayList();
	protected ArrayList pathesHandlers = new ArrayList();
	
	public PatternInventory getPatternInventory()
	{
		return patternInventory;
	}
	public void setPatternInventory(PatternInventory patternInventory)
	{
		this.patternInventory = patternInventory;
	}
	public List getPatternHandlers()
	{
		// Returns the live list, so the caller sees later additions.
		return patternsHandlers;
	}
	public void addPatternHandler( LogAdminHandler handler )
	{
		patternsHandlers.add( handler );
	}
	public List getPathesHandlersList()
	{
		return pathesHandlers;
	}
	public InventoryPathInfo[] getPathesHandlers()
	{
		// A fresh array on each call; changing it does not change the inventory.
		return (InventoryPathInfo[])pathesHandlers.toArray(new InventoryPathInfo[pathesHandlers.size()]);
	}
	public void addPathHandler( InventoryPathInfo info )
	{
		pathesHandlers.add( info );
	}
}
