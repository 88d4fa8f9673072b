/*
 * Builds and configures a log whose rows come from a database query, presented through an
 * interval-driven data source. createLogDataSource sets up a reusable TimedPumperManager with the
 * account, media, query, interval and fetch size. It then points every name expression at a single
 * "<log name>.tbl" entry and starts an IntervalDataSource. updateBuilder disposes any earlier data
 * source before rebuilding, then applies the auto-update flag. Column patterns are kept as
 * delimiter-joined strings and split into columnsPattern on demand. Sequence, uniqueness, OID and
 * query-direction settings can be reloaded from the log browser manager.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This is the handler for simple database log
 * 
 */
public class DBSimpleLogBuilder extends AbstractDBSimpleLogBuilder {
    /**
     * Type key handed to setType by the constructor.
     */
    public static final String DB_LOG_TYPE = "DB_LOG_TYPE";

    /**
     * Chooses which cached pattern buildPatternFields splits: true takes DEFAULT_ZALMERIO_PATTERN,
     * false takes ZALMERIO_PATTERN; setUsePattern changes it.
     */
    public boolean defaultPatternBuild = true;
    /**
     * Filled by createDefaultZalmerioPattern and read by buildPatternFields; it stays empty until
     * that method runs.
     */
    public String DEFAULT_ZALMERIO_PATTERN = "";
    public String ZALMERIO_PATTERN = "";

    /**
     * Created on the first createLogDataSource call and reused afterwards; each reuse stops its
     * pumping before it is reconfigured.
     */
    protected TimedPumperManager pumper = null;
    /**
     * Stays -1 until setRefreshInterval is called, and is passed unchanged to the pumper.
     */
    protected long interval = -1;
    /**
     * Only applied in updateBuilder, and only when the rebuilt data source is an
     * IntervalDataSource.
     */
    protected boolean autoUpdate = false;

    // Dynamic data source sequence columns
    protected int[] seqColumns;

    // dynamic DataSource properties
    protected boolean isQueryForward = true;
    protected int maxRows = -1;
    protected boolean isUnique = false;
    protected boolean addDataBaseOID = false;
    protected boolean updatedFromLbm = false;

    public DBSimpleLogBuilder() {
        setType(DB_LOG_TYPE);
    }

