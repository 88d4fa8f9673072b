/*
 * File-based shared computation repository whose only change is reporting isFDOnly as true;
 * constructors and maintenance delegate to the superclass.
 */
package zalmerio.eye.shredder.impl.repository;

import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;

public class SearchComputationShredderRepository extends SearcComputationSharedFileRepository
{
	public SearchComputationShredderRepository()
	{
		super();
	}
	
	public SearchComputationShredderRepository(String cacheBaseDirectory)
	{
		super(cacheBaseDirectory);
	}
	
	public void maintenance()
	{
		super.maintenance();
	}	
	
	protected boolean isFDOnly()
	{
		return true;
	}
}
