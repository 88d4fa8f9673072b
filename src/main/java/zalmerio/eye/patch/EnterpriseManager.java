/*
 * Describes the running instance for patch publishing, adds its cluster members and remote nodes
 * when asked, and starts, stops and reports on a shared PatchPublisherRunner.
 * getCurrentEnterpriseInstance is the main path. It returns early with an ignore-state placeholder
 * for deep or concurrent requests, and reuses the cached instance while its timestamps are fresh.
 * Otherwise it rebuilds the instance, taking a file lock first in cluster mode. Cluster members
 * are read from keep-alive files in the cluster configuration directory, and remote nodes are
 * resolved in parallel through a ThreadsUtilization queue. The rebuild writes the cached instance,
 * the remote list and their timestamps under updatingEnterpriseInfoLock, while the public setters
 * write them directly only when no publish is running.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.cluster.ClusterUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Used as a process-wide singleton through getInstance; the publisher runner it drives sits in a
 * static field shared by every instance of the class.
 */
public class EnterpriseManager {


    private static final Logger log = Logger.getLogger(EnterpriseManager.class);


    public static final String XPLG_CLUSTER_TAG = "XplgCluster";

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static EnterpriseManager current= null;
    /**
     * Filled from PatchPublisherRunner.getInstance on first use; every runner-facing method
     * reaches it through getPatchPublisherRunner.
     */
    private static PatchPublisherRunner patchPublisherRunner = null;

    /**
     * Holds the resolver pool only while updateRemoteEnterpriseInstances runs it, and is set back
     * to null afterwards.
     */
    private ThreadsUtilization threadsUtilization = null;

    /**
     * True while a rebuild is in progress. getCurrentEnterpriseInstance reads it before taking the
     * lock, so a request above level 1 gets a placeholder instead of waiting.
     */
    private boolean updatingEnterpriseInfo = false;
    /**
     * Time the last rebuild attempt ended, or -1 before the first one. It is stamped in the
     * finally block, so placeholder returns made inside the try block also set it.
     */
    private long updatingEnterpriseInfoTimestamp = -1;
    private Object updatingEnterpriseInfoLock = new Object();

    /**
     * Last built instance tree. It is returned directly while a publish runs at the same level or
     * while the cache checks pass.
     */
    private EnterpriseInstance currentInstance = null;
    /**
     * Remote instances read back from the root instance after resolution and sorted by name. Valid
     * only while remoteInstancesTimestamp is inside the remoteInstancesExpiration window.
     */
    private List<EnterpriseInstance> remoteInstances;
    /**
     * Set when remote resolution finishes and reset to -1 when a rebuild skips remote info, so
     * both getRemoteInstances and the cache check treat the list as stale.
     */
    private long remoteInstancesTimestamp = -1;

    /**
     * Compares lower-cased names, so names that differ only in case sort as equal. A null name
     * would throw NullPointerException.
     */
    public static Comparator<EnterpriseInstance> enterpriseInstanceNameComparator = new Comparator<EnterpriseInstance>()
	{
		public int compare(EnterpriseInstance o1, EnterpriseInstance o2)
		{
			return o1.getName().toLowerCase().compareTo( o2.getName().toLowerCase() );
		}
	};

    /**
     * Same case-insensitive ordering for cloud nodes; used to order the nodes before their
     * resolvers are queued.
     */
    public static Comparator<XplgNode> xplgNodeNameComparator = new Comparator<XplgNode>()
    {
        public int compare(XplgNode o1, XplgNode o2)
        {
            return o1.getName().toLowerCase().compareTo( o2.getName().toLowerCase() );
        }
    };

    /**
     * The method is synchronized, so concurrent first callers all receive the one instance created
     * here.
     */
    public static synchronized EnterpriseManager getInstance(){
        if (current == null){
            synchronized (EnterpriseManager.class){
                current = new EnterpriseManager();
            }

        }

        return current;
    }