    /**
     * The old data source is disposed and nulled before super.updateBuilder, so the rebuild never
     * runs with the previous source still attached.
     */
    public void updateBuilder() throws ZalmerioBuilderException {

        String pattern = null;
        // if already exists LogDataSource - dispose it
        if (logDataSource != null) {
            logDataSource.dispose();
            logDataSource = null;
        }
        super.updateBuilder();
        if (logDataSource instanceof IntervalDataSource) {
            ((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
        }
    }

    protected boolean isDefaultPattern() {
        return defaultPatternBuild;
    }

    public boolean isInitializeQuery() {
        boolean result = super.isInitializeQuery();

        // Besides the inherited check, the placeholder query text shown before a table is picked
        // counts as needing initialization; the comparison ignores case.
        return result || query.equalsIgnoreCase("SELECT * FROM Please choose a table");
    }

    public String createDefaultZalmerioPattern(DBMedia media) {
        // The result is cached so that buildPatternFields can use it later without the media.
        DEFAULT_ZALMERIO_PATTERN = super.createDefaultZalmerioPattern(media);
        return DEFAULT_ZALMERIO_PATTERN;
    }

    public String BuildColumnsPattern() {
        ZALMERIO_PATTERN = super.BuildColumnsPattern();
        return ZALMERIO_PATTERN;
    }

    /**
     * Strips the outer markers and splits the rest on "(-DELIM-)"; for example
     * "(-START_DELIM-)a(-DELIM-)b(-END_DELIM-)" is trimmed to "a(-DELIM-)b" before
     * ZalmerioUtil.split produces columnsPattern.
     */
    public void buildPatternFields() {
        String[] pattern = null;
        String pat = defaultPatternBuild ? DEFAULT_ZALMERIO_PATTERN : ZALMERIO_PATTERN;

        if (pat.startsWith("(-START_DELIM-)")) {
            pat = pat.substring("(-START_DELIM-)".length());
        }
        if (pat.endsWith("(-END_DELIM-)")) {
            pat = pat.substring(0, pat.length() - "(-END_DELIM-)".length());
        }
        pattern = ZalmerioUtil.split(pat, "(-DELIM-)");
        columnsPattern = pattern;
    }

    public String[] buildColumnNameFromQuery() {
        return super.buildColumnNameFromQuery();
    }

    public void setUsePattern(boolean value) {
        defaultPatternBuild = value;
    }

    public void setZalmerioPattern(String pattern) {
        ZALMERIO_PATTERN = pattern;
    }

    /**
     * The query text doubles as the source location and is later given to the pumper as its source
     * directory.
     */
    public void setSourceLocation(String _source) {
        query = _source;
    }

    public String getSourceLocation() {
        return query;
    }

    protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration)
            throws Exception {
        if (pumper == null) {
            pumper = new TimedPumperManager();
        } else {
            // A pumper that is already running is stopped before its settings are replaced.
            pumper.stopPumpingData();
        }
        pumper.setAccount(account);
        pumper.setMedia(media);
        pumper.setInterval(interval);
        pumper.setSourceDirLocation(query);
        pumper.setDuringAdministration(true);
        pumper.setNumRecordsToFetch(numRecordsToFetch);

        IntervalDataSource result = new IntervalDataSource();

        // every expression points at the log's table file
        for (int i = 0; i < expList.size(); i++) {
            NameExpression exp = (NameExpression) expList.get(i);
            // Clearing first leaves exactly one entry; for a log named "orders" every expression
            // matches only "orders.tbl".
            exp.getZalmerioPatternList().clear();
            exp.getZalmerioPatternList().add(logBrowserName + ".tbl");
            expList.set(i, exp);
        }

        // The pumper and view mode are set before startDataSource, so the source starts fully
        // configured.
        updateMultiFilesDataSource(result, expList, fileFilterConfiguration);
        result.setPumperManager(pumper);
        result.setDataViewMode(1);
        result.startDataSource();
        // Kept in logDataSource so the next updateBuilder call disposes it.
        logDataSource = result;
        return result;
    }

    protected void initLogBrowserManager() {
        super.initLogBrowserManager();
        logBrowser.setIgnoreProxy(true);
    }

    public void setRefreshInterval(long _interval) {
        interval = _interval;
    }

    public long getRefreshInterval() {
        return interval;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Always false for this builder.
     */
    public boolean isLogCanBeUsed() {
        return false;
    }

    public int[] getSeqColumns() {
        return seqColumns;
    }

    public void setSeqColumns(int[] seqColumns) {
        this.seqColumns = seqColumns;
    }

    /**
     * Parses comma-separated indexes, so "1,3,5" gives [1, 3, 5]; null or empty text gives an
     * empty array. Any token that does not parse, including " 3" with a space, logs the error and
     * resets the whole array to empty.
     */
    public void setSeqColumns(String text) {
        if (text == null || text.length() == 0) {
            seqColumns = new int[0];
        } else {
            try {
                String[] tokens = text.split(",");
                seqColumns = new int[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    seqColumns[i] = Integer.parseInt(tokens[i]);
                }
            } catch (Exception e) {
                log.error("Failed to setSeqColumns with " + text, e);
                seqColumns = new int[0];
            }
        }
    }

    public boolean isQueryForward() {
        return isQueryForward;
    }

    public void setQueryForward(boolean isQueryForward) {
        this.isQueryForward = isQueryForward;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public boolean isAddDataBaseOID() {
        return addDataBaseOID;
    }

    public void setAddDataBaseOID(boolean addDataBaseOID) {
        this.addDataBaseOID = addDataBaseOID;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public boolean isUpdatedFromLbm() {
        return updatedFromLbm;
    }

    public void setUpdatedFromLbm(boolean updatedFromLbm) {
        this.updatedFromLbm = updatedFromLbm;
    }

    /**
     * The inherited state is loaded first and the database-specific flags are then overwritten
     * from logBrowser; maxRows and updatedFromLbm are not touched.
     */
    public void updateFromLogBrowserManager() {
        super.updateFromLogBrowserManager();

        if (logBrowser != null) {
            setSeqColumns(DatabaseAdminHelper.getSequencesIndes(logBrowser));
            setUnique(DatabaseAdminHelper.isUnique(logBrowser));
            setAddDataBaseOID(DatabaseAdminHelper.isAddDataBaseOID(logBrowser));
            setQueryForward(DatabaseAdminHelper.isQueryForward(logBrowser));
        }
    }
}
