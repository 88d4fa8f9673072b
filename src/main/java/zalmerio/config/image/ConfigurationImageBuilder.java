/*
 * Collects the ids of items chosen for export into a configuration image (logs, modules, accounts,
 * tasks, reports, templates, schedulers, verifiers, workspaces, projects, transactions, metadata,
 * nodes) and widens that selection with whatever the chosen items depend on. Selections live in
 * one PackingUnitIdsMaps plus several override maps and a publisher map, which setConfImage loads
 * from an existing image and update copies into a freshly created image. After copying, update
 * runs updateMapsToExp twice; each pass looks every selected id up in the site, task, verifier,
 * scheduling and report managers and adds referenced accounts, parent modules, logs, tasks,
 * verifiers and reports. Two wizard controllers, built in the constructor, carry the page
 * sequences for editing the image and its publishers. Static helpers find and instantiate the
 * packing unit class named in an export folder's descriptor.
 */
package zalmerio.config.image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.export.ExportModuleTask;
import zalmerio.eye.automation.tasks.jms.JMSTask;
import zalmerio.eye.automation.tasks.logic.report.ReportTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.sms.SmsTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.WizardUIController;
import zalmerio.eye.site.WizardUIControllerPage;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierListener;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierTasksListener;

public class ConfigurationImageBuilder {
    protected String id;
    protected String name;
    protected String description;
    /**
     * Only carried between image and builder: setConfImage takes it from the image and update
     * hands it to the new image; nothing in this class reads its entries.
     */
    protected HashMap visitedVerMap = new HashMap();
    /**
     * Override maps are held by reference: setConfImage takes them as the image returns them,
     * without the clone used for the id maps, and update passes the same objects to the new image.
     */
    protected HashMap accountsToOverride = new HashMap();
    protected HashMap tasksToOverride = new HashMap();
    protected HashMap xplgNodesToOverride = new HashMap();
    protected HashMap schedulersToOverride = new HashMap();
    /**
     * Copied from the image in setConfImage and written back to the new image in update, only when
     * builderIdsMap is not null.
     */
    protected boolean overrideConfImage = false;
    /**
     * Keyed by publisher id. It starts with the "default" publisher from the constructor, but
     * setConfImage and setPublishersMap replace the whole map, so that entry survives only if the
     * new map holds one.
     */
    protected HashMap publishersMap = new HashMap();
    /**
     * Never set from an image; it reaches the image only through update, which passes whatever
     * setCurrentPublisher last stored.
     */
    protected ConfigurationPublisher currentPublisher;
    protected ConfigurationImage confImage;
    protected WizardUIController uiController;
    protected WizardUIController publisherUiController;
    protected WizardUIControllerPage[] pages;
    /**
     * Central selection state: one map per item kind, keyed by item id, where entries added by
     * this class map an id to itself. It can be the same object as another builder's maps (see the
     * logic builder step in updateMapsToExp), and it is null only after
     * setPackingUnitIdsMap(null), which the getters and update guard against.
     */
    protected PackingUnitIdsMaps builderIdsMap = new PackingUnitIdsMaps();
    public static final String CONFIGURATION_UI_CONTROLLER = "ConfigurationUIController";
    public static final String PUBLISHER_UI_CONTROLLER = "PublisherUIController";
    private static final String LOGIC_BUILDER_NAME = "zalmerio.logic.config.image.LogicConfigurationImageBuilder";
    /**
     * This class never adds messages; after update it holds the list returned by the logic builder
     * when that step runs, otherwise the initial empty list.
     */
    public ArrayList errorMessagesList = new ArrayList();
    protected static boolean isFirstUpdate = true;
    private static Logger log = Logger.getLogger(ConfigurationImageBuilder.class);
    /**
     * Ordered page sequence for the publisher wizard, starting at the publisher list view and then
     * stepping through module names, log paths and nodes, each view followed by its action page
     * built with the extra true flag.
     */
    protected static WizardUIControllerPage[] PUBLISHER_CONF_PAGES = new WizardUIControllerPage[]{new WizardUIControllerPage("tools/confImage/publishersSetView.jsp"), new WizardUIControllerPage("tools/confImage/confImageModuleNames.jsp"), new WizardUIControllerPage("tools/confImage/confImageModuleNamesAction.jsp", true), new WizardUIControllerPage("tools/confImage/confImageLogsPaths.jsp"), new WizardUIControllerPage("tools/confImage/confImageLogsPathsAction.jsp", true), new WizardUIControllerPage("tools/confImage/confImageXplgNodes.jsp"), new WizardUIControllerPage("tools/confImage/confImageXplgNodesAction.jsp", true)};
    /**
     * Ordered page sequence for the main wizard: edit view, its action page, publisher list view,
     * then the save action page.
     */
    protected static WizardUIControllerPage[] ZALMERIO_CONF_PAGES = new WizardUIControllerPage[]{new WizardUIControllerPage("tools/confImage/confImage.jsp"), new WizardUIControllerPage("tools/confImage/confImageAction.jsp", true), new WizardUIControllerPage("tools/confImage/publishersSetView.jsp"), new WizardUIControllerPage("tools/confImage/confImageSaveAction.jsp")};

