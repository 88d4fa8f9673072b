/*
 * Lazily creates one SimpleTransactionRepository, passes it the stored cache base directory, and
 * caches it in a transient field, so the instance is not serialized. Subclasses supply another
 * repository by overriding createDefaultRepository.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

public class SimpleTransactionRepositoryPersistency implements Serializable {
	private static final long serialVersionUID = -3962749886778473282L;
	
	protected String cacheBaseDirectory = null;
	
	protected transient SimpleTransactionRepository createdRepository = null;

	public String getCacheBaseDirectory() {
		return cacheBaseDirectory;
	}

	public void setCacheBaseDirectory(String cacheBaseDirectory) {
		this.cacheBaseDirectory = cacheBaseDirectory;
	}

	/**
	 * Later calls return the cached instance, so changing the cache directory after the first call
	 * does not reach that repository; a null from createDefaultRepository is not cached, and the
	 * next call tries again.
	 */
	public SimpleTransactionRepository createRepository() {
		if (createdRepository == null) {
			createdRepository = createDefaultRepository();
			if (createdRepository != null) {
				createdRepository.setCacheBaseDirectory(getCacheBaseDirectory());
			}
		}
		return createdRepository;
	}

	protected SimpleTransactionRepository createDefaultRepository() {
		return new SimpleTransactionRepository();
	}
}
