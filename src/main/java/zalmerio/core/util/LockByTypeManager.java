package zalmerio.core.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * One lock per type name: work run under the lock of a type excludes other work on the same type
 * only, so different types proceed in parallel.
 */
public class LockByTypeManager {

	protected final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	/**
	 * The lock of the type, created on first use.
	 */
	public Lock getLock(String type) {
		return locks.computeIfAbsent(type, key -> new ReentrantLock());
	}

	/**
	 * Runs the action while holding the lock of the type and returns its result. The action gets
	 * the lock it runs under; the lock is released when the action ends, also when it throws.
	 */
	public <R> R lock(String type, Function<Lock, R> action) {
		Lock lock = getLock(type);
		lock.lock();
		try {
			return action.apply(lock);
		} finally {
			lock.unlock();
		}
	}
}
