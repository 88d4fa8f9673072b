/*
 * Holds one ShredderDataResults, created empty at construction. The getter returns that same
 * instance, so callers share and mutate it until the setter replaces it.
 */
package zalmerio.eye.shredder.impl.repository;

import zalmerio.eye.shredder.impl.handler.ShredderDataResults;

public class ShredderCommonRepository
{
	protected ShredderDataResults shredderDataResults = new ShredderDataResults();
	
	public ShredderCommonRepository()
	{
		
	}
	
	public ShredderDataResults getShredderDataResults()
	{
		return shredderDataResults;
	}
	
	public void setShredderDataResults(ShredderDataResults shredderDataResults)
	{
		this.shredderDataResults = shredderDataResults;
	}
}
