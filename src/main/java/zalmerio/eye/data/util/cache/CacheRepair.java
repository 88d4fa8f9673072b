package zalmerio.eye.data.util.cache;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.computation.SearchComputationRequest;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

/**
 * Repairs the search engine cache. An interval directory (searchCache/<query>/<user>/<interval>)
 * is broken when the stored "obj" of its computation or index cache is empty, or when, with the
 * file shared memory type, that "obj" is there but none of its .data files are. A broken
 * directory is moved under the cache error folder so the next search builds it again. Before a
 * search, checkForBackupRevert puts the request's broken directory back from the newest search
 * cache backup that holds it.
 */
public class CacheRepair implements Runnable {

	protected static final Logger log = Logger.getLogger(CacheRepair.class);

	protected static final String[] REPOSITORY_GROUPS = { "computation", "index" };
	protected static final String REPOSITORY_KEY = "obj";

	protected static final FileFilter DIRECTORIES_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	protected static final FilenameFilter DATA_FILES_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".data");
		}
	};

	/**
	 * Walks every interval directory of the search cache and moves out the broken ones. Directories
	 * of a search still running are left alone.
	 */
	public void run() {
		long start = System.currentTimeMillis();
		int checked = 0;
		int repaired = 0;
		try {
			File[] queryDirs = listDirectories(new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH));
			for (int i = 0; i < queryDirs.length; i++) {
				File[] userDirs = listDirectories(queryDirs[i]);
				for (int j = 0; j < userDirs.length; j++) {
					File[] intervalDirs = listDirectories(userDirs[j]);
					for (int k = 0; k < intervalDirs.length; k++) {
						File intervalDir = intervalDirs[k];
						checked++;
						if (new File(intervalDir, SearchDataRepository.IN_PROCESS_FILE_NAME).exists()) {
							continue;
						}
						if (isBroken(intervalDir) && moveToErrorFolder(intervalDir)) {
							repaired++;
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("Failed to repair the search cache", t);
		}
		log.info("Search cache repair checked " + checked + " cache directories, repaired " + repaired + " in "
				+ (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * When cache repair is enabled and the cache directory of the request's repository is broken,
	 * moves it out and copies back the newest backup of it, if any. Returns true when a backup was
	 * put back.
	 */
	public boolean checkForBackupRevert(SearchComputationRequest request) {
		if (request == null || request.getDataRequest() == null) {
			return false;
		}
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cache.fix.enabled", false)) {
			return false;
		}
		SearchDataRepository repository = request.getDataRequest().getRepository();
		if (repository == null || repository.getPath() == null) {
			return false;
		}
		File intervalDir = repository.getPath().getAbsoluteFile();
		if (!intervalDir.exists() || !isBroken(intervalDir)) {
			return false;
		}

		File backupDir = findBackup(intervalDir);
		if (!moveToErrorFolder(intervalDir)) {
			return false;
		}
		if (backupDir == null) {
			return false;
		}
		try {
			FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
			copyInfo.setKeepFileLastUpdate(true);
			FileUtil.copyDir(backupDir, intervalDir, true, false, null, null, copyInfo, true, true);
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Search Engine Cache", "SEARCH_ENGINE",
					"Reverting search cache directory " + intervalDir.getAbsolutePath() + " from backup " + backupDir.getAbsolutePath());
			return true;
		} catch (IOException e) {
			log.error("Failed to revert search cache directory " + intervalDir + " from backup " + backupDir, e);
			return false;
		}
	}

	/**
	 * True when the stored "obj" of the computation or index cache is empty, or, with the file
	 * shared memory type, has no .data file beside it.
	 */
	protected boolean isBroken(File intervalDir) {
		String type = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");
		boolean fileType = type != null && type.equals("file");
		for (int i = 0; i < REPOSITORY_GROUPS.length; i++) {
			File groupDir = new File(intervalDir, REPOSITORY_GROUPS[i]);
			File objFile = new File(groupDir, REPOSITORY_KEY);
			if (!objFile.exists()) {
				continue;
			}
			if (objFile.length() == 0) {
				return true;
			}
			if (fileType) {
				String[] dataFiles = groupDir.list(DATA_FILES_FILTER);
				if (dataFiles == null || dataFiles.length == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The same directory in the newest backup under the search cache backups folder, or null.
	 */
	protected File findBackup(File intervalDir) {
		String cachePath = new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH).getAbsolutePath();
		String dirPath = intervalDir.getAbsolutePath();
		if (!dirPath.startsWith(cachePath + File.separator)) {
			return null;
		}
		String relativePath = dirPath.substring(cachePath.length() + 1);

		File[] backupDirs = listDirectories(new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_BACKUPS_PATH));
		Arrays.sort(backupDirs, new Comparator<File>() {
			public int compare(File first, File second) {
				return Long.compare(second.lastModified(), first.lastModified());
			}
		});
		for (int i = 0; i < backupDirs.length; i++) {
			File backup = new File(backupDirs[i], relativePath);
			if (backup.isDirectory() && !isBroken(backup)) {
				return backup;
			}
		}
		return null;
	}

	/**
	 * Moves the directory to the cache error folder, under its path relative to the search cache
	 * and the current time.
	 */
	protected boolean moveToErrorFolder(File intervalDir) {
		String cachePath = new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_PATH).getAbsolutePath();
		String dirPath = intervalDir.getAbsolutePath();
		String relativePath = dirPath.startsWith(cachePath + File.separator) ? dirPath.substring(cachePath.length() + 1) : intervalDir.getName();
		File errorDir = new File(new File(SearchEngineCacheManager.SEARCH_ENGINE_CACHE_ERROR_PATH, String.valueOf(System.currentTimeMillis())), relativePath);
		try {
			FileUtil.moveDir(intervalDir, errorDir);
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Search Engine Cache", "SEARCH_ENGINE",
					"Moving broken search cache directory " + dirPath + " to " + errorDir.getAbsolutePath());
			return true;
		} catch (IOException e) {
			log.error("Failed to move broken search cache directory " + dirPath + " to " + errorDir, e);
			return false;
		}
	}

	protected static File[] listDirectories(File dir) {
		File[] dirs = dir.listFiles(DIRECTORIES_FILTER);
		return dirs == null ? new File[0] : dirs;
	}
}
