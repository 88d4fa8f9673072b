/*
 * Builds an SQL-query log source backed by an SQLogPumperManager; the query, log ids and filter
 * ids are forwarded to the pumper. createLogDataSource sets up the pumper with the account, media
 * and record limit and points every name expression at "<logBrowserName>.tbl". It then wraps the
 * pumper in an IntervalDataSource that is kept in logDataSource. updateBuilder disposes any
 * earlier source and works out a record pattern: from temporary tables the pumper creates when
 * isDefaultPattern holds, otherwise from the columns. It then lets the parent rebuild and applies
 * autoUpdate. doFinished and saveLogBrowser both treat logDataSource as an IntervalDataSource.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.site.UserContext;

public class SQLLogSimpleBuilder extends AbstractDBSimpleLogBuilder {
	public static final String SQL_LOG_TYPE = "SQL_LOG_TYPE";

	protected SQLogPumperManager pumper = null;
	/**
	 * -1 is the default passed to the pumper as its maximum log record count.
	 */
	protected int maxRecordsToUse = -1;
	protected boolean autoUpdate = false;

	public SQLLogSimpleBuilder() {
		super();
		setType(SQL_LOG_TYPE);
		pumper = new SQLogPumperManager();
	}

	public void updateBuilder() throws ZalmerioBuilderException {
		if (logDataSource != null) {
			((IntervalDataSource) logDataSource).dispose();
			// The previous source is disposed and dropped, so the parent's updateBuilder starts
			// without a cached source.
			logDataSource = null;
		}
		String pattern = null;
		String sql = query;
		if (isDefaultPattern()) {
			// A failed connection stops the update with the media's last error message.
			if (!media.connect()) {
				throw new ZalmerioBuilderException(media.getLastErrorMessage());
			}

			boolean suc = true;
			try {
				// On success, sql becomes the statement returned for the created tables. On
				// failure the error is logged and suc stays false, so the pattern falls back to
				// "{string}".
				sql = pumper.createDataTables(media);
			} catch (Exception e) {
				log.error(e.getMessage());
				suc = false;
			}

			// A default pattern is derived only when the tables were created and the media reports
			// update verification; the tables are dropped afterwards, and drop errors are ignored.
			if (suc && media.isUpdateVerification()) {
				pattern = createDefaultZalmerioPattern(media, sql);
				try {
					pumper.dropTables();
				} catch (Exception e) {
				}
			}
			if (pattern == null) {
				pattern = "{string}";
			}
			// The media is closed on this branch whether or not table creation succeeded.
			media.close();
		} else {
			pattern = BuildColumnsPattern();
		}

		setRecordPattern(pattern);
		super.updateBuilder();
		// autoUpdate is applied only if the parent left an IntervalDataSource in logDataSource.
		if (logDataSource instanceof IntervalDataSource) {
			((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
		}
		logBrowser.setUsingProxy(false);
	}

	public void setLogsInfo(String[] lbmIds, String[] filterIds) {
		pumper.setLbmIds(lbmIds);
		pumper.setFilterIds(filterIds);
	}
	
	public String[] getLbmIds() {
		return pumper.getLbmIds();
	}
	
	public String[] getFilterIds() {
		return pumper.getFilterIds();
	}

	
	public void setQuery(String query) {
		super.setQuery(query);
		pumper.setQuery(query);
	}

	protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration)
			throws Exception {
		// An existing pumper is reused, after any data pumping it is doing has been stopped.
		if (pumper == null) {
			pumper = new SQLogPumperManager();
		} else {
			pumper.stopPumpingData();
		}
		pumper.setAccount(account);
		pumper.setMedia(MediaManager.newInstace().getMediaByAccount(account));
		pumper.setQuery(query);
		pumper.setMaxLogRecord(getMaxRecordsToUse());
		pumper.setUseData(true);
		pumper.setWorkOnBackground(false);
		pumper.setDuringAdministration(true);

		IntervalDataSource result = new IntervalDataSource();
		result.setAllowUseInBackground(false);

		// expList must not be null; each expression's pattern list is replaced by the single entry
		// logBrowserName + ".tbl".
		for (int i = 0; i < expList.size(); i++) {
			NameExpression exp = (NameExpression) expList.get(i);
			exp.getZalmerioPatternList().clear();
			exp.getZalmerioPatternList().add(logBrowserName + ".tbl");
			expList.set(i, exp);
		}

		updateMultiFilesDataSource(result, expList, fileFilterConfiguration);

		result.setPumperManager(pumper);
		result.setDataViewMode(1);
		result.startDataSource(false);
		logDataSource = result;
		return result;
	}

	public String createUniqueDirLocation() {
		// A throwaway IntervalDataSource is created only to compute the location.
		IntervalDataSource result = new IntervalDataSource();
		return result.createUniqueDirLocation();
	}

	public boolean isLogCanBeUsed() {
		return false;
	}

	public int getMaxRecordsToUse() {
		return maxRecordsToUse;
	}

	public void setMaxRecordsToUse(int maxRecordsToUse) {
		this.maxRecordsToUse = maxRecordsToUse;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void doFinished() {
		super.doFinished();
		if (logDataSource != null) {
			try {
				((IntervalDataSource) logDataSource).resetNameExp(directory);
			} catch (Exception e) {
				log.error("Failed to do finished in sql log builder", e);
			}
		}
	}
	
	
	@Override
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception {
		((IntervalDataSource)logDataSource).setLogBrowserId(logBrowserID);
		return super.saveLogBrowser(lbromang, module, userContext);
	}
}