    /**
     * Caches the runner in the static field on first call. If PatchPublisherRunner.getInstance
     * returns null, the next call asks again.
     */
    private synchronized PatchPublisherRunner getPatchPublisherRunner(){
        if (patchPublisherRunner == null){
            synchronized (EnterpriseManager.class){
                patchPublisherRunner = PatchPublisherRunner.getInstance();
            }

        }

        return patchPublisherRunner;
    }

    /**
     * setCurrentInstance stores the value only while isRunning is false, so it is called before
     * execute; if a run is already in progress, the old instance stays. With no runner available,
     * nothing happens.
     */
    public void startRunning(PatchBuilder patchBuilder, EnterpriseInstance currentInstance){
        PatchPublisherRunner runner  = getPatchPublisherRunner();

        if (runner != null){
            setCurrentInstance(currentInstance);

            runner.init(patchBuilder,currentInstance);
            runner.execute();
        }
    }

    /**
     * Asks the runner to cancel; does nothing when no runner is available.
     */
    public void stopRunning(){
        PatchPublisherRunner runner  = getPatchPublisherRunner();

        if (runner != null){
            runner.cancel();
        }
    }

    public boolean isRunning(){
        PatchPublisherRunner runner  = getPatchPublisherRunner();

        if (runner != null){
            return runner.isRunning();
        }

        return false;
    }

    /**
     * Null when there is no runner or the runner has no status object yet.
     */
    public String getCurrentStatus(){
        PatchPublisherRunner runner  = getPatchPublisherRunner();

        if (runner != null && runner.getStatus()!=null){
            return runner.getStatus().getCurrentStatus();
        }

        return null;
    }

    public PatchBuilder getPatchBuilder(){
        PatchPublisherRunner runner  = getPatchPublisherRunner();

        if (runner != null){
            return runner.getPatchBuilder();
        }

        return null;
    }

