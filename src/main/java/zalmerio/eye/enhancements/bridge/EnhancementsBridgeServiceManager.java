/*
 * Builds and holds, as a lazily created singleton, the set of bridge services. Computation
 * services are read from JSON configs under conf/ext/bridge/services/computations, then a
 * data-stream bridge and an analytics bridge are added, all kept in one key-to-service map. While
 * init runs, its progress is published through a static JobStatus registered as a system process
 * and removed at the end. Updates given to dataServicesUpdate are broadcast to every registered
 * service, and maintenance updates can be delayed and flagged. A full update discards the
 * singleton so the next getInstance rebuilds everything, while a quick update only broadcasts a
 * maintenance update.
 */
package zalmerio.eye.enhancements.bridge;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridge;
import zalmerio.eye.enhancements.bridge.analytics.impl.DefaultAnalyticsBridge;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.common.MaintenanceBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.computations.AbstractComputationEnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.computations.ComputationBridgeService;
import zalmerio.eye.enhancements.bridge.computations.config.ComputationEnhancementsBridgeServiceConfig;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridge;
import zalmerio.eye.enhancements.bridge.datastream.impl.AnalyticsDataStreamBridge;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.StringUtil;

public class EnhancementsBridgeServiceManager implements ZalmeRioSystemProcess{
	
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * The singleton, assigned only after init() returns, including when init logged a failure, so
	 * loaded() never sees a half-built manager.
	 */
	private static EnhancementsBridgeServiceManager current = null;		
	/**
	 * True while getInstance is building a manager; checkForLoading and the background loader read
	 * it to avoid starting a second build.
	 */
	protected static boolean onInit = false;
	/**
	 * Progress of the running init, held statically so getInitStatus and stop can reach it; null
	 * outside init.
	 */
	protected static JobStatus initStatus = null;
	protected File SERVICES_CONF_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/bridge");
	
	protected DataStreamBridge dataStreamBridge = null;
	protected AnalyticsBridge analyticsBridge = null;
	/**
	 * Maps each key to a service: computation services under their own keys, plus "datastream" and
	 * "analytics". On a duplicate key the later registration wins, so a user computation service
	 * replaces a system one with the same key, and the two fixed keys override any computation
	 * service using them.
	 */
	protected Map<String, EnhancementsBridgeService> bridgeServices = new HashMap<String, EnhancementsBridgeService>();
	/**
	 * Set while a locked maintenance update runs; other updates then lock on their own update
	 * object.
	 */
	protected boolean inMaintenance = false;
	protected Object updateLock = new Object();
	
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	private EnhancementsBridgeServiceManager(){
	}
	
	protected void init(){
		
		try {
			
			initStatus = new JobStatus();
			initStatus.setCurrentStatus("Init bridge services");
			// Max percent steps 20, 60 and 100 bound the progress of the computation, data-stream
			// and analytics phases.
			initStatus.setMaxPercent(20);
			addProcessInfo(initStatus, "Init bridge services");
			initComputationsServices();
			initStatus.setMaxPercent(60);
			
			AnalyticsDataStreamBridge dataStreamBridgeImpl = new AnalyticsDataStreamBridge();
			// Each bridge reports into the shared status only during its own init; the reference
			// is cleared afterwards.
			dataStreamBridgeImpl.setInitStatus(initStatus);
			dataStreamBridgeImpl.init();
			dataStreamBridgeImpl.setInitStatus(null);
			dataStreamBridge = dataStreamBridgeImpl;
			bridgeServices.put("datastream", dataStreamBridgeImpl);
			initStatus.setMaxPercent(100);
			
			DefaultAnalyticsBridge analyticsBridgeImpl = new DefaultAnalyticsBridge();
			analyticsBridgeImpl.setInitStatus(initStatus);
			analyticsBridgeImpl.init();
			analyticsBridgeImpl.setInitStatus(null);
			analyticsBridge = analyticsBridgeImpl;
			bridgeServices.put("analytics", analyticsBridgeImpl);
			initStatus.setFinish(true);
			
		} catch (Throwable e) {
			log.error("Failed to init " + EnhancementsBridgeServiceManager.class.getSimpleName(), e);
		}finally {
			
			// Runs on success and failure alike, so neither the process list nor getInitStatus
			// keeps a finished init.
			initStatus = null;
			removeProcessInfo();
			
		}
		
	}
	
