/*
 * Runs a patch publish job from one shared instance. execute refuses demo mode, a run already in
 * progress, or nothing selected, then calls publish on a new thread, or on the caller's thread
 * when synchronic is set. publish pushes the patch to selected remote instances through two worker
 * pools, one of publishers and one of status updaters. It then sends the patch to selected cluster
 * nodes through a shared copy of the file or, outside a cluster, builds the local patch. cancel
 * stops the builder and clears the references that init sets, so init must supply them again
 * before the next execute.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.cluster.ClusterUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class PatchPublisherRunner{
	
	protected Logger log = Logger.getLogger(PatchPublisherRunner.class);
	/**
	 * Handed out by getInstance, so for callers that use it the running and cancel flags below act
	 * as one shared job state.
	 */
	private static PatchPublisherRunner current = new PatchPublisherRunner();
	String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	
	// parameters
	protected PatchBuilder patchBuilder;
	protected EnterpriseInstance currentInstance;

	// fields
	protected JobStatus status = new PublisherRunnerJobStatus();
	/**
	 * Set under lock in execute and cleared in publish's finally block and in reset; while true, a
	 * second execute is refused.
	 */
	protected boolean isRunning = false;
	/**
	 * Checked between steps and in the per-node loops so a cancel stops further nodes from being
	 * started; publish clears it again when it finishes.
	 */
	protected boolean isCancel = false;
	/**
	 * Epoch milliseconds at which the last publish ended, or -1 until one has ended.
	 */
	protected long finishedTimestamp = -1;
	protected Thread thread;
	protected Object lock = new Object();
	/**
	 * When true, execute runs publish on the calling thread and returns only after it completes.
	 */
	protected boolean synchronic = false;
	protected double cpuLimit = -1;
	
	protected ThreadsUtilization publishersThreadsUtilization = null;
	protected ThreadsUtilization updatersThreadsUtilization = null;
	
	/**
	 * Must be called before execute: execute and publish dereference currentInstance, and publish
	 * relies on patchBuilder.
	 */
	public void init(PatchBuilder patchBuilder, EnterpriseInstance currentInstance) {
		this.patchBuilder = patchBuilder;
		this.currentInstance = currentInstance;
	}

	public static PatchPublisherRunner getInstance(){
		return current;
	}
	
	/**
	 * Returns true once a job has been started (or, when synchronic, has run), and false when
	 * blocked by demo licensing, an active run, or when neither the current instance nor any
	 * instance below it is selected.
	 */
	public boolean execute(){
		if(ZalmerioLicenseManager.getInstance().isDemo()) {
			log.error("Cann't execute patch in demo mode");
			return false;
		}
		// This check without the lock only serves the log message; it is repeated under lock
		// because two callers can both pass it.
		if(isRunning){
			log.error("cannot run patch publisher because it is already running");
			return false;
		}
		synchronized(lock){
			if(isRunning)
				return false;
			if(!currentInstance.isSelected() && ! currentInstance.hasSelectedInstances())
				return false;
			
			// Setting the flag inside the lock makes the check and the set one atomic step, so
			// only one caller goes on to publish.
			isRunning = true;
			isCancel = false;
		}
		
		if(!isSynchronic()){
			thread = new Thread(){
				public void run(){
					publish();
				}
			};
			thread.start();
		}
		else
			publish();
		
		return true;
	}
	
	protected void publish(){
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
				"publish patch", "CONFIGURATION", "start publishing patch");
		
		// The local copies keep the references taken at the start, so the finally block can still
		// report status if cancel clears the fields during the run.
		final EnterpriseInstance currentInstance = this.currentInstance;
		final PatchBuilder patchBuilder = this.patchBuilder;
		status.reset();
		try{
			publishToRemoteNodes();
			
			// In a cluster this machine is patched as one of the cluster nodes, so the separate
			// local patch below is built only outside a cluster.
			if(Configuration.getInstance().isCluster()){
				publishToClusterNodes();
			}
			else{
				if(currentInstance.isSelected()){
					currentInstance.updatePublishingnfo(2, "Started publishing patch");
					try{
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
								"publish patch", "CONFIGURATION", "start publishing local patch");
					
						patchBuilder.createLocalPatch();
					}
					catch(Exception e){
						log.error("Failed to create local patch ", e);
					}
				}
			}
		}
		finally{
			// Runs even when publishing throws, so the runner is never left marked as running.
			finishedTimestamp = System.currentTimeMillis();
			isRunning = false;
			isCancel = false;
			
			// Completed unless a selected cluster instance reports a failed publish; e.g. selected
			// nodes A (failed) and B (completed) give partially completed. Remote instance results
			// are not consulted here.
			int status = EnterpriseInstancePublishingInfo.STATUS_COMPLETED;
			if(currentInstance.hasSelectedInstances(true, false)){
				List<EnterpriseInstance> clusterInstances = currentInstance.getClusterInstances();
				if(clusterInstances != null){
					for(int i=0; i<clusterInstances.size(); i++){
						EnterpriseInstance clusterInstance = clusterInstances.get(i);
						if(clusterInstance.isSelected()){
							EnterpriseInstancePublishingInfo publishingInfo = clusterInstance.getPublishingInfo();
							if(publishingInfo != null && publishingInfo.getStatus() == EnterpriseInstancePublishingInfo.STATUS_FAILED){
								status = EnterpriseInstancePublishingInfo.STATUS_PARTIALLY_COMPLETED;
								break;
							}
									
						}
					}
				}
			}
			
			currentInstance.updatePublishingnfo(status, null);
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
					"publish patch", "CONFIGURATION", "finish publishing patch");
		}
	}

	/**
	 * Copies the patch to a path under the root that all cluster nodes can reach, asks each
	 * selected other node to apply it, applies it to this machine last, then stores the lowest
	 * version and build in the cluster on the current instance.
	 */
	private void publishToClusterNodes() {
		if(isCancel)
			return;
		
		int numberOfClusterNodes = 0;
		List<EnterpriseInstance> clusterInstances = currentInstance.getClusterInstances();
		if(clusterInstances == null || clusterInstances.size() == 0)
			return;
		
		for(int j=0; j<clusterInstances.size(); j++){
			EnterpriseInstance instance = clusterInstances.get(j);
			
			if(instance.isSelected())
				numberOfClusterNodes++;
		}
		
		if(numberOfClusterNodes == 0)
			return;

		try{
			// copy the patch file to a shared location for the cluster nodes
			File patchFile = this.patchBuilder.getPatchFile();
			// The millisecond timestamp in the name keeps successive publishes from overwriting
			// each other; the relative form is what each node is given.
			String relativePath = "temp/patches/cluster/patch_"+System.currentTimeMillis()+".zip";
			File f = new File(Configuration.ZALMERIO_ROOT_PATH+relativePath);
			
			// If the directory cannot be created the method returns quietly, before any publishing
			// info is created for the nodes.
			if(!f.getParentFile().exists() && !f.getParentFile().mkdirs()){
				return;
			}
					
			FileUtil.copy(patchFile, f, true);
			
			String machineNameUid = Configuration.getMachineNameUid();
			
			// Publishing info is created for every selected node before any patch is sent, so each
			// has a status entry even if a cancel cuts the next loop short.
			for(int j=0; !isCancel && j<clusterInstances.size(); j++){
				EnterpriseInstance instance = clusterInstances.get(j);
				if( instance.isSelected()){
					instance.createPublishingInfo(true);
				}
			}
			
			EnterpriseInstance currentClusterInstance = null;
			for(int j=0; !isCancel && j<clusterInstances.size(); j++){
				EnterpriseInstance instance = clusterInstances.get(j);
				String xplgClusterNodeId = instance.getId();
				
				if(!instance.isSelected())
					continue;
				
				// The node whose id matches this machine's uid is deferred, so this machine is
				// patched only after the requests to the other nodes have been issued.
				if(!xplgClusterNodeId.equals(machineNameUid)){
					this.patchBuilder.createClusterPatch(instance, relativePath, true);
				}
				else{
					currentClusterInstance = instance; // handle it later
				}
				
			}
			
			// This machine is skipped when the builder is manual; otherwise a fresh builder on the
			// same file is used, writing into the temp directory only outside a war deployment and
			// only when that directory exists.
			if(!isCancel && currentClusterInstance != null && currentClusterInstance.isSelected() && !this.patchBuilder.isManual() ){
				currentClusterInstance.updatePublishingnfo(2, "Started publishing patch");
				PatchBuilder patchBuilder = new PatchBuilder(patchFile);
				
				File targetDir = new File("temp");
				if(!Configuration.isWar() && targetDir.getAbsoluteFile().exists())
					patchBuilder.setPatchTargetDir(targetDir.getAbsolutePath());
				patchBuilder.createPatch();
			}
			
			// change VERSION and BUILD of cluster node
			double clusterVersion = -1;
			int clusterBuild = -1;
			
			for(int j=0; !isCancel && j<clusterInstances.size(); j++){
				EnterpriseInstance instance = clusterInstances.get(j);
				if(clusterVersion == -1){
					try{
						clusterVersion = Double.parseDouble(instance.getVersion()); 
					}
					catch(Exception e){}
				}
				else{
					try{
						double tmp = Double.parseDouble(instance.getVersion()); 
						if(tmp < clusterVersion)
							clusterVersion = tmp;
					}
					catch(Exception e){}
				}

				if(clusterBuild == -1){
					clusterBuild = instance.getBuild();
				}
				else if (instance.getBuild() < clusterBuild){
					clusterBuild = instance.getBuild();
				}
								
			}
			if(clusterVersion != -1)
				currentInstance.setVersion(String.valueOf(clusterVersion));
			if(clusterBuild != -1)
				currentInstance.setBuild(clusterBuild);
				
			
		}
		catch (Exception e) {
			// An InterruptedException is swallowed without logging; any other failure is logged
			// and ends cluster publishing without being rethrown.
			if(!(e instanceof InterruptedException))
				log.error("An error occured during publish to cluster nodes",e);
		}
			
	}

	/**
	 * Sends the patch to each remote instance that is selected or has a selected instance below
	 * it, with a pool of publishers and a pool of status updaters running at the same time.
	 */
	private void publishToRemoteNodes() {
		if(isCancel)
			return;
		
		int numberOfRemoteNodes = 0;
		List<EnterpriseInstance> remoteInstances = currentInstance.getRemoteInstances();
		if(remoteInstances == null || remoteInstances.size() == 0)
			return;
		
		for(int j=0; j<remoteInstances.size(); j++){
			EnterpriseInstance instance = remoteInstances.get(j);
			
			if(instance.isSelected() || instance.hasSelectedInstances())
				numberOfRemoteNodes++;
		}
		
		if(numberOfRemoteNodes == 0)
			return;

		try{
			File patchFile = this.patchBuilder.getPatchFile();
					
			for(int j=0; !isCancel && j<remoteInstances.size(); j++){
				EnterpriseInstance instance = remoteInstances.get(j);
				if(instance.isSelected() || instance.hasSelectedInstances()){
					instance.createPublishingInfo(true);
				}
			}
			
			publishersThreadsUtilization = createPublishersThreadsUtilization(remoteInstances, patchFile);
			updatersThreadsUtilization = createUpdatersThreadsUtilization(remoteInstances);
			// Both pools are submitted before either is awaited, so the status updaters run while
			// the publishers work; if either pool could not be built, neither one runs.
			if(publishersThreadsUtilization != null && updatersThreadsUtilization != null){
				publishersThreadsUtilization.submit();
				updatersThreadsUtilization.submit();
				publishersThreadsUtilization.waitForCompletion();
				updatersThreadsUtilization.waitForCompletion();
				
				publishersThreadsUtilization = null;
				updatersThreadsUtilization = null;
			}
			
		}
		catch (Exception e) {
			if(!(e instanceof InterruptedException))
				log.error("An error occured during publish to remote nodes",e);
		}
	}

	/**
	 * The thread count comes from the builder, becomes 10 when not positive, is capped at the
	 * number of remote instances and is at least 1; e.g. 0 configured with 3 remote instances
	 * gives min(10,3)=3. Returns null for a null or empty list.
	 */
	protected ThreadsUtilization createPublishersThreadsUtilization(List<EnterpriseInstance> remoteInstances, File patchFile){
		
		int numberOfThreads = patchBuilder.getNumberOfRemotePublishingThreads();
		if(numberOfThreads <= 0)
			numberOfThreads = 10; // by default
		
		if(remoteInstances != null && remoteInstances.size()>0){
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			for(int i=0; i<remoteInstances.size(); i++){
				EnterpriseInstance remoteInstance = remoteInstances.get(i);
				// Queues one publisher for each remote instance that passes this selection test.
				if(remoteInstance.isSelected() || remoteInstance.hasSelectedInstances(false, true)){
					RemoteEnterpriseInstancePublisher publisher = new RemoteEnterpriseInstancePublisher(patchBuilder, patchFile, remoteInstance);
					q.push(publisher);
				}
			}
			
			// find out the threads number
			numberOfThreads =Math.min(numberOfThreads, remoteInstances.size());
			if(numberOfThreads < 1)
				numberOfThreads = 1;

			ThreadsUtilization threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
			threadsUtilization.setJobStatus(new JobStatus());
			threadsUtilization.setDescription("remote xpologs updaters");
			
			return threadsUtilization;
		}
		return null;
	}

	/**
	 * Takes the larger of the builder's count and the
	 * cluster.patch.numberOfRemoteStatusUpdatingThreads property (20 if absent), then applies the
	 * same cap; e.g. a builder count of 5 with no property and 30 instances gives max(5,20)=20,
	 * then min(20,30)=20.
	 */
	protected ThreadsUtilization createUpdatersThreadsUtilization(List<EnterpriseInstance> remoteInstances){
		
		int numberOfThreads = Math.max(patchBuilder.getNumberOfRemotePublishingThreads(), 
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.patch.numberOfRemoteStatusUpdatingThreads", 20));
		if(numberOfThreads <= 0)
			numberOfThreads = 10; // by default
		
		if(remoteInstances != null && remoteInstances.size()>0){
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			for(int i=0; i<remoteInstances.size(); i++){
				EnterpriseInstance remoteInstance = remoteInstances.get(i);
				if(remoteInstance.isSelected() || remoteInstance.hasSelectedInstances(false, true)){
					// Each updater gets one level less than its instance's level.
					RemoteEnterpriseInstanceStatusUpdater updater = new RemoteEnterpriseInstanceStatusUpdater(remoteInstance, remoteInstance.getLevel()-1);
					q.push(updater);
				}
			}
			
			// find out the threads number
			numberOfThreads =Math.min(numberOfThreads, remoteInstances.size());
			if(numberOfThreads < 1)
				numberOfThreads = 1;

			ThreadsUtilization threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
			threadsUtilization.setJobStatus(new JobStatus());
			threadsUtilization.setDescription("remote xpologs updaters");
			
			return threadsUtilization;
		}
		return null;
	}

	

	/**
	 * Returns "No system info" when the node's dumped properties are absent or have no build key;
	 * otherwise returns "build: " followed by the zalmerioVersion and zalmerioBuild values joined
	 * by a dot, with an empty string for either one that is missing.
	 */
	protected String getXplgClusterNodeInfo(String clusterNodeId){
		Properties prop  = ClusterUtil.getInstancePropertiesFromDump(clusterNodeId);
		if(prop == null || !prop.containsKey("build"))
			return "No system info";
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("build: ");
		buffer.append(prop.getProperty("zalmerioVersion","")).append(".").append(prop.getProperty("zalmerioBuild",""));
		return buffer.toString();
	}
	
	/**
	 * Holds the lock so it cannot interleave with the check and set in execute; after it runs,
	 * init is needed again before another run.
	 */
	protected void reset(){
		synchronized (lock){
			isRunning = false;
			patchBuilder = null;
			currentInstance = null;
			thread = null;
		}
	}
	
	/**
	 * isCancel is set first so the publish loops stop starting new nodes, then the builder is told
	 * to stop; reset re-enters the lock this method already holds. The publish thread is neither
	 * interrupted nor joined.
	 */
	public void cancel(){
		synchronized (lock){
			isCancel = true;
			
			// notify builder
			if(patchBuilder != null)
				patchBuilder.stopPublishing();
			
			reset();
		}
					
	}

	
	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public long getFinishedTimestamp() {
		return finishedTimestamp;
	}

	public void setFinishedTimestamp(long finishedTimestamp) {
		this.finishedTimestamp = finishedTimestamp;
	}

	public PatchBuilder getPatchBuilder() {
		return patchBuilder;
	}

	public void setPatchBuilder(PatchBuilder patchBuilder) {
		this.patchBuilder = patchBuilder;
	}

	public EnterpriseInstance getCurrentInstance() {
		return currentInstance;
	}

	public void setCurrentInstance(EnterpriseInstance currentInstance) {
		this.currentInstance = currentInstance;
	}

	
	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic) {
		this.synchronic = synchronic;
	}

	public boolean isRunning() {
		return isRunning;
	}

	//	writting current status and messages
	class PublisherRunnerJobStatus extends JobStatus{

		private static final long serialVersionUID = 2662177703987351231L;

		/**
		 * While a job is running and not cancelled, appends the builder's own status to the base
		 * status, e.g. "A" and "B" become "A - B"; otherwise, or when the base status is null, the
		 * base status is returned as it is.
		 */
		@Override
		public String getCurrentStatus(){
			String result = super.getCurrentStatus();
			if(result == null || !PatchPublisherRunner.this.isRunning || PatchPublisherRunner.this.isCancel)
				return result;
			
			String  indexInfo = PatchPublisherRunner.this.patchBuilder.getJobStatus().getCurrentStatus();
			if(indexInfo != null)
				result = result+" - "+indexInfo;
			return result;
		}
		
	};


	public JobStatus getStatus() {
		return status;
	}
}
