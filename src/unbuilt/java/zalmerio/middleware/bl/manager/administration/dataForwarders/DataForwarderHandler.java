/*
 * Converts stored extended data forwarders into DataForwardingModel objects for the UI, and
 * converts edited models back into forwarders that are saved, audited and announced to the
 * manager. Instance state shapes both directions. The duplicate flag renames and re-identifies
 * forwarders. When saving, cachedModel supplies the outputs and dataFlowHandler supplies the data
 * flows config, so callers set these before calling saveDataForwarder. The class also acts as a
 * tree selection callback: setContextObjectId names a forwarder, and the first isSelected call
 * caches the folder and log ids of that forwarder's inputs.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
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
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderFnLWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputFnL;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.jobs.ExtendedDataForwarderJob;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.ActionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataflow.DataFlowHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwarderFormInput;

public class DataForwarderHandler implements ILogsSelectedLogic {
    protected Logger log = Logger.getLogger(getClass());

    private UserContext userContext;
    /**
     * Id of the forwarder whose folder and log inputs define what isSelected reports; set through
     * setContextObjectId.
     */
    protected String contextId;
    /**
     * Null means not built yet. The first isSelected call fills it and every later call reuses it,
     * so changing contextId afterwards does not rebuild it.
     */
    protected Set<String> selectedIds = null;

    /**
     * Used only when saving. Outputs are built from this model's forwarders, not from the model
     * passed to saveDataForwarder, so a null value saves a forwarder with no outputs.
     */
    protected DataForwardingModel cachedModel;
    /**
     * Optional; when null, the saved forwarder gets no data flows config set.
     */
    protected DataFlowHandler dataFlowHandler;

    /**
     * When true, convertToMiddleware renames and re-identifies each forwarder, and
     * convertFromMiddleware always generates a new id.
     */
    protected boolean duplicate;

    public DataForwarderHandler(UserData userData) {
        // A null userData is accepted and leaves the context null.
        this.userContext = userData == null ? null : userData.getUserContext();
    }

    //CORE
    public DataForwardingModel convertToMiddleware(ExtendedDataForwarder extendedDataForwarder) {
        DataForwardingModel result = new DataForwardingModel();
        if (extendedDataForwarder == null) {
            // A null source gives an empty model and skips the target summary entirely.
            return result;
        }
        String name = extendedDataForwarder.getName();

        if (duplicate) {
            // The suffix has no leading space, so "Alerts" becomes "Alerts- duplicated".
            name += "- duplicated";
        }

        String id = extendedDataForwarder.getId();
        if (duplicate) {
            // The new id is generated from the already suffixed name, so the copy does not reuse
            // the source id.
            id = ZalmerioUtil.generateID(name);
        }
        result.setId(id);
        result.setName(name);
        result.setDescription(extendedDataForwarder.getDescription());
        SchedulerWrapper schedulerWrapper = extendedDataForwarder.getSchedulerWrapper();
        // Scheduling text and icon key are computed only when a scheduler wrapper exists.
        // updateScheduleIconKey dereferences the wrapper for enabled forwarders, so it has to stay
        // inside this check.
        if (schedulerWrapper != null) {
            result.setScheduleAsapEnabled(schedulerWrapper.isUseASAP());
            XpoScheduledOperation schedOp = schedulerWrapper.getSchedOp();
            if (schedOp != null) {
                try {
                    SchedulerHelper schedHelper = new SchedulerHelper();
                    SchedulerComponent schedComp = schedHelper.getSchedulerComponent(schedOp, null, null);
                    result.setForwarderScheduler(schedComp);
                } catch (Exception e) {
                    log.error("failed to convert scheduler", e);
                }

            }

            updateScheduling(result, extendedDataForwarder);
            updateScheduleIconKey(result, extendedDataForwarder);
        }

        List<ExtendedDataForwarderInput> inputs = extendedDataForwarder.getInputs();
        if (CollectionUtils.isNotEmpty(inputs)) {
            for (ExtendedDataForwarderInput input : inputs) {
                // Each folder and log input replaces the list, so if several are present the last
                // one wins. An input without wrappers still sets an empty list.
                if (input instanceof ExtendedDataForwarderInputFnL fnl) {
                    List<String> fnlOutput = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(fnl.getFnLWrappers())) {
                        for (ExtendedDataForwarderFnLWrapper fnLWrapper : fnl.getFnLWrappers()) {
                            fnlOutput.add(fnLWrapper.getXplgObj());
                        }
                    }
                    result.setFoldersAndLogsIds(fnlOutput);
                }
                if (input instanceof ExtendedDataForwarderInputSourceQuery) {
                    // As with the folder and log ids, a later source query input overwrites an
                    // earlier one.
                    result.setLogsSourcesQuery(((ExtendedDataForwarderInputSourceQuery) input).getSourceQuery());
                }
            }
        }

        List<ExtendedDataForwarderOutput> outputs = extendedDataForwarder.getOutputs();
        if (CollectionUtils.isNotEmpty(outputs)) {
            ForwardersHandler forwardersHandler = new ForwardersHandler();
            for (ExtendedDataForwarderOutput output : outputs) {
                // Only wrapped data forwarder outputs become forwarders; any other output type is
                // dropped from the model.
                if (output instanceof ExtendedDataForwarderOutputDataForwarderWrapper) {
                    DataForwarderWrapper dataForwarderWrapper = ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper();
                    Object forwarder = forwardersHandler.getMiddlewareModel(dataForwarderWrapper);
                    result.addForwarder(forwarder);
                }
            }
        }

        // Runs after the forwarders are added, because the summary is built from them.
        updateTargets(result);

        return result;
    }

    /**
     * Builds a summary grouped by forwarder type, with types and names both sorted. For example,
     * enabled syslog/A, enabled http/B and disabled syslog/C give "http (B), syslog (A)", and with
     * no forwarders the result is an empty string.
     */
    private void updateTargets(DataForwardingModel result) {
        StringBuilder targets = new StringBuilder();

        Map<String, List<String>> typeToNames = new HashMap<>();

        List<Object> forwarders = result.getForwarders();
        if (CollectionUtils.isNotEmpty(forwarders)) {

            // When this property is true, disabled forwarders are also listed; it is read again on
            // every call.
            boolean includeInactiveInTargets = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("extended.data.forwarders.ui.includeInactiveForwardersInTargets", false);
            for (Object forwarder : forwarders) {
                if (forwarder instanceof ForwarderModel) {
                    if (((ForwarderModel) forwarder).isEnabled() || includeInactiveInTargets) {
                        ForwarderModel forwarderModel = (ForwarderModel) forwarder;
                        // getOrDefault followed by put collects the names under their type,
                        // creating the list on the first name seen for a type.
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
                targets.append(forwarderTypes.get(i))
                        .append(" (")
                        .append(typeToNames.get(forwarderTypes.get(i))
                                .stream()
                                .sorted()
                                .collect(Collectors.joining(", ")))
                        .append(")");

                // A comma separator goes after every type group except the last.
                if (forwarderTypes.size() > 1 && i < forwarderTypes.size() - 1) {
                    targets.append(", ");
                }
            }
        }

        result.setTargets(targets.toString());
    }

    /**
     * Maps the forwarder state to a UI icon key: SUSPENDED uses the "paused" mapping and DISABLED
     * the "suspended" one. An enabled forwarder gets the schedule icon when it forwards on arrival
     * or has an active operation, and an empty key otherwise. The state must be non-null, and an
     * enabled forwarder must have a scheduler wrapper.
     */
    public void updateScheduleIconKey(DataForwardingModel model, ExtendedDataForwarder source) {
        String iconKey = "";
        switch (source.getState()) {
            case SUSPENDED:
                iconKey = ModelConfigurationManager.getInstance().getUIMappingValue("data_forwarder_", "paused");
                break;
            case DISABLED:
                iconKey = ModelConfigurationManager.getInstance().getUIMappingValue("data_forwarder_", "suspended");
                break;
            case ENABLED:
                if (source.getSchedulerWrapper().isUseASAP()) {
                    iconKey = ModelConfigurationManager.getInstance().getUIMappingValue("data_forwarder_", "schedule");
                } else if (source.getSchedulerWrapper().getSchedOp() != null && source.getSchedulerWrapper().getSchedOp().isActive()) {
                    iconKey = ModelConfigurationManager.getInstance().getUIMappingValue("data_forwarder_", "schedule");
                } else if (source.getSchedulerWrapper().getSchedOp() != null && !source.getSchedulerWrapper().getSchedOp().isActive()) {
                    iconKey = "";
                }
                break;
            default:
                break;
        }

        model.setScheduleIconKey(iconKey);
    }

    /**
     * Same state switch as the icon key, but it yields display text. Unlike the icon key it
     * tolerates a missing wrapper, which leaves the text empty. An active operation is shown as
     * its cron schedule in display form.
     */
    public void updateScheduling(DataForwardingModel model, ExtendedDataForwarder source) {
        String scheduling = "";
        switch (source.getState()) {
            case SUSPENDED:
                scheduling = "Suspended";
                break;
            case DISABLED:
                scheduling = "Disabled";
                break;
            case ENABLED:
                if (source.getSchedulerWrapper() != null) {
                    if (source.getSchedulerWrapper().isUseASAP()) {
                        scheduling = "Forward data on arrival";
                    } else if (source.getSchedulerWrapper().getSchedOp() != null && source.getSchedulerWrapper().getSchedOp().isActive()) {
                        XpoScheduledOperation schedOp = source.getSchedulerWrapper().getSchedOp();
                        scheduling = ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);
                    } else if (source.getSchedulerWrapper().getSchedOp() != null && !source.getSchedulerWrapper().getSchedOp().isActive()) {
                        scheduling = "";
                    }

                }
                break;
            default:
                break;
        }
        model.setScheduling(scheduling);
    }

    //OTHER


    /**
     * persist forwarder object
     *
     * @param dataForwardingResult dataforwardingresult
     * @param userContext          user context
     * @return data forwarder id
     */
    public String saveDataForwarder(DataForwardingModel dataForwardingResult, UserContext userContext) throws MiddlewareException {
        ExtendedDataForwarder extendedDataForwarder = convertFromMiddleware(dataForwardingResult);
        ExtendedDataForwarderManager.getInstance().saveExtendedDataForwarder(extendedDataForwarder);
        AuditManager.getInstance().write(10, userContext, "CHANGE", "extendedDataForwarder added/edited", "TASKS", "DataSync extendedDataForwarder added/edited " + extendedDataForwarder.getName());
        ExtendedDataForwarderManager.getInstance().checkForChanged();
        return extendedDataForwarder.getId();
    }

    private ExtendedDataForwarder convertFromMiddleware(DataForwardingModel source) throws MiddlewareException {
        ExtendedDataForwarder ret = new ExtendedDataForwarder();
        ret.setName(source.getName());
        // An existing id is kept only for a normal edit; an empty id, or a duplicate save, gets an
        // id generated from the name.
        if (StringUtil.isNotEmpty(source.getId()) && !duplicate) {
            ret.setId(source.getId());
        } else {
            String id = ZalmerioUtil.generateID(source.getName());
            ret.setId(id);
            // The generated id is written back into the source model, so the caller sees it and
            // calculateScheduler can attach it to the job.
            source.setId(id);
        }
        ret.setDescription(source.getDescription());

        // A wrapper is always created, even when calculateScheduler returns no operation.
        SchedulerWrapper schedulerWrapper = new SchedulerWrapper();
        schedulerWrapper.setUseASAP(source.isScheduleAsapEnabled());
        XpoScheduledOperation schedOp = calculateScheduler(source);
        schedulerWrapper.setSchedOp(schedOp);
        ret.setSchedulerWrapper(schedulerWrapper);

        if (dataFlowHandler != null) {
            DataFlowsConfig dataFlowsConfig = dataFlowHandler.convertDataFlowsConfigToMiddleware();
            ret.setDataFlowsConfig(dataFlowsConfig);
        }

        //INPUTS
        List<ExtendedDataForwarderInput> inputs = new ArrayList<>();
        // The source query input, if any, is added before the folder and log input, and each is
        // left out when its source is empty.
        if (StringUtils.isNotEmpty(source.getLogsSourcesQuery())) {
            ExtendedDataForwarderInputSourceQuery queryInput = new ExtendedDataForwarderInputSourceQuery();
            queryInput.setSourceQuery(source.getLogsSourcesQuery());
            inputs.add(queryInput);
        }
        if (source.getFoldersAndLogsIds() != null && !source.getFoldersAndLogsIds().isEmpty()) {
            ExtendedDataForwarderInputFnL fnlInput = new ExtendedDataForwarderInputFnL();
            List<ExtendedDataForwarderFnLWrapper> extendedDataForwarderFnLWrappers = new ArrayList<>();
            for (String foldersAndLogsId : source.getFoldersAndLogsIds()) {
                ExtendedDataForwarderFnLWrapper fnlWrapper = new ExtendedDataForwarderFnLWrapper();
                // Each entry must split on "-" into exactly two parts: "folder-123" gives type
                // "folder" and id "123", while "abc" or "a-b-c" throws and aborts the whole save.
                String[] splitted = foldersAndLogsId.split("-");
                if (splitted.length == 2) {
                    fnlWrapper.setType(splitted[0]);
                    fnlWrapper.setId(splitted[1]);
                    extendedDataForwarderFnLWrappers.add(fnlWrapper);
                } else {
                    throw new MiddlewareException("fnl name could not be parsed " + foldersAndLogsId);
                }
            }
            fnlInput.setFnLWrappers(extendedDataForwarderFnLWrappers);
            inputs.add(fnlInput);
        }
        ret.setInputs(inputs);

        List<ExtendedDataForwarderOutput> outputs = new ArrayList<>();
        if (cachedModel != null) {
            List<Object> forwarders = cachedModel.getForwarders();
            if (CollectionUtils.isNotEmpty(forwarders)) {
                ForwardersHandler forwardersHandler = new ForwardersHandler();
                for (Object forwarder : forwarders) {
                    // Entries that are not ForwarderModel instances are skipped without error.
                    if (forwarder instanceof ForwarderModel) {
                        ExtendedDataForwarderOutputDataForwarderWrapper outputObj = new ExtendedDataForwarderOutputDataForwarderWrapper();
                        outputObj.setDataForwarderWrapper(forwardersHandler.getCoreModel((ForwarderModel) forwarder));
                        outputs.add(outputObj);
                    }
                }
            }
        }
        ret.setOutputs(outputs);
        return ret;
    }

    /**
     * Builds the core schedule for the model. There is no operation when the scheduler is missing,
     * is NEVER, or uses its parents' schedule. Otherwise the operation is built and activated, and
     * its job is bound to the model's id.
     */
    private XpoScheduledOperation calculateScheduler(DataForwardingModel result) throws MiddlewareException {
        XpoScheduledOperation schedOp = null;
        try {
            ActionJobBuilder jobBuilder = new ActionJobBuilder();
            String actionId = "action_id_" + Instant.now().toEpochMilli();
            jobBuilder.setActionId(actionId);
            SchedulerHelper helper = new SchedulerHelper();
            SchedulerComponent schedulerComponent = result.getForwarderScheduler();

            // A missing scheduler, NEVER and use-parents all give a null operation.
            if (schedulerComponent != null && !SchedulerInterval.NEVER.equals(schedulerComponent.getInterval())) {
                if (!schedulerComponent.isUseParents()) {
                    schedOp = helper.getCoreScheduler(schedulerComponent, null, "dataForwarding_", "");
                    // For a multi operation only the first child is kept; if it has no children,
                    // the multi operation itself is used.
                    if (schedOp instanceof MultiScheduledOperation multiScheduledOperation) {
                        List childOps = multiScheduledOperation.getSchedOps();
                        if (childOps != null && childOps.size() > 0) {
                            schedOp = (XpoScheduledOperation) childOps.get(0);
                        }
                    }

                    ExtendedDataForwarderJob job = new ExtendedDataForwarderJob();

                    // The operation is always activated. The job gets the forwarder id only when
                    // the operation has details, so an operation without details keeps an unbound
                    // job.
                    schedOp.setActive();
                    if (schedOp.getDetails() != null) {
                        XpoJobDetails det = schedOp.getDetails();
                        det.setXpoJob(job);
                        det.setType("dataForwarding");
                        job.setExtendedDataForwarderId(result.getId());
                    }
                }
            }

            return schedOp;
        } catch (Exception e) {
            // Any failure in the block is rethrown as a MiddlewareException with the original
            // message and cause.
            throw new MiddlewareException(e.getMessage(), e);
        }
    }


    /**
     * Converts every stored forwarder using the current duplicate flag, and returns an empty list
     * when the manager returns null.
     */
    public List<DataForwardingModel> getDataForwarders(UserData userData, boolean detailed) {
        List<DataForwardingModel> forwarders = new ArrayList<>();

        List<ExtendedDataForwarder> forwarderList = ExtendedDataForwarderManager.getInstance().getAllExtendedForwarders();
        if (forwarderList == null) {
            return forwarders;
        }
        for (ExtendedDataForwarder dataForwarder : forwarderList) {
            DataForwardingModel model = convertToMiddleware(dataForwarder);
            forwarders.add(model);
        }
        return forwarders;
    }

    //Implementing ILogsSelectedLogic to let the tree know if we have selected
    @Override
    public boolean isSelected(ModuleMember mod) {
        if (selectedIds == null) {
            selectedIds = new HashSet<>();

            ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(contextId);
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

    @Override
    public void setContextObjectId(String contextId) {
        // this id is the id of the forwarder
        this.contextId = contextId;
    }


    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean getDuplicate() {
        return duplicate;
    }

    public void setDataFlowHandler(DataFlowHandler dataFlowHandler) {
        this.dataFlowHandler = dataFlowHandler;
    }

    public void setCachedModel(DataForwardingModel cachedModel) {
        this.cachedModel = cachedModel;
    }

    public DataForwarderFormInput getReplayFormDataForwarder() {
        // Returns a newly built, unpopulated form input on each call.
        DataForwarderFormInput dataForwarderFormInput = new DataForwarderFormInput();
        return dataForwarderFormInput;
    }
}
