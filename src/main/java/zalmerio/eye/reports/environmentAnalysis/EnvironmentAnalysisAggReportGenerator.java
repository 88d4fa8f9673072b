/*
 * Builds an environment-analysis aggregation report group by scanning each configured location for
 * logs and turning every log found into an aggregation sub-report, optionally saving the logs as
 * site modules and log browsers. geneateSubReports first runs updateReportLogs, which drives the
 * scanner wizard for each location and walks the resulting node tree. It then lets the superclass
 * generate the sub-reports, and finally starts log actions for the log browsers that were added or
 * changed. hostsMap, filled by updateStartPoint, must hold a host's clock difference before
 * scanning, so that the host can be recorded in reportsToHosts. updateReportTimeRule later uses
 * reportsToHosts and noTimeReports to shift or clear each sub-report's dates.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerResult;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerViewControl;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.AggReportGroupGenerator;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGenerator;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.util.ZalmerioUtil;

public class EnvironmentAnalysisAggReportGenerator extends AggReportGroupGenerator {

    /**
     * Sub-report id to the HostInfo of the host its log came from. It is filled while scanning and
     * read by updateReportTimeRule to shift that report's date filter.
     */
    protected HashMap reportsToHosts = new HashMap();
    /**
     * Ids of sub-reports whose log has no date column; updateReportTimeRule removes their time
     * rule instead of applying one.
     */
    protected HashSet noTimeReports = new HashSet();
    /**
     * Cache from host name to HostInfo, so each host's clock difference is measured once even when
     * several locations point at it. Nothing in this class clears it, so entries stay for the life
     * of the generator.
     */
    protected HashMap hostsMap = new HashMap();
    /**
     * Scanner view control of the location currently being scanned, or null between scans. It is
     * read and written only under the instance lock so that stopGenerating can stop a running
     * scan.
     */
    protected WizardScannerViewControl control = null;

    @Override
    protected ReportRuntime createReportRuntime() {
        EnvironmentAnalysisAggReportRuntime runtime = new EnvironmentAnalysisAggReportRuntime();
        if (report instanceof EnvironmentAnalysisReport) {
            runtime.setEnvironmentAnalysisProperties(((EnvironmentAnalysisReport) report).getEnvironmentAnalysisProperties());
        }
        return runtime;
    }

    @Override
    protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime) {

        // Filled by updateReportLogs: ids of created sub-reports, and ids of log browsers that
        // were newly added or changed and so need log actions.
        List reportsList = new ArrayList();
        List lbmIdsList = new ArrayList();
        updateReportLogs(jobStatus, reportRuntime, reportsList, lbmIdsList);
        super.geneateSubReports(parentReportRuntime, jobStatus, reportRuntime);
        // Log actions only apply when module members are saved, and only if at least one log
        // browser id was collected.
        if (SiteManagment.getInstance().isSaveModuleMembers()) {
            if (lbmIdsList.size() > 0) {
                String[] lbmIds = (String[]) lbmIdsList.toArray(new String[lbmIdsList.size()]);
                executeLogActions(reportRuntime, reportsList, lbmIds);
            }
        }
    }

    /**
     * For each location it configures the scanner's first view, runs the scan, and takes the
     * result tree from the second view. It then re-parents that tree under rootModule, a module
     * named after the report and, if known, a host module, before creating modules and sub-reports
     * from it. Any exception stops the remaining locations and is logged, in which case the report
     * ids are not stored.
     */
    protected void updateReportLogs(JobStatus status, ReportRuntime reportRuntime, List reportsList, List lbmIds) {
        EnvironmentAnalysisReport testReport = (EnvironmentAnalysisReport) getReport();
        List locationsList = testReport.getEnvironmentAnalysisLocationInfos();
        SiteManagment mgmt = SiteManagment.getInstance();
        AddressBook addressBook = AddressBook.getInstance();
        ReportsManager reportMgr = ReportsManager.getInstance();

        // A fresh list keeps the ids collectable and storable on the report, though a caller
        // passing null never sees them.
        if (reportsList == null) {
            reportsList = new ArrayList();
        }

        try {

            // Cancellation is checked before each location, so a stop request ends the loop at the
            // next location boundary.
            for (int i = 0; !isCanceled && i < locationsList.size(); i++) {
                EnvironmentAnalysisLocationInfo info = (EnvironmentAnalysisLocationInfo) locationsList.get(i);

                WizardManager wmg = mgmt.getWizardManager(Configuration.ZALMERIO_SITE_HTTP_PATH);
                WizardInfo wizardInfo = null;
                try {
                    // If the scanner wizard cannot be found, the location is skipped rather than
                    // failing the whole report.
                    wizardInfo = wmg.getWizardByPath("scanner");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (wizardInfo == null) {
                    continue;
                }
                DefaultWizardBuilder wizardBuilder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();
                // Published under the lock so that stopGenerating sees either this control or
                // null, never a stale one.
                synchronized (this) {
                    control = (WizardScannerViewControl) wizardBuilder.getControler().getWizardViewControlByPosition(1, true);
                }

                String includeFiles = info.getFilesToInclude();
                String excludeFiles = info.getFilesToExclude();
                int subdirScanLevel = info.getSubdirsScanLevel();
                int fileModificationFilterType = info.getFileModificationFilterType();
                FilterCollection timeRule = testReport.getTimeRule();
                // The scan method and name-pattern logic are fixed at 0 and 1 for every location;
                // only the other settings come from the location info.
                int scanMethod = 0;
                int namePatternLogic = 1;

                control.setFilesToInclude(includeFiles);
                control.setFilesToExclude(excludeFiles);
                control.setSubdirsScanLevel(subdirScanLevel);
                control.setFileModificationFilterType(fileModificationFilterType);
                // The report's time rule is passed to the scanner only when the location uses a
                // non-zero file modification filter type.
                if (fileModificationFilterType != 0) {
                    control.setTimeRule(timeRule);
                }
                control.setScanMethod(scanMethod);
                control.setNamePatternLogic(namePatternLogic);
                control.setLocationType(info.getLocationType());

                // A location without an account id is scanned with no account.
                Account acc = (info.getAccountId() == null) ? null : addressBook.getAccountById(info.getAccountId());

                control.setAccount(acc);

                String rootDir = info.getDir();
                // The control is already configured at this point, but a location with no
                // directory is skipped; the next location overwrites every setting.
                if (rootDir == null) {
                    continue;
                }
                // Environment variable references in the directory are expanded before the scanner
                // sees it.
                rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);
                control.setRootDirectory(rootDir);
                control.setStatus(status);
                // doNext runs the scan; when it returns false the location contributes no reports.
                boolean suc = control.doNext();
                if (suc) {
                    if (status != null) {
                        status.reset();
                    }

                    WizardListViewControl view = (WizardListViewControl)wizardBuilder.getControler().getWizardViewControlByPosition(2, true);
                    WizardNode rootNode = view.getRootNode();
                    if (rootNode == null) {
                        continue;
                    }

                    // Binding the root node to the rootModule module means that the new modules
                    // created below it are attached under rootModule.
                    zalmerio.eye.Module parent = mgmt.getModuleFromId("rootModule");
                    rootNode.setValue(parent);

                    WizardModuleNode reportModuleNode = new WizardModuleNode();
                    reportModuleNode.setName(testReport.getReportName());

                    // Moves the scanned children under the report-named node. For example, a
                    // location on the host srv01 ends up as rootModule, then the report name, then
                    // srv01, then the logs.
                    rootNode.replaceParentOfChilds(reportModuleNode);

                    String host = getHostForLocation(info);
                    if (host != null && host.length() > 0) {
                        WizardModuleNode hostModuleNode = new WizardModuleNode();
                        hostModuleNode.setName(host);

                        reportModuleNode.replaceParentOfChilds(hostModuleNode);
                    }
                    // When members are saved, the tree is walked recursively so modules are
                    // created too. Otherwise it is flattened and only scanner results are turned
                    // into reports, with no modules.
                    if (SiteManagment.getInstance().isSaveModuleMembers()) {
                        createWizardNode(reportRuntime, reportMgr, info, rootNode, reportsList, lbmIds, true);
                    } else {
                        List nodesList = WizardUtil.getNodesAsList(rootNode);
                        for (int j = 0; !isCanceled && j < nodesList.size(); j++) {
                            WizardUtil.NodeInfo nodeInfo = (WizardUtil.NodeInfo) nodesList.get(j);
                            WizardNode node = nodeInfo.node;
                            if (node instanceof WizardScannerResult) {
                                createWizardScannerResultNode(reportRuntime, reportMgr, info, (WizardScannerResult) node, reportsList, lbmIds);
                            }
                        }
                    }
                }
            }
            
            // Stored only after every location is processed, so a failure part-way leaves the
            // previous ids on the report.
            testReport.setReportsIds(reportsList);

        } catch (Exception e) {
            log.error("An error occurred while updating report logs", e);
        } finally {
            // Cleared even after a failure, so a later stopGenerating does not stop a finished
            // scanner control.
            synchronized (this) {
                control = null;
            }
        }
    }

    /**
     * Dispatches on node type; nodes that are neither module nodes nor scanner results are
     * ignored, as is any node once the report is canceled.
     */
    protected void createWizardNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardNode node, List reportsList, List lbmIds, boolean addToMetadata) {
        if (node == null || isCanceled) {
            return;
        }
        if (node instanceof WizardModuleNode) {
            createWizardModuleNode(reportRuntime, reportMgr, info, (WizardModuleNode) node, reportsList, lbmIds, addToMetadata);
        } else if (node instanceof WizardScannerResult) {
            createWizardScannerResultNode(reportRuntime, reportMgr, info, (WizardScannerResult) node, reportsList, lbmIds);
        }
    }

    /**
     * When members are saved, it makes sure the node has a Module and adds it under the parent
     * node's module unless that parent already has a member with the same name. In that case it
     * reuses the member's id, so repeated runs do not create duplicates. Then it recurses into the
     * children.
     */
    public void createWizardModuleNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardModuleNode moduleNode, List reportsList, List lbmIds, boolean addToMetadata) {

        zalmerio.eye.Module mod = (zalmerio.eye.Module) moduleNode.getValue();

        if (SiteManagment.getInstance().isSaveModuleMembers()) {
            if (mod == null) {
                mod = new zalmerio.eye.Module();
                mod.setName(moduleNode.getName());
                moduleNode.setValue(mod);
            }

            WizardNode parentNode = moduleNode.getFirstSelectedParent();
            if (parentNode != null && parentNode instanceof WizardModuleNode) {
                zalmerio.eye.Module modParent = (zalmerio.eye.Module) parentNode.getValue();
                if (modParent != null) {
                    try {
                        // The parent is re-read by id, so the name check uses the module held by
                        // the site manager rather than the node's value.
                        modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
                        if (mod != null && modParent != null) {
                            ModuleMember mm = modParent.getMemberByName(mod.getName());
                            if (mm == null) {
                                SiteManagment.getAdminInstance().addModule(mod, modParent);

                                // Only a newly added module inherits the metadata attached to this
                                // report; an existing one keeps its metadata.
                                if (addToMetadata && getReport() != null) {
                                    MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
                                    String[] mdIds = mdMgr.getMetaDataIdsByXplgObjectAndType("Report", getReport().getId());

                                    if (mdIds != null && mdIds.length > 0) {
                                        for (int i = 0; i < mdIds.length; i++) {
                                            mdMgr.addXplgObjMetaData("Module", mod.getId(), mdIds[i], true, true);
                                        }
                                    }
                                }

                            } else {
                                // Adopting the existing member's id makes the node and its
                                // children refer to the already saved module.
                                mod.setId(mm.getId());
                            }
                            // The node records the final module id, whether the module is new or
                            // existing.
                            moduleNode.setNewObjectId(mod.getId());
                        }
                    } catch (Exception e) {
                        log.error("Failed to save module in environment analysis", e);
                    }
                }
            }
        }

        // True only when the current module is rootModule. Traced from updateReportLogs: the root
        // node is rootModule, so its child, the report-named module, gets metadata; that module's
        // id is not rootModule, so host modules and deeper ones do not.
        boolean addChildToMetadata = addToMetadata && (mod != null && mod.getId().equals("rootModule"));

        for (int i = 0; !isCanceled && i < moduleNode.getChildsCount(); i++) {
            WizardNode child = moduleNode.getChildAt(i);
            // Children are marked selected before processing, since parent lookups in the create
            // methods go through getFirstSelectedParent.
            child.setSelected(true);
            createWizardNode(reportRuntime, reportMgr, info, child, reportsList, lbmIds, addChildToMetadata);
        }
    }

    /**
     * Turns one found log into an aggregation sub-report under the runtime's reports directory,
     * then saves or updates its log browser. It records the report id, whether the log is
     * dateless, and the report's host.
     */
    protected void createWizardScannerResultNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardScannerResult scannerResult, List reportsList, List lbmIds) {

        LogBrowsingManager lbm = scannerResult.getCurrentData();

        if (lbm != null) {

            WizardNode parentNode = scannerResult.getFirstSelectedParent();
            zalmerio.eye.Module modParent = (zalmerio.eye.Module) parentNode.getValue();

            ModuleMember mm = null;

            // If the parent module already has a member named like the log, the log takes that
            // member's id. This makes later saves and the queued log action id refer to the
            // existing log browser.
            if (SiteManagment.getInstance().isSaveModuleMembers()) {
                if (modParent != null) {
                    try {
                        modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
                    } catch (Exception ignore) {
                    }
                }
                if (modParent != null) {
                    mm = modParent.getMemberByName(lbm.getName());
                    if (mm != null) {
                        lbm.setID(mm.getId());
                    }
                }
            }

            String host = getHostForLocation(info);
            HostInfo hostInfo = (host == null) ? null : (HostInfo) hostsMap.get(host);

            // A date column index of -1 means the log's records carry no date.
            boolean noTime = (lbm.getRecordMask().getDateColumnIndex() == -1);

            // Dateless logs are skipped entirely unless the location allows them.
            if (!info.isIncludeDatelessLogs() && noTime) {
                return;
            }

            // The builder can be null, in which case no report is added but the log is still
            // disposed.
            AggReportBuilder builder = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, false, false, false, -1, true, true);

            if (builder != null) {
                Report rep = builder.buildReport();
                // Sub-reports live under reports/ beneath the group runtime's base directory,
                // which is where getChildReport looks them up. If the directory cannot be created,
                // the log is skipped.
                File dir = new File(reportRuntime.getBaseFile().getAbsoluteFile(), "reports/");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return;
                    }
                }

                try {
                    rep.setReportName(lbm.getName());

                    reportMgr.addNewReport("Aggregation", rep, null, dir.getAbsolutePath(), lbm.getId());

                    if (SiteManagment.getInstance().isSaveModuleMembers()) {
                        // A log with no same-named member is new, so it is added under the parent
                        // and queued for log actions.
                        if (mm == null && modParent != null) {
                            SiteManagment.getAdminInstance().addLogBrowser(lbm, modParent);
                            lbmIds.add(lbm.getId());
                        } else if (modParent != null) {
                            try {
                                // For an existing log, locations are compared pairwise by their
                                // lower-cased name patterns. An old pattern is replaced unless the
                                // two are equal or the old one starts with the new one. For
                                // example, new abc with old abcdef is kept, while new abcdef with
                                // old abc is replaced.
                                LogBrowsingManager oldLbm = SiteManagment.getInstance().getLogBrowserManager(mm.getId());
                                if (oldLbm != null) {

                                    List oldLocations = LogAdminHelper.getLogLocations(oldLbm);
                                    List newLocations = LogAdminHelper.getLogLocations(lbm);

                                    if (oldLocations != null && newLocations != null && oldLocations.size() == newLocations.size()) {

                                        boolean changed = false;
                                        for (int i = 0; i < newLocations.size(); i++) {
                                            MultiFileLocationInfo newLocationInfo = (MultiFileLocationInfo) newLocations.get(i);
                                            MultiFileLocationInfo oldLocationInfo = (MultiFileLocationInfo) oldLocations.get(i);

                                            String newPattern = newLocationInfo.getNexpr().getZalmerioNamePatternsStr().toLowerCase();
                                            String oldPattern = oldLocationInfo.getNexpr().getZalmerioNamePatternsStr().toLowerCase();

                                            if (!newPattern.equalsIgnoreCase(oldPattern) && !oldPattern.startsWith(newPattern)) {
                                                oldLocationInfo.setNexpr(newLocationInfo.getNexpr());
                                                changed = true;
                                            }
                                        }

                                        if (changed) {
                                            SiteManagment.getAdminInstance().addLogBrowser(oldLbm, modParent);
                                            // The queued id equals the existing browser's id,
                                            // because the log took the member's id earlier.
                                            lbmIds.add(lbm.getId());
                                        }

                                    } else {
                                        // A differing location count means the new log browser
                                        // replaces the stored one outright.
                                        SiteManagment.getAdminInstance().addLogBrowser(lbm, modParent);
                                        lbmIds.add(lbm.getId());
                                    }
                                }

                            } catch (Exception e) {
                                log.error("Failed to update an existing log browing manager for log " + lbm, e);
                            }
                        }
                    } else {
                        File file = new File(rep.getBaseFile(), "conf/" + lbm.getId() + ".xml");

                        SiteManagment.getAdminInstance().saveLogBrowser(lbm, file.getAbsolutePath());
                    }

                    if (noTime) {
                        noTimeReports.add(rep.getId());
                    }

                    reportsList.add(rep.getId());
                    if (hostInfo != null) {
                        reportsToHosts.put(rep.getId(), hostInfo);
                    }

                } catch (Exception e) {
                    log.error("Failed to add new report in environment analysis report " + lbm, e);
                }
            }

            lbm.dispose();
        }
    }

    /**
     * Reports are never run; dashboard and indexing follow the global log actions configuration.
     * If the report has no time rule, each child runtime's start and end times become a date
     * filter keyed by that child's source report id; otherwise the report's time rule is used for
     * every log. The generator then runs with synchronic set to false.
     */
    protected void executeLogActions(ReportRuntime reportRuntime, List reportsList, String[] lbmIds) {
        boolean runReports = false;
        boolean runDashboard = LogActionsConfiguration.getInstance().isRunDashboard();
        boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();

        LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
        query.setUseDefaultDashboardFilterCollection(false);
        if (getReport().getTimeRule() == null) {
            if (reportRuntime != null) {
                if (reportRuntime instanceof AggReportGroupRuntime) {
                    AggReportGroupRuntime groupRuntime = (AggReportGroupRuntime) reportRuntime;
                    ReportRuntime[] runtimes = groupRuntime.getRuntimesObjects();
                    for (int i = 0; i < runtimes.length; i++) {
                        if (runtimes[i].getSourceReport() != null) {
                            String lbmId = runtimes[i].getSourceReport().getId();
                            if (lbmId != null && lbmId.length() > 0) {
                                FilterCollection fc = createFilterCollectionFromReportRuntime(runtimes[i]);
                                // Filter collections with no filters, from runtimes lacking both
                                // times, are not registered.
                                if (fc != null && fc.getFilters().size() > 0) {
                                    query.addDashboardFilterCollectionByLbmId(lbmId, fc);
                                }
                            }
                        }
                    }
                } else {
                    FilterCollection fc = createFilterCollectionFromReportRuntime(reportRuntime);
                    if (fc != null && fc.getFilters().size() > 0) {
                        query.setDashboardFilterCollection(fc);
                    }
                }
            }
        } else {
            query.setDashboardFilterCollection(getReport().getTimeRule());
        }

        LogsDataGenerator dataGenerator = new LogsDataGenerator(query);
        dataGenerator.init();
        dataGenerator.setLbmIds(lbmIds);
        dataGenerator.setSynchronic(false);
        dataGenerator.run();
    }

    /**
     * Times are taken as epoch milliseconds, and only positive values set a bound. For example,
     * start 5000 and end 0 give a filter with only a minimum date, while two zeros give an empty
     * collection that callers skip.
     */
    protected FilterCollection createFilterCollectionFromReportRuntime(ReportRuntime reportRuntime) {
        long startTime = reportRuntime.getStartTime();
        long endTime = reportRuntime.getEndTime();

        FilterCollection col = new FilterCollection();
        col.setId("TimeFilterFc");
        col.setName("Date Filter");

        DateFilter dateFilter = new DateFilter();

        Calendar calendar = Calendar.getInstance();
        if (startTime > 0) {
            calendar.setTimeInMillis(startTime);
            dateFilter.setMinDate(calendar.getTime());
        }
        if (endTime > 0) {
            calendar.setTimeInMillis(endTime);
            dateFilter.setMaxDate(calendar.getTime());
        }

        if (startTime > 0 || endTime > 0) {
            col.addFilter(dateFilter);
        }
        return col;
    }

    @Override
    protected Report getChildReport(ReportsManager mgr, ReportRuntime reportRuntime, String reportId) {
        File dir = new File(reportRuntime.getBaseFile().getAbsoluteFile(), "reports/" + reportId);
        return mgr.getReportByDirectory(dir, false);
    }

    @Override
    protected void updateReportTimeRule(Report rep, ReportGroup reportGroup) {

        if (noTimeReports.contains(rep.getId())) {
            rep.setTimeRule(null);
            return;
        }

        super.updateReportTimeRule(rep, reportGroup);

        HostInfo hostInfo = (HostInfo) reportsToHosts.get(rep.getId());
        if (hostInfo == null || hostInfo.timeDiff == 0) {
            rep.setTimeRule(reportGroup.getTimeRule());
            return;
        }

        FilterCollection col = rep.getTimeRule();
        if (col == null) {
            return;
        }

        List list = col.getByName("DateFilter");
        if (list == null || list.size() <= 0) {
            return;
        }

        // shift the date range by the host's clock difference, widened by a second on each side
        DateFilter filter = (DateFilter) list.get(0);
        Date startTime = filter.getMinDate();
        if (startTime != null) {
            // For example, a timeDiff of 5000 ms moves a minimum of 10:00:00 to 10:00:04 and a
            // maximum of 10:05:00 to 10:05:06.
            startTime = new Date(startTime.getTime() + hostInfo.timeDiff - 1000L);
            filter.setMinDate(startTime);
        }
        Date endTime = filter.getMaxDate();
        if (endTime != null) {
            endTime = new Date(endTime.getTime() + hostInfo.timeDiff + 1000L);
            filter.setMaxDate(endTime);
        }

        filter.updateMinTime();
        // After explicit dates are set, the time type and gap are both set to -1.
        filter.setTimeType(-1);
        filter.setTimeGap(-1);
    }

    @Override
    public void updateStartPoint() {
        super.updateStartPoint();

        EnvironmentAnalysisReport testReport = (EnvironmentAnalysisReport) getReport();
        List locationsList = testReport.getEnvironmentAnalysisLocationInfos();
        for (int i = 0; i < locationsList.size(); i++) {
            EnvironmentAnalysisLocationInfo info = (EnvironmentAnalysisLocationInfo) locationsList.get(i);
            String host = getHostForLocation(info);
            if (host != null) {
                HostInfo hostInfo = (HostInfo) hostsMap.get(host);
                if (hostInfo == null) {
                    try {
                        long timeDiff = getTimeDiff(host, info.getAccountId());
                        hostInfo = new HostInfo();
                        hostInfo.host = host;
                        hostInfo.timeDiff = timeDiff;
                        hostsMap.put(host, hostInfo);
                    } catch (Exception e) {
                        log.error("Failed to get time diff for host " + host + " with account " + info.getAccountId(), e);
                    }
                }
            }
        }
    }

    /**
     * A telnet account gives its configured host. Otherwise only network-style paths starting with
     * two slashes or two backslashes yield a host: the text up to the nearest following slash or
     * backslash. For example, //srv01/logs and \\srv01\logs both give srv01, a path with no
     * further separator gives everything after the prefix, and local paths give null.
     */
    protected String getHostForLocation(EnvironmentAnalysisLocationInfo info) {
        AddressBook addressBook = AddressBook.getInstance();
        String accountId = info.getAccountId();
        Account acc = (accountId == null || accountId.length() == 0) ? null : addressBook.getAccountById(accountId);
        if (acc != null && (acc instanceof TelnetAccount)) {
            return acc.getHost();
        }

        String path = info.getDir();
        if (path != null && (path.startsWith("//") || path.startsWith("\\\\"))) {
            int index = path.indexOf("\\", 2);
            int index1 = path.indexOf("/", 2);
            if (index1 > 2 && (index == -1 || index1 < index)) {
                index = index1;
            }
            if (index <= 2 && index != -1) {
                return null;
            }
            return (index == -1) ? path.substring(2) : path.substring(2, index);
        }
        return null;
    }

    /**
     * Windows and telnet accounts connect, read the difference and always close the connection. An
     * unconnectable account, or one of any other type, throws. With no account, the difference is
     * read through the host's share root without connecting. The result is added to dates as
     * milliseconds.
     */
    protected long getTimeDiff(String host, String accountId) throws Exception {
        AddressBook addressBook = AddressBook.getInstance();
        Account acc = (accountId == null || accountId.length() == 0) ? null : addressBook.getAccountById(accountId);
        if (acc != null) {
            if (acc instanceof WinAuthenticationAccount) {
                WinAuthenticationMedia media = new WinAuthenticationMedia();
                if (media.connect(acc)) {
                    try {
                        return media.getTimeDiff();
                    } finally {
                        media.close();
                    }
                } else {
                    throw new Exception(acc.getAccountName() + " could not be connected");
                }
            } else if (acc instanceof TelnetAccount) {
                TelShManager media = new TelShManager();
                if (media.connect(acc)) {
                    try {
                        return media.getTimeDiff();
                    } finally {
                        media.close();
                    }
                } else {
                    throw new Exception(acc.getAccountName() + " could not be connected");
                }
            }
            throw new Exception("Illegal account " + acc.getAccountName());
        } else {
            WinAuthenticationMedia media = new WinAuthenticationMedia();
            media.setPath("\\\\" + host + "\\");
            return media.getTimeDiff();
        }
    }

    @Override
    public void stopGenerating() {
        super.stopGenerating();
        synchronized (this) {
            if (control != null) {
                control.stop(true);
            }
        }
    }

    /**
     * Per-host clock difference in milliseconds, added to date bounds; zero means no shift is
     * applied.
     */
    static class HostInfo {

        String host;
        long timeDiff = 0;
    }
}