    /**
     * Sets up both wizard controllers with their page sequences, cancel targets and type strings,
     * then a blank image and a publisher map holding only the "default" publisher.
     */
    public ConfigurationImageBuilder() {
        this.publishersMap = new HashMap();
        this.uiController = new WizardUIController();
        this.uiController.setPages(ZALMERIO_CONF_PAGES);
        this.uiController.setCancelUrl("tools/confImage/confImageView.jsp");
        this.uiController.setType("ConfigurationUIController");
        this.publisherUiController = new WizardUIController();
        this.publisherUiController.setPages(PUBLISHER_CONF_PAGES);
        this.publisherUiController.setCancelUrl("tools/confImage/publishersSetView.jsp");
        this.publisherUiController.setType("PublisherUIController");
        this.createNewConfImage();
        ConfigurationPublisher defaultPublisher = this.createDefaultPublisher();
        this.publishersMap.put(defaultPublisher.getId(), defaultPublisher);
    }

    /**
     * Runs the no-argument constructor first so both controllers exist, then loads state from the
     * given image; a null image leaves the blank state from the no-argument constructor in place.
     */
    public ConfigurationImageBuilder(ConfigurationImage confImage) {
        this();
        this.setConfImage(confImage);
    }

    /**
     * Loads builder state from an image. Id maps are cloned into builderIdsMap; HashMap.clone is
     * shallow, so later puts and removes through the builder do not change the image's maps, while
     * the id strings themselves are shared.
     */
    public void setConfImage(ConfigurationImage confImage) {
        if (confImage != null) {
            this.confImage = confImage;
            this.id = confImage.getId();
            this.name = confImage.getName();
            this.description = confImage.getDescription();
            // Each getter result is cast to HashMap before cloning, so an image returning another
            // Map type would make this throw ClassCastException.
            this.builderIdsMap.setLogIdsMapping((HashMap)confImage.getLogsToExp().clone());
            this.builderIdsMap.setModulesIdsMapping((HashMap)confImage.getModsToExp().clone());
            this.builderIdsMap.setAccountsIdsMapping((HashMap)confImage.getAccountsToExp().clone());
            // Unlike the id maps around it, this map is not cloned, so the builder and the image
            // keep working on the same object.
            this.accountsToOverride = confImage.getOverrideAccounts();
            this.builderIdsMap.setWizardsIdsMapping((HashMap)confImage.getWizardsToExp().clone());
            this.builderIdsMap.setTasksIdsMapping((HashMap)confImage.getTasksToExp().clone());
            this.tasksToOverride = confImage.getOverrideTasks();
            this.builderIdsMap.setReportsIdsMapping((HashMap)confImage.getReportsToExp().clone());
            this.builderIdsMap.setTemplatesIdsMapping((HashMap)confImage.getTemplatesToExp().clone());
            this.builderIdsMap.setSchedulersIdsMapping((HashMap)confImage.getSchedulersToExp().clone());
            this.schedulersToOverride = confImage.getOverrideSched();
            this.builderIdsMap.setVerifiersIdsMapping((HashMap)confImage.getVerifiers().clone());
            this.visitedVerMap = confImage.getVisitedVerMap();
            // Replaces the constructor's map, including its "default" publisher, with the image's
            // publisher map; the cast requires that map to be a HashMap.
            this.publishersMap = (HashMap)confImage.getConfigurationPublishers();
            this.overrideConfImage = confImage.isOverrideConfImage();
            this.builderIdsMap.setWorkspacesIdsMapping((HashMap)confImage.getWsToExp().clone());
            this.builderIdsMap.setProjectsIdsMapping((HashMap)confImage.getProjToExp().clone());
            this.builderIdsMap.setTransactionsIdsMapping((HashMap)confImage.getTransToExp().clone());
            this.builderIdsMap.setMetaDataIdsMapping((HashMap)confImage.getMetaDataToExp().clone());
            this.builderIdsMap.setXplgNodesIdsMapping((HashMap)confImage.getXplgNodeToExp().clone());
            this.xplgNodesToOverride = confImage.getOverrideXplgNodes();
        } else {
            // With a null image only the image object is reset; id, name, description and all
            // selection maps keep their previous values.
            this.createNewConfImage();
        }
    }

    /**
     * Called by the constructor, by setConfImage(null) and at the start of every update, so
     * overriding it changes the image type all three produce.
     */
    protected void createNewConfImage() {
        this.confImage = new ConfigurationImage();
    }

    public ConfigurationPublisher createNewConfPublisher() {
        return new ConfigurationPublisher();
    }

    /**
     * Returns a clone of the stored publisher, not yet added to the map; null comes back both for
     * an unknown id and when cloning fails, and the failure is logged.
     */
    public ConfigurationPublisher duplicateConfigurationPublisher(String id) {
        ConfigurationPublisher publisher = this.getConfigurationPublisher(id);
        if (publisher != null) {
            try {
                publisher = (ConfigurationPublisher)publisher.clone();
            } catch (CloneNotSupportedException e) {
                log.error("Failed to duplicate publisher", e);
                return null;
            }

            // Clearing the id makes addPublisher assign a new one, so adding the copy cannot
            // replace the source publisher. Example: duplicating "Default" gives a copy with id ""
            // and name "copy of Default".
            publisher.setId("");
            publisher.setName("copy of " + publisher.getName());
        }

        return publisher;
    }

