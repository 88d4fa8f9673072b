/*
 * Converts extended data forwarders between the core ExtendedDataForwarder object and the
 * DataForwardingModel shown in the middleware UI, saves them, and reports which folders and logs a
 * forwarder reads. convertToMiddleware fills the model's identity, apptags, type, time frame,
 * scheduler, inputs and outputs, then derives the targets text, tooltip, icon key and status.
 * convertFromMiddleware goes the other way, validating the source query and parsing folder-and-log
 * ids; saveDataForwarder persists its result, rewrites apptags, writes an audit entry and starts a
 * background change check. The duplicate flag, cached model and data flow handler are instance
 * state set through setters before converting, and they change what both conversions produce.
 * isSelected builds its id set once per instance from the forwarder named by setContextObjectId,
 * so that id must be set before the first call.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.ForwarderType;
import zalmerio.eye.data.forwarders.extended.SaveExtendedDataForwarderRequest;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.TimeFrameType;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderFnLWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputFnL;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.jobs.ExtendedDataForwarderJob;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.CommonForwardingStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.ForwarderStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.ActionJobBuilder;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwarderFormInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataflow.DataFlowHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

/**
 * Holds per-use state, so an instance serves one listing or editing flow; as an ILogsSelectedLogic
 * it reports whether a module member is among the forwarder's folder-and-log inputs.
 */
public class DataForwarderHandler implements ILogsSelectedLogic {
    protected Logger log = Logger.getLogger(this.getClass());
    /**
     * Captured once in the constructor and used to parse the logs source query in
     * convertFromMiddleware, rather than the context passed to the save methods.
     */
    private UserContext userContext;
    /**
     * Id of the forwarder whose folder-and-log inputs isSelected reads.
     */
    protected String contextId;
    /**
     * Filled lazily by isSelected on its first call and reused afterwards; null means not yet
     * built, so changing contextId later does not refresh it.
     */
    protected Set<String> selectedIds = null;
    /**
     * When set, convertFromMiddleware takes its outputs from this model's forwarders instead of
     * those of the model being converted.
     */
    protected DataForwardingModel cachedModel;
    /**
     * When set, supplies the DataFlowsConfig written onto each core forwarder built by
     * convertFromMiddleware.
     */
    protected DataFlowHandler dataFlowHandler;
    /**
     * When true, both conversions give the forwarder a freshly generated id, and
     * convertToMiddleware also appends a suffix to the name.
     */
    protected boolean duplicate;

    /**
     * A null userData leaves the user context null.
     */
    public DataForwarderHandler(UserData userData) {
        this.userContext = userData == null ? null : userData.getUserContext();
    }

