/*
 * Builds a queue job that generates widget data for one request, plus any related requests run in
 * the same job, and later handles that job's completion. createZalmeRioQueueJob checks the key and
 * generation type, then picks priority and level from the generation type, first-deploy flags and
 * configuration. It packs the requests into the job details for ZalmeRioWidgetDataJobExecuter. It
 * registers this builder as the job's state listener only for first deploys or dynamic allocation.
 * On completion, stateChanged pushes the result wrapper into the handler's cache, collects deploy
 * status updates for every request and stores them in one call.
 */
package zalmerio.eye.jobs.builders.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.AppDeployStatusUpdate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioWidgetDataJobExecuter;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataCacheRequestWrapper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.StringUtil;

/**
 * Fields set before createZalmeRioQueueJob are read again in stateChanged when this builder is the
 * job's listener, so they should stay unchanged while that job runs.
 */
public class ZalmeRioWidgetDataJobBuilder extends ZalmeRioJobBuilder implements ZalmeRioJobStateListener {

    /**
     * Primary request: unless externalKey is set, its key names the job. Its handler key or gadget
     * type also picks the cache used for every wrapper, including those of related requests.
     */
    protected WidgetDataHandlerRequest widgetDataHandlerRequest = null;

    /**
     * Must be non-empty. "manual" raises the job to user priority, and the value is also part of
     * the job id and description.
     */
    protected String dataGenerationType = null;

    /**
     * A value of 0 or more adds a suffix to the job id. Any value other than -1 is also passed to
     * the executer as "index".
     */
    protected int index = -1;

    /**
     * When non-null it replaces the request's key even if empty, and an empty value makes
     * createZalmeRioQueueJob throw.
     */
    protected String externalKey;

    /**
     * Requests that share this job. Their count shows in the short job name, and on completion
     * each gets its own copy of the result wrapper.
     */
    protected WidgetDataHandlerRequest[] relatedWidgetDataHandlerRequests = null;

    /**
     * Forwarded as "executerQueryReuseGroup" only when related requests are also set.
     */
    protected Map<String, String> requestsKeysToGroupKey = null;

    /**
     * Gates the cache update in updateCompletedRequest. createZalmeRioQueueJob sets it to true
     * when it registers the listener but never resets it.
     */
    protected boolean shouldUpdateWrapper = false;

    /**
     * Pending deploy updates keyed by gadget id, with "_" and the time range appended for
     * predefined requests. Entries are removed or marked completed as requests finish.
     */
    protected Map<String, AppDeployStatusUpdate> gadgetsToUpdates;

    /**
     * Chooses which configuration property decides whether a predefined request counts as heavy.
     */
    protected boolean allowExternalUse = true;
    protected boolean allowRunExternal = true;

    public ZalmeRioWidgetDataJobBuilder() {
        // Starting priority; createZalmeRioQueueJob may raise it to user or high priority.
        this.setPriority(2);
    }

    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        // externalKey wins whenever it is non-null. Otherwise the primary request's key is used,
        // and with neither set the check below throws.
        String requestKey = this.externalKey != null ? this.externalKey : (this.widgetDataHandlerRequest == null ? null : this.widgetDataHandlerRequest.getKey());

        if (requestKey == null || requestKey.length() == 0) {
            throw new IllegalArgumentException("No widget data handler request was supplied");
        }

        if (this.dataGenerationType == null || this.dataGenerationType.length() == 0) {
            throw new IllegalArgumentException("No widget data generation type was supplied");
        }

        // Priority example with default properties: a first-deploy, non-predefined request gets
        // HIGH_PRIORITY, while a first-deploy predefined one keeps priority 2 unless the
        // predefined property is true.
        if (this.dataGenerationType.equals("manual")) {
            this.setPriority(JobExecutionPolicy.USER_PRIORITY);
        } else if (this.widgetDataHandlerRequest != null) {
            if (this.widgetDataHandlerRequest.isFirstDeploy()) {
                boolean firstDeployHighPriority =
                        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.deploy.firstTime.defaultQuery.highPriority", true);
                boolean firstDeployPredefinedHighPriority =
                        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.deploy.firstTime.predefinedQuery.highPriority", false);
                if (firstDeployHighPriority && (firstDeployPredefinedHighPriority || !this.widgetDataHandlerRequest.isPredefined())) {
                    this.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
                }
            }
        }