    /**
     * Rebuilds the image from builder state, then widens the selection; the result is read with
     * getConfImage.
     */
    public void update() {
        // A new image object is created on each call, so a reference obtained from getConfImage
        // before update still points at the previous image.
        this.createNewConfImage();
        this.confImage.setId(this.id);
        this.confImage.setName(this.name);
        this.confImage.setDescription(this.description);
        // When builderIdsMap is null only id, name and description reach the new image, and
        // updateMapsToExp then returns without doing anything.
        if (this.builderIdsMap != null) {
            this.confImage.setLogModulesMap(this.builderIdsMap.getLogIdsMapping(), this.builderIdsMap.getModulesIdsMapping());
            this.confImage.setOverrideConfImage(this.overrideConfImage);
            this.confImage.setWizardsToExp(this.builderIdsMap.getWizardsIdsMapping());
            this.confImage.setTasksToExp(this.builderIdsMap.getTasksIdsMapping());
            this.confImage.setOverrideTasks(this.tasksToOverride);
            this.confImage.setTemplatesToExp(this.builderIdsMap.getTemplatesIdsMapping());
            this.confImage.setReportsToExp(this.builderIdsMap.getReportsIdsMapping());
            this.confImage.setSchedulersToExp(this.builderIdsMap.getSchedulersIdsMapping());
            this.confImage.setOverrideSched(this.schedulersToOverride);
            this.confImage.setAccountsToExp(this.builderIdsMap.getAccountsIdsMapping());
            this.confImage.setOverrideAccounts(this.accountsToOverride);
            this.confImage.setVerifiers(this.builderIdsMap.getVerifiersIdsMapping());
            this.confImage.setVisitedVerMap(this.visitedVerMap);
            this.confImage.setPublishersMap(this.publishersMap);
            this.confImage.setCurrentPublisher(this.currentPublisher);
            this.confImage.setWsToExp(this.builderIdsMap.getWorkspacesIdsMapping());
            this.confImage.setProjToExp(this.builderIdsMap.getProjectsIdsMapping());
            this.confImage.setTransToExp(this.builderIdsMap.getTransactionsIdsMapping());
            this.confImage.setMetaDataToExp(this.builderIdsMap.getMetaDataIdsMapping());
            this.confImage.setXplgNodeToExp(this.builderIdsMap.getXplgNodesIdsMapping());
            this.confImage.setOverrideXplgNodes(this.xplgNodesToOverride);
        }

        // Dependency expansion runs after the copy into the image and works on the same maps held
        // by builderIdsMap.
        this.updateMapsToExp();
        // The second pass picks up dependencies of ids added late in the first one: tasks found
        // through verifiers and verifiers found through schedulers and reports are added after the
        // task and verifier sections have already run, and logs merged in after the log loop have
        // not yet had their accounts, parent modules and nodes checked.
        this.updateMapsToExp();
    }

    /**
     * The fixed id "default" gives the constructor's publisher map a known key;
     * getConfigurationPublisher("default") finds it until the map is replaced.
     */
    public ConfigurationPublisher createDefaultPublisher() {
        ConfigurationPublisher defaultPublisher = new ConfigurationPublisher();
        defaultPublisher.setId("default");
        defaultPublisher.setName("Default");
        return defaultPublisher;
    }

    /**
     * Expects the layout <directory>/meta/Descriptor.xml and reads its first ConfigurationImage
     * element. Example: directory "exp" is checked as "exp/meta/Descriptor.xml". Every failure,
     * including a missing file or a parse error, ends in the catch and returns null.
     */
    public static ConfigurationImagePackingUnit getPackingUnitFromDirectory(String directory) {
        try {
            File dirConf = new File(directory + "/meta/");
            File descfile = new File(dirConf, "Descriptor.xml");
            if (!descfile.exists()) {
                // Thrown only to reach the catch below, which turns it into a null result with no
                // message kept.
                throw new Exception("The file is not a valid export folder archive.");
            }

            Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName("ConfigurationImage");
            // With no ConfigurationImage element item(0) is null, and the getAttribute call in the
            // next method throws a NullPointerException that the catch turns into null.
            Element elemDescriptor = (Element)nl.item(0);
            return getPackingUnitFromDescriptor(elemDescriptor);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Instantiates the class named by the element's "class" attribute through
     * ClassResourceManager; the cast fails with ClassCastException if that object is not a
     * ConfigurationImagePackingUnit.
     */
    public static ConfigurationImagePackingUnit getPackingUnitFromDescriptor(Element elem) {
        // DOM getAttribute returns an empty string for a missing attribute, so the length test
        // makes an absent attribute return null.
        String classKey = elem.getAttribute("class");
        if (classKey != null && classKey.length() > 0) {
            return (ConfigurationImagePackingUnit)ClassResourceManager.createObject(classKey);
        } else {
            return null;
        }
    }

    /**
     * Stores a publisher under its id, ignoring null. A null or empty id is first replaced by the
     * current time in milliseconds as a decimal string, which is written back into the publisher.
     */
    public void addPublisher(ConfigurationPublisher publisher) {
        if (publisher != null) {
            String id = publisher.getId();
            if (id == null || id.equals("")) {
                id = String.valueOf(System.currentTimeMillis());
                publisher.setId(id);
            }

            // Keys are ids, so a publisher whose id is already stored replaces the earlier entry
            // rather than adding a second one.
            this.publishersMap.put(publisher.getId(), publisher);
        }
    }

    /**
     * No guard for the "default" publisher; removing it leaves the map without one until a new map
     * is set.
     */
    public void removePublisher(String id) {
        this.publishersMap.remove(id);
    }

    public ConfigurationPublisher getConfigurationPublisher(String id) {
        return (ConfigurationPublisher)this.publishersMap.get(id);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * These id-map getters return the live map inside builderIdsMap, so callers can edit the
     * selection in place; when builderIdsMap is null they return a fresh empty map whose edits are
     * lost.
     */
    public HashMap getLogsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getLogIdsMapping() : new HashMap();
    }

    /**
     * These id-map setters swap in the given map object and silently do nothing when builderIdsMap
     * is null.
     */
    public void setLogsToExp(HashMap logsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setLogIdsMapping(logsToExp);
        }

    }

    public HashMap getModsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getModulesIdsMapping() : new HashMap();
    }

