/*
 * Takes and releases a lock tied to a file path, in one of two modes chosen by the static lockMode
 * that all instances share. In channel mode the file is opened read-write and locked with
 * FileChannel.tryLock, and the open file, channel and lock are kept until release. In simple mode
 * a lock is held while the file exists and was modified within a timeout. A single background
 * manager thread, started with the first simple lock, touches every registered file so that it
 * stays fresh and forgets files that have vanished. The static disableLocks switch turns channel
 * locking into plain file creation and turns every release into a no-op that succeeds.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ZalmerioFileLock {

	private String fileName;

	private RandomAccessFile raf = null;
	private FileChannel fc = null;
	private FileLock fl = null;

	public static final int LOCK_MODE_FILE_CHANNEL = 0;
	public static final int LOCK_MODE_SIMPLE = 1;

	/**
	 * Global switch that applies to all instances; disableLocksSet only records that
	 * setDisableLocks has been called at some point.
	 */
	protected static boolean disableLocks = false;
	protected static boolean disableLocksSet = false;
	/**
	 * Read on every create and release call, so changing it while locks are held sends
	 * releaseFileLock down the other branch.
	 */
	protected static int lockMode = LOCK_MODE_FILE_CHANNEL;

	protected static Object fileLockManagerThreadLock = new Object();
	protected static Thread fileLockManagerThread = null;
	protected static ZalmeRioFileLockManager fileLockManager = null;

	protected static Logger log = Logger.getLogger(ZalmerioFileLock.class);

	public ZalmerioFileLock() {
		super();
	}

	/**
	 * Releases a lock still held when the instance is collected, but only when a random access
	 * file is open, which happens only in channel mode.
	 */
	public void finalize() throws Throwable {
		super.finalize();
		if (raf != null) {
			releaseFileLock();
		}
	}

	public ZalmerioFileLock(String fileName) {
		super();
		this.fileName = fileName;
	}

	public boolean createFileLock() {
		if (lockMode == LOCK_MODE_FILE_CHANNEL) {
			// Calling create again on the same instance first drops its current channel lock; if
			// that fails, nothing new is attempted.
			if (!disableLocks && raf != null) {
				if (!releaseFileLock()) {
					return false;
				}
			}
			if (fileName != null && fileName.length() > 0) {

				try {
					File f = new File(fileName);
					/* try to create the target directory (if not exists) */
					File parent = f.getParentFile();
					if (parent != null && !parent.exists()) {
						if (!parent.mkdirs()) {
							log.error("Failed to create directory " + parent.getPath());
							return false;
						}
					}
					// With locks disabled the lock is just a freshly created file: any existing
					// one is deleted and the result of createNewFile is returned, while raf, fc
					// and fl stay null.
					if (disableLocks) {
						if (f.exists()) {
							if (!FileUtil.deleteFile(f)) {
								log.error("Failed to delete file " + f);
								return false;
							}
						}
						return f.createNewFile();
					}

					raf = new RandomAccessFile(fileName, "rw");
					fc = raf.getChannel();
					// tryLock does not wait; it returns null when another process holds the file.
					// An overlapping lock inside this JVM throws instead, and that is caught and
					// logged below. In both cases raf and fc stay open until a release.
					fl = fc.tryLock();

				} catch (Throwable e) {
					log.error("Failed to create zalmerio file lock for file " + fileName, e);
				}
			}
			// Also the result after a caught exception, so any failure comes back as false as long
			// as fl was not set.
			return fl != null;
		} else if (lockMode == LOCK_MODE_SIMPLE) {
			/* not thread safe !!! */
			if (fileName != null && fileName.length() > 0) {
				/* avoid competitive access */
				if (fileLockManager != null && fileLockManager.hasFile(fileName)) {
					return false;
				}
				File f = new File(fileName);
				boolean exists = f.exists();
				long fileLockTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioFileLock.fileLockTimeout", 120000);
				/* simple lock mode has a default lock timeout */
				if (exists && System.currentTimeMillis() - f.lastModified() < fileLockTimeout) {
					return false;
				}
				/* else reset the lock */
				if (exists && !f.delete()) {
					return false;
				}

				// Started once per JVM by the first simple-mode lock and never stopped here; the
				// manager keeps registered files younger than the timeout.
				if (fileLockManagerThread == null) {
					synchronized (fileLockManagerThreadLock) {
						if (fileLockManagerThread == null) {
							fileLockManager = new ZalmeRioFileLockManager();
							fileLockManagerThread = new Thread(fileLockManager);
							fileLockManagerThread.start();
						}
					}
				}

				try {
					// Returns false if another process created the file after the checks above.
					// addFile also returns false if this name is already registered in this JVM.
					if (!f.createNewFile()) {
						return false;
					}
					f.deleteOnExit();
					return fileLockManager.addFile(fileName);
				} catch (IOException e) {
					log.error("Failed to create simple lock file for " + fileName, e);
					return false;
				}
			}
			return false;
		}
		log.error("cannot create a file lock with an unkown lock mode " + lockMode);
		return false;
	}

	public boolean releaseFileLock() {
		if (!disableLocks) {
			if (lockMode == LOCK_MODE_FILE_CHANNEL) {
				return releaseFileLock0();
			} else if (lockMode == LOCK_MODE_SIMPLE) {
				// Without a manager no simple lock has been taken yet, so release counts as
				// already done.
				if (fileLockManagerThread == null || fileLockManager == null) {
					return true;
				}
				if (fileName != null && fileName.length() > 0) {
					// A name not registered with the manager is not held by this JVM, so release
					// reports failure and deletes nothing.
					if (!fileLockManager.hasFile(fileName)) {
						/* no lock */
						return false;
					}
					boolean deleted = true;
					File f = new File(fileName);
					if (f.exists()) {
						deleted = f.delete();
					} else {
						deleted = true;
					}
					fileLockManager.removeFile(fileName);
					return deleted;
				}
				return true;
			} else {
				log.error("cannot release a file lock with an unkown lock mode " + lockMode);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Releases the lock, then the channel, then the file, each in its own try so a failure in one
	 * still lets the later ones close. Returns true only when all three were cleared.
	 */
	protected boolean releaseFileLock0() {
		try {
			if (fl != null) {
				fl.release();
				fl = null;
			}
		} catch (Exception e) {
			log.error("Failed to release lock file " + fileName, e);
		}

		try {
			if (fc != null) {
				fc.close();
				fc = null;
			}
		} catch (Exception e) {
			log.error("Failed to close file channel " + fileName, e);
		}

		try {
			if (raf != null) {
				raf.close();
				raf = null;
			}
		} catch (Exception e) {
			log.error("Failed to close random access file " + fileName, e);
		}
		return fl == null && fc == null && raf == null;
	}

	/**
	 * For example, "data/x" is locked through "data/x.lock". On failure, whatever the attempt
	 * opened is released before the exception is thrown.
	 */
	public static ZalmerioFileLock createLockFile(String file) throws Exception {
		ZalmerioFileLock zalmerioFileLock = null;
		String lockFile = null;

		lockFile = file + ".lock";
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		boolean lockFileCreated = zalmerioFileLock.createFileLock();
		if (!lockFileCreated) {
			zalmerioFileLock.releaseFileLock();
			log.error("Failed to create lock file " + lockFile);
			throw new Exception("Failed to create lock file " + lockFile);
		}
		return zalmerioFileLock;
	}

	/**
	 * The file is passed to FileUtil.deleteFile after the release because releasing in channel
	 * mode closes the file but leaves it on disk.
	 */
	public static void releaseFileLock(ZalmerioFileLock zalmerioFileLock) {
		if (zalmerioFileLock != null) {
			zalmerioFileLock.releaseFileLock();
			/* try to delete the file if it still exists */
			File f = new File(zalmerioFileLock.getFileName());
			try {
				FileUtil.deleteFile(f);
			} catch (IOException e) {
				log.error("Failed to delete lock file " + f.getAbsolutePath(), e);
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public static void setDisableLocks(boolean disable) {
		disableLocks = disable;
		disableLocksSet = true;
	}

	public static boolean isDisableLocksSet() {
		return disableLocksSet;
	}

	public static int getLockMode() {
		return lockMode;
	}

	public static void setLockMode(int lockMode) {
		ZalmerioFileLock.lockMode = lockMode;
	}

	/**
	 * Holds the set of lock-file names taken in simple mode. addFile and removeFile synchronize on
	 * the manager, and run uses the same monitor for each refresh pass.
	 */
	static class ZalmeRioFileLockManager implements Runnable {
		HashSet<String> files = new HashSet<String>();

		boolean cancel = false;

		public synchronized boolean addFile(String file) {
			if (files.contains(file)) {
				return false;
			}
			files.add(file);
			return true;
		}

		public synchronized void removeFile(String file) {
			files.remove(file);
		}

		public boolean hasFile(String file) {
			return files.contains(file);
		}

		public void run() {

			// Each pass sets the modification time of every existing registered file to now, and
			// removes missing ones only after the loop, because removing them while iterating
			// would throw ConcurrentModificationException. The interval is re-read on each pass;
			// its default is 30000 ms, well inside the 120000 ms lock timeout.
			while (!cancel) {
				try {
					synchronized (this) {
						if (files.size() > 0) {
							/* update last modification of files */
							Iterator<String> it = files.iterator();
							List<String> filesToRemove = null;
							while (it.hasNext()) {
								String file = it.next();
								File f = new File(file);
								if (f.exists()) {
									f.setLastModified(System.currentTimeMillis());
								} else {
									if (filesToRemove == null) {
										filesToRemove = new ArrayList<String>();
									}
									filesToRemove.add(file);
								}
							}
							if (filesToRemove != null) {
								for (int i = 0; i < filesToRemove.size(); i++) {
									removeFile(filesToRemove.get(i));
								}
							}
						}
					}
					long fileLockManagerSamplingInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioFileLock.fileLockManagerSamplingInterval", 30000);
					Thread.sleep(fileLockManagerSamplingInterval);
				} catch (Throwable t) {
					log.error("An error occured in the ZalmeRioFileLockManager", t);
				}
			}
		}

		public void cancel() {
			this.cancel = true;
		}
	}
}
