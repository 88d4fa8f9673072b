/*
 * Finds the SSH multi-file data source behind a collection adapter and exposes that source's
 * account. It follows the chain adapter → location info → data source, and unwraps an XML element
 * data source by one level. It also reads and writes a per-log temporary directory through the
 * user environment's history.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;

public class SshDsCollectionAdminHelper extends DsColAdapterAdminHelper {

	public static final String TEMP_DIRS = "TempDirs";

	/**
	 * Returns null if the adapter, its location info or its data source is missing, or if neither
	 * the source nor the source wrapped in an XML element is SSH.
	 */
	public static final SshMediaMultiFilesDataSource getSshDataSource(CollectionAdapter ca) {
		DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
		if (dsca != null) {
			DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
			if (dsci != null) {
				DataSource ds = dsci.getLds();
				if (ds != null && ds instanceof SshMediaMultiFilesDataSource) {
					return (SshMediaMultiFilesDataSource) ds;
				} else if (ds != null && ds instanceof XMLElementDataSource) {
					DataSource dsx = ((XMLElementDataSource) ds).getDataSource();
					if (dsx != null && dsx instanceof SshMediaMultiFilesDataSource) {
						return (SshMediaMultiFilesDataSource) dsx;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns -1 for every call; neither the manager nor the flag is read.
	 */
	public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute) {
		return -1L;
	}

	/**
	 * Null when getSshDataSource finds no SSH source for the adapter.
	 */
	public static Account getAccount(CollectionAdapter ca) {
		SshMediaMultiFilesDataSource ds = getSshDataSource(ca);
		if (ds != null) {
			return ds.getAccount();
		}
		return null;
	}

	/**
	 * Both temp-directory methods delegate to the history of the environment and are keyed by log
	 * id, so env and its history must be non-null.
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