	protected void initComputationsServices(){
		// System services load before user ones, so a user file can replace a system service with
		// the same key.
		File computationsDir = new File(SERVICES_CONF_DIR, "services/computations");
		//1. load system
		initComputationsServices(new File(computationsDir, "system"));
		//2. load user
		initComputationsServices(new File(computationsDir, "user"));
	}
	
	protected void initComputationsServices(File dir){
		// A missing directory is skipped silently.
		if(!dir.exists()) return;
		
		// Load direct json files
		File[] files = dir.listFiles(
				(dir1, name) -> name.endsWith(".json")
		);
		
		if(files != null){
			for(File file:files){
				initComputationsService(file);
			}
		}
		
		// Load from sub-directory files with name = service.json
		files = dir.listFiles(File::isDirectory);
		if(files != null) {
			for(File file:files) {
				File f = new File(file, "service.json");
				if(f.exists()) {
					initComputationsService(f);
				}
			}
		}
	}
	
	protected void initComputationsService(File jsonFile){
		try {
			ObjectMapper mapper = new ObjectMapper();
			ComputationEnhancementsBridgeServiceConfig serviceConfig = mapper.readValue(jsonFile, ComputationEnhancementsBridgeServiceConfig.class);
			if(serviceConfig != null){
				// A blank key is rejected before the service is created; the exception is caught
				// below and only logged.
				if(StringUtil.isEmpty(serviceConfig.getKey())) throw new EnhancementsBridgeServiceException("Missing service key");
				AbstractComputationEnhancementsBridgeService service = serviceConfig.createService();
				if(service == null){
					throw new EnhancementsBridgeServiceException("Unable to create ComputationEnhancementsBridgeService");
				}
				service.setServiceConfigFile(jsonFile);
				// The service is registered under its own getServiceKey(), and only when init()
				// reports success.
				if(service.init()){
					bridgeServices.put(service.getServiceKey(), service);
				}
			}
		} catch (Exception e) {
			// A bad file is logged and skipped; other files still load.
			log.error("Failed to load ComputationEnhancementsBridgeServiceConfig for file " + jsonFile, e);
		}
	}

	
	public static boolean loaded(){
		return current != null;
	}
	
	public static JobStatus getInitStatus(){
		// Gives progress only while loading; null once loaded or when no init is running.
		return !loaded() ? initStatus : null;
	}
	
