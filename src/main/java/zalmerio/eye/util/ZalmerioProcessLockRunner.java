package zalmerio.eye.util;

/**
 * The work a ZalmerioProcessLock runs while it holds its lock (the in-process monitor for the lock
 * file, and in a cluster the lock file itself).
 */
public interface ZalmerioProcessLockRunner {

	public void execute() throws Exception;
}
