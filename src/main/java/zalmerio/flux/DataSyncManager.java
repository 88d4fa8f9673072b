/*
 * Keeps data sync job definitions as one JSON file per job id under ROOT_PATH, and merges the
 * system and user policy files into one policy set. A lazily built singleton creates the storage
 * directory, optionally starts telemetry gauges and a status job, schedules each job that has a
 * cron expression, and registers an address book validator. listAll, save, get and delete
 * synchronize on one shared lock so their file reads and writes don't interleave, and save and
 * delete also emit a telemetry span event and an audit record. getFilepath turns a job id into a
 * file path and rejects ids that resolve outside ROOT_PATH.
 */
package zalmerio.flux;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.telemetry.OpenTelemetryProvider;
import zalmerio.eye.telemetry.TelemetryUtils;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.SchedulerHelper;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.flux.model.SyncAccount;
import zalmerio.flux.scheduler.DataSyncStatusJob;
import zalmerio.flux.telemetry.FluxAddressBookValidator;

public class DataSyncManager {

    private static final org.apache.log4j.Logger log = Logger.getLogger(DataSyncManager.class);
    /**
     * Instance monitor shared by listAll, save, get and delete; the empty array is used only as a
     * lock object.
     */
    private final Object lock = new Object[0];

    public static final String DATA_SYNC_PATH = "conf/flux/data-sync/";
    /**
     * The trailing slash in DATA_SYNC_PATH matters because getFilepath appends "<id>.json"
     * straight onto ROOT_PATH.
     */
    public static final String ROOT_PATH = Configuration.ZALMERIO_ROOT_PATH + DATA_SYNC_PATH;

    public static final String DATA_SYNC_SYSTEM_POLICIES_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/flux/resources/system/policies.json";
    public static final String DATA_SYNC_USER_POLICIES_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/flux/resources/user/policies.json";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager when they read the field without holding the class lock.
     */
    private static volatile DataSyncManager instance = null;

