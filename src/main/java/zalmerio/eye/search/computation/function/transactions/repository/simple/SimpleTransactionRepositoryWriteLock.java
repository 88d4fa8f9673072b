/*
 * Process lock for writes to the simple transaction repository under the given base directory. The
 * lock file is derived from that directory, and the maximum wait comes from configuration, falling
 * back to MAX_TIME_TO_WAIT.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioProcessLock;

public class SimpleTransactionRepositoryWriteLock extends ZalmerioProcessLock {

	public SimpleTransactionRepositoryWriteLock(String baseDirectory) {
		setLockFile(createLockFileName(baseDirectory));
		setMaxTimeToWait(Configuration.getInstance().getPropertiesManager().
			getPropertyAsLong("complexQuery.computation.search.transaction.repository.simple.process.lock.maxTime.default", MAX_TIME_TO_WAIT));
	}

}