	public static boolean checkForLoading(boolean startIfNotInit){
		// Returns true only when loaded; every other path returns false, even one that starts a
		// load.
		if(loaded()) return true;
		
		if(onInit) return false;
		
		// Loading is left to startup when bridge.loadOnInit is true and either the node is not a
		// cluster or uiOnly is false. For example, loadOnInit=true on a cluster with uiOnly at its
		// default true falls through and may start a background load.
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.loadOnInit", false)
				&& (!Configuration.getInstance().isCluster() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.loadOnInit.uiOnly", true)))
		{
			return false;
		}
		
		if(startIfNotInit && Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("bridge.checkForLoading.start", true))
		{
		
			// The load runs on the shared pool, and callers keep getting false until it completes.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				
				@Override
				public void run() {
					if(!onInit){
						getInstance();
					}
				}
			});
		
		}
		return false;
	}
	
	public static EnhancementsBridgeServiceManager getInstance(){
		// Double-checked creation under the class lock; onInit is reset in finally, so a thrown
		// error does not block later attempts.
		if(current == null){
			synchronized (EnhancementsBridgeServiceManager.class) {
				if(current == null){
					onInit = true;
					try{
						EnhancementsBridgeServiceManager tmp = new EnhancementsBridgeServiceManager();
						tmp.init();
						current = tmp;	
					}finally{
						onInit = false;
					}
				}
			}
		}
		
		return current;
	}
	
	public static void checkForFullUpdated(boolean runInBackground){
		// Does nothing until a manager exists.
		if(current == null) return;

		//No updates on recycle computations
		if(Configuration.getInstance().isRecycleTaskEnabled() && !Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("bridge.maintenance.forceUpdate", false)){
			return;
		}
		
		// Full update takes precedence; quick update is considered only when full update is off.
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.maintenance.fullUpdate.notRecycle", false)){
			if(runInBackground){
				Configuration.generalCacheThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						doFullUpdate();
					}
				});
			}
			else{
				doFullUpdate();
			}
			
		}	
		else if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.maintenance.quickUpdate.notRecycle", false)){
			if(runInBackground){
				Configuration.generalCacheThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						doQuickUpdate();
					}
				});
			}
			else{
				doQuickUpdate();
			}
		}
	}
	
	private static void doFullUpdate(){
		
		if(current != null){
			synchronized (EnhancementsBridgeServiceManager.class) {
				if(current != null){
					// Dropping the singleton makes getInstance build and init a fresh manager;
					// until then loaded() reports false.
					current = null;
				}
			}
		}
		
		getInstance();
	}
	
	private static void doQuickUpdate(){
		if(current != null){
			// A quick update keeps the existing services and only broadcasts a maintenance update.
			MaintenanceBridgeServiceUpdate maintenanceUpdate = new MaintenanceBridgeServiceUpdate();
			getInstance().dataServicesUpdate(maintenanceUpdate);
		}	
	}
	
	public DataStreamBridge getDataStreamBridge() {
		return dataStreamBridge;
	}
	
	public void setDataStreamBridge(DataStreamBridge dataStreamBridge) {
		this.dataStreamBridge = dataStreamBridge;
	}
	
	public AnalyticsBridge getAnalyticsBridge() {
		return analyticsBridge;
	}
	
	public void setAnalyticsBridge(AnalyticsBridge analyticsBridge) {
		this.analyticsBridge = analyticsBridge;
	}

	public void dataServicesUpdate(EnhancementsBridgeServiceUpdate updateInfo) {
		
		if(bridgeServices == null) return;
		// With bridge.maintenance.lock set, a maintenance update sets inMaintenance, waits
		// bridge.maintenance.lock.sleep ms (default 3000), then broadcasts; errors are logged and
		// the flag is cleared in finally.
		if(updateInfo instanceof MaintenanceBridgeServiceUpdate 
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.maintenance.lock", false)){
			
			synchronized (updateInfo) {
				try{
					inMaintenance = true;
					
					Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.maintenance.lock.sleep", 3000));
					
					dataBridgeServicesUpdate(updateInfo);
					
				}catch(Exception e){
					log.error("Failed to run bridge services maintenance", e);
				}finally{
					inMaintenance = false;
				}
			}
		}else if(inMaintenance){
			synchronized (updateInfo) {
				dataBridgeServicesUpdate(updateInfo);
			}
		}else{
			dataBridgeServicesUpdate(updateInfo);
		}
		
	}
		
	protected void dataBridgeServicesUpdate(EnhancementsBridgeServiceUpdate updateInfo){
		// Every registered service gets the same update object; an exception from one is not
		// caught here, so later services are not called.
		for(EnhancementsBridgeService service:bridgeServices.values()){
			service.dataUpdate(updateInfo);
		}
	}
	
	public void addProcessInfo(JobStatus status, String desc){
		// Registers under a fresh id from the system manager with the system user context, so init
		// shows up as a running process.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("Services", id, 
				"Services", desc, this, SystemUserConext.getSystemUserContext(), status, null, null, null, null, null);
		
		if(processInfo != null){
			updateProcessInfo(processInfo);
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	/**
	 * Empty hook called before registration, where subclasses can fill in extra process details.
	 */
	protected void updateProcessInfo(ZalmeRioSystemProcessInfo info){
		
	}
	
	public void removeProcessInfo(){
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	@Override
	public void stop() {
		// Reads the static field once, so a concurrent clear by init cannot null it between check
		// and use; marking it failed is the only effect.
		JobStatus initStatus = EnhancementsBridgeServiceManager.initStatus;
		if(initStatus != null){
			initStatus.setFailed(true);
		}
	}
	
	public EnhancementsBridgeService getBridgeService(String key){
		return bridgeServices.get(key);
	}
	
	public ComputationBridgeService getComputationBridgeService(String key){
		// A null key, an unknown key or a service that is not a ComputationBridgeService all give
		// null.
		if(key == null) return null;
		EnhancementsBridgeService bridgeService = getBridgeService(key);
		if(bridgeService != null && bridgeService instanceof ComputationBridgeService){
			return (ComputationBridgeService)bridgeService;
		}
		return null;
	}
	
	public void checkForChanged(){
		// Enabled by default; setting the property to false skips all checks.
		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.checkForChanged.enabled", true)) return;
		
		if(MapUtils.isNotEmpty(bridgeServices)){	
			for(Map.Entry<String, EnhancementsBridgeService> entry : bridgeServices.entrySet()){
				String key = entry.getKey();
				EnhancementsBridgeService service = entry.getValue();
				try {
					// Each service is checked in its own try, so one failure is logged and the
					// rest still run.
					service.checkForChanged();
				}catch (Exception e) { 
					log.error("Could not checkForChanged for service with key = " + key, e);
				}
			}			
		}
	}
	
}