    /**
     * The first null check avoids locking once the instance exists, and the second, under the
     * class lock, stops two threads from both constructing it. A construction failure is logged
     * and rethrown as a RuntimeException while instance stays null, so a later call tries again.
     */
    public static DataSyncManager getInstance() {
        if(instance == null){
            synchronized(DataSyncManager.class){
                if(instance == null){
                    try {
                        instance = new DataSyncManager();
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Private so that getInstance is the only way in; all startup work runs in init during
     * construction.
     */
    private DataSyncManager() {
        init();
    }

    /**
     * The directory must exist before listAll runs below, because listAll calls requireNonNull on
     * listFiles, and listFiles returns null for a missing directory.
     */
    protected void init(){
        File rootPath = new File(ROOT_PATH);
        // mkdirs is tried only when the directory is missing, and failing to create it aborts
        // construction.
        if (!rootPath.exists() && !rootPath.mkdirs()) {
            String message = String.format("Could not mkdir %s (data sync storage directory)", ROOT_PATH);
            log.error(message);
            throw new RuntimeException(message);
        }

        // Telemetry is set up only when a listener URL is configured. Gauges and the status job
        // also need datasync.metrics.init.enabled, which defaults to true when the property is
        // absent.
        Optional<String> listenerUrl = TelemetryUtils.getTelemetryListenerUrl();
        listenerUrl.ifPresent(value -> {
            try {
                TelemetryUtils.initTelemetry(value);

                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("datasync.metrics.init.enabled", true)) {
                    collectTelemetry();

                    scheduleDataSyncStatusJob();
                }
            } catch (MalformedURLException | ParseException e1) {
                throw new RuntimeException(e1);
            }
        });

        //initialize scheduler
        List<DataSync> all = listAll();
        // Jobs with an empty cron are not scheduled. A job whose cron fails to parse is logged and
        // skipped, and the loop continues with the rest.
        for (DataSync dataSync : all) {
            if(StringUtil.isNotEmpty(dataSync.getCron())){
                try {
                    SchedulerHelper.schedule(dataSync.getId(), dataSync.getCron());
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        AddressBook.getInstance().registerValidator(new FluxAddressBookValidator());
    }

    /**
     * Returns early when telemetry is disabled. Otherwise it builds six long gauges on one meter
     * and registers a single batch callback that fills all of them from the current job files on
     * each collection.
     */
    private void collectTelemetry() {
        if (!TelemetryUtils.isTelemetryEnabled()) {
            return;
        }
        Meter meter = OpenTelemetryProvider.instance().getMeter("xplg.flux.data-sync");

        ObservableLongMeasurement jobsConfiguredCountMeasurement = meter
                .gaugeBuilder("system.jobs.configured.count")
                .ofLongs()
                .setDescription("number of data sync jobs configured in the system, as reported by the center node")
                .buildObserver();

        ObservableLongMeasurement sourceNodesCountMeasurement = meter
                .gaugeBuilder("system.nodes.source.count")
                .ofLongs()
                .setDescription("number of source nodes configured in all of the configured jobs")
                .buildObserver();

        ObservableLongMeasurement destinationNodesCountMeasurement = meter
                .gaugeBuilder("system.nodes.destination.count")
                .ofLongs()
                .setDescription("number of destination nodes configured in all of the configured jobs")
                .buildObserver();

        ObservableLongMeasurement sourceDirectoriesCountMeasurement = meter
                .gaugeBuilder("system.directories.source.count")
                .ofLongs()
                .setDescription("number of source directories configured in all of the configured jobs")
                .buildObserver();

        ObservableLongMeasurement filestoreBytesMaxMeasurement = meter
                .gaugeBuilder("system.filesystem.bytes.limit")
                .ofLongs()
                .setDescription("number of total bytes in the filesystem")
                .buildObserver();

        ObservableLongMeasurement filestoreBytesUsedMeasurement = meter
                .gaugeBuilder("system.filesystem.bytes.usage")
                .ofLongs()
                .setDescription("number of usable bytes in the filesystem")
                .buildObserver();

        // The callback runs at collection time, not here. Each run fetches the manager through
        // getInstance and re-reads every job file through listAll, which takes the lock.
        OpenTelemetryProvider.instance().batchCallback(
                "xplg.flux.data-sync",
                () -> {
                    DataSyncManager dataSyncManager = DataSyncManager.getInstance();
                    List<DataSync> dataSyncs = dataSyncManager.listAll();

                    jobsConfiguredCountMeasurement.record(
                            dataSyncs.size(),
                            Attributes.of(AttributeKey.stringKey("node.id"), "localhost")
                    );

                    // Node id and name are fixed to "localhost" for every recorded value.
                    String accountId = "localhost";
                    String accountName = "localhost";
                    // Account ids go into sets, so an enabled account used by several jobs counts
                    // once. For example, two jobs that both use enabled source account A give a
                    // source count of 1. Source directories go into a list, so the same root
                    // directory in two jobs counts twice.
                    Set<String> sourceAccounts = new HashSet<>();
                    Set<String> destinationAccounts = new HashSet<>();
                    List<String> sourceDirectories = new ArrayList<>();
                    // Destination filesystems are collected in a set, so equal FileStore objects
                    // are reported only once.
                    Set<FileStore> fileStores = new HashSet<>();
                    for (DataSync dataSync : dataSyncs) {
                        dataSync.getSourceAccounts().stream()
                                .filter(SyncAccount::isEnabled)
                                .map(SyncAccount::getAccountId)
                                .forEach(sourceAccounts::add);
                        dataSync.getDestinationAccounts().stream()
                                .filter(SyncAccount::isEnabled)
                                .map(SyncAccount::getAccountId)
                                .forEach(destinationAccounts::add);
                        dataSync.getSourceDirectories().stream()
                                .map(SourceDirectory::getRootDirectory)
                                .forEach(sourceDirectories::add);
                        // A destination filesystem is measured only when the job has at least one
                        // enabled source account and at least one enabled destination account. If
                        // getFileStore fails, the error is logged and that job contributes no
                        // filesystem.
                        boolean enabled = dataSync.getSourceAccounts().stream().anyMatch(SyncAccount::isEnabled);
                        boolean enabled1 = dataSync.getDestinationAccounts().stream().anyMatch(SyncAccount::isEnabled);
                        if (enabled && enabled1) {
                            File destinationDirectory = new File(dataSync.getDestinationDirectory());
                            try {
                                FileStore fileStore = Files.getFileStore(destinationDirectory.toPath());
                                fileStores.add(fileStore);
                            } catch (IOException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }

                    for (FileStore fileStore : fileStores) {
                        try {
                            Attributes attributes = Attributes.of(
                                    AttributeKey.stringKey("node.id"), accountId,
                                    AttributeKey.stringKey("node.name"), accountName,
                                    AttributeKey.stringKey("file_store"), fileStore.name());

                            filestoreBytesMaxMeasurement.record(fileStore.getTotalSpace(), attributes);
                            // Usage is total minus usable space. For example, a 100 GB store with
                            // 30 GB usable records 70 GB.
                            filestoreBytesUsedMeasurement.record(fileStore.getTotalSpace() - fileStore.getUsableSpace(), attributes);
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    // These three counts are recorded without attributes, unlike the
                    // per-filesystem readings above.
                    sourceNodesCountMeasurement.record(sourceAccounts.size());
                    destinationNodesCountMeasurement.record(destinationAccounts.size());
                    sourceDirectoriesCountMeasurement.record(sourceDirectories.size());
                },
                jobsConfiguredCountMeasurement,
                sourceNodesCountMeasurement,
                destinationNodesCountMeasurement,
                sourceDirectoriesCountMeasurement,
                filestoreBytesMaxMeasurement,
                filestoreBytesUsedMeasurement
        );
    }

    /**
     * Registers DataSyncStatusJob under a fixed id with the Quartz-style cron "0/10 * * * * ? *",
     * which fires at seconds 0, 10, 20, 30, 40 and 50 of every minute. The cast requires the
     * scheduling manager to be an XpoQuartzSchedMgr, and a ParseException propagates to init.
     */
    private void scheduleDataSyncStatusJob() throws ParseException {
        XpoQuartzSchedMgr scheduleMgr = (XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager();

        String scheduleId = "data-sync-schedule-id";

        XpoCronTrigger cron = new XpoCronTrigger();
        cron.setName("Cron-Trigger-" + scheduleId);
        cron.setCronExpression("0/10 * * * * ? *");

        XpoJobDetails jobDetails = new XpoJobDetails();
        jobDetails.setXpoJob(new DataSyncStatusJob());
        jobDetails.setId(scheduleId);

        XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
        scheduledOperation.getTriggers().add(cron);
        scheduledOperation.setDetails(jobDetails);
        scheduledOperation.setExternal(true);

        scheduleMgr.scheduleXpoOp(scheduledOperation);
    }

    /**
     * Parses every non-directory entry in ROOT_PATH as a DataSync and drops entries for which
     * parseJSON returns null, so subdirectories are ignored. The scan holds the lock so it never
     * reads a file that save is half-way through writing.
     */
    public List<DataSync> listAll(){
        synchronized(lock){
            // Throws NullPointerException if the directory is missing or can't be listed.
            return Stream.of(Objects.requireNonNull(new File(ROOT_PATH).listFiles()))
                    .filter(file -> !file.isDirectory())
                    .map(file -> JSONUtil.parseJSON(DataSync.class, file.getPath()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    public void save(@NonNull DataSync dataSync, @NonNull UserContext userContext){
        synchronized(lock){
            String filepath = getFilepath(dataSync.getId());
            JSONUtil.writeObjectToJsonFile(dataSync, filepath);

            Attributes attributes = Attributes.builder()
                    .put(AttributeKey.stringKey("data-sync.id"), dataSync.getId())
                    .put(AttributeKey.stringKey("data-sync.name"), dataSync.getName())
                    .put(AttributeKey.stringKey("username"), String.valueOf(userContext.getUserName()))
                    .put(AttributeKey.stringKey("profile"), "dummy-profile")
                    .build();

            OpenTelemetryProvider.instance()
                    .createSpan("xplg.flux.data-sync.admin", "span.data-sync-admin")
                    .addEvent("audit.data-sync.change", attributes)
                    .end();

            AuditManager.getInstance()
                    .write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "save data sync task", "FLUX", "save data sync task " + dataSync.getName() + ": " + dataSync);
        }
    }

    /**
     * Returns null when no file exists for the id; otherwise it returns whatever parseJSON yields.
     * An id that resolves outside ROOT_PATH makes getFilepath throw IllegalArgumentException.
     */
    public DataSync get(@NonNull String jobId){
        synchronized(lock){
            String filepath = getFilepath(jobId);
            File file = new File(filepath);
            if (!file.exists())
                return null;
            return JSONUtil.parseJSON(DataSync.class, file.getPath());
        }
    }

    /**
     * Does nothing when the file is missing. The file is parsed before deletion only to recover
     * the job name for the audit, falling back to the job id when parsing gives null. The span
     * event and audit are written only when file.delete succeeds; a failed delete is silent.
     */
    public void delete(@NonNull String jobId, @NonNull UserContext userContext){
        synchronized(lock){
            String filepath = getFilepath(jobId);
            File file = new File(filepath);
            if(file.exists()){
                DataSync dataSync = JSONUtil.parseJSON(DataSync.class, file.getPath());
                String dataSyncName = dataSync != null ? dataSync.getName() : jobId;
                if(file.delete()){
                    Attributes attributes = Attributes.builder()
                            .put(AttributeKey.stringKey("data-sync.id"), jobId)
                            .put(AttributeKey.stringKey("data-sync.name"), dataSyncName)
                            .put(AttributeKey.stringKey("username"), String.valueOf(userContext.getUserName()))
                            .put(AttributeKey.stringKey("profile"), "dummy-profile")
                            .build();

                    OpenTelemetryProvider.instance()
                            .createSpan("xplg.flux.data-sync.admin", "span.data-sync-admin")
                            .addEvent("audit.data-sync.delete", attributes)
                            .end();

                    AuditManager.getInstance()
                            .write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove data sync task", "FLUX", "remove data sync task " + dataSyncName + ": " + dataSync);
                }
            }
        }
    }

    /**
     * Linear search over the merged policies on every call, returning the first policy with a
     * matching id, or null when there is none.
     */
    public DataSyncPolicy getDataSyncPolicy(String syncPolicyId) {
        return getDataSyncPolicies().stream()
                .filter(policy -> policy.id().equals(syncPolicyId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Both files are re-read on each call with no caching. toMap throws IllegalStateException if
     * one file holds duplicate ids, and putAll lets a user policy replace a system policy with the
     * same id. For example, system {a, b} plus user {b', c} gives {a, b', c}. A missing system
     * file throws RuntimeException.
     */
    public Collection<DataSyncPolicy> getDataSyncPolicies() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            DataSyncPolicy[] system = mapper.readValue(new File(DATA_SYNC_SYSTEM_POLICIES_PATH), DataSyncPolicy[].class);
            Map<String, DataSyncPolicy> map = Arrays.stream(system).collect(Collectors.toMap(DataSyncPolicy::id, Function.identity()));

            try {
                DataSyncPolicy[] user = mapper.readValue(new File(DATA_SYNC_USER_POLICIES_PATH), DataSyncPolicy[].class);
                Map<String, DataSyncPolicy> map2 = Arrays.stream(user).collect(Collectors.toMap(DataSyncPolicy::id, Function.identity()));
                map.putAll(map2);
            } catch (IOException e) {
                // user policies are optional; fall back to system policies only
            }

            return map.values();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds ROOT_PATH + id + ".json", canonicalizes both that path and the root, and requires the
     * file to lie strictly inside the root. For example, id "../x" resolves to conf/flux/x.json,
     * which is outside the root, so it is rejected. The path returned is the original
     * non-canonical one.
     */
    private String getFilepath(String jobId){
        String filepath = ROOT_PATH + String.format("%s.json", jobId);
        try {
            String rootPath = new File(ROOT_PATH).getCanonicalPath();
            String canonicalPath = new File(filepath).getCanonicalPath();
            // Adding File.separator stops a sibling such as ".../data-sync-old" from passing a
            // bare prefix check against ".../data-sync".
            if (!canonicalPath.startsWith(rootPath + File.separator)) {
                throw new IllegalArgumentException("Invalid data sync id: " + jobId);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return filepath;
    }
}
