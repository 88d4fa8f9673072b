/*
 * Builds logs fetched into an IntervalDataSource on a timer. createLogDataSource rebuilds the name
 * expressions like the default builder but ignores inner zip patterns. It then creates the data
 * source once, hands a TimedPumperManager the account, media, interval and each expression's
 * directory and pattern list, and starts it. checkLocationsChanges compares a colon-separated list
 * of old locations with the new expressions and records in deleteOldLocationsDirs whether they
 * differ.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class FTPDSCollectionAdapterBuilder extends
		DefaultDSCollectionAdapterBuilder {
	public static final String FTP_LOG_TYPE = "FTP_LOG_TYPE";

	/**
	 * Passed unchanged to the pumper; it stays -1 unless setRefreshInterval is called.
	 */
	protected long interval = -1;

	protected Account account = null;

	protected Media media = null;

	protected String sourceLocation = null;

	/**
	 * Held only for its getter and setter; createLogDataSource takes locations from the name
	 * expressions instead.
	 */
	protected ArrayList sourceLocationList = new ArrayList();

	/**
	 * Package-visible pumper and data source, created once by createLogDataSource; result also
	 * serves as its cache.
	 */
	TimedPumperManager pumper = null;
	IntervalDataSource result = null;

	protected boolean autoUpdate = false;

	/**
	 * Forwarded to the pumper and to the data source's background use when the source is created,
	 * so changing them afterwards does not reach an existing source.
	 */
	protected boolean duringAdministration = true;
	protected boolean workOnBackground = true;

	protected boolean deleteOldLocationsDirs = false;

	public FTPDSCollectionAdapterBuilder() {
	}

	public FTPDSCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}

	public void setRefreshInterval(long _interval) {
		this.interval = _interval;

	}

	public void setAccount(Account acc) {
		this.account = acc;

	}

	public void setMedia(Media _media) {
		this.media = _media;
	}

	public void setSourceLocation(String _source) {
		this.sourceLocation = _source;

	}

	protected LogDataSource createLogDataSource() throws Exception {
		NameExpression exp = null;
		ArrayList _nameExprList = new ArrayList();
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		for (int indx = 0; indx < nameExprList.size(); indx++) {
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp
					.getZalmerioNamePatternsStr());
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			for (int i = 0; i < logsPatternArr.length; i++) {
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);
				// The inner part only ends the loop early; unlike in the default builder, no zip
				// data source is built from it.
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
				if (innerFilePattern != null) {
					break;
				}
			}
			exp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns,
					tmpExp.getLogDynamicType(), tmpExp
							.getLogDynamicTypeToDisplay());

			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);
		}

		return createLogDataSource(_nameExprList, fileFilterConfiguration);
	}

	protected LogDataSource createLogDataSource(ArrayList nameExpList,
			FileFilterConfiguration fileFilterConfiguration) throws Exception {
		// Caches on result rather than on logDataSource, though both end up pointing at the same
		// object.
		if (result != null) {
			updateUsedDataSource(result);
			return result;
		}
		result = new IntervalDataSource();

		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		pumper = new TimedPumperManager();

		pumper.setAccount(account);
		pumper.setMedia(media);
		pumper.setInterval(interval);

		// Directory and pattern list are inserted at the same index j, which keeps the pumper's
		// two lists parallel with nameExpList.
		for (int j = 0; j < nameExpList.size(); j++) {
			NameExpression nexpr = (NameExpression) nameExpList.get(j);
			pumper.getSourceDirLocationList().add(j, nexpr.getDirectory());
			List list = nexpr.getZalmerioPatternList();
			pumper.getSourceFilePatternList().add(j, list);
		}
		pumper.setDuringAdministration(duringAdministration);
		result.setAllowUseInBackground(workOnBackground);
		result.setDataViewMode(1);
		result.setPumperManager(pumper);

		// Storing the started source in logDataSource makes later createLogDataSource() calls take
		// the reuse path.
		result.startDataSource();
		this.logDataSource = result;
		return result;
	}

	public JobStatus getJobStatus() {
		// Requires setMedia beforehand, because media is null by default.
		return media.getJobStatus();
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public boolean isLogCanBeUsed() {
		return false;
	}

	public boolean isDuringAdministration() {
		return duringAdministration;
	}

	public void setDuringAdministration(boolean duringAdministration) {
		this.duringAdministration = duringAdministration;
	}

	public boolean isWorkOnBackground() {
		return workOnBackground;
	}

	public void setWorkOnBackground(boolean workOnBackground) {
		this.workOnBackground = workOnBackground;
	}

	public ArrayList getSourceLocationList() {
		return sourceLocationList;
	}

	public void setSourceLocationList(ArrayList sourceLocationList) {
		this.sourceLocationList = sourceLocationList;
	}

	public void checkLocationsChanges(ArrayList newNameExprList,
			String oldSourceListStr) {
		// An empty old list never triggers deletion.
		if (oldSourceListStr == null || oldSourceListStr.length() == 0) {
			// source list of old location info is empty
			deleteOldLocationsDirs = false;
			return;
		}
		// Old entries are colon-separated, each being the directory joined directly to the pattern
		// string.
		String oldSourceList[] = oldSourceListStr.split(":");
		if (oldSourceList == null || oldSourceList.length == 0
				|| newNameExprList == null || newNameExprList.size() == 0) {
			deleteOldLocationsDirs = false;
			return;
		}
		// both source lists are not empty
		// compare sizes
		if (oldSourceList.length != newNameExprList.size()) {
			// size is changed - delete old dirs
			deleteOldLocationsDirs = true;
			return;
		}
		// sizes are equal - check locations
		boolean foundChanges = false;
		int indx = 0;
		// Entries are compared pairwise by position, and the loop stops at the first mismatch.
		// Example: old "/logs/a.log:/logs/b.log" against the expressions (/logs/, a.log) and
		// (/logs/, c.log) differs at index 1, so deleteOldLocationsDirs becomes true.
		while (indx < oldSourceList.length && !foundChanges) {
			NameExpression nexp = (NameExpression) newNameExprList.get(indx);
			String path = nexp.getDirectory() + nexp.getZalmerioNamePatternsStr();
			foundChanges = !path.equals(oldSourceList[indx]);
			indx++;
		}
		deleteOldLocationsDirs = foundChanges;

	}

}
