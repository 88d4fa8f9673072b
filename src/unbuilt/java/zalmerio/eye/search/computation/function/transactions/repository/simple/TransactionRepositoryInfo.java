package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

/**
 * Serializable flags describing how a transaction repository is used; all default to false.
 */
public class TransactionRepositoryInfo implements Serializable {

	private static final long serialVersionUID = -7698182111575698039L;

	protected boolean isGlobalCache = false;
	protected boolean readingGlobalCache = false;
	protected boolean isMonitor = false;
	protected boolean isReadOnly = false;

	/**
	 * @return the isGlobalCache
	 */
	public boolean isGlobalCache() {
		return isGlobalCache;
	}

	/**
	 * @param isGlobalCache the isGlobalCache to set
	 */
	public void setGlobalCache(boolean isGlobalCache) {
		this.isGlobalCache = isGlobalCache;
	}

	/**
	 * @return the readingGlobalCache
	 */
	public boolean isReadingGlobalCache() {
		return readingGlobalCache;
	}

	/**
	 * @param readingGlobalCache the readingGlobalCache to set
	 */
	public void setReadingGlobalCache(boolean readingGlobalCache) {
		this.readingGlobalCache = readingGlobalCache;
	}

	/**
	 * @return the isMonitor
	 */
	public boolean isMonitor() {
		return isMonitor;
	}

	/**
	 * @param isMonitor the isMonitor to set
	 */
	public void setMonitor(boolean isMonitor) {
		this.isMonitor = isMonitor;
	}

	/**
	 * @return the isReadOnly
	 */
	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * @param isReadOnly the isReadOnly to set
	 */
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
}
