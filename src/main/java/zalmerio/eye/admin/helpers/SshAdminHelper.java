/*
 * Static helpers that find the SSH multi-file data source behind a log browsing manager, read its
 * account, and store or read a temp directory per log id in the user's history. getAccount relies
 * on getSshDataSource, while the temp-dir methods only pass through to UserHistory.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;

public class SshAdminHelper {

	public static final String TEMP_DIRS = "TempDirs";
	
	/**
	 * Looks at the manager's linear data builder source, first swapping a MultiLogDataSource for
	 * its online source, then accepts either a direct SSH source or one wrapped one level deep in
	 * an XMLElementDataSource; any other shape yields null.
	 */
	public static final SshMediaMultiFilesDataSource getSshDataSource(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource)
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		if (ds != null && (ds instanceof SshMediaMultiFilesDataSource)) {
			return (SshMediaMultiFilesDataSource) ds;
		} else if (ds != null && (ds instanceof XMLElementDataSource)) {
			ds = ((XMLElementDataSource) ds).getDataSource();
			if (ds != null && (ds instanceof SshMediaMultiFilesDataSource)) {
				return (SshMediaMultiFilesDataSource) ds;
			}
		}
		return null;
	}

	public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute) {
		return -1;
	}

	public static Account getAccount(LogBrowsingManager manager) {
		// Null here means the manager is not backed by an SSH source, so no account is returned.
		SshMediaMultiFilesDataSource ds = getSshDataSource(manager);
		if (ds != null)
			return ds.getAccount();
		return null;
	}

	
	/**
	 * The env must have a non-null history, since the call is made on it directly.
	 */
	public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir) {
		UserHistory hist = env.getHist();
		
		hist.setTempDirInEnv(logId, tempDir);
	}

	public static String getTempDirFromEnv(UserEnvironment env, String logId) {
		UserHistory hist = env.getHist();
		
		return hist.getTempDirFromEnv(logId);
	}

}
