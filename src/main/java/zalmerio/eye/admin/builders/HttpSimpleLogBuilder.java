/*
 * Configures a log browser fed by an interval data source that a timed pumper fills, using the
 * account, media, refresh interval and auto-update flag set beforehand through the setters.
 * createLogDataSource builds the source and pumper once and caches them in a field. Later calls
 * only refresh the cached source. The pumper gets one directory and one pattern list per name
 * expression. updateBuilder and saveLogBrowser work on the inherited logDataSource, so
 * createLogDataSource must run before saveLogBrowser.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserContext;

public class HttpSimpleLogBuilder extends SimpleLogBrowserBuilder {

    public static final String HTTP_LOG_TYPE = "HTTP_LOG_TYPE";
    /**
     * Stays -1 unless setRefreshInterval is called, and is handed to the pumper unchanged.
     */
    protected long interval = -1;
    protected Account account = null;
    protected Media media = null;
    protected String sourceLocation = null;
    /**
     * Read and written only through its getter and setter; createLogDataSource takes its
     * directories from the name expressions instead.
     */
    protected ArrayList sourceLocationList = new ArrayList();
    protected boolean autoUpdate = false;

    /**
     * Cached source: once set, createLogDataSource reuses it and never builds a second pumper for
     * this builder.
     */
    IntervalDataSource result = null;

    public HttpSimpleLogBuilder() {
        super();
        setType(HTTP_LOG_TYPE);
    }

    public void setRefreshInterval(long _interval) {
        interval = _interval;
    }

    public void setAccount(Account acc) {
        this.account = acc;
    }

    public Account getAccount() {
        return account;
    }

    public void setMedia(Media _media) {
        media = _media;
    }

    public void setSourceLocation(String _source) {
        sourceLocation = _source;
    }

    @Override
    protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
        // On reuse, the nameExpList and filter configuration passed to this call are not read
        // here; only updateUsedDataSource sees the existing source.
        if (result != null) {
            updateUsedDataSource(result);
            return result;
        }

        result = new IntervalDataSource();
        updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);

        TimedPumperManager pumper = new TimedPumperManager();
        pumper.setAccount(account);
        pumper.setMedia(media);
        pumper.setInterval(interval);

        // Index j keeps the two pumper lists aligned. For two expressions, the directory and
        // pattern list of expression 0 land in slot 0 of each list and those of expression 1 in
        // slot 1.
        for (int j = 0; j < nameExpList.size(); j++) {
            NameExpression nexpr = (NameExpression) nameExpList.get(j);
            pumper.getSourceDirLocationList().add(j, nexpr.getDirectory());

            List list = nexpr.getZalmerioPatternList();
            pumper.getSourceFilePatternList().add(j, list);
        }

        pumper.setDuringAdministration(true);

        // The view mode and pumper are set before startDataSource so that the source starts with
        // them.
        result.setDataViewMode(1);
        result.setPumperManager(pumper);

        result.startDataSource();

        // Storing the source in the inherited field is what lets updateBuilder and saveLogBrowser
        // reach it.
        this.logDataSource = result;

        return result;
    }

    public void updateBuilder() throws ZalmerioBuilderException {
        super.updateBuilder();
        // The instanceof test skips the auto-update flag when no interval source has been built
        // yet, including when logDataSource is null.
        if (logDataSource instanceof IntervalDataSource) {
            ((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
        }
    }

    protected void initLogBrowserManager() {
        super.initLogBrowserManager();
        logBrowser.setTailSupported(false);
        logBrowser.setIgnoreProxy(true);
    }

    /**
     * Requires setMedia to have been called; with a null media this throws NullPointerException.
     */
    public JobStatus getJobStatus() {
        return media.getJobStatus();
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Unlike updateBuilder, this casts without a check, so logDataSource must already be an
     * IntervalDataSource built by createLogDataSource.
     */
    public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception {
        ((IntervalDataSource) logDataSource).setLogBrowserId(logBrowserID);
        return super.saveLogBrowser(lbromang, module, userContext);
    }

    public boolean isLogCanBeUsed() {
        return false;
    }

    public ArrayList getSourceLocationList() {
        return sourceLocationList;
    }

    public void setSourceLocationList(ArrayList sourceLocationList) {
        this.sourceLocationList = sourceLocationList;
    }
}