        // Naming example: display name "Sales" with two related requests gives short name "Sales
        // (3)" and description key "Sales (3): k1". Without a display name, both stay the raw key.
        String shortJobName = requestKey;
        String displayRequestKey = requestKey;
        if (this.widgetDataHandlerRequest != null && this.widgetDataHandlerRequest.getGadgetDisplayName() != null) {
            shortJobName = this.widgetDataHandlerRequest.getGadgetDisplayName();
            if (this.relatedWidgetDataHandlerRequests != null && this.relatedWidgetDataHandlerRequests.length > 0) {
                shortJobName = shortJobName + " (" + (this.relatedWidgetDataHandlerRequests.length + 1) + ")";
            }
            displayRequestKey = shortJobName + ": " + displayRequestKey;
        }

        // Job id example: key "k1", type "manual", index 0 gives "widget_k1_manual_0"; with index
        // -1 it is "widget_k1_manual".
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("widget_" + requestKey + "_" + this.dataGenerationType + (this.index >= 0 ? "_" + this.index : ""), "widget", this.dataGenerationType + " Widget data geneation for request " + displayRequestKey);
        details.setShortJobName(shortJobName);
        details.setObjectId(requestKey);
        details.setObjectType("Gadget");
        details.setExtraData("widgetDataHandlerRequest", this.widgetDataHandlerRequest);
        details.setExtraData("widgetDataGenerationType", this.dataGenerationType);
        // Read from configuration on each build, defaulting to true.
        details.setExtraData("resetTime", new Boolean(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.resetTime", true)));
        if (this.relatedWidgetDataHandlerRequests != null) {
            details.setExtraData("relatedWidgetDataHandlerRequest", this.relatedWidgetDataHandlerRequests);
            if (this.requestsKeysToGroupKey != null) {
                details.setExtraData("executerQueryReuseGroup", this.requestsKeysToGroupKey);
            }
        }
        if (this.index != -1) {
            details.setExtraData("index", this.index);
        }
        details.setExtraData("cpuLimit", new Double(this.getCpuLimit()));
        details.setExecuterClass(ZalmeRioWidgetDataJobExecuter.class.getName());
        details.setGroupJobId(this.getGroupId());
        details.setExtraData("allowRunExternal", isAllowRunExternal());


        boolean isHeavy;
        // Only predefined requests can be heavy. With external use allowed, the default is false;
        // without it, the default is true.
        isHeavy = widgetDataHandlerRequest.isPredefined() && (isAllowExternalUse() ? (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.allowExternalUse.heavyPredefined", false)) : Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.heavyPredefined", true));
        // Fallback check: the app id is matched by substring against each comma-separated entry of
        // the property. Entries are not trimmed, and the first match sets level 2.
        if (!isHeavy) {
            String appId = this.widgetDataHandlerRequest.getAppId();
            if (StringUtil.isNotEmpty(appId)) {
                String appsIds = Configuration.getInstance().getPropertiesManager().getProperty("jobs.gadgets.heavyAppsIds", "Audity");
                if (StringUtil.isNotEmpty(appsIds)) {
                    String[] arr = appsIds.split(",");
                    if (arr != null) {
                        for (String s : arr) {
                            if (appId.contains(s)) {
                                this.setLevel(2);
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (isHeavy) {
            this.setLevel(2);
        }

        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);

        this.updateJobDefaults(job);

        // The listener is needed when the primary request or any related request is a first
        // deploy. The scan stops at the first match.
        boolean shouldCheckForFirstDeploy = this.widgetDataHandlerRequest.isFirstDeploy();
        if (this.relatedWidgetDataHandlerRequests != null && !shouldCheckForFirstDeploy) {
            for (WidgetDataHandlerRequest relatedWidgetDataHandlerRequest : this.relatedWidgetDataHandlerRequests) {
                if (relatedWidgetDataHandlerRequest.isFirstDeploy()) {
                    shouldCheckForFirstDeploy = true;
                    break;
                }
            }
        }
        // Without this registration, stateChanged is not driven by this job, so neither the cache
        // update nor the deploy statuses happen through this builder.
        if (shouldCheckForFirstDeploy || Configuration.getInstance().isDynamicAllocation()) {
            job.addZalmeRioJobStateListener(this);
            this.shouldUpdateWrapper = true;
        }

        return job;
    }


    public WidgetDataHandlerRequest getWidgetDataHandlerRequest() {
        return this.widgetDataHandlerRequest;
    }

    public void setWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        this.widgetDataHandlerRequest = widgetDataHandlerRequest;
    }

    public String getDataGenerationType() {
        return this.dataGenerationType;
    }

    public void setDataGenerationType(String dataGenerationType) {
        this.dataGenerationType = dataGenerationType;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void stateChanged(ZalmeRioJobStateEvent event) {
        ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
        // Only completion is handled; other state changes are ignored.
        if (job.isJobCompleted()) {
            List<AppDeployStatusUpdate> updates = new ArrayList<>();
            try {
                // A missing result leaves newWrapper null, which skips the cache update but still
                // lets deploy statuses be recorded.
                WidgetsDataCacheRequestWrapper newWrapper = (job.getResult() != null ? (WidgetsDataCacheRequestWrapper) job.getResult().getData() : null);
                updateCompletedRequest(job, this.widgetDataHandlerRequest, newWrapper, updates);
                if (this.relatedWidgetDataHandlerRequests != null) {
                    for (WidgetDataHandlerRequest req : this.relatedWidgetDataHandlerRequests) {
                        // Each related request gets a clone carrying its own key, so cache entries
                        // stay per request. If cloning fails, the shared wrapper is passed on with
                        // the primary key unchanged.
                        WidgetsDataCacheRequestWrapper relatedWrapper = newWrapper;
                        if (relatedWrapper != null) {
                            try {
                                relatedWrapper = (WidgetsDataCacheRequestWrapper) relatedWrapper.clone();
                                relatedWrapper.setRequestKey(req.getKey());
                            } catch (CloneNotSupportedException ex) {
                                //ignore
                            }
                        }

                        updateCompletedRequest(job, req, relatedWrapper, updates);
                    }
                }

                // The list is never null. Statuses from all requests are stored together in one
                // call.
                if (updates != null && !updates.isEmpty()) {
                    AppsManager.getInstance().storeAppDeployStatus(updates.toArray(new AppDeployStatusUpdate[updates.size()]));
                }

            } catch (Exception e) {
                this.log.error("Failed to update request wrapper key " + this.widgetDataHandlerRequest.getGadgetId() + " , " +
                        this.widgetDataHandlerRequest.getKey(), e);
            }
        }
    }


    /**
     * Updates the cache for one request and adds its deploy status updates to updatesList. The
     * handler is always resolved from the primary request, with the handler key falling back to
     * gadget type.
     */
    private void updateCompletedRequest(ZalmeRioQueueJob job, WidgetDataHandlerRequest req, WidgetsDataCacheRequestWrapper newWrapper, List<AppDeployStatusUpdate> updatesList) {
        if (this.shouldUpdateWrapper && newWrapper != null) {
            try {
                WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(this.widgetDataHandlerRequest.getHandlerKey() == null ? this.widgetDataHandlerRequest.getGadgetType() : this.widgetDataHandlerRequest.getHandlerKey());
                if (widgetDataHandler == null) {
                    // Returning here also skips the deploy status part below for this request.
                    return;
                }
                WidgetsDataCache cache = widgetDataHandler.getWidgetsDataCache(this.widgetDataHandlerRequest);
                if (cache != null) {
                    cache.updateRequestWrapper(newWrapper);
                }
            } catch (Exception e) {
                this.log.error("Failed to update request wrapper key " + this.widgetDataHandlerRequest.getGadgetId() + " , " +
                        this.widgetDataHandlerRequest.getKey(), e);
            }
        }

        // Deploy status is recorded only for first-deploy requests whose job reports finished.
        if (req.isFirstDeploy() && job.isFinished()) {
            //update app deployment
            String predefined = null;
            if (req.isPredefined()) {
                predefined = req.getParam("xplg_timeRange");
            }
            if (req.getGadgetId() != null) {
                // Key example: gadget "g7" with time range "24h" gives "g7_24h"; without a time
                // range it is just "g7". It must match the keys used in gadgetsToUpdates.
                String key = req.getGadgetId() + (predefined != null && predefined.length() > 0 ? ("_" + predefined) : "");

                AppDeployStatusUpdate update = new AppDeployStatusUpdate(req.getAppId(),
                        req.getDashboardId(), req.getGadgetId(), predefined, AppDeployStatusType.COMPLETED, -1);
                updatesList.add(update);
                // The key is removed from the shared map because this gadget's completed update
                // was just added to the list.
                if (this.getGadgetsToUpdates() != null) {
                    this.gadgetsToUpdates.remove(key);
                }
            }
            // The primary request's gadget ids are looked up using this request's time range
            // suffix. Because this runs once per request, the same pending update can be added to
            // the list more than once.
            if (this.gadgetsToUpdates != null && this.widgetDataHandlerRequest.getGadgetIds() != null && this.widgetDataHandlerRequest.getGadgetIds().size() > 0) {
                for (Object widgetDataHandlerRequestGadgetId : this.widgetDataHandlerRequest.getGadgetIds()) {
                    String key = widgetDataHandlerRequestGadgetId + (predefined != null && predefined.length() > 0 ? ("_" + predefined) : "");
                    AppDeployStatusUpdate update = this.gadgetsToUpdates.get(key);
                    if (update != null) {
                        update.setStatus(AppDeployStatusType.COMPLETED);
                        update.setPercent(-1);
                        updatesList.add(update);
                    }
                }
            }
        }
    }

    public String getExternalKey() {
        return this.externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public WidgetDataHandlerRequest[] getRelatedWidgetDataHandlerRequests() {
        return this.relatedWidgetDataHandlerRequests;
    }

    /**
     * These requests are handled in the same job and are also checked for first deploy.
     */
    public void setRelatedWidgetDataHandlerRequests(WidgetDataHandlerRequest[] relatedWidgetDataHandlerRequests) {
        this.relatedWidgetDataHandlerRequests = relatedWidgetDataHandlerRequests;
    }


    public Map<String, AppDeployStatusUpdate> getGadgetsToUpdates() {
        return this.gadgetsToUpdates;
    }

    /**
     * The map is kept by reference, and updateCompletedRequest removes entries from it and changes
     * their status.
     */
    public void setGadgetsToUpdates(Map<String, AppDeployStatusUpdate> gadgetsToUpdates) {
        this.gadgetsToUpdates = gadgetsToUpdates;
    }

    public boolean isShouldUpdateWrapper() {
        return this.shouldUpdateWrapper;
    }

    /**
     * Setting true before building enables the cache update once stateChanged runs.
     */
    public void setShouldUpdateWrapper(boolean shouldUpdateWrapper) {
        this.shouldUpdateWrapper = shouldUpdateWrapper;
    }

    public Map<String, String> getRequestsKeysToGroupKey() {
        return requestsKeysToGroupKey;
    }

    /**
     * Ignored unless related requests are set.
     */
    public void setRequestsKeysToGroupKey(Map<String, String> requestsKeysToGroupKey) {
        this.requestsKeysToGroupKey = requestsKeysToGroupKey;
    }

    public boolean isAllowExternalUse() {
        return allowExternalUse;
    }

    /**
     * Switches between the two heavy-predefined properties read in createZalmeRioQueueJob.
     */
    public void setAllowExternalUse(boolean allowExternalUse) {
        this.allowExternalUse = allowExternalUse;
    }

    public boolean isAllowRunExternal() {
        return allowRunExternal;
    }

    /**
     * Passed to the executer as "allowRunExternal".
     */
    public void setAllowRunExternal(boolean allowRunExternal) {
        this.allowRunExternal = allowRunExternal;
    }
}
