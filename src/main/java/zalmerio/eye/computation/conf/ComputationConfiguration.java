/*
 * Holds the computation and health settings read from a base XML file and an optional user XML
 * file, and shares them through one instance created when the class loads. loadConfiguration
 * parses the base file into this object through setConfiguration. It then parses the user file
 * into a second instance built without init and copies that instance's non-empty values over this
 * one's in updateFromComputationConfiguration. save writes a reduced set of settings back to the
 * user file only. Monitoring methods pass straight through to the DashboardAlertsManager
 * singleton. checkForUpdate re-runs the whole load when a file watcher reports a change.
 */
package zalmerio.eye.computation.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewContext;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ComputationConfiguration {

    public static final String COMPUTATION_CONFIG_TAG = "ComputationConfig";
    public static final String HEALTH_REPORT_JOB_ID_ATT = "healthReportJobId";
    public static final String ALERTING_INTERVAL_ATT = "alertingInterval";
    public static final String MERGE_HOUR_RESULTS_ATT = "mergeHourResults";
    public static final String MERGE_DAY_RESULTS_ATT = "mergeDayResults";
    public static final String DEBUG_ATT = "debug";

    public static final String STATISTICS_CONTENT_COLUMNS_TAG = "StatisticsContentColumns";

    public static final String COMPUTE_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationConfig.xml";
    public static final String USER_COMPUTE_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationConfig.user.xml";

    public static final String DEFAULT_EXECUTION_TIME_RULE_NAME = "default execution time rule";
    public static final String DEFAULT_DISPLAY_TIME_RULE_NAME = "default dispaly time rule";
    protected static final Logger log = Logger.getLogger(ComputationConfiguration.class);

    public static final int INTERVAL_UNIT_MINUTE = 3;
    public static final int INTERVAL_UNIT_HOUR = 4;
    public static final int INTERVAL_UNIT_DAY = 5;
    public static final int INTERVAL_UNIT_WEEK = 6;
    public static final int INTERVAL_UNIT_MONTH = 7;
    public static final int INTERVAL_UNIT_YEAR = 8;

    /**
     * Fallback passed to XMLUtil when the root element has no alertingInterval attribute.
     */
    public static final String DEFAULT_ALERTING_INTERVAL = "10_minute";

    /**
     * Built during class initialisation, so the first use of the class already reads both
     * configuration files from disk.
     */
    private static ComputationConfiguration current = new ComputationConfiguration();

    protected long lastFileUpdate;
    /**
     * HealthConfig entries in the order they appear in the XML; index 0 serves as the default
     * health config and type.
     */
    protected ArrayList healthTypes = new ArrayList();
    /**
     * HealthThreshold objects keyed by name; a later threshold with the same name replaces the
     * earlier one.
     */
    protected HashMap healthThresholds = new HashMap();
    protected String healthReportJobId;
    protected String alertingInterval;
    protected boolean debug = false;
    protected ArrayList defaultStatisticsColumns = new ArrayList();
    /**
     * setConfiguration never reads this, so it stays -1 unless a merged user configuration carries
     * a positive value.
     */
    protected int dataBucketSize = -1;
    protected boolean mergeHourResults = false;
    protected boolean mergeDayResults = false;
    protected HealthViewContext defaultHealthViewContext = new HealthViewContext();
    protected FilterCollection defaultDisplayTimeRule = null;
    protected FilterCollection defaultExecutionTimeRule = null;
    /**
     * When true, setConfiguration builds a default execution rule if the XML had none. The user
     * overlay turns this off so that a built rule never replaces the base file's rule during the
     * merge.
     */
    protected boolean loadDefaultExecutionTimeRuleIfNull = true;
    protected long lastMessageFileUpdate;
    /**
     * The two watchers drive checkForUpdate; each tracks one of the two configuration paths.
     */
    protected FileWatcher fileWatcher = new FileWatcher(COMPUTE_CONFIG_FILE_PATH);
    protected FileWatcher userFileWatcher = new FileWatcher(USER_COMPUTE_CONFIG_FILE_PATH);


    /**
     * Public construction always reads the files, the same as getInstance's first call.
     */
    public ComputationConfiguration() {
        this(true);
    }

    /**
     * Passing false gives an empty instance that reads nothing, which loadConfiguration uses as a
     * container for the user file.
     */
    protected ComputationConfiguration(boolean init) {
        if (init) {
            init();
        }
    }

    /**
     * Synchronized so that concurrent first callers get the same instance.
     */
    public static synchronized ComputationConfiguration getInstance() {
        if (current == null) {
            current = new ComputationConfiguration();
        }
        return current;
    }

    protected void update() {
    }

    protected void init() {
        loadConfiguration();
    }

    /**
     * The user file is considered only when the base file exists; with only the user file present,
     * nothing is loaded.
     */
    public void loadConfiguration() {
        File f = new File(COMPUTE_CONFIG_FILE_PATH);
        if (!f.exists()) {
            return;
        }

        loadConfiguration(f);

        f = new File(USER_COMPUTE_CONFIG_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        // The overlay keeps its field defaults for anything the user file omits, and the merge
        // step skips those defaults.
        ComputationConfiguration userComputationConfiguration = new ComputationConfiguration(false);
        userComputationConfiguration.setLoadDefaultExecutionTimeRuleIfNull(false);
        userComputationConfiguration.loadConfiguration(f);
        updateFromComputationConfiguration(userComputationConfiguration);
    }

    /**
     * Parse and setConfiguration failures are logged and swallowed. Fields set before an exception
     * inside setConfiguration keep their new values.
     */
    public void loadConfiguration(File f) {
        if (!f.exists()) {
            return;
        }

        try {
            Document doc = XMLUtil.parseXML(f.getAbsolutePath());
            Element e = (doc == null) ? null : doc.getDocumentElement();
            if (e != null) {
                setConfiguration(e);
            }
        } catch (Exception e) {
            log.error("Failed to load configuration", e);
        }
    }

    /**
     * Always writes the user file, never the base file. A failed mkdirs is only logged, and the
     * write is still attempted.
     */
    public void save() {
        File f = new File(USER_COMPUTE_CONFIG_FILE_PATH);
        if (f.getParentFile() != null && !f.getParentFile().exists()) {
            if (!f.getParentFile().mkdirs()) {
                log.error("Failed to save health config");
            }
        }

        try {
            Document doc = XMLUtil.buildXml();
            // getConfiguration omits health types, thresholds, statistics columns and the
            // execution rule. A reload after saving therefore keeps the base file's values for
            // these, because the merge skips empty lists and null rules.
            Element e = getConfiguration(doc);
            doc.appendChild(e);
            XMLUtil.saveXml(doc, f);
            // Runs only after the XML write succeeds; an exception from either step is logged the
            // same way.
            DashboardAlertsManager.getInstance().saveGlobalVerifier();
        } catch (Exception e) {
            log.error("Failed to save health config", e);
        }
    }

    public HealthConfig[] getHealthConfigs() {
        return (HealthConfig[]) healthTypes.toArray(new HealthConfig[healthTypes.size()]);
    }

    /**
     * If no entry matches, null is returned.
     */
    public HealthConfig getHealthConfig(String type) {
        HealthConfig healthConfig = null;
        for (int i = 0; i < healthTypes.size(); i++) {
            if ((healthTypes.get(i) != null) && (((HealthConfig) healthTypes.get(i)).getType().equals(type))) {
                healthConfig = (HealthConfig) healthTypes.get(i);
                break;
            }
        }
        return healthConfig;
    }

    /**
     * Same order as healthTypes, so element 0 equals getDefaultHealthType().
     */
    public String[] getHealthTypes() {
        HealthConfig[] configs = getHealthConfigs();

        String[] result = new String[configs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = configs[i].getType();
        }
        return result;
    }

    /**
     * Order follows the HashMap and is unspecified; use getOrderedHealthThresholds when order
     * matters.
     */
    public HealthThreshold[] getHealthThresholds() {
        return (HealthThreshold[]) healthThresholds.values().toArray(new HealthThreshold[healthThresholds.size()]);
    }

    /**
     * Sorts a copy of the values by ascending numeric threshold, with null entries placed first.
     * The map itself is not reordered.
     */
    public HealthThreshold[] getOrderedHealthThresholds() {
        List list = new LinkedList(healthThresholds.values());
        Collections.sort(list, new Comparator() {

            public int compare(Object o1, Object o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                HealthThreshold ht1 = (HealthThreshold) o1;
                HealthThreshold ht2 = (HealthThreshold) o2;

                if (ht1.getThreshold() > ht2.getThreshold()) {
                    return 1;
                } else if (ht2.getThreshold() > ht1.getThreshold()) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });
        return (HealthThreshold[]) list.toArray(new HealthThreshold[list.size()]);
    }

    public HealthThreshold getHealthThreshold(String name) {
        return (HealthThreshold) healthThresholds.get(name);
    }

    public void addThreshold(HealthThreshold threshold) {
        if ((threshold == null) || (threshold.getName() == null)) {
            return;
        }
        healthThresholds.put(threshold.getName(), threshold);
    }

    /**
     * Walks the ascending array from the top and returns the highest threshold not above the
     * value. With thresholds 0, 50 and 80, an input of 65 skips 80 and returns the 50 entry, an
     * input of 80 returns the 80 entry, and -5 returns null.
     */
    public HealthThreshold getHealthThresholdByThreshold(double threshold) {
        HealthThreshold[] thresholds = getOrderedHealthThresholds();
        for (int i = thresholds.length - 1; i >= 0; i--) {
            if (threshold >= thresholds[i].getThreshold()) {
                return thresholds[i];
            }
        }
        return null;
    }

    /**
     * Replaces all settings from a ComputationConfig element. Collections are cleared and refilled
     * in place, so a reload does not accumulate entries. The two time rules are not reset first,
     * so a rule loaded earlier survives a reload whose XML lacks it.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        // DOM getAttribute gives an empty string for a missing attribute, and the merge treats an
        // empty job id as not set.
        healthReportJobId = elem.getAttribute(HEALTH_REPORT_JOB_ID_ATT);
        alertingInterval = XMLUtil.getAttribute(elem, ALERTING_INTERVAL_ATT, DEFAULT_ALERTING_INTERVAL);
        // All three flags pass true as the fallback for a missing attribute.
        setDebug(XMLUtil.getAttribute(elem, DEBUG_ATT, true));
        setMergeHourResults(XMLUtil.getAttribute(elem, MERGE_HOUR_RESULTS_ATT, true));
        setMergeDayResults(XMLUtil.getAttribute(elem, MERGE_DAY_RESULTS_ATT, true));

        defaultStatisticsColumns.clear();
        Element colsElement = XMLUtil.getElementByTagName(elem, STATISTICS_CONTENT_COLUMNS_TAG);
        if (colsElement != null) {
            // Each Column child becomes one MaskColumn, in document order.
            List list = XMLUtil.getChildsElementsByTagName(colsElement, "Column");
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                MaskColumn column = MaskColumn.createMaskColumn(e);
                defaultStatisticsColumns.add(column);
            }
        }

        healthTypes.clear();
        // Only direct HealthConfig children count; each gets a fresh HealthConfig that parses its
        // own element.
        List list = XMLUtil.getChildsElementsByTagName(elem, "HealthConfig");
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            HealthConfig config = new HealthConfig();
            config.setConfiguration(e);
            healthTypes.add(config);
        }

        healthThresholds.clear();
        list = XMLUtil.getChildsElementsByTagName(elem, "HealthThreshold");
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            HealthThreshold threshold = new HealthThreshold();
            threshold.setConfiguration(e);
            // Thresholds without a name are dropped, because the map needs the name as its key.
            if (threshold.getName() != null) {
                healthThresholds.put(threshold.getName(), threshold);
            }
        }

        // The HealthViewContext child is passed as found, whether present or not, and updates the
        // existing context object in place.
        Element healthViewContextElem = XMLUtil.getElementByTagName(elem, "HealthViewContext");
        defaultHealthViewContext.setConfiguration(healthViewContextElem);

        // Each FilterCollection child is parsed with the default indexing and its own new
        // FilterManager. Only collections named exactly like the two rule constants are kept;
        // others are discarded, and a later match replaces an earlier one.
        list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Element filterElem = (Element) list.get(i);
                if (filterElem != null) {
                    FilterCollection fc = new FilterCollection();

                    Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
                    FilterManager fman = new FilterManager();

                    fc.setConfiguration(filterElem, indexing, fman);
                    if (fc.getName().equals(DEFAULT_EXECUTION_TIME_RULE_NAME)) {
                        defaultExecutionTimeRule = fc;
                    } else if (fc.getName().equals(DEFAULT_DISPLAY_TIME_RULE_NAME)) {
                        defaultDisplayTimeRule = fc;
                    }
                }
            }
        }

        // Builds the fallback rule only when no rule exists from this or an earlier load. Its id
        // comes from the current time plus "_fc", so each built rule gets a new id.
        if (defaultExecutionTimeRule == null && isLoadDefaultExecutionTimeRuleIfNull()) {
            defaultExecutionTimeRule = new FilterCollection();
            defaultExecutionTimeRule.setId("" + System.currentTimeMillis() + "_fc");
            defaultExecutionTimeRule.setName(DEFAULT_EXECUTION_TIME_RULE_NAME);

            // A single DateFilter with these fixed settings makes up the whole fallback rule.
            DateFilter dateFilter = new DateFilter();
            dateFilter.setTimeOpType(1);
            dateFilter.setTimeType(0);
            dateFilter.setTimeGap(30L);
            defaultExecutionTimeRule.addFilter(dateFilter);
        }
    }

    /**
     * Builds a ComputationConfig element from the job id, alerting interval, the three flags, the
     * view context and, if present, the display rule, in that child order.
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(COMPUTATION_CONFIG_TAG);
        e.setAttribute(HEALTH_REPORT_JOB_ID_ATT, healthReportJobId);
        e.setAttribute(ALERTING_INTERVAL_ATT, alertingInterval);
        e.setAttribute(DEBUG_ATT, String.valueOf(isDebug()));
        e.setAttribute(MERGE_HOUR_RESULTS_ATT, String.valueOf(isMergeHourResults()));
        e.setAttribute(MERGE_DAY_RESULTS_ATT, String.valueOf(isMergeDayResults()));

        e.appendChild(defaultHealthViewContext.getConfiguration(doc));

        if (defaultDisplayTimeRule != null) {
            Element elem = defaultDisplayTimeRule.getConfiguration(doc);
            if (elem != null) {
                e.appendChild(elem);
            }
        }

        return e;
    }

    /**
     * Reads a descriptive interval from the properties manager, defaulting to "1d", and converts
     * it to milliseconds with DateUtil.
     */
    public long getAlertsDeletionIntervalMs() {
        String descriptiveAlertsDeletionInterval =
                Configuration.getInstance().getPropertiesManager().getProperty("computation.alerts.descriptiveAlertsDeletionInterval", "1d");

        return DateUtil.getDescriptiveTimeInterval(descriptiveAlertsDeletionInterval);
    }

    /**
     * Overlays another configuration onto this one, field by field. A value is taken only when it
     * counts as set: non-empty collections and strings, a positive bucket size, non-null objects
     * and true flags. Collections and objects are shared by reference, not copied. For example, a
     * user file with two HealthConfig entries and no thresholds replaces healthTypes with the
     * overlay's list and keeps the base thresholds.
     */
    protected void updateFromComputationConfiguration(ComputationConfiguration compConf) {
        if (compConf != null) {
            if (compConf.healthTypes != null && compConf.healthTypes.size() > 0) {
                healthTypes = compConf.healthTypes;
            }
            if (compConf.healthThresholds != null && compConf.healthThresholds.size() > 0) {
                healthThresholds = compConf.healthThresholds;
            }
            if (compConf.healthReportJobId != null && compConf.healthReportJobId.length() > 0) {
                healthReportJobId = compConf.healthReportJobId;
            }
            if (compConf.alertingInterval != null && compConf.alertingInterval.length() > 0) {
                alertingInterval = compConf.alertingInterval;
            }
            // Flags are copied only when true, so a false value in the user file leaves the base
            // value as it was.
            if (compConf.debug) {
                debug = compConf.debug;
            }
            if (compConf.defaultStatisticsColumns != null && compConf.defaultStatisticsColumns.size() > 0) {
                defaultStatisticsColumns = compConf.defaultStatisticsColumns;
            }
            if (compConf.dataBucketSize > 0) {
                dataBucketSize = compConf.dataBucketSize;
            }

            if (compConf.mergeHourResults) {
                mergeHourResults = compConf.mergeHourResults;
            }
            if (compConf.mergeDayResults) {
                mergeDayResults = compConf.mergeDayResults;
            }
            // Every instance creates its context in a field initializer, so this branch always
            // runs and the overlay's context replaces the base one.
            if (compConf.defaultHealthViewContext != null) {
                defaultHealthViewContext = compConf.defaultHealthViewContext;
            }
            if (compConf.defaultDisplayTimeRule != null) {
                defaultDisplayTimeRule = compConf.defaultDisplayTimeRule;
            }
            if (compConf.defaultExecutionTimeRule != null) {
                defaultExecutionTimeRule = compConf.defaultExecutionTimeRule;
            }
        }

    }

    /**
     * The first configured entry counts as the default; null is returned when none were loaded.
     */
    public HealthConfig getDefaultHealthConfig() {
        if (healthTypes != null && healthTypes.size() > 0) {
            return (HealthConfig) healthTypes.get(0);
        } else {
            return null;
        }
    }

    public String getDefaultHealthType() {
        if (healthTypes != null && healthTypes.size() > 0) {
            HealthConfig healthConfig = (HealthConfig) healthTypes.get(0);
            return healthConfig.getType();
        }
        return null;
    }

    public String getHealthReportJobId() {
        return healthReportJobId;
    }

    public void setHealthReportJobId(String healthReportJobId) {
        this.healthReportJobId = healthReportJobId;
    }

    public String getAlertingInterval() {
        return alertingInterval;
    }

    public void setAlertingInterval(String alertingInterval) {
        this.alertingInterval = alertingInterval;
    }

    /**
     * Returns the live list, so changes by callers alter this configuration directly.
     */
    public ArrayList getDefaultStatisticsColumns() {
        return defaultStatisticsColumns;
    }

    public void setDefaultStatisticsColumns(ArrayList defaultStatisticsColumns) {
        this.defaultStatisticsColumns = defaultStatisticsColumns;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isMergeDayResults() {
        return mergeDayResults;
    }

    public void setMergeDayResults(boolean mergeDayResults) {
        this.mergeDayResults = mergeDayResults;
    }

    public boolean isMergeHourResults() {
        return mergeHourResults;
    }

    public void setMergeHourResults(boolean mergeHourResults) {
        this.mergeHourResults = mergeHourResults;
    }

    /**
     * The view accessors below all read or change defaultHealthViewContext, which after a merge is
     * the user file's context object.
     */
    public String getViewBy() {
        return defaultHealthViewContext.getViewBy();
    }

    public void setViewBy(String viewBy) {
        defaultHealthViewContext.setViewBy(viewBy);
    }

    public String getViewType() {
        return defaultHealthViewContext.getViewType();
    }

    public void setViewType(String viewType) {
        defaultHealthViewContext.setViewType(viewType);
    }

    public String getViewGroupType() {
        return defaultHealthViewContext.getViewGroupType();
    }

    public void setViewGroupType(String viewGroupType) {
        defaultHealthViewContext.setViewGroupType(viewGroupType);
    }

    public String getViewHierarchyType() {
        return defaultHealthViewContext.getViewHierarchyType();
    }

    public void setViewHierarchyType(String viewHierarchyType) {
        defaultHealthViewContext.setViewHierarchyType(viewHierarchyType);
    }

    public boolean isShowMetrics() {
        return defaultHealthViewContext.isShowMetrics();
    }

    public void setShowMetrics(boolean showMetrics) {
        defaultHealthViewContext.setShowMetrics(showMetrics);
    }

    public String getTimeInterval() {
        return defaultHealthViewContext.getFixedInterval();
    }

    public void setTimeInterval(String timeInterval) {
        defaultHealthViewContext.setFixedInterval(timeInterval, true);
    }

    public String[] getFixedIntervals() {
        return defaultHealthViewContext.getFixedIntervals();
    }

    public String[] getFixedIntervalsNames() {
        return defaultHealthViewContext.getFixedIntervalsNames();
    }

    /**
     * @return a copy of the default filter collection.
     */
    public FilterCollection getDefaultExecutionTimeRule() {
        if (defaultExecutionTimeRule == null) {
            return null;
        }
        return (FilterCollection) (defaultExecutionTimeRule.clone());
    }

    public void setDefaultExecutionTimeRule(FilterCollection defaultExecutionTimeRule) {
        this.defaultExecutionTimeRule = defaultExecutionTimeRule;
    }

    public boolean isLoadDefaultExecutionTimeRuleIfNull() {
        return loadDefaultExecutionTimeRuleIfNull;
    }

    public void setLoadDefaultExecutionTimeRuleIfNull(boolean loadDefaultExecutionTimeRuleIfNull) {
        this.loadDefaultExecutionTimeRuleIfNull = loadDefaultExecutionTimeRuleIfNull;
    }

    /**
     * @return a copy of the default filter collection.
     */
    public FilterCollection getDefaultDisplayTimeRule() {
        if (defaultDisplayTimeRule == null) {
            return null;
        }

        return (FilterCollection) (defaultDisplayTimeRule.clone());
    }

    public void setDefaultDisplayTimeRule(FilterCollection defaultDisplayTimeRule) {
        this.defaultDisplayTimeRule = defaultDisplayTimeRule;
    }

    /**
     * The global verifier lives in DashboardAlertsManager, not in this object, and save persists
     * it through that manager.
     */
    public MultiComputationVerifier getGlobalVerifier() {
        return DashboardAlertsManager.getInstance().getGlobalVerifier();
    }

    public void setGlobalVerifier(MultiComputationVerifier globalVerifier) {
        DashboardAlertsManager.getInstance().setGlobalVerifier(globalVerifier);
    }

    /**
     * Copies the manager's verifier keys into a new set, so callers can change the result without
     * touching the manager's map.
     */
    public HashSet getMonitoredKeys() {
        HashMap allVerifiers = DashboardAlertsManager.getInstance().getAllVerifiers();

        HashSet result = new HashSet();
        result.addAll(allVerifiers.keySet());
        return result;
    }

    public boolean isMonitored(String key) {
        return isMonitored(key, null);
    }

    /**
     * A null key is never monitored. The special global key counts as monitored only when the
     * global verifier has at least one internal verifier. Any other key counts when the
     * four-argument lookup, called with false for both flags, finds a verifier.
     */
    public boolean isMonitored(String key, HashMap objectToAlertsText) {
        if (key == null) {
            return false;
        }
        if (key.equals("Global-dashboardGlobalVerifier")) {
            MultiComputationVerifier globalVerifier = DashboardAlertsManager.getInstance().getGlobalVerifier();
            return (globalVerifier != null && globalVerifier.getInternalVerifiers().size() > 0);
        } else {
            MultiComputationVerifier verifier = DashboardAlertsManager.getInstance().getVerifierByKey(key, false, false, objectToAlertsText);
            return (verifier != null);
        }
    }

    /**
     * True only when a non-empty report job id is set and the scheduling manager has an active
     * operation under that id.
     */
    public boolean isDataGenerationEnabled() {
        boolean dataGenerationEnabled = false;
        String jobId = getHealthReportJobId();
        if (jobId != null && jobId.length() > 0) {
            SchedulingMgr smgr = ZalmeRioScheduleFactory.getSchdulingManager();
            XpoScheduledOperation op = smgr.getScheduedOp(jobId);
            dataGenerationEnabled = (op != null && op.isActive());
        }

        return dataGenerationEnabled;
    }

    public void addVerifier(MultiComputationVerifier objectVerifier) {
        DashboardAlertsManager.getInstance().addVerifier(objectVerifier, true);
    }

    public void removeVerifier(String key) {
        DashboardAlertsManager.getInstance().removeVerifier(key);
    }

    public void removeVerifier(MultiComputationVerifier objectVerifier) {
        DashboardAlertsManager.getInstance().removeVerifier(objectVerifier);
    }

    public MultiComputationVerifier getVerifierByKey(String key, HashMap objectToAlertsText) {
        return DashboardAlertsManager.getInstance().getVerifierByKey(key, objectToAlertsText);
    }

    public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, HashMap objectToAlertsText) {
        return DashboardAlertsManager.getInstance().getVerifierByKey(key, addExternalVerifiersAlerts, objectToAlertsText);
    }

    public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, boolean createIfNull, HashMap objectToAlertsText) {
        return DashboardAlertsManager.getInstance().getVerifierByKey(key, addExternalVerifiersAlerts, createIfNull, objectToAlertsText);
    }

    /**
     * The || short-circuits, so when the base file has changed, the user watcher is not queried on
     * this call.
     */
    public void checkForUpdate() {
        if (fileWatcher.isFileChanged(true) || userFileWatcher.isFileChanged(true)) {
            // Re-reads both files into this same instance rather than replacing the shared one, so
            // existing references see the new values.
            init();
        }
    }
}
