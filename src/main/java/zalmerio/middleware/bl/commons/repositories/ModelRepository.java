/*
 * Base for repositories that export their state as a cache model object and rebuild themselves
 * from one.
 */
package zalmerio.middleware.bl.commons.repositories;

public abstract class ModelRepository {
	public abstract Object getCacheModel();

	public abstract void initFromCacheMode(Object cacheModel);
}
