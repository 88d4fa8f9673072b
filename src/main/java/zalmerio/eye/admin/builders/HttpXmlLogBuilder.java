/*
 * Configures an XML log browser fed by an interval data source that a timed pumper fills from the
 * account, media and refresh interval set through the setters. Each createLogDataSource call
 * disposes any previous source and builds a new source and pumper, so the newest name expressions
 * always take effect. updateBuilder applies the auto-update flag to the built source, and
 * saveLogBrowser tags it with the log browser id before the superclass saves. createLogDataSource
 * must run before saveLogBrowser.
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

public class HttpXmlLogBuilder extends XMLLogBrowserBuilder {

    public static final String HTTP_XML_LOG_TYPE = "HttpXmlLog";
    protected long interval = -1;
    protected Account account = null;
    protected Media media = null;
    protected String sourceLocation = null;
    protected boolean autoUpdate = false;

    public HttpXmlLogBuilder() {
        super();
        setType(HTTP_XML_LOG_TYPE);
    }

    public void setRefreshInterval(long _interval) {
        interval = _interval;
    }

    public void setAccount(Account acc) {
        this.account = acc;
    }

    public void setMedia(Media _media) {
        media = _media;
    }

    public void setSourceLocation(String _source) {
        sourceLocation = _source;
    }

    protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
        // Disposing first means at most one source started by this builder is live at a time; the
        // cast assumes any earlier source came from this method.
        if (logDataSource != null) {
            ((IntervalDataSource) logDataSource).dispose();
            logDataSource = null;
        }

        IntervalDataSource result = new IntervalDataSource();
        updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);

        TimedPumperManager pumper = new TimedPumperManager();
        pumper.setAccount(account);
        pumper.setMedia(media);
        pumper.setInterval(interval);

        // Index j pairs each expression's directory with its pattern list in the same slot of the
        // pumper's two lists.
        for (int j = 0; j < nameExpList.size(); j++) {
            NameExpression nexpr = (NameExpression) nameExpList.get(j);
            pumper.getSourceDirLocationList().add(j, nexpr.getDirectory());
            List list = nexpr.getZalmerioPatternList();
            pumper.getSourceFilePatternList().add(j, list);
        }

        pumper.setDuringAdministration(true);

        result.setDataViewMode(1);
        result.setPumperManager(pumper);
        // The view mode and pumper must be set before the source starts.
        result.startDataSource();

        // Publishing the source in the inherited field lets updateBuilder and saveLogBrowser reach
        // it.
        this.logDataSource = result;
        return result;
    }

    protected void initLogBrowserManager() {
        super.initLogBrowserManager();
        logBrowser.setTailSupported(false);
        logBrowser.setIgnoreProxy(true);
    }

    public void updateBuilder() throws ZalmerioBuilderException {
        super.updateBuilder();
        // Skipped when no interval source exists yet, so calling it before createLogDataSource
        // leaves the flag only in the field.
        if (logDataSource instanceof IntervalDataSource) {
            ((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
        }
    }

    /**
     * Throws NullPointerException unless setMedia was called first.
     */
    public JobStatus getJobStatus() {
        return media.getJobStatus();
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * The unchecked cast requires logDataSource to be an IntervalDataSource; a null source throws
     * before the superclass save runs.
     */
    public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception {
        ((IntervalDataSource) logDataSource).setLogBrowserId(logBrowserID);
        return super.saveLogBrowser(lbromang, module, userContext);
    }

    public boolean isLogCanBeUsed() {
        return false;
    }
}