    /**
     * Builds the UI model from a core forwarder; a null argument yields an empty model. The
     * forwarders are added before updateTargets reads them, and the scheduler component is set
     * before the status step reads it from the model.
     */
    public DataForwardingModel convertToMiddleware(ExtendedDataForwarder extendedDataForwarder) {
        DataForwardingModel result = new DataForwardingModel();
        if (extendedDataForwarder == null) {
            return result;
        }
        String name = extendedDataForwarder.getName();
        if (duplicate) {
            name = name + "- duplicated";
        }
        // With duplicate set, the new id is generated from the already suffixed name, so the copy
        // never carries the source id.
        String id = extendedDataForwarder.getId();
        if (duplicate) {
            id = ZalmerioUtil.generateID(name);
        }
        result.setId(id);
        result.setName(name);
        result.setDescription(extendedDataForwarder.getDescription());
        //apptags
        HashSet<MetaData> apptagIdsSet = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject("ExtendedDataForwarder", extendedDataForwarder.getId());
        // Apptags are looked up under the source forwarder's id even when duplicating, so a
        // duplicate shows the same tags; a null or empty set leaves the model's apptag list unset.
        if (CollectionUtils.isNotEmpty(apptagIdsSet)) {
            List<String> apptagIds = new ArrayList<>();
            for (MetaData md : apptagIdsSet) {
                apptagIds.add(md.getId());
            }
            result.setApptagIds(apptagIds);
        }
        boolean isAdHoc = extendedDataForwarder.getForwarderType() == ForwarderType.AD_HOC;
        if (isAdHoc) {
            result.setType("dataForwarderAdHoc");
        } else {
            String type = "dataForwarder";
            // A non-ad-hoc forwarder becomes dataForwarderWithChildren as soon as one ad hoc child
            // has no status record or a status other than DONE. For example children in DONE and
            // ERROR give dataForwarderWithChildren, while two DONE children leave plain
            // dataForwarder.
            List<ExtendedDataForwarder> allAdHocChildrenOfExtendedForwarders = ExtendedDataForwarderManager.getInstance().getAllAdHocChildrenOfExtendedForwarders(extendedDataForwarder.getId());
            if (CollectionUtils.isNotEmpty(allAdHocChildrenOfExtendedForwarders)) {
                for (ExtendedDataForwarder childAdHoc : allAdHocChildrenOfExtendedForwarders) {
                    ForwarderStatusWrapper statusForForwarder = ExtendedDataForwarderStatusManager.getInstance().getStatusForForwarder(childAdHoc.getId());
                    if (statusForForwarder != null) {
                        if (statusForForwarder.getStatus() == ForwardingStatus.DONE) {
                            continue;
                        }
                    }
                    type = "dataForwarderWithChildren";
                }
            }
            result.setType(type);
        }
        // The time frame type is kept by enum name, which convertFromMiddleware maps back through
        // TimeFrameType.getTypeByString.
        result.setTimeFrameType(extendedDataForwarder.getTimeFrameType().name());
        TimeFrameFilter timeFrameFilter = extendedDataForwarder.getTimeFrameFilter();
        if (timeFrameFilter != null) {
            result.setTimeFrameFilter(TimeFrameFilterUtil.convertTimeFrameToPojo(timeFrameFilter));
        }
        result.setTemplateId(extendedDataForwarder.getTemplateId());
        // Scheduler data is copied only for non-ad-hoc forwarders; a failed conversion is logged
        // and leaves the model without a scheduler component, which the status step then treats as
        // having no scheduler.
        if (!isAdHoc) {
            SchedulerWrapper schedulerWrapper = extendedDataForwarder.getSchedulerWrapper();
            if (schedulerWrapper != null) {
                result.setScheduleAsapEnabled(schedulerWrapper.isUseASAP());
                XpoScheduledOperation schedOp = schedulerWrapper.getSchedOp();
                if (schedOp != null) {
                    try {
                        SchedulerComponent schedComp = new SchedulerHelper().getSchedulerComponent(schedOp, null, null);
                        result.setForwarderScheduler(schedComp);
                    } catch (Exception e) {
                        log.error("failed to convert scheduler", e);
                    }
                }
            }
        }
        // Each folder-and-log input overwrites the id list, so with several such inputs the last
        // one wins; the ids stored are the wrappers' XplgObj strings. A source query input sets
        // the query in the same overwrite manner.
        List<ExtendedDataForwarderInput> inputs = extendedDataForwarder.getInputs();
        if (CollectionUtils.isNotEmpty(inputs)) {
            for (ExtendedDataForwarderInput input : inputs) {
                if (input instanceof ExtendedDataForwarderInputFnL) {
                    ExtendedDataForwarderInputFnL fnl = (ExtendedDataForwarderInputFnL) input;
                    List<String> fnlOutput = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(fnl.getFnLWrappers())) {
                        for (ExtendedDataForwarderFnLWrapper fnLWrapper : fnl.getFnLWrappers()) {
                            fnlOutput.add(fnLWrapper.getXplgObj());
                        }
                    }
                    result.setFoldersAndLogsIds(fnlOutput);
                }
                if (input instanceof ExtendedDataForwarderInputSourceQuery) {
                    result.setLogsSourcesQuery(((ExtendedDataForwarderInputSourceQuery) input).getSourceQuery());
                }
            }
        }

