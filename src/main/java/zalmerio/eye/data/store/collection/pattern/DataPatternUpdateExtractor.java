/*
 * Refines a log's record pattern from the values actually seen in one of its columns. init parses
 * the log's pattern one line at a time and keeps the converter piece that offers a column data
 * pattern extractor, together with that piece's column index, remapped through merge indexing when
 * the builder has it. updateWrapper feeds that column's value from each wrapped record to the
 * extractor and merges the results across calls. It then asks the extractor for a new piece and
 * splices it into the full pattern. When the pattern changes, the change is audited and updateLbm
 * rebuilds and re-registers the log browsing manager with it. init must run first: until it finds
 * an extractor, updateWrapper does nothing.
 */
package zalmerio.eye.data.store.collection.pattern;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractor;
import zalmerio.eye.data.util.records.ColumnDataPatternUpdateResult;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class DataPatternUpdateExtractor {

    protected Logger log = Logger.getLogger(getClass());

    protected String lbmId;

    protected String logType = null;
    protected String logName = null;

    protected DataPatternUpdateInfo info = null;

    /**
     * Full pattern of the log, with its lines joined by newlines; replaced in updateWrapper
     * whenever the spliced result differs from it.
     */
    protected String zalmerioPattern = null;
    /**
     * The piece of zalmerioPattern that came from the chosen converter; it is the text searched
     * for when splicing, so it must be kept in step with zalmerioPattern after each change.
     */
    protected String extractorPattern = null;

    protected ColumnDataPatternExtractor columnPatternExtractor = null;

    /**
     * Field position read from each record; stays -1 until init finds an extractor, and
     * updateWrapper does nothing while it is negative.
     */
    protected int columnIndex = -1;

    /**
     * Accumulates across every updateWrapper call and is never reset here, so each analysis covers
     * all values read so far, not just the latest wrapper.
     */
    protected ColumnDataPatternUpdateResult columnPatternUpdateResult = null;

    /**
     * Fails soft: any exception is logged and the object is left partly set up; lbmId, logType and
     * logName are set only if nothing throws before them, and updateLbm needs lbmId and logType.
     */
    public void init(LogBrowsingManager lbm) {

        try {

            LogRecordBuilder logBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
            if (logBuilder != null) {
                String pattern = LogAdminHelper.getZalmerioPattern(lbm);

                if (pattern != null && pattern.length() > 0) {
                    setZalmerioPattern(pattern);

                    // Each line is parsed on its own; count tracks the line's position so it can
                    // be matched to the builder's patterns parser at the same index.
                    String[] patterns = pattern.split("\n");
                    if (patterns != null) {

                        int count = -1;
                        // When several lines yield an extractor, each later one overwrites
                        // columnIndex, extractorPattern and columnPatternExtractor, so the last
                        // match wins.
                        for (String pat : patterns) {
                            count++;
                            ZalmerioParser parser = new DefaultZalmerioParser(pat);
                            parser.parse();
                            ZalmerioConverter converter = parser.getHead();
                            if (converter != null) {
                                converter = ConvertersHelper.getDynamicConverter(parser.getHead());
                                if (converter != null) {
                                    ColumnDataPatternExtractor executer = converter.getColumnDataPatternExtractor();
                                    if (executer != null) {
                                        int newColumnIndex = converter.getColumnIndex();
                                        // With merge indexing the line's own column index must be
                                        // turned into the merged record's index through the
                                        // pattern's id. For example, if that id maps "2" to "5",
                                        // field 5 is read. A line with no mapping or no parser is
                                        // skipped and leaves earlier choices in place.
                                        if (logBuilder.getMergeIndexing() != null) {
                                            // Map the pattern's column index to the merged column index
                                            if (logBuilder.getPatternsParser() != null
                                                    && logBuilder.getPatternsParser().getPatternsParserAt(count) != null) {
                                                String id = logBuilder.getPatternsParser().getPatternsParserAt(count).getID();
                                                String index = (String) logBuilder.getMergeIndexing()
                                                        .getPatternRealIndex(id)
                                                        .get(String.valueOf(newColumnIndex));

                                                if (index == null) {
                                                    continue;
                                                }

                                                newColumnIndex = Integer.parseInt(index);
                                            } else {
                                                continue;
                                            }
                                        }

                                        columnIndex = newColumnIndex;
                                        String zalmerioPattern = converter.getZalmerioPattern();
                                        setExtractorPattern(zalmerioPattern);
                                        setColumnPatternExtractor(executer);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Kept for the audit message and for reloading the manager in updateLbm.
            lbmId = lbm.getId();
            logType = lbm.getType();
            logName = lbm.getName();

        } catch (Exception e) {
            log.error("Failed to init data pattern update extractor for log " + lbm.getId(), e);
        }
    }

    /**
     * Returns false on every path; its effect is the updated pattern and the rebuilt log. Calls
     * after the first keep adding to the same accumulated result.
     */
    public boolean updateWrapper(LogRecordPersistenciesWrapper wrapper) {
        if (wrapper != null && getColumnPatternExtractor() != null && columnIndex >= 0) {

            // Extract
            List<LogRecordPersistency> persistencies = wrapper.getRecordPersistencies();
            if (persistencies != null && persistencies.size() > 0) {
                LogRecordPersistency logRecordPersistency = null;

                ColumnDataPatternUpdateResult tmp = null;
                LogRecord record = null;
                for (int i = 0; i < persistencies.size(); i++) {

                    logRecordPersistency = persistencies.get(i);
                    // Only wrapper persistencies carry a record; any other kind is skipped.
                    if (logRecordPersistency instanceof LogRecordPersistencyWrapper) {

                        record = ((LogRecordPersistencyWrapper) logRecordPersistency).getRecord();
                        if (record != null && record.getSize() > 0) {

                            Object obj = record.getFieldAt(columnIndex);
                            if (obj != null) {
                                tmp = columnPatternExtractor.extract(obj);
                                if (tmp != null) {
                                    // The first non-null result is kept as is, and later ones are
                                    // merged into it.
                                    if (columnPatternUpdateResult == null) {
                                        columnPatternUpdateResult = tmp;
                                    } else {
                                        columnPatternUpdateResult.merge(tmp);
                                    }
                                }
                            }
                        }
                    }
                }

                // Analyze
                if (columnPatternUpdateResult != null) {

                    // The extractor turns everything accumulated so far into a new piece.
                    // ZalmerioUtil.replaceAll is given the full pattern, the old piece and the new
                    // piece, and returns the candidate full pattern.
                    String extractPattern = columnPatternExtractor.updatePattern(columnPatternUpdateResult);
                    String newPattern = ZalmerioUtil.replaceAll(getZalmerioPattern(), getExtractorPattern(), extractPattern);

                    // Only a real change triggers the audit and the rebuild. Storing the new piece
                    // as extractorPattern lets the next splice find it in the updated pattern.
                    if (newPattern != null && !newPattern.equals(getZalmerioPattern())) {
                        setZalmerioPattern(newPattern);
                        setExtractorPattern(extractPattern);

                        // write audit
                        AuditManager.getInstance().write(
                                AuditConstants.BASIC_AUDIT_LEVEL,
                                SystemUserConext.getSystemUserContext(),
                                "CHANGE",
                                "Listener Data Store Collection",
                                "DATA_STORE",
                                "Update log " + logName + "(" + lbmId + ") with new pattern: " + newPattern
                        );

                        updateLbm();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads the manager offline by lbmId and loads the builder for logType from it, so only the
     * record pattern differs. It then applies the new pattern and adds the manager back through
     * the site administrator under its parent module. Any error is logged, not thrown.
     */
    protected void updateLbm() {

        LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
        lbmRequest.setLbmId(lbmId);

        SiteManagment mgmt = SiteManagment.getInstance();
        try {
            LogBrowsingManager lbm = mgmt.getLogBrowserManager(lbmId, lbmRequest);
            if (lbm != null && logType != null) {
                SimpleLogBrowserBuilder logBuilder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(logType);
                if (logBuilder != null) {
                    logBuilder.setLogBrowserManager(lbm);
                    // The builder is filled from the current manager before the pattern is set,
                    // and updateBuilder is called after, so the new pattern is applied on top of
                    // the existing settings.
                    logBuilder.updateFromLogBrowserManager();
                    logBuilder.setRecordPattern(getZalmerioPattern());
                    logBuilder.updateBuilder();
                    lbm = logBuilder.getLogBrowserManager();

                    SiteAdministrator siteAdmin = SiteManagment.getAdminInstance();

                    zalmerio.eye.Module module = SiteManagment.getInstance().getParentModule(lbm.getId());
                    SiteAdministrator.AddLogBrowserRequest addLbmRequest =
                            new SiteAdministrator.AddLogBrowserRequest(true, false);
                    siteAdmin.addLogBrowser(lbm, module, null, addLbmRequest);
                }
            }
        } catch (Exception e) {
            log.error("Failed to get log browsing manager from id " + lbmId, e);
        }

    }

    public ColumnDataPatternExtractor getColumnPatternExtractor() {
        return columnPatternExtractor;
    }

    public void setColumnPatternExtractor(ColumnDataPatternExtractor columnPatternExtractor) {
        this.columnPatternExtractor = columnPatternExtractor;
    }

    public String getZalmerioPattern() {
        return zalmerioPattern;
    }

    public void setZalmerioPattern(String zalmerioPattern) {
        this.zalmerioPattern = zalmerioPattern;
    }

    public String getExtractorPattern() {
        return extractorPattern;
    }

    public void setExtractorPattern(String extractorPattern) {
        this.extractorPattern = extractorPattern;
    }

}