    public void setModsToExp(HashMap modsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setModulesIdsMapping(modsToExp);
        }

    }

    /**
     * Returns a fresh empty map on each call, so this class marks no log or module as undeletable.
     */
    public HashMap getUndeletableLogsToExp() {
        return new HashMap();
    }

    public HashMap getUndeletableModsToExp() {
        return new HashMap();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOverrideConfImage() {
        return this.overrideConfImage;
    }

    public void setOverrideConfImage(boolean overrideConfImage) {
        this.overrideConfImage = overrideConfImage;
    }

    /**
     * Returns a new sorted array; the map itself is untouched.
     */
    public ConfigurationPublisher[] getAllConfigurationPublishers() {
        Collection col = this.publishersMap.values();
        ConfigurationPublisher[] publishers = (ConfigurationPublisher[])col.toArray(new ConfigurationPublisher[col.size()]);
        // Arrays.sort on objects needs ConfigurationPublisher to be Comparable, otherwise it
        // throws ClassCastException once there are at least two publishers.
        Arrays.sort(publishers);
        return publishers;
    }

    /**
     * Returns the live map, so changes through it affect this builder and any image that was
     * handed the same map.
     */
    public Map getConfigurationPublishers() {
        return this.publishersMap;
    }

    public ConfigurationPublisher getCurrentPublisher() {
        return this.currentPublisher;
    }

    public void setCurrentPublisher(ConfigurationPublisher currentPublisher) {
        this.currentPublisher = currentPublisher;
    }

    public void setPublishersMap(HashMap publishersMap) {
        this.publishersMap = publishersMap;
    }

    public ConfigurationImage getConfImage() {
        return this.confImage;
    }

    public WizardUIController getUiController() {
        return this.uiController;
    }

    public WizardUIController getPublisherUiController() {
        return this.publisherUiController;
    }

    public HashMap getVerifiersMap() {
        return this.builderIdsMap != null ? this.builderIdsMap.getVerifiersIdsMapping() : new HashMap();
    }

    public void setVerifiersMap(HashMap verifiersToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setVerifiersIdsMapping(verifiersToExp);
        }

    }

    public HashMap getVisitedVerMap() {
        return this.visitedVerMap;
    }

    public void setVisitedVerMap(HashMap visitedVerMap) {
        this.visitedVerMap = visitedVerMap;
    }

    public HashMap getProjToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getProjectsIdsMapping() : new HashMap();
    }

    public void setProjToExp(HashMap projToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setProjectsIdsMapping(projToExp);
        }

    }

    public HashMap getTransToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getTransactionsIdsMapping() : new HashMap();
    }

    public void setTransToExp(HashMap transToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setTransactionsIdsMapping(transToExp);
        }

    }

    public HashMap getWsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getWorkspacesIdsMapping() : new HashMap();
    }

    public void setWsToExp(HashMap wsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setWorkspacesIdsMapping(wsToExp);
        }

    }

    public HashMap getWizardsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getWizardsIdsMapping() : new HashMap();
    }

    public void setWizardsToExp(HashMap wizardsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setWizardsIdsMapping(wizardsToExp);
        }

    }

    public HashMap getReportsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getReportsIdsMapping() : new HashMap();
    }

    public void setReportsToExp(HashMap reportsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setReportsIdsMapping(reportsToExp);
        }

    }

    public HashMap getAccountsToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getAccountsIdsMapping() : new HashMap();
    }

    public void setAccountsToExp(HashMap accountsToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setAccountsIdsMapping(accountsToExp);
        }

    }

    public HashMap getSchedulersToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getSchedulersIdsMapping() : new HashMap();
    }

    public void setSchedulersToExp(HashMap schedulersToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setSchedulersIdsMapping(schedulersToExp);
        }

    }

    public HashMap getTasksToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getTasksIdsMapping() : new HashMap();
    }

    public void setTasksToExp(HashMap tasksToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setTasksIdsMapping(tasksToExp);
        }

    }

    public HashMap getTemplatesToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getTemplatesIdsMapping() : new HashMap();
    }

    public void setTemplatesToExp(HashMap templatesToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setTemplatesIdsMapping(templatesToExp);
        }

    }

    public HashMap getMetaDataToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getMetaDataIdsMapping() : new HashMap();
    }

    public void setMetaDataToExp(HashMap metaDataToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setMetaDataIdsMapping(metaDataToExp);
        }

    }

    public HashMap getXplgNodesToExp() {
        return this.builderIdsMap != null ? this.builderIdsMap.getXplgNodesIdsMapping() : new HashMap();
    }

    public void setXplgNodesToExp(HashMap xplgNodesToExp) {
        if (this.builderIdsMap != null) {
            this.builderIdsMap.setXplgNodesIdsMapping(xplgNodesToExp);
        }

    }

    public HashMap getAccountsToOverride() {
        return this.accountsToOverride;
    }

    public void setAccountsToOverride(HashMap accountsToOverride) {
        this.accountsToOverride = accountsToOverride;
    }

    public HashMap getSchedulersToOverride() {
        return this.schedulersToOverride;
    }

    public void setSchedulersToOverride(HashMap schedulersToOverride) {
        this.schedulersToOverride = schedulersToOverride;
    }

    public HashMap getTasksToOverride() {
        return this.tasksToOverride;
    }

    public void setTasksToOverride(HashMap tasksToOverride) {
        this.tasksToOverride = tasksToOverride;
    }

    /**
     * Widens the selection in a fixed order: logs, tasks, verifiers, schedulers, reports, then the
     * transaction logic builder. Every section uses the same guard before adding: an id goes in,
     * mapped to itself, only if it is not empty and not already a key, so existing entries keep
     * their values. Example: with accounts holding "a1", finding accounts "a1", "a2" and "" adds
     * only "a2" -> "a2".
     */
    protected void updateMapsToExp() {
        if (this.builderIdsMap != null) {
            SiteManagment siteMng = SiteManagment.getInstance();
            // Read once per pass; it decides only whether the logic builder step at the end runs.
            boolean isTxExpoViewere = siteMng.getZalmerioManagment().isTransactionExpoValidAndComponentExists();
            // New log ids found while walking the log keys are gathered here and merged after the
            // loop, because putting into the map being iterated would make its iterator throw
            // ConcurrentModificationException.
            HashMap remoteLogIdsToAdd = new HashMap();
            HashMap mergedLogIdsToAdd = new HashMap();
            if (this.builderIdsMap.getLogIdsMapping() != null) {
                Iterator it = this.builderIdsMap.getLogIdsMapping().keySet().iterator();

                while(it.hasNext()) {
                    String key = (String)it.next();
                    LogBrowsingManager lbm = null;

                    try {
                        lbm = siteMng.getLogBrowserManager(key);
                        if (lbm == null) {
                            return;
                        }

                        // Three separate helpers may each name an account used by the log browser
                        // manager (authentication, ssh and interval); each non-null one passes
                        // through the usual guard.
                        Account authAcc = LogAdminHelper.getAuthenticationAccount(lbm);
                        if (authAcc != null && !this.builderIdsMap.getAccountsIdsMapping().containsKey(authAcc.getId()) && !"".equals(authAcc.getId())) {
                            this.builderIdsMap.getAccountsIdsMapping().put(authAcc.getId(), authAcc.getId());
                        }

                        Account sshAcc = SshAdminHelper.getAccount(lbm);
                        if (sshAcc != null && !this.builderIdsMap.getAccountsIdsMapping().containsKey(sshAcc.getId()) && !"".equals(sshAcc.getId())) {
                            this.builderIdsMap.getAccountsIdsMapping().put(sshAcc.getId(), sshAcc.getId());
                        }

                        Account pumperAccount = IntervalAdminHelper.getAccount(lbm);
                        if (pumperAccount != null && !this.builderIdsMap.getAccountsIdsMapping().containsKey(pumperAccount.getId()) && !"".equals(pumperAccount.getId())) {
                            this.builderIdsMap.getAccountsIdsMapping().put(pumperAccount.getId(), pumperAccount.getId());
                        }

                        // A merged log browser manager lists the logs it combines; those not yet
                        // selected are queued for the merge after the loop.
                        if (lbm instanceof MergedLogBrowserManager) {
                            MergedLogBrowserManager mergedLbm = (MergedLogBrowserManager)lbm;
                            String[] logIds = mergedLbm.getLogBrowsersIds();
                            if (logIds != null) {
                                for(int i = 0; i < logIds.length; ++i) {
                                    if (!this.builderIdsMap.getLogIdsMapping().containsKey(logIds[i])) {
                                        mergedLogIdsToAdd.put(logIds[i], logIds[i]);
                                    }
                                }
                            }
                        }

                        // A proxy log browser adds its remote log id (queued, with that log's
                        // parent modules added now) and its remote node id to the node map.
                        if (lbm instanceof ProxyLogBrowser) {
                            ProxyLogBrowser plb = (ProxyLogBrowser)lbm;
                            String logId = RemoteAdminHelper.getRemoteLogId(plb);
                            if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId)) {
                                remoteLogIdsToAdd.put(logId, logId);
                                this.updateModMapToExp(logId);
                            }

                            String nodeId = RemoteAdminHelper.getRemoteZalmeRioId(plb);
                            if (!this.builderIdsMap.getXplgNodesIdsMapping().containsKey(nodeId)) {
                                this.builderIdsMap.getXplgNodesIdsMapping().put(nodeId, nodeId);
                            }
                        }

                        // Adds every parent module of the log itself, up to but excluding the root
                        // module.
                        this.updateModMapToExp(lbm.getId());
                    } catch (Exception e) {
                    } finally {
                        if (lbm != null) {
                            // Every manager obtained from getLogBrowserManager is disposed after
                            // its checks, whether they succeed or throw.
                            lbm.dispose();
                        }

                    }
                }
            }

            // Logs merged here are not checked for accounts, nodes or parent modules during this
            // pass; the second pass that update runs covers them.
            if (remoteLogIdsToAdd != null && remoteLogIdsToAdd.size() > 0) {
                this.builderIdsMap.getLogIdsMapping().putAll(remoteLogIdsToAdd);
            }

            if (mergedLogIdsToAdd != null && mergedLogIdsToAdd.size() > 0) {
                this.builderIdsMap.getLogIdsMapping().putAll(mergedLogIdsToAdd);
            }

            // Tasks: each selected task that exists is checked against every task type below; the
            // instanceof tests are independent, so one task can match several.
            if (this.builderIdsMap.getTasksIdsMapping() != null) {
                XpoTaskManager taskmgr = XpoTaskManager.getInstance();
                Iterator it = this.builderIdsMap.getTasksIdsMapping().keySet().iterator();

                while(it.hasNext()) {
                    String key = (String)it.next();
                    XpoTask task = taskmgr.getXpoTaskById(key);
                    if (task != null) {
                        if (task instanceof ExeTask) {
                            ExeTask exeTask = (ExeTask)task;
                            String accId = exeTask.getAccountId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accId) && !"".equals(accId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(accId, accId);
                            }
                        }

                        if (task instanceof ExportModuleTask) {
                            ExportModuleTask modTask = (ExportModuleTask)task;
                            ExportFlow expFlow = modTask.getExportFlow();
                            if (expFlow instanceof ExportModuleFlow) {
                                ExportModuleFlow moduleFlow = (ExportModuleFlow)expFlow;
                                // Mail media contribute both sender and recipient accounts.
                                if (moduleFlow.getMedia() instanceof PostOffice) {
                                    PostOffice postOffice = (PostOffice)moduleFlow.getMedia();
                                    String accFrom = postOffice.getFrom().getId();
                                    if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accFrom) && !"".equals(accFrom)) {
                                        this.builderIdsMap.getAccountsIdsMapping().put(accFrom, accFrom);
                                    }

                                    String accTo = postOffice.getTo().getId();
                                    if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accTo) && !"".equals(accTo)) {
                                        this.builderIdsMap.getAccountsIdsMapping().put(accTo, accTo);
                                    }
                                }

                                // Modules and logs exported by an export-module task join the
                                // selection; new logs also bring in their parent modules.
                                HashMap modMap = moduleFlow.getModsToExp();
                                if (modMap != null) {
                                    Iterator modIt = modMap.keySet().iterator();

                                    while(modIt.hasNext()) {
                                        String modId = (String)modIt.next();
                                        if (!this.builderIdsMap.getModulesIdsMapping().containsKey(modId) && !"".equals(modId)) {
                                            this.builderIdsMap.getModulesIdsMapping().put(modId, modId);
                                        }
                                    }
                                }

                                HashMap logMap = moduleFlow.getLogsToExp();
                                if (logMap != null) {
                                    Iterator logIt = logMap.keySet().iterator();

                                    while(logIt.hasNext()) {
                                        String logId = (String)logIt.next();
                                        if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && !"".equals(logId)) {
                                            this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                            this.updateModMapToExp(logId);
                                        }
                                    }
                                }
                            }
                        }

                        if (task instanceof JMSTask) {
                            JMSTask jmsTask = (JMSTask)task;
                            String accId = jmsTask.getJmsAccountId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accId) && !"".equals(accId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(accId, accId);
                            }
                        }

                        if (task instanceof ReportTask) {
                            ReportTask repTask = (ReportTask)task;
                            ArrayList repIdsArr = repTask.getReportsIds();

                            // Every report run by a report task joins the report selection.
                            for(int i = 0; i < repIdsArr.size(); ++i) {
                                String repId = (String)repIdsArr.get(i);
                                if (!this.builderIdsMap.getReportsIdsMapping().containsKey(repId) && !"".equals(repId)) {
                                    this.builderIdsMap.getReportsIdsMapping().put(repId, repId);
                                }
                            }
                        }

                        if (task instanceof MailTask) {
                            MailTask mailTask = (MailTask)task;
                            String fromId = mailTask.getFromId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(fromId) && !"".equals(fromId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(fromId, fromId);
                            }

                            String toId = mailTask.getToId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(toId) && !"".equals(toId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(toId, toId);
                            }
                        }

                        if (task instanceof SmsTask) {
                            SmsTask smsTask = (SmsTask)task;
                            String accId = smsTask.getSmsAccountId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accId) && !"".equals(accId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(accId, accId);
                            }
                        }

                        if (task instanceof SNMPTask) {
                            SNMPTask snmpTask = (SNMPTask)task;
                            String accId = snmpTask.getSnmpAccountId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accId) && !"".equals(accId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(accId, accId);
                            }
                        }

                        if (task instanceof URLTask) {
                            URLTask urlTask = (URLTask)task;
                            String accId = urlTask.getHttpAccountId();
                            if (!this.builderIdsMap.getAccountsIdsMapping().containsKey(accId) && !"".equals(accId)) {
                                this.builderIdsMap.getAccountsIdsMapping().put(accId, accId);
                            }
                        }
                    }
                }
            }

            // Verifiers: a log verifier brings its log and parent modules, a report verifier its
            // report, and a tasks listener its tasks.
            if (this.builderIdsMap.getVerifiersIdsMapping() != null) {
                VerifierManager verMng = siteMng.getVerifierManager();
                Iterator it = this.builderIdsMap.getVerifiersIdsMapping().keySet().iterator();

                while(it.hasNext()) {
                    String key = (String)it.next();
                    Verifier ver = verMng.getVerfierFromId(key);
                    // Verifiers of type "MultiVerifier" are skipped entirely, listeners included.
                    if (ver != null && !ver.getType().equals("MultiVerifier")) {
                        if (ver instanceof LogVerifier) {
                            String logId = ((LogVerifier)ver).getLogId();
                            if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && !"".equals(logId)) {
                                this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                this.updateModMapToExp(logId);
                            }
                        }

                        if (ver instanceof ReportVerifier) {
                            String reportId = ((ReportVerifier)ver).getReportId();
                            if (!this.builderIdsMap.getReportsIdsMapping().containsKey(reportId) && !"".equals(reportId)) {
                                this.builderIdsMap.getReportsIdsMapping().put(reportId, reportId);
                            }
                        }

                        // Only the first listener is examined; others attached to the verifier add
                        // nothing.
                        Vector listener = ver.getListeners();
                        if (listener.size() > 0) {
                            VerifierListener vl = (VerifierListener)listener.get(0);
                            VerifierTasksListener l = null;
                            if (vl instanceof VerifierTasksListener) {
                                l = (VerifierTasksListener)vl;
                                // Success, fail, clearing and aggregation task ids are combined
                                // into one list so a single loop adds them all.
                                List tasksList = l.getSuccessTasksId();
                                tasksList.addAll(l.getFailTasksId());
                                tasksList.addAll(l.getClearingTasksId());
                                tasksList.addAll(l.getAggregationTasksId());

                                for(int i = 0; i < tasksList.size(); ++i) {
                                    String taskId = (String)tasksList.get(i);
                                    if (!this.builderIdsMap.getTasksIdsMapping().containsKey(taskId) && !"".equals(taskId)) {
                                        this.builderIdsMap.getTasksIdsMapping().put(taskId, taskId);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Schedulers: the job of each scheduled operation brings in the task it runs (action
            // job) or the verifier it runs (verifier job).
            if (this.builderIdsMap.getSchedulersIdsMapping() != null) {
                SchedulingMgr schedMng = ZalmeRioScheduleFactory.getSchdulingManager();
                Iterator it = this.builderIdsMap.getSchedulersIdsMapping().keySet().iterator();

                while(it.hasNext()) {
                    String key = (String)it.next();
                    XpoScheduledOperation scheduler = schedMng.getScheduedOp(key);
                    XpoJobDetails details = scheduler.getDetails();
                    if (details != null) {
                        XpoJob job = details.getXpoJob();
                        // Tasks and verifiers added here come after their own sections in this
                        // pass, so their dependencies are resolved only in the second pass.
                        if (job instanceof ActionJob) {
                            String actionId = ((ActionJob)details.getXpoJob()).getActionId();
                            if (!this.builderIdsMap.getTasksIdsMapping().containsKey(actionId) && !"".equals(actionId)) {
                                this.builderIdsMap.getTasksIdsMapping().put(actionId, actionId);
                            }
                        }

                        if (job instanceof VerifierJob) {
                            String verifierId = ((VerifierJob)details.getXpoJob()).getVerifierId();
                            if (!this.builderIdsMap.getVerifiersIdsMapping().containsKey(verifierId) && !"".equals(verifierId)) {
                                this.builderIdsMap.getVerifiersIdsMapping().put(verifierId, verifierId);
                            }
                        }
                    }
                }
            }

            // Reports: each existing report brings its verifier, and an aggregation report also
            // brings the log of every case, dimension, function, knowledge and similarity builder.
            if (this.builderIdsMap.getReportsIdsMapping() != null) {
                ReportsManager reportMng = ReportsManager.getInstance();
                Iterator it = this.builderIdsMap.getReportsIdsMapping().keySet().iterator();

                while(it.hasNext()) {
                    String key = (String)it.next();
                    Report rep = reportMng.getReportById(key);
                    if (rep != null) {
                        String verifierId = rep.getReportVerifierId();
                        if (!this.builderIdsMap.getVerifiersIdsMapping().containsKey(verifierId) && !"".equals(verifierId)) {
                            this.builderIdsMap.getVerifiersIdsMapping().put(verifierId, verifierId);
                        }

                        if (rep instanceof AggReport) {
                            // AggReportBuilder exposes the report's parts as separate builder
                            // lists, walked one list at a time below.
                            AggReportBuilder builder = new AggReportBuilder((AggReport)rep);
                            LogAggCaseBuilder caseBuilder = null;

                            for(int i = 0; i < builder.getCasesCount(); ++i) {
                                if (builder.getCaseBuilderAt(i) != null && builder.getCaseBuilderAt(i) instanceof LogAggCaseBuilder) {
                                    caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);

                                    try {
                                        // An init failure is logged and the log id is still read,
                                        // so a builder that failed to init can still add its log
                                        // if it has one.
                                        caseBuilder.init();
                                    } catch (Throwable t) {
                                        log.error("Failed to init case builder", t);
                                    }

                                    String logId = caseBuilder.getLogId();
                                    // Here the guard tests for null instead of the empty string
                                    // used elsewhere, and no parent modules are added for these
                                    // logs.
                                    if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && logId != null) {
                                        this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                    }
                                }
                            }

                            LogDimsAggCaseBuilder dimsBuilder = null;

                            for(int i = 0; i < builder.getDimsCount(); ++i) {
                                dimsBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);

                                try {
                                    dimsBuilder.init();
                                } catch (Throwable t) {
                                    log.error("Failed to init case builder", t);
                                }

                                String logId = dimsBuilder.getLogId();
                                if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && logId != null) {
                                    this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                }
                            }

                            LogFunctionAggCaseBuilder funcBuilder = null;

                            for(int i = 0; i < builder.getFunctionCount(); ++i) {
                                funcBuilder = (LogFunctionAggCaseBuilder)builder.getFunctionBuilderAt(i);

                                try {
                                    funcBuilder.init();
                                } catch (Throwable t) {
                                    log.error("Failed to init case builder", t);
                                }

                                String logId = funcBuilder.getLogId();
                                if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && logId != null) {
                                    this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                }
                            }

                            LogKnowledgeAggCaseBuilder knowledgeBuilder = null;

                            for(int i = 0; i < builder.getKnowledgeCount(); ++i) {
                                knowledgeBuilder = (LogKnowledgeAggCaseBuilder)builder.getKnowledgeBuilderAt(i);

                                try {
                                    knowledgeBuilder.init();
                                } catch (Throwable t) {
                                    log.error("Failed to init case builder", t);
                                }

                                String logId = knowledgeBuilder.getLogId();
                                if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && logId != null) {
                                    this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                }
                            }

                            LogSimilarityAggCaseBuilder similarityBuilder = null;

                            for(int i = 0; i < builder.getSimilarityCount(); ++i) {
                                similarityBuilder = (LogSimilarityAggCaseBuilder)builder.getSimilarityBuilderAt(i);

                                try {
                                    similarityBuilder.init();
                                } catch (Throwable t) {
                                    log.error("Failed to init case builder", t);
                                }

                                String logId = similarityBuilder.getLogId();
                                if (!this.builderIdsMap.getLogIdsMapping().containsKey(logId) && logId != null) {
                                    this.builderIdsMap.getLogIdsMapping().put(logId, logId);
                                }
                            }
                        }
                    }
                }
            }

            // When the transaction component is present, a builder loaded by class name finishes
            // the selection for the items it handles.
            if (isTxExpoViewere) {
                ConfigurationImageBuilder txConfImageBuilder = loadConfigurationImageBuilderByClass("zalmerio.logic.config.image.LogicConfigurationImageBuilder");
                if (txConfImageBuilder != null) {
                    // The loaded builder gets this builder's maps object itself, so everything its
                    // update adds lands directly in this selection.
                    txConfImageBuilder.setPackingUnitIdsMap(this.builderIdsMap);
                    txConfImageBuilder.update();
                    // This builder's error list is replaced by the loaded builder's list, not
                    // appended to.
                    this.errorMessagesList = txConfImageBuilder.getErrorMessagesList();
                }
            }

        }
    }

    /**
     * Returns a new instance of the named class, or null with a log entry when the name is blank,
     * loading fails or the class is not a ConfigurationImageBuilder.
     */
    private static ConfigurationImageBuilder loadConfigurationImageBuilderByClass(String className) {
        try {
            if (className != null && !className.trim().equals("")) {
                // Loads through PackUnitFactory's class loader; Class.newInstance needs an
                // accessible no-argument constructor and any failure is caught below.
                Object obj = PackUnitFactory.class.getClassLoader().loadClass(className).newInstance();
                if (obj == null) {
                    log.error("Didnt load ConfigurationImageBuilder:" + className);
                    return null;
                } else if (obj instanceof ConfigurationImageBuilder) {
                    return (ConfigurationImageBuilder)obj;
                } else {
                    log.error(className + " Is not ConfigurationImageBuilder class.");
                    return null;
                }
            } else {
                log.error("No such class for ConfigurationImageBuilder:" + className);
                return null;
            }
        } catch (Exception e) {
            log.error("Failed to load ConfigurationImageBuilder:", e);
            return null;
        }
    }

    /**
     * Adds the parent chain of an item to the module selection by recursing upward. Example: log L
     * in module B, B inside A, A inside rootModule: B is added, then A, and the walk stops at
     * rootModule.
     */
    private void updateModMapToExp(String modId) {
        SiteManagment siteMng = SiteManagment.getInstance();

        try {
            zalmerio.eye.Module m = siteMng.getParentModule(modId);
            // The walk ends when there is no parent or the parent is "rootModule", so the root
            // itself is never selected.
            if (m != null && !m.getId().equals("rootModule")) {
                if (!this.builderIdsMap.getModulesIdsMapping().containsKey(m.getId())) {
                    this.builderIdsMap.getModulesIdsMapping().put(m.getId(), m.getId());
                }

                // Recursion continues even when the parent was already selected, so the whole
                // chain is rechecked; an exception at any level ends the walk silently.
                this.updateModMapToExp(m.getId());
            }
        } catch (Exception e) {
        }

    }

    /**
     * Creates an empty maps object on first use when none is set, so this getter never returns
     * null.
     */
    public PackingUnitIdsMaps getPackingUnitIdsMap() {
        if (this.builderIdsMap == null) {
            this.builderIdsMap = new PackingUnitIdsMaps();
        }

        return this.builderIdsMap;
    }

    /**
     * Accepts null; the id-map getters then hand out throwaway maps and update copies only id,
     * name and description.
     */
    public void setPackingUnitIdsMap(PackingUnitIdsMaps builderIdsMap) {
        this.builderIdsMap = builderIdsMap;
    }

    public HashMap getXplgNodesToOverride() {
        return this.xplgNodesToOverride;
    }

    public void setXplgNodesToOverride(HashMap xplgNodesToOverride) {
        this.xplgNodesToOverride = xplgNodesToOverride;
    }

    /**
     * Returns the live list; its contents come from the logic builder when that step ran.
     */
    public ArrayList getErrorMessagesList() {
        return this.errorMessagesList;
    }
}