    /**
     * Returns the instance description for query.level, checking cases in this order. First, a
     * running publish with a cached instance of the same level returns that instance. Second, a
     * rebuild already in progress, or a level above cluster.patch.maxRemoteLevel, returns a
     * STATE_IGNORE placeholder carrying the machine id. Third, fresh cache timestamps return the
     * cached instance. Otherwise the instance is rebuilt under the lock. Example with default
     * settings: level 11 exceeds 10 and gets a placeholder, while level 1 passes the first two
     * cut-offs.
     */
    public EnterpriseInstance getCurrentEnterpriseInstance(EnterpiseInstanceQuery query){

        if (isRunning() && currentInstance != null && currentInstance.getLevel() == query.level){
            return currentInstance;
        }


        Configuration configuration = Configuration.getInstance();
        String instanceId = Configuration.getMachineNameUid();

        // The flag is read without the lock, which makes this a quick exit for nested requests
        // that arrive during a rebuild; level 1 falls through and blocks on
        // updatingEnterpriseInfoLock instead.
        if (updatingEnterpriseInfo && query.level > 1){ // root always should be performed
            EnterpriseInstance currentInstance = new EnterpriseInstance(query.level);
            currentInstance.setId(instanceId);
            currentInstance.setName(instanceId);

            currentInstance.setState(EnterpriseInstance.STATE_IGNORE);

            return currentInstance;
        }

        // A configured value of 0 or below turns the depth limit off.
        int maxRemoteLevel = configuration.getPropertiesManager().getPropertyAsInt("cluster.patch.maxRemoteLevel",10);
        if (maxRemoteLevel > 0 && query.level > maxRemoteLevel){ // root always should be performed
            EnterpriseInstance currentInstance = new EnterpriseInstance(query.level);
            currentInstance.setId(instanceId);
            currentInstance.setName(instanceId);

            currentInstance.setState(EnterpriseInstance.STATE_IGNORE);

            return currentInstance;
        }

        // Only one thread rebuilds at a time. Threads waiting here run the freshness check below
        // once they enter, so they can reuse what the previous holder built.
        synchronized(updatingEnterpriseInfoLock ) {

            long enterpriseInfoExpiration = configuration.getPropertiesManager().getPropertyAsLong("cluster.patch.enterpriseInfoExpiration",60000L);
            long remoteInstancesExpiration = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.patch.remoteInstancesExpiration",60000L);


            long runnerFinishedTimestamp = getPatchPublisherRunner().getFinishedTimestamp();

            // Two cases reuse the cache. In the first, both the rebuild and the remote timestamps
            // fall inside their windows. In the second, the runner finished within
            // enterpriseInfoExpiration. Example with the 60000 ms defaults: a rebuild 20 s ago
            // with remote resolution 70 s ago fails the first case, so the cache survives only if
            // the runner finished under 60 s ago. A rebuild without remote info leaves
            // remoteInstancesTimestamp at -1, so such a cache can be reused only through the
            // runner case.
            if (currentInstance != null &&
                    (updatingEnterpriseInfoTimestamp > 0 &&
                                (System.currentTimeMillis() - updatingEnterpriseInfoTimestamp) < enterpriseInfoExpiration
                            &&
                                remoteInstancesTimestamp > 0  && (System.currentTimeMillis() - remoteInstancesTimestamp ) < remoteInstancesExpiration
                    ||

                             runnerFinishedTimestamp > 0 && (System.currentTimeMillis() - runnerFinishedTimestamp ) < enterpriseInfoExpiration
                    )
                    ){
                return currentInstance;
            }

            // Raised before locking so that other requests above level 1 return placeholders
            // meanwhile. The finally block clears it whatever the outcome.
            updatingEnterpriseInfo = true;
            ZalmerioFileLock zalmerioFileLock = null;

            try {
                boolean lockOk = true;

                // The lock is a file in the same directory that holds every member's keep-alive
                // file, so it serialises rebuilds across the processes that see that directory.
                if (configuration.isCluster()) {

                    zalmerioFileLock = getLock();

                    // A nested request does not wait for the lock and returns a placeholder at
                    // once; only a level 1 request goes on to retry.
                    if (zalmerioFileLock == null) {
                        if (query.level > 1) {
                            EnterpriseInstance currentInstance = new EnterpriseInstance(query.level);
                            currentInstance.setId(instanceId);
                            currentInstance.setName(instanceId);

                            currentInstance.setState(EnterpriseInstance.STATE_IGNORE);

                            return currentInstance;
                        }

                        lockOk = false;
                    }

                    // Retries every 200 ms until cluster.patch.cluster.lockTimeout elapses; with
                    // the default 10000 ms that is about 50 attempts. A timeout of 0 or less skips
                    // retrying and goes straight to the placeholder.
                    if (!lockOk){
                        long lockTimeout = configuration.getPropertiesManager().getPropertyAsLong("cluster.patch.cluster.lockTimeout", 10000L);
                        if (lockTimeout > 0){

                            long start =  System.currentTimeMillis();

                            while(!lockOk && ( System.currentTimeMillis() - start ) < lockTimeout){
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }

                                zalmerioFileLock = getLock();
                                lockOk = zalmerioFileLock != null;
                            }

                        }

                        if (!lockOk){
                            EnterpriseInstance currentInstance = new EnterpriseInstance(query.level);
                            currentInstance.setId(instanceId);
                            currentInstance.setName(instanceId);

                            currentInstance.setState(EnterpriseInstance.STATE_IGNORE);

                            return currentInstance;
                        }
                    }
                }

                if (lockOk) {

                    // Deployment type 1 is the default. Agent mode takes precedence over WAR, and
                    // WAR over cluster. Only the cluster case sets a member type: 1 when allowed
                    // as master, 2 when allowed as processor, otherwise the UI type.
                    int deploymentType = 1;
                    int clusterInstanceType = 0;

                    if (configuration.isAgentMode()) {
                        deploymentType = 2;
                    } else if (Configuration.isWar()) {
                        deploymentType = EnterpriseInstance.DEPLOYMENT_TYPE_WAR;
                    } else if (configuration.isCluster()) {
                        deploymentType = EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER;

                        if (configuration.isAllowedMaster(instanceId, true)) {
                            clusterInstanceType = 1;
                        } else if (configuration.isAllowedProcessor(instanceId, true)) {
                            clusterInstanceType = 2;
                        } else {
                            clusterInstanceType = EnterpriseInstance.CLUSTER_INSTANCE_TYPE_UI;
                        }
                    }

                    // A missing or non-numeric build leaves -1; a parse failure is logged.
                    String buildStr = Configuration.getInnerBuildNumber();
                    int build = -1;

                    if (buildStr != null) {
                        try {
                            build = Integer.parseInt(buildStr);
                        } catch (Exception ex) {
                            log.error("Failed to parse build of instance " + instanceId, ex);
                        }
                    }

                    // The local instance gets state 1, the same value a cluster member gets when
                    // its keep-alive file is recent.
                    int state = 1;

                    EnterpriseInstance currentInstance = new EnterpriseInstance(query.level);

                    currentInstance.setId(instanceId);
                    currentInstance.setName(instanceId);
                    currentInstance.setDeploymentType(deploymentType);
                    currentInstance.setClusterInstanceType(clusterInstanceType);
                    currentInstance.setMaster(configuration.isMaster());

                    currentInstance.setVersion(Configuration.getVersion());
                    currentInstance.setBuild(build);
                    currentInstance.setWar(Configuration.isWar());

                    currentInstance.setState(state);

                    // Under a demo license, cluster and remote details are skipped entirely and
                    // only the plain local instance is kept.
                    if (( query.includeClusterInfo || query.includeRemoteInfo) && ! ZalmerioLicenseManager.getInstance().isDemo()) {
                        if (query.includeClusterInfo) {

                            // Writes the parsed intervals back into the query.
                            // getClusterEnterpriseInstance and any later call with the same query
                            // then use these values instead of reading the properties again.
                            if (query.keepAliveIntervalStopped == -1) {
                                String keepAliveIntervalStoppedStr = configuration.getPropertiesManager().getProperty("cluster.patch.keepAliveIntervalStopped", "3m");
                                long keepAliveIntervalStopped = DateUtil.getDescriptiveTimeInterval(keepAliveIntervalStoppedStr);

                                query.keepAliveIntervalStopped = keepAliveIntervalStopped;
                            }

                            if (query.keepAliveIntervalUnknown == -1) {
                                String keepAliveIntervalUnknownStr = configuration.getPropertiesManager().getProperty("cluster.patch.keepAliveIntervalUnknown", "7d");
                                long keepAliveIntervalUnknown = DateUtil.getDescriptiveTimeInterval(keepAliveIntervalUnknownStr);

                                query.keepAliveIntervalUnknown = keepAliveIntervalUnknown;
                            }

                            // On a cluster member, the whole cluster replaces the local instance
                            // at this level of the tree, with the local member listed first inside
                            // it. A null result keeps the local instance.
                            EnterpriseInstance clusterInstance = getClusterEnterpriseInstance(query);

                            if (clusterInstance != null) {
                                currentInstance = clusterInstance;
                            }
                        }

                        // Remote nodes are resolved against whichever instance is current here,
                        // the cluster one when it was found, and their results are read back from
                        // that instance's remote list.
                        if (query.includeRemoteInfo) {
                            updateRemoteEnterpriseInstances(currentInstance, query);
                        } else {
                            // Resetting the timestamp makes getRemoteInstances return null until
                            // the next remote resolution.
                            remoteInstancesTimestamp = -1;
                        }
                    }

                    this.currentInstance = currentInstance;

                    // In a cluster, nested requests keep holding the file lock and the monitor for
                    // cluster.patch.cluster.sleepAfterUpdate ms (3000 by default) before the
                    // finally block releases them.
                    if (configuration.isCluster() && query.level > 1){
                        try {
                            long sleepAfterUpdate = configuration.getPropertiesManager().getPropertyAsLong("cluster.patch.cluster.sleepAfterUpdate", 3000L);
                            if (sleepAfterUpdate > 0){
                                Thread.sleep(sleepAfterUpdate);
                            }
                        }
                        catch(InterruptedException e){
                        }
                    }
                }
            } finally {
                // Releases and deletes the lock file. The rebuild timestamp is then set on every
                // exit from the try block, including the placeholder returns.
                if (zalmerioFileLock  != null){
                    releaseLock(zalmerioFileLock);
                }

                updatingEnterpriseInfoTimestamp = System.currentTimeMillis();
                updatingEnterpriseInfo = false;
            }

            // Returns the field, which after a full rebuild is the instance just built.
            return this.currentInstance;
        }
    }


    /**
     * Returns null outside cluster mode, when cluster info was not requested, or when the
     * directory has no .zalmerioNode files. Otherwise it builds a cluster instance whose state
     * becomes STATE_PARTIAL if any member is not in state 1. Its version is the lowest member
     * version that parses as a number. Its member list has the local member first and the rest
     * sorted by name.
     */
    private EnterpriseInstance getClusterEnterpriseInstance(EnterpiseInstanceQuery query){
        Configuration configuration = Configuration.getInstance();

        if ( ! configuration.isCluster() || ! query.isIncludeClusterInfo()){
            return null;
        }

        File clusterDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/");

        if (clusterDir.exists()){
            File[] instanceKeepAliveFiles = clusterDir.listFiles(new FileFilter() {
                public boolean accept(File arg0) {
                    return arg0.isFile() && arg0.getName().endsWith(".zalmerioNode");
                }
            });

            if (instanceKeepAliveFiles != null && instanceKeepAliveFiles.length > 0){
                String masterInstanceId = null;

                // Only the first .masterNode file returned is used; its name without the suffix is
                // compared with each member id.
                File[] masterFiles = clusterDir.listFiles(new FileFilter() {
                    public boolean accept(File arg0) {
                        return arg0.isFile() && arg0.getName().endsWith(".masterNode");
                    }
                });

                if (masterFiles != null && masterFiles.length > 0){
                    masterInstanceId = masterFiles[0].getName().substring(0,masterFiles[0].getName().indexOf(".masterNode"));
                }

                // Same properties and defaults as in getCurrentEnterpriseInstance, read here only
                // when the query still holds -1.
                long keepAliveIntervalStopped = query.keepAliveIntervalStopped;
                if (keepAliveIntervalStopped == -1) {
                    String keepAliveIntervalStoppedStr = configuration.getPropertiesManager().getProperty("cluster.patch.keepAliveIntervalStopped", "3m");
                    keepAliveIntervalStopped = DateUtil.getDescriptiveTimeInterval(keepAliveIntervalStoppedStr);
                }

                long keepAliveIntervalUnknown = query.keepAliveIntervalUnknown;
                if (keepAliveIntervalUnknown == -1) {
                    String  keepAliveIntervalUnknownStr = configuration.getPropertiesManager().getProperty("cluster.patch.keepAliveIntervalUnknown", "7d");
                    keepAliveIntervalUnknown = DateUtil.getDescriptiveTimeInterval(keepAliveIntervalUnknownStr);
                }


                // All keep-alive ages are measured from the query's now, fixed when the query
                // object was created, not from the current time.
                long now = query.now;

                String currentInstanceId = Configuration.getMachineNameUid();

                EnterpriseInstance clusterInstance = new EnterpriseInstance(query.level);

                // The cluster id is derived from the local machine id, so each member reports a
                // different id for the same cluster.
                clusterInstance.setId("cluster_" + currentInstanceId);
                clusterInstance.setName(EnterpriseInstance.getClusterInstanceName());
                clusterInstance.setDeploymentType(EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER);

                // -1 means no version or build seen yet; clusterState starts at 1 and only drops
                // to partial.
                double clusterVersion = -1;
                int clusterBuild = -1;
                int clusterState = 1;

                List<EnterpriseInstance> clusterInstances = new ArrayList<EnterpriseInstance>();

                File instanceKeepAliveFile = null;
                String instanceId = null;
                EnterpriseInstance enterpriseInstance = null;
                EnterpriseInstance currentEnterpriseInstance = null;


                // Each *.zalmerioNode file stands for one cluster member. Its name without the
                // suffix is the instance id, and its modification time is the keep-alive.
                for (int i = 0 ; i < instanceKeepAliveFiles.length; i++){

                    boolean isMaster = false;
                    instanceKeepAliveFile = instanceKeepAliveFiles[i];
                    instanceId = instanceKeepAliveFile.getName().substring(0,instanceKeepAliveFile.getName().indexOf(".zalmerioNode"));

                    if (masterInstanceId != null){
                        isMaster = instanceId.equals(masterInstanceId);
                    }

                    boolean isCurrentInstance = instanceId.equals(currentInstanceId);

                    enterpriseInstance = new EnterpriseInstance(query.level);

                    int clusterInstanceType = 0;

                    // Member type uses the same rules as for the local instance in
                    // getCurrentEnterpriseInstance.
                    if (configuration.isAllowedMaster(instanceId, true)) {
                        clusterInstanceType = 1;
                    } else if (configuration.isAllowedProcessor(instanceId, true)) {
                        clusterInstanceType = 2;
                    } else {
                        clusterInstanceType = EnterpriseInstance.CLUSTER_INSTANCE_TYPE_UI;
                    }

                    String version = null;
                    int build = -1;
                    boolean isWar = false;

                    // The local member's details come from this process; other members' details
                    // come from their dumped properties via ClusterUtil, with build and isWar
                    // parsed the same way.
                    if (isCurrentInstance){
                        version = Configuration.getVersion();
                        String buildStr = Configuration.getInnerBuildNumber();
                        if (buildStr != null){
                            try{
                                build = Integer.parseInt(buildStr);
                            }catch(Exception ex){
                               log.error("Failed to parse build of instance " + instanceId, ex);
                            }
                        }

                        isWar = Configuration.isWar();
                    }else{

                        Properties properties = ClusterUtil.getInstancePropertiesFromDump(instanceId);

                        version = properties.getProperty("version");

                        String buildStr = properties.getProperty("build");

                        if (buildStr != null){
                            try{
                                build = Integer.parseInt(buildStr);
                            }catch(Exception ex){
                                log.error("Failed to parse build of instance " + instanceId, ex);
                            }
                        }

                        String isWarStr = properties.getProperty("isWar");

                        if (isWarStr != null){
                            try{
                                isWar = Boolean.parseBoolean(isWarStr);
                            }catch(Exception ex){
                                log.error("Failed to parse isWar of instance " + instanceId, ex);
                            }
                        }
                    }

                    int state = 0;

                    // The local member is always state 1 whatever its file age. Other members are
                    // tested against the unknown limit first, so a file older than both limits
                    // gets 0 rather than 2. Example with a 3-minute stopped limit and a 7-day
                    // unknown limit: a file 1 minute old gets 1, 10 minutes old gets 2, 8 days old
                    // gets 0.
                    if (isCurrentInstance){
                        state = 1;
                    } else {
                        long timestamp = instanceKeepAliveFile.lastModified();

                        if (now - timestamp > keepAliveIntervalUnknown) {
                            state = 0;
                        } else if (now - timestamp > keepAliveIntervalStopped){
                            state = 2;
                        } else{
                            state = 1;
                        }
                    }


                    enterpriseInstance = new EnterpriseInstance(query.level);
                    enterpriseInstance.setId(instanceId);
                    enterpriseInstance.setName(instanceId);
                    enterpriseInstance.setClusterInstanceType(clusterInstanceType);

                    enterpriseInstance.setCurrent(isCurrentInstance);
                    enterpriseInstance.setMaster(isMaster);
                    enterpriseInstance.setVersion(version);
                    enterpriseInstance.setBuild(build);
                    enterpriseInstance.setWar(isWar);
                    enterpriseInstance.setState(state);

                    // Any member not in state 1, including one in state 0, marks the whole cluster
                    // partial.
                    if (enterpriseInstance.getState() !=  1){
                        clusterState = EnterpriseInstance.STATE_PARTIAL;
                    }

                    // Keeps the smallest version that parses as a double; unparsable versions are
                    // skipped. Example: "7.2" then "7.1" leave 7.1.
                    if (clusterVersion == -1){
                        try{
                            clusterVersion = Double.parseDouble(enterpriseInstance.getVersion());
                        }catch(Exception ex){
                            // ignore
                        }
                    }else{
                        try{
                            double tmp = Double.parseDouble(enterpriseInstance.getVersion());
                            if (tmp < clusterVersion) {
                                clusterVersion = tmp;
                            }
                        }catch(Exception ex){
                            // ignore
                        }
                    }

                    // While clusterBuild is -1, the current member's build is taken; after that,
                    // each smaller build replaces it. Example: builds 812 then 790 give 790.
                    if (clusterBuild == -1 || enterpriseInstance.getBuild() <clusterBuild){
                        clusterBuild = enterpriseInstance.getBuild();
                    }

                    // The first file matching the local id becomes the local member; any further
                    // match goes into the general list.
                    if (isCurrentInstance && currentEnterpriseInstance == null){
                        currentEnterpriseInstance = enterpriseInstance;
                        currentEnterpriseInstance.setVersion(Configuration.getVersion());
                    }else{
                        clusterInstances.add(enterpriseInstance);
                    }

                }

                // Without any parsable version, the cluster takes the local member's version, or
                // this process's version when the local member has no keep-alive file. A numeric
                // minimum is stored through String.valueOf, so 7.1 becomes "7.1".
                clusterInstance.setVersion(clusterVersion == -1 ? (currentEnterpriseInstance == null ?  Configuration.getVersion() : currentEnterpriseInstance.getVersion()) : String.valueOf(clusterVersion));
                clusterInstance.setBuild(clusterBuild);
                clusterInstance.setState(clusterState);

                // Sorting before the local member is inserted keeps it at index 0, ahead of the
                // alphabetical list.
                Collections.sort(clusterInstances,enterpriseInstanceNameComparator);

                 if (currentEnterpriseInstance != null){
                     clusterInstances.add(0,currentEnterpriseInstance);
                 }

                clusterInstance.setClusterInstances(clusterInstances);

                return clusterInstance;
            }
        }

        return null;
    }


    /**
     * Makes one attempt to create conf/general/cluster/publish.lock. On failure it releases the
     * lock object and returns null, which callers treat as not acquired.
     */
    private ZalmerioFileLock getLock() {

        ZalmerioFileLock zalmerioFileLock = null;
        String lockFile = null;

        lockFile = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/publish.lock";

        zalmerioFileLock = new ZalmerioFileLock(lockFile);
        boolean lockFileCreated = zalmerioFileLock.createFileLock();

        if (!lockFileCreated) {
            zalmerioFileLock.releaseFileLock();
            zalmerioFileLock = null;
        }



        return zalmerioFileLock;

    }

    /**
     * Deletes the lock file after releasing it; a failed delete is only logged, not thrown.
     */
    private void releaseLock( ZalmerioFileLock zalmerioFileLock){
        if (zalmerioFileLock != null){
            zalmerioFileLock.releaseFileLock();

            File f = new File(zalmerioFileLock.getFileName());

            if (!f.delete()){
                log.error("Failed to remove lock file " + f);
            }
        }

    }


    /**
     * Runs one resolver per cloud node through the pool on this thread, then reads the root
     * instance's remote list into remoteInstances, sorted by name. The timestamp is set even when
     * there are no nodes, so an empty cloud still counts as fresh remote info.
     */
    private void updateRemoteEnterpriseInstances(EnterpriseInstance currentInstance, EnterpiseInstanceQuery query){
        if (!query.isIncludeRemoteInfo()){
            return;
        }

        CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();

        XplgNode[] xplgNodes = cloudMgr.getAllXplgNodes();


        if (xplgNodes != null && xplgNodes.length > 0) {
            threadsUtilization = createThreadsUtilization(currentInstance, xplgNodes, query.level);

            if (threadsUtilization != null) {
                threadsUtilization.run();

                threadsUtilization = null;

                remoteInstances = currentInstance.getRemoteInstances();

                if (remoteInstances != null){
                    Collections.sort(remoteInstances,enterpriseInstanceNameComparator);
                }
            }
        }

        remoteInstancesTimestamp = System.currentTimeMillis();
    }


    /**
     * Sorts the given array in place by name, queues one RemoteEnterpriseInstanceResolver per
     * node, and sizes the pool to the smaller of the configured thread count and the node count.
     * Example: 10 threads configured and 3 nodes give 3 threads; a configured value of 0 or less
     * falls back to 10. Returns null when there are no nodes, and also stores the pool in the
     * threadsUtilization field.
     */
    private  ThreadsUtilization createThreadsUtilization(EnterpriseInstance rootInstance,XplgNode[] xplgNodes, int level){

        int numberOfThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.patch.numberOfRemoteResolvingThreads",10);
        if (numberOfThreads <= 0){
            numberOfThreads = 10;
        }

        if (xplgNodes != null && xplgNodes.length > 0){
            if (xplgNodes.length > 1){
                Arrays.sort(xplgNodes,xplgNodeNameComparator);
            }

            OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();

            for (int i = 0 ; i < xplgNodes.length; i++){
                RemoteEnterpriseInstanceResolver resolver  = new RemoteEnterpriseInstanceResolver(rootInstance,xplgNodes[i],level);

                q.push(resolver);
            }

            numberOfThreads = Math.min(numberOfThreads, xplgNodes.length);
            if (numberOfThreads < 1){
                numberOfThreads = 1;
            }

            threadsUtilization = new ThreadsUtilization("default",numberOfThreads,q);

            threadsUtilization.setJobStatus(new JobStatus());

            threadsUtilization.setDescription("remote xpologs resolvers");

            return threadsUtilization;
        }

        return null;
    }

    public EnterpriseInstance getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Ignored while the runner is running, so a publish in progress keeps the instance it started
     * with.
     */
    public void setCurrentInstance(EnterpriseInstance currentInstance) {
        if (!isRunning()){
            this.currentInstance = currentInstance;
        }
    }

    /**
     * Returns the cached list only within cluster.patch.remoteInstancesExpiration ms (60000 by
     * default) of the last resolution, and null otherwise, including after a rebuild that skipped
     * remote info.
     */
    public List<EnterpriseInstance> getRemoteInstances() {
        long remoteInstancesExpiration = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.patch.remoteInstancesExpiration",60000L);

        if (remoteInstancesTimestamp > 0  && (System.currentTimeMillis() - remoteInstancesTimestamp ) < remoteInstancesExpiration) {
            return remoteInstances;
        }

        return null;
    }

    /**
     * Like setCurrentInstance, ignored while a publish is running.
     */
    public void setRemoteInstances(List<EnterpriseInstance> remoteInstances) {
        if (!isRunning()){
            this.remoteInstances = remoteInstances;
        }
    }

    /**
     * Request parameters for getCurrentEnterpriseInstance. Level 1 is exempt from the depth and
     * in-progress cut-offs. Interval fields hold -1 until filled from properties on first use.
     */
    public static class EnterpiseInstanceQuery{

        boolean includeClusterInfo = false;
        boolean includeRemoteInfo = false;

        long keepAliveIntervalUnknown = -1;
        long keepAliveIntervalStopped = -1;

        /**
         * Fixed when the query is constructed, so every keep-alive age in one request uses the
         * same reference time.
         */
        long now = System.currentTimeMillis();
        int level = 1;

        public boolean isIncludeClusterInfo() {
            return includeClusterInfo;
        }

        public void setIncludeClusterInfo(boolean includeClusterInfo) {
            this.includeClusterInfo = includeClusterInfo;
        }

        public boolean isIncludeRemoteInfo() {
            return includeRemoteInfo;
        }

        public void setIncludeRemoteInfo(boolean includeRemoteInfo) {
            this.includeRemoteInfo = includeRemoteInfo;
        }

        public long getKeepAliveIntervalUnknown() {
            return keepAliveIntervalUnknown;
        }

        public void setKeepAliveIntervalUnknown(long keepAliveIntervalUnknown) {
            this.keepAliveIntervalUnknown = keepAliveIntervalUnknown;
        }

        public long getKeepAliveIntervalStopped() {
            return keepAliveIntervalStopped;
        }

        public void setKeepAliveIntervalStopped(long keepAliveIntervalStopped) {
            this.keepAliveIntervalStopped = keepAliveIntervalStopped;
        }

        public long getNow() {
            return now;
        }

        public void setNow(long now) {
            this.now = now;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }

}