        List<ExtendedDataForwarderOutput> outputs = extendedDataForwarder.getOutputs();
        if (CollectionUtils.isNotEmpty(outputs)) {
            // One ForwardersHandler serves all outputs of this conversion.
            ForwardersHandler forwardersHandler = new ForwardersHandler();
            for (ExtendedDataForwarderOutput output : outputs) {
                // Only outputs wrapping a DataForwarderWrapper become middleware forwarder
                // entries; other output kinds are dropped from the model.
                if (output instanceof ExtendedDataForwarderOutputDataForwarderWrapper) {
                    DataForwarderWrapper dataForwarderWrapper = ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper();
                    Object forwarder = forwardersHandler.getMiddlewareModel(dataForwarderWrapper);
                    result.addForwarder(forwarder);
                }
            }
        }
        updateTargets(result);
        updateStatusAndScheduleIconKeyAndTooltip(extendedDataForwarder, result);
        return result;
    }

    /**
     * Tooltip text first, then icon key, status and last status time; the two steps write
     * different model fields.
     */
    private void updateStatusAndScheduleIconKeyAndTooltip(ExtendedDataForwarder extendedDataForwarder, DataForwardingModel result) {
        updateIconTooltip(result, extendedDataForwarder);
        updateScheduleIconStatusAndTime(result, extendedDataForwarder);


    }

    /**
     * Builds a display string grouping target names by forwarder type, with types and names each
     * sorted alphabetically. Only ForwarderModel entries count, and disabled ones only when the
     * includeInactiveForwardersInTargets property is true. For example enabled syslog B and A plus
     * enabled http C give "http (C), syslog (A, B)"; with none qualifying the targets become the
     * empty string.
     */
    private void updateTargets(DataForwardingModel result) {
        StringBuilder targets = new StringBuilder();
        Map<String, List<String>> typeToNames = new HashMap<>();
        List<Object> forwarders = result.getForwarders();
        if (CollectionUtils.isNotEmpty(forwarders)) {
            boolean includeInactiveInTargets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("extended.data.forwarders.ui.includeInactiveForwardersInTargets", false);
            for (Object forwarder : forwarders) {
                if (forwarder instanceof ForwarderModel) {
                    if (((ForwarderModel) forwarder).isEnabled() || includeInactiveInTargets) {
                        ForwarderModel forwarderModel = ((ForwarderModel) forwarder);
                        // getOrDefault followed by put keeps one list per type, including for the
                        // first name seen of a type.
                        List<String> names = typeToNames.getOrDefault(forwarderModel.getType(), new ArrayList<>());
                        names.add(forwarderModel.getName());
                        typeToNames.put(forwarderModel.getType(), names);
                    }
                }
            }
        }
        if (!typeToNames.isEmpty()) {
            List<String> forwarderTypes = typeToNames.keySet().stream().sorted().collect(Collectors.toList());
            for (int i = 0; i < forwarderTypes.size(); i++) {
                targets.append(forwarderTypes.get(i)).append(" (").append(typeToNames.get(forwarderTypes.get(i)).stream().sorted().collect(Collectors.joining(", "))).append(")");
                // Adds the separator after every type except the last.
                if (forwarderTypes.size() > 1 && i < forwarderTypes.size() - 1) {
                    targets.append(", ");
                }
            }
        }
        result.setTargets(targets.toString());
    }

    /**
     * Derives the icon key and status text from the forwarder state, its ad hoc and ASAP settings,
     * the scheduler component already on the model and the status manager's record. A null state
     * keeps the defaults: an empty icon key and PENDING. The raw icon key is mapped through the UI
     * mapping under the data_forwarder_ prefix before it is stored.
     */
    public void updateScheduleIconStatusAndTime(DataForwardingModel model, ExtendedDataForwarder source) {
        String iconKey = "";

        CommonForwardingStatusWrapper statusForForwarder = ExtendedDataForwarderStatusManager.getInstance().getStatusForForwarder(source.getId());
        // A record with a null status counts as missing in the ad hoc and ASAP branches, while the
        // scheduled branch below tests only whether the record exists.
        boolean statusExists = statusForForwarder != null && statusForForwarder.getStatus() != null;

        SchedulerComponent scheduler = model.getForwarderScheduler();
        String status = ForwardingStatus.PENDING.name();
        if (source.getState() != null) {
            boolean shouldTakeLastUpdateTimeFromStatus = false;
            switch (source.getState()) {
                case ENABLED: {
                    // Ad hoc runs show their live status; with no record they show the schedule
                    // icon but keep the PENDING status text.
                    if (source.isAdHoc()) {
                        if (!statusExists) {
                            iconKey = "schedule";
                        } else {
                            ForwardingStatus forwarderStatus = statusForForwarder.getStatus();
                            // Statuses other than the four handled leave the icon key empty but
                            // still set the status text below.
                            switch (forwarderStatus) {
                                case STREAMING: {
                                    iconKey = "streaming";
                                    break;
                                }
                                case PENDING: {
                                    iconKey = "schedule";
                                    break;
                                }
                                case ERROR: {
                                    iconKey = "error";
                                    break;
                                }
                                case DONE: {
                                    iconKey = "done";
                                    break;
                                }
                                default:
                                    //nothing for now
                            }
                            // Status text is the status name, followed by the record's message
                            // when full status messages are enabled and the message is non-empty;
                            // for example ERROR with message m gives "ERROR m".
                            status = forwarderStatus.name();
                            if (DataForwardingModel.USE_FULL_STATUS_MESSAGE && StringUtil.isNotEmpty(statusForForwarder.getMessage())) {
                                status = status + " " + statusForForwarder.getMessage();
                            }
                            shouldTakeLastUpdateTimeFromStatus = true;
                        }
                    } else {
                        // ASAP forwarders forward on arrival, so PENDING and DONE are logged as
                        // unexpected but still mapped to their icons, and the message is never
                        // appended here.
                        if (model.isScheduleAsapEnabled()) {
                            if (!statusExists) {
                                iconKey = "schedule";
                            } else {
                                ForwardingStatus forwarderStatus = statusForForwarder.getStatus();
                                switch (statusForForwarder.getStatus()) {
                                    case STREAMING: {
                                        iconKey = "streaming";
                                        break;
                                    }
                                    case PENDING: {
                                        //log error and do schedule
                                        log.error("ASAP forwarded forwarder should never be in status pending ");
                                        iconKey = "schedule";
                                        break;
                                    }
                                    case ERROR: {
                                        iconKey = "error";
                                        break;
                                    }
                                    case DONE: {
                                        //log error and show done
                                        log.error("ASAP forwarded forwarder should never be in status done");
                                        iconKey = "done";
                                        break;
                                    }
                                    default:
                                        //nothing for now
                                }
                                status = forwarderStatus.name();
                                shouldTakeLastUpdateTimeFromStatus = true;
                            }
                        } else {
                            // Scheduled forwarders show schedule or unscheduled depending on the
                            // interval; an ERROR record overrides icon and status, any other
                            // record gives SCHEDULED plus its update time. Without a scheduler
                            // component both icon key and status stay at their defaults.
                            if (scheduler != null) {
                                if (scheduler.getInterval() != SchedulerInterval.NEVER) {
                                    iconKey = "schedule";
                                    if (statusForForwarder != null) {
                                        if (statusForForwarder.getStatus() == ForwardingStatus.ERROR) {
                                            iconKey = "error";
                                            status = ForwardingStatus.ERROR.name();
                                        } else {
                                            status = "SCHEDULED";
                                            shouldTakeLastUpdateTimeFromStatus = true;
                                        }
                                    } else {
                                        status = "SCHEDULED";
                                    }
                                } else {
                                    iconKey = "unscheduled";
                                    status = "UNSCHEDULED";
                                }
                            }
                        }
                    }
                    break;
                }
                case SUSPENDED: {
                    iconKey = "suspended";
                    status = ExtendedForwarderState.SUSPENDED.name();
                    break;
                }
                case DISABLED: {
                    iconKey = "disabled";
                    status = ExtendedForwarderState.DISABLED.name();
                    break;
                }

            }
            // The flag is only set on paths where a status record exists; a zero or negative
            // update time leaves the last status time unset.
            if (shouldTakeLastUpdateTimeFromStatus && statusForForwarder.getLastUpdateTime() > 0) {
                model.setLastStatusTime(DateUtil.formatDate(statusForForwarder.getLastUpdateTime()));
            }
        }
        String scheduleIconKey = ModelConfigurationManager.getInstance().getUIMappingValue("data_forwarder_", iconKey);
        model.setScheduleIconKey(scheduleIconKey);
        model.setStatus(status);
    }


    /**
     * Sets the scheduling tooltip: ASAP forwarders read "Forward data on arrival", an active
     * scheduled operation is rendered from its cron form, and suspended or disabled forwarders
     * name their state. An enabled forwarder without a scheduler wrapper, with no operation or an
     * inactive one, or a null state, gets the empty string.
     */
    public void updateIconTooltip(DataForwardingModel model, ExtendedDataForwarder source) {
        String scheduling = "";
        if (source.getState() != null) {
            switch (source.getState()) {
                case ENABLED: {
                    if (source.getSchedulerWrapper() != null) {
                        if (source.getSchedulerWrapper().isUseASAP()) {
                            scheduling = "Forward data on arrival";
                        } else {
                            if (source.getSchedulerWrapper().getSchedOp() != null && source.getSchedulerWrapper().getSchedOp().isActive()) {
                                XpoScheduledOperation schedOp = source.getSchedulerWrapper().getSchedOp();
                                scheduling = ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);
                            } else {
                                if (source.getSchedulerWrapper().getSchedOp() != null && !source.getSchedulerWrapper().getSchedOp().isActive()) {
                                    scheduling = "";
                                }
                            }
                        }
                    }
                    break;
                }
                case SUSPENDED: {
                    scheduling = "Suspended";
                    break;
                }
                case DISABLED: {
                    scheduling = "Disabled";
                    break;
                }
            }
        }
        model.setScheduling(scheduling);
    }

    /**
     * Wraps the model in a fresh request with only the model set and delegates to the
     * request-based save.
     */
    public String saveDataForwarder(DataForwardingModel dataForwardingModel, UserContext userContext) throws MiddlewareException {
        SaveDataForwarderRequest saveDataForwarderRequest = new SaveDataForwarderRequest();
        saveDataForwarderRequest.setDataForwardingModel(dataForwardingModel);
        return saveDataForwarder(userContext, saveDataForwarderRequest);
    }

    /**
     * Saves a forwarder and returns its id, newly generated when the model had none or duplicate
     * is set. For ad hoc requests the model is first overwritten with the request's template id,
     * time frame, selected sources, name, query and targets, and the saved forwarder gets a clone
     * of the template's data flow config.
     */
    public String saveDataForwarder(UserContext userContext, SaveDataForwarderRequest saveDataForwarderRequest) throws MiddlewareException {

        DataForwardingModel dataForwardingModel = saveDataForwarderRequest.getDataForwardingModel();
        if (saveDataForwarderRequest.isAdHoc()) {
            dataForwardingModel.setTemplateId(saveDataForwarderRequest.getTemplateId());
            dataForwardingModel.setTimeFrameFilter(saveDataForwarderRequest.getTimeFrameFilter());
            dataForwardingModel.setType("dataForwarderAdHoc");
            dataForwardingModel.setFoldersAndLogsIds(saveDataForwarderRequest.getSelectSources());
            dataForwardingModel.setName(saveDataForwarderRequest.getAdHocName());
            dataForwardingModel.setLogsSourcesQuery(saveDataForwarderRequest.getSourceQuery());
            List<Object> forwarders = new ArrayList<>();

            // Targets are core DataForwarderWrapper objects, which convertFromMiddleware passes
            // through as outputs without converting them.
            List<DataForwarderWrapper> targets = saveDataForwarderRequest.getTargets();
            if (CollectionUtils.isNotEmpty(targets)) {
                forwarders.addAll(targets);
            }

            dataForwardingModel.setForwarders(forwarders);
        }
        ExtendedDataForwarder extendedDataForwarder = convertFromMiddleware(dataForwardingModel);
        if (saveDataForwarderRequest.isAdHoc()) {
            ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(saveDataForwarderRequest.getTemplateId());
            DataFlowsConfig dataFlowsConfig = extendedForwarderById.getDataFlowsConfig();
            try {
                // Cloned so the ad hoc forwarder does not share the template's config object; a
                // clone failure aborts the save before anything is persisted.
                dataFlowsConfig = dataFlowsConfig.clone();
            } catch (Exception e) {
                log.error("failed to clone data flow config during creation of replay", e);
                throw new MiddlewareException("failed to save replay data forwarder");
            }
            extendedDataForwarder.setDataFlowsConfig(dataFlowsConfig);
        }
        SaveExtendedDataForwarderRequest saveExtendedDataForwarderRequest = new SaveExtendedDataForwarderRequest(extendedDataForwarder);
        ExtendedDataForwarderManager.getInstance().saveExtendedDataForwarder(saveExtendedDataForwarderRequest);
        //apptags
        List<String> apptagsIds = dataForwardingModel.getApptagIds();
        String id = extendedDataForwarder.getId();
        // Apptags are rewritten after the forwarder is saved: every existing tag for the id is
        // removed and the model's list added back, so a null or empty list clears them.
        SiteManagment.getInstance().getMetaDataMgr().removeXplgObjectMetaData("ExtendedDataForwarder", id, userContext, true);
        if (apptagsIds != null && !apptagsIds.isEmpty()) {
            for (String apptagId : apptagsIds) {
                SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData("ExtendedDataForwarder", id, apptagId, true, true);
            }
        }
        // One basic-level audit entry covers both adding and editing.
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
                "extendedDataForwarder added/edited", "TASKS", "DataSync extendedDataForwarder added/edited " + extendedDataForwarder.getName());

        // The change check runs on the shared pool, so the id is returned without waiting for it
        // and a failure there does not reach the caller.
        Configuration.generalCacheThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                ExtendedDataForwarderManager.getInstance().checkForChanged();
            }
        });

        return extendedDataForwarder.getId();
    }


    /**
     * Builds a core forwarder from a model, writing a newly generated id back into the model when
     * it has none or duplicate is set, so the caller sees the id that gets saved. Throws
     * MiddlewareException when the source query fails to parse, a folder-and-log id is malformed
     * or the scheduler cannot be built.
     */
    public ExtendedDataForwarder convertFromMiddleware(DataForwardingModel source) throws MiddlewareException {
        ExtendedDataForwarder ret = new ExtendedDataForwarder();
        ret.setName(source.getName());
        if (StringUtil.isEmpty(source.getId()) || duplicate) {
            String id = ZalmerioUtil.generateID(source.getName());
            ret.setId(id);
            source.setId(id);
        } else {
            ret.setId(source.getId());
        }
        ret.setDescription(source.getDescription());

        // The id is settled above before calculateScheduler runs, because it records that id on
        // the scheduled job.
        SchedulerWrapper schedulerWrapper = new SchedulerWrapper();
        schedulerWrapper.setUseASAP(source.isScheduleAsapEnabled());
        XpoScheduledOperation schedOp = calculateScheduler(source);
        schedulerWrapper.setSchedOp(schedOp);
        ret.setSchedulerWrapper(schedulerWrapper);

        ret.setTimeFrameType(TimeFrameType.getTypeByString(source.getTimeFrameType()));
        // A time frame filter that converts to null is left unset on the core object.
        TimeFrameFilter timeFrameFilter = TimeFrameFilterUtil.convertTimeFrameFromPojo(source.getTimeFrameFilter());
        if (timeFrameFilter != null) {
            ret.setTimeFrameFilter(timeFrameFilter);
        }

        ret.setTemplateId(source.getTemplateId());
        // Without a data flow handler no DataFlowsConfig is set here; the ad hoc save path sets
        // the template's clone afterwards.
        if (dataFlowHandler != null) {
            DataFlowsConfig dataFlowsConfig = dataFlowHandler.convertDataFlowsConfigToMiddleware();
            ret.setDataFlowsConfig(dataFlowsConfig);
        }
        List<ExtendedDataForwarderInput> inputs = new ArrayList<>();

        String sourceQuery = source.getLogsSourcesQuery();
        if (StringUtils.isNotEmpty(sourceQuery)) {
            // Parsing uses the handler's own user context; a non-empty error title rejects the
            // query with its error description.
            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(this.userContext, sourceQuery);
            if (StringUtil.isNotEmpty(response.getErrorTitle())) {
                throw new MiddlewareException(response.getErrorDescriptionString());
            }
            ExtendedDataForwarderInputSourceQuery queryInput = new ExtendedDataForwarderInputSourceQuery();
            queryInput.setSourceQuery(source.getLogsSourcesQuery());
            inputs.add(queryInput);
        }

        if (source.getFoldersAndLogsIds() != null && !source.getFoldersAndLogsIds().isEmpty()) {
            ExtendedDataForwarderInputFnL fnlInput = new ExtendedDataForwarderInputFnL();
            List<ExtendedDataForwarderFnLWrapper> extendedDataForwarderFnLWrappers = new ArrayList<>();
            for (String foldersAndLogsId : source.getFoldersAndLogsIds()) {
                ExtendedDataForwarderFnLWrapper fnlWrapper = new ExtendedDataForwarderFnLWrapper();
                // <type>-<id>
                String[] splitted = foldersAndLogsId.split("-");
                // Ids have the form type-id and must split on '-' into exactly two parts; for
                // example "log-42" gives type log and id 42, while an id with no dash or with more
                // than one dash fails the whole conversion.
                if (splitted.length == 2) {
                    fnlWrapper.setType(splitted[0]);
                    fnlWrapper.setId(splitted[1]);
                } else {
                    throw new MiddlewareException("fnl name could not be parsed " + foldersAndLogsId);
                }
                extendedDataForwarderFnLWrappers.add(fnlWrapper);
            }
            fnlInput.setFnLWrappers(extendedDataForwarderFnLWrappers);
            inputs.add(fnlInput);
        }
        // The source query input, if any, precedes the folder-and-log input; with neither the
        // inputs list is empty rather than null.
        ret.setInputs(inputs);


        List<ExtendedDataForwarderOutput> outputs = new ArrayList<>();
        // Whenever a cached model is set its forwarders replace the source's, even if that list is
        // empty. Entries may be middleware ForwarderModels, converted to core wrappers, or core
        // DataForwarderWrappers as built by the ad hoc save, used as they are; any other object is
        // skipped.
        if (cachedModel != null || source.getForwarders() != null) {
            List<Object> forwarders = cachedModel != null ? cachedModel.getForwarders() : source.getForwarders();
            if (CollectionUtils.isNotEmpty(forwarders)) {
                ForwardersHandler forwardersHandler = new ForwardersHandler();
                for (Object forwarder : forwarders) {
                    ExtendedDataForwarderOutputDataForwarderWrapper outputObj = new ExtendedDataForwarderOutputDataForwarderWrapper();
                    if (forwarder instanceof ForwarderModel) {
                        outputObj.setDataForwarderWrapper(forwardersHandler.getCoreModel((ForwarderModel) forwarder));
                        outputs.add(outputObj);
                    }
                    if (forwarder instanceof DataForwarderWrapper) {
                        outputObj.setDataForwarderWrapper(((DataForwarderWrapper) forwarder));
                        outputs.add(outputObj);
                    }
                }
            }
        }
        ret.setOutputs(outputs);
        // Only the ad hoc type string sets the forwarder type; otherwise the core object keeps the
        // type it starts with.
        if ("dataForwarderAdHoc".equals(source.getType())) {
            ret.setForwarderType(ForwarderType.AD_HOC);
        }
        return ret;
    }

    /**
     * Builds an active scheduled operation for the forwarder job. It returns null when the model
     * has no scheduler component, the interval is NEVER or the parent schedule is used. Any
     * failure is rethrown as a MiddlewareException.
     */
    private XpoScheduledOperation calculateScheduler(DataForwardingModel result) throws MiddlewareException {

        XpoScheduledOperation schedOp = null;
        try {
            ActionJobBuilder jobBuilder = new ActionJobBuilder();

            String actionId =
                    "action_id_" + Instant.now().toEpochMilli();
            jobBuilder.setActionId(actionId);

            SchedulerHelper helper = new SchedulerHelper();
            SchedulerComponent schedulerComponent = result.getForwarderScheduler();
            // The NEVER and use-parents cases fall through to return null, so the saved scheduler
            // wrapper then carries no operation.
            if (schedulerComponent != null && !SchedulerInterval.NEVER.equals(schedulerComponent.getInterval()) && !schedulerComponent.isUseParents()) {
                schedOp = helper.getCoreScheduler(schedulerComponent, null, "dataForwarding_", "");
                // When the helper returns several operations, only the first child is kept; an
                // empty or null child list keeps the multi operation itself.
                if (schedOp instanceof MultiScheduledOperation) {
                    MultiScheduledOperation multiScheduledOperation = (MultiScheduledOperation) schedOp;
                    List childOps = multiScheduledOperation.getSchedOps();

                    if (childOps != null && childOps.size() > 0) {
                        schedOp = (XpoScheduledOperation) childOps.get(0);
                    }
                }
                ExtendedDataForwarderJob job = new ExtendedDataForwarderJob();
                schedOp.setActive();
                // The job is attached, and the forwarder id recorded on it, only when the
                // operation has details.
                if (schedOp.getDetails() != null) {
                    XpoJobDetails det = schedOp.getDetails();
                    det.setXpoJob(job);
                    det.setType("dataForwarding");
                    job.setExtendedDataForwarderId(result.getId());
                }
            }
            return schedOp;
        } catch (Exception e) {
            // Any failure, including one from the scheduler helper, is rethrown with the original
            // as its cause.
            throw new MiddlewareException(e.getMessage(), e);
        }
    }

    /**
     * Returns the data forwarders sorted by name; ad hoc ones are skipped when onlyForwarder is set.
     */
    public List<DataForwardingModel> getDataForwarders(boolean onlyForwarder) {
        List<DataForwardingModel> forwarders = new ArrayList<>();
        List<ExtendedDataForwarder> forwarderList = ExtendedDataForwarderManager.getInstance().getAllExtendedForwarders();
        if (forwarderList == null) {
            return forwarders;
        }
        for (ExtendedDataForwarder dataForwarder : forwarderList) {
            if (onlyForwarder) {
                if (dataForwarder.isAdHoc()) {
                    continue;
                }
            }
            DataForwardingModel model = convertToMiddleware(dataForwarder);
            forwarders.add(model);
        }
        // Sorting uses the converted model names, so with duplicate set the suffixed names are
        // compared.
        Collections.sort(forwarders, Comparator.comparing(PlainModel::getName));
        return forwarders;
    }

    /**
     * Reports whether the member id is among the ids of the context forwarder's first
     * folder-and-log input. The set is built on the first call only; a missing forwarder, input or
     * wrapper list yields an empty set, so every member then reports false. Only the id part of
     * each wrapper is compared, not its type.
     */
    @Override
    public boolean isSelected(ModuleMember mod) {
        if (selectedIds == null) {
            selectedIds = new HashSet<>();
            ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(this.contextId);
            if (extendedForwarderById != null) {
                List<ExtendedDataForwarderInput> inputs = extendedForwarderById.getInputs();
                if (inputs != null) {
                    Optional<ExtendedDataForwarderInput> first = inputs.stream().filter(input -> input instanceof ExtendedDataForwarderInputFnL).findFirst();
                    if (first.isPresent()) {
                        ExtendedDataForwarderInputFnL extendedDataForwarderInput = (ExtendedDataForwarderInputFnL) first.get();
                        Collection<ExtendedDataForwarderFnLWrapper> fnLWrappers = extendedDataForwarderInput.getFnLWrappers();
                        if (fnLWrappers != null) {
                            for (ExtendedDataForwarderFnLWrapper fnLWrapper : fnLWrappers) {
                                selectedIds.add(fnLWrapper.getId());
                            }
                        }
                    }
                }
            }
        }
        return selectedIds.contains(mod.getId());
    }

    /**
     * Must be called before the first isSelected call, since the selection set is not rebuilt
     * afterwards.
     */
    @Override
    public void setContextObjectId(String contextId) {
        this.contextId = contextId;
    }

    public String getContextId() {
        return contextId;
    }

    /**
     * Read by both conversions; set it before converting, since it changes the ids and names they
     * produce.
     */
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean getDuplicate() {
        return this.duplicate;
    }

    public void setDataFlowHandler(DataFlowHandler dataFlowHandler) {
        this.dataFlowHandler = dataFlowHandler;
    }

    /**
     * Overrides the outputs of every later convertFromMiddleware call on this instance until it is
     * set to null.
     */
    public void setCachedModel(DataForwardingModel cachedModel) {
        this.cachedModel = cachedModel;
    }

    /**
     * Returns a new, empty form input on each call.
     */
    public DataForwarderFormInput getReplayFormDataForwarder() {
        return new DataForwarderFormInput();
    }

    /**
     * Returned unchanged by hasFilterIds and changed only through its setter.
     */
    protected boolean hasFilterIds = false;

    @Override
    public boolean hasFilterIds() {
        return hasFilterIds;
    }

    public void setHasFilterIds(boolean hasFilterIds) {
        this.hasFilterIds = hasFilterIds;
    }
}
