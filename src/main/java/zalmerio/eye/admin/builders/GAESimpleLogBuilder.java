/*
 * Builds a simple log browser fed by a GAETimedPumperManager. The pumper gets the builder's
 * account, media, interval and per-expression directories and patterns, and feeds an
 * IntervalDataSource. The source is built once, cached in result and logDataSource, and reused
 * through updateUsedDataSource on later calls. The resulting browser has tail and suggestions
 * turned off and ignores the proxy.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.GAETimedPumperManager;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserContext;

public class GAESimpleLogBuilder extends SimpleLogBrowserBuilder {

	public static final String GAE_LOG_TYPE = "GAE_LOG_TYPE";
	protected long interval = -1;
	protected Account account = null;
	protected Media media = null;
	protected String sourceLocation = null;
	protected boolean autoUpdate = false;
	IntervalDataSource result = null;

	public GAESimpleLogBuilder() {
		setType(GAE_LOG_TYPE);
	}

	public void setRefreshInterval(long _interval) {
		interval = _interval;
	}

	public void setAccount(Account acc) {
		account = acc;
	}
	
	public Account getAccount()
	{
	 return this.account;
	}

	public void setMedia(Media _media) {
		media = _media;
	}

	public void setSourceLocation(String _source) {
		sourceLocation = _source;
	}
	
	@Override
	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		// The cached source is passed to updateUsedDataSource and returned, so the pumper is
		// created only once.
		if (result != null) // dataSource already exist
		{
			updateUsedDataSource(result);
			return result;
		}
		result = new IntervalDataSource();
		updateMultiFilesDataSource(result, nameExpList,fileFilterConfiguration);
		// The pumper is a local; after this method it is held only by the data source through
		// setPumperManager.
		GAETimedPumperManager pumper = new GAETimedPumperManager();
		pumper.setAccount(account);
		pumper.setMedia(media);

		pumper.setInterval(interval);
		// Entry j of the pumper's directory and pattern lists comes from name expression j.
		for (int j = 0; j < nameExpList.size(); j++) {
			NameExpression nexpr = (NameExpression) nameExpList.get(j);
			pumper.getSourceDirLocationList().add(j, nexpr.getDirectory());
			
			List list = nexpr.getZalmerioPatternList();
			pumper.getSourceFilePatternList().add(j, list);
		}

		pumper.setDuringAdministration(true);

		result.setDataViewMode(1);
		result.setPumperManager(pumper);
		result.startDataSource(false);
		logDataSource = result;
		return result;

	}

	public void updateBuilder() throws ZalmerioBuilderException {
		super.updateBuilder();
		// The auto-update flag reaches the data source only if it is an IntervalDataSource after
		// the superclass update.
		if (logDataSource instanceof IntervalDataSource)
			((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
	}

	protected void initLogBrowserManager() {

		super.initLogBrowserManager();
		// Tail mode is switched off here, in addition to ignoring the proxy.
		logBrowser.setTailSupported(false);
		logBrowser.setIgnoreProxy(true);

	}

	public JobStatus getJobStatus() {
		return media.getJobStatus();
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	/**
	 * logDataSource must be an IntervalDataSource here; it receives the browser ID before the
	 * superclass save.
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module,
			UserContext userContext) throws Exception {
		((IntervalDataSource) logDataSource).setLogBrowserId(logBrowserID);
		return super.saveLogBrowser(lbromang, module, userContext);
	}
	
	public boolean isLogCanBeUsed() {
		return false;
	}
	
	public boolean isDisplaySuggestions() {
		return false;
	}
	
	public Account getBuilderAccount() {
		return account;
	}
	
	public void setBuilderAccount(Account acc)
	{
		setAccount(acc);
	}


}
