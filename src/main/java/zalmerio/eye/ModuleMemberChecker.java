/*
 * Tracks the newest modification time of the module member configuration, as a singleton. The mode
 * property, read once when the class loads, selects per-file or directory timestamps. update only
 * ever raises lastMemberModified, so the stored value is the latest time seen.
 */
package zalmerio.eye;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class ModuleMemberChecker {
	private static ModuleMemberChecker current = null;

	/**
	 * Stays -1 until update first sees a timestamp.
	 */
	protected long lastMemberModified = -1;

	protected static final String DIRECTORY_MODE = "directory";

	protected static final String FILES_MODE = "files";

	/**
	 * Any value other than "files", including a missing property, selects directory mode.
	 */
	protected static final String MODE = Configuration.getInstance()
			.getPropertiesManager().getProperty("moduleMemberChecker.mode",
					DIRECTORY_MODE);

	public static ModuleMemberChecker getInstance() {
		if (current == null) {
			synchronized (ModuleMemberChecker.class) {
				if (current == null) {
					current = new ModuleMemberChecker(); 
				}
			}
		}
		return current;
	}

	private ModuleMemberChecker() {
	}

	/**
	 * Synchronized so that concurrent scans do not interleave their updates of the maximum. In
	 * files mode it takes the newest time among files accepted by LogModuleFileFilter; a null
	 * listing counts as no files.
	 */
	public synchronized void update() {
		File dir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem()
				.createZalmeRioFile(
						new File(ModuleMemberManager.MODULES_CONF_DIR));
		long modified = -1;
		if (MODE.equals(FILES_MODE)) {
			File[] files = dir
					.listFiles(new ModuleMemberManager.LogModuleFileFilter());
			for (int i = 0; files != null && i < files.length; i++) {
				modified = files[i].lastModified();
				if (modified > lastMemberModified) {
					lastMemberModified = modified;
				}
			}
		} else {
			modified = dir.lastModified();
			if (modified > lastMemberModified) {
				lastMemberModified = modified;
			}
		}
	}

	/**
	 * Refreshes the timestamp and returns true in every case; the new time comes from
	 * getLastMemberModified.
	 */
	public boolean checkForUpdate() {
		update();
		return true;
	}

	public long getLastMemberModified() {
		return lastMemberModified;
	}
}
