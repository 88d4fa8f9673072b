/*
 * Holds the process-wide logic configuration in a singleton that is built when the class loads.
 * Construction parses the XML file and, if the site reports a valid transaction component, reads
 * the name, check-rate and CPU-limit attributes. It then builds the sub-configurations in a fixed
 * order: control manager, atomic configuration, brain configuration (loaded from the atomic
 * manager), UI preferences, data services and XpoLogicConf. It also records the modification time
 * of a marker file, so that checkForAccountChange can later run stop, reset, reload and start as
 * one cycle when that time moves.
 */
package zalmerio.logic;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.config.XpoLogicConf;
import zalmerio.logic.data.DataServices;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.exe.ExecutionManager;
import zalmerio.logic.exe.OnlineExeMgr;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.util.LogicMediaManager;

 public    class  ConfigMgr {
	
	/**
	 * Marker file whose last-modified time signals changed account settings;
	 * getLastDbSettingUpdateTime reports 0 when it does not exist.
	 */
	public static final String TX_EXPO_ACCOUNTS_CHANGED_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/logic/changeDbSettings.txt";
	/**
	 * Eagerly created; its constructor runs init, so the whole configuration is loaded the first
	 * time the class is used.
	 */
	private static ConfigMgr current = new ConfigMgr();
	
	public static final String NAME_ATT = "name";
	public static final String UPDATE_RATE_ATT = "checkConfiguration";
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	public static final String ONLINE_ACTIVE_ATT = "online";

	
	
	
	protected Logger log = Logger.getLogger(getClass());

	
	
	protected String confFile;

	


	protected AtomicConfigurationManager atomicConfigManager;
	protected BrainConfigurationBuilder brainConfigBuilder;
	protected AtomicConfigurationBuilder atomicConfigBuilder;
	
	protected    CtrlMgr ctrlMgr;

	protected String logicName = "XpoLogic";
	/**
	 * Marker-file time seen at the last init or reload; checkForAccountChange compares against it,
	 * and 0 means the file was absent then.
	 */
	protected long lastAccountUpdate = 0;
	

	
	/**
	 * Stays null until init reaches initXpoLogicConf, so getXpoLogicConf returns null before that.
	 */
	protected XpoLogicConf xpoconf = null;

	/**
	 * Check interval in milliseconds; 0 when the attribute is absent.
	 */
	protected long updateRate = 0;
	/**
	 * Stays -1 unless init reads a value.
	 */
	protected double cpuLimit = -1;


	
	
	public ConfigMgr() {
		super();
		// Any Throwable from init is logged and swallowed, so the singleton still exists, possibly
		// with only some fields set.
		try {
			confFile = Configuration.ZALMERIO_ROOT_PATH
					+ "conf/logic/logicConf.xml";
			
			init();
		}
		catch(Throwable e){
			log.error("Faild to init ctrl mgr",e);
		}
	}
	
	public boolean isMoreTransactionsAllowed(){
		return true;
	}

	
	
	
	public synchronized static ConfigMgr getInstance() {
		return current;
	}
	
	
	/**
	 * Builds a new XpoLogicConf from its file whenever the current one reports an update;
	 * synchronized so concurrent callers do not rebuild it at the same time.
	 */
	public synchronized XpoLogicConf getXpoLogicConf(){
		if(xpoconf == null){
			return null;
		}
		if(xpoconf.checkForUpdate() == true){
			initXpoLogicConf();
		}
		return xpoconf;
	}



	




	

	/**
	 * Each early return leaves every field at its default and builds no sub-configuration. Order
	 * matters: brain configuration loads from atomicConfigManager, so the atomic step must run
	 * first, and initDataServices tests the brain builder's type, so it must follow
	 * initBrainConfiguration.
	 */
	public void init() {
		boolean transactionExpoValidAndComponentExists = (SiteManagment.getInstance()).getZalmerioManagment().isTransactionExpoValidAndComponentExists();
		if(transactionExpoValidAndComponentExists == false){
			return;
		}
		if (confFile == null) {
			return;
		}
		
		
		Element elem  = getLogicConfiguration();
		if(elem == null ){
			return;
		}
		
		
		
		
		String name = elem.getAttribute(NAME_ATT);
		if(name != null && name.trim().length() > 0){
				logicName = name;
			
		}
		String updateRateStr = elem.getAttribute(UPDATE_RATE_ATT);
		if(updateRateStr != null && updateRateStr.trim().length() > 0){
				// The attribute is in seconds, so "30" becomes 30000 ms; a non-numeric value
				// throws NumberFormatException out of init.
				updateRate = Long.parseLong(updateRateStr) * 1000;
			
		}
		else{
			this.updateRate = 0;
		}
		
		// -1 is passed as the default value for this attribute.
		cpuLimit = XMLUtil.getAttribute(elem, CPU_LIMIT_ATT,-1);

		
		
		
		initCtrlMgr(elem);
		

		initAtomicConfiguration(elem);

		initBrainConfiguration(elem)	;			
		initUIPrefrencesConfiguration(elem);
		initDataServices();
		initXpoLogicConf();
		// Records the current marker time, so that a later checkForAccountChange reacts only to
		// later changes.
		updateLastAccountChange();
		
	}
	
	
	/**
	 * A fresh XpoLogicConf is assigned before parsing, so a missing or unreadable file leaves an
	 * unconfigured object rather than null, and the failure is only logged.
	 */
	public void initXpoLogicConf(){
		
		
		xpoconf = new XpoLogicConf();
		
		try{
			Document doc = XMLUtil.parseXML(XpoLogicConf.xpoconfFile);
			Element elem = doc.getDocumentElement();
			xpoconf.setConfiguration(elem);
		}
		catch(Exception e){
			log.error("Can not find xpologic.xml configuration file under logic dir, online will not start on startup");
		}
		
	
	}
	
	
	/**
	 * Stops the online executor only if it is running, then shuts down the execution manager and
	 * clears cached media.
	 */
	public void stop(){
		if(OnlineExeMgr.getInstace().isRunnning()){
			OnlineExeMgr.getInstace().stop();
		}
		ExecutionManager.getInstance().shutdown();

		LogicMediaManager.getInstance().clearAllMedias();
		
		
	}
	
	
	/**
	 * Starts online execution only when XpoLogicConf marks it active and this node is master;
	 * getXpoLogicConf may refresh the configuration first.
	 */
	public void start(){
		if(getXpoLogicConf().isOnlineActive() &&  Configuration.getInstance().isMaster()){
			OnlineExeMgr.getInstace().init();
			OnlineExeMgr.getInstace().start();

		}
		
		
	}
	
	/**
	 * Clears state in the builders and the control manager where they were created, then resets
	 * the shared brain configuration repository.
	 */
	public  void reset(){
		if(brainConfigBuilder != null){
			brainConfigBuilder.reset();
		}
		
		if(atomicConfigManager != null){
			 atomicConfigBuilder.reset();
		}
		
		if(ctrlMgr != null){
			ctrlMgr.reset();
		}

		BrainConfigurationRepository.getRepository().reset();
	
	}

	
	/**
	 * Rebuilds what reset cleared. Control manager and data services are reinitialised first, then
	 * repository accounts are reset. The atomic builder reloads before the brain builder loads
	 * from the atomic manager. Brain data and UI preferences are reset last, and the marker time
	 * is recorded again.
	 */
	public  void reload(){
			
		if(ctrlMgr != null){
			ctrlMgr.initMgr();
			DataServicesConfiguration.getInstance().reload();
			DataServices.getInstance().restart();
		}
		
		BrainConfigurationRepository.getRepository().resetAccounts(); // reset all accounts;
		
		if(atomicConfigManager != null){
			atomicConfigBuilder.reload();
			brainConfigBuilder.loadConfiguration(atomicConfigManager);
			}
		
		if(brainConfigBuilder != null){
		  
			BrainDataRepository.reset();
									
	   }
		UIPreferences.getInstance().reset();
		 
	
		
		updateLastAccountChange();
		
	

	}
	
	public String getConfFile() {
		return confFile;
	}


	public void setConfFile(String confFile) {
		this.confFile = confFile;
	}


	public String getLogicName() {
		return logicName;
	}


	public long getUpdateInterval() {
		return updateRate;
	}
	
	public void setUpdateInterval(long time) {
		this.updateRate = time;
	}


	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}


	/**
	 * Parses confFile on every call and returns its root element; both init here and
	 * LogicManager.init use it.
	 */
	public Element getLogicConfiguration(){
		Document doc = XMLUtil.parseXML(confFile);
		return doc.getDocumentElement();
	}

	

	
	
	public void initAtomicConfiguration(Element e){
		Element elem = XMLUtil.getFirstElementByTagName(e,"AtomicConfiguration");
		if(elem != null){
			if(log.isInfoEnabled()){
				log.info("start init Atomic Configuration");
			}
			// The builder's concrete type comes from the element's class attribute and is created
			// through ClassResourceManager.
			atomicConfigBuilder = (AtomicConfigurationBuilder)ClassResourceManager.createObject(elem.getAttribute("class"));
			atomicConfigBuilder.setConfiguration(elem);
			atomicConfigManager = atomicConfigBuilder.getAtomicConfiguration();
			if(log.isInfoEnabled()){
				log.info("finish init Atomic Configuration");
			}
		}		
	}
	
	public void initBrainConfiguration( Element e){
		Element elem = XMLUtil.getFirstElementByTagName(e,"BrainConfiguration");
		if(elem != null){
			if(log.isInfoEnabled()){
				log.info("start init Brain Configuration");
			}
			
			
			brainConfigBuilder = (BrainConfigurationBuilder)ClassResourceManager.createObject(elem.getAttribute("class"));
			brainConfigBuilder.setConfiguration(elem);
			// atomicConfigManager is null here when the configuration had no AtomicConfiguration
			// element.
			brainConfigBuilder.loadConfiguration(atomicConfigManager);
			
			if(log.isInfoEnabled()){
				log.info("finish init Brain Configuration");
			}
		}		
	}

	
	
	public void initUIPrefrencesConfiguration( Element e){
		Element elem = XMLUtil.getFirstElementByTagName(e,"UIPrefrencesConfiguration");
		if(elem != null){
			if(log.isInfoEnabled()){
				log.info("start UIprferences Configuration");
			}
			
			
			UIPreferences prefs = UIPreferences.getInstance();
			prefs.setConfiguration(elem);
			prefs.loadConfiguration();
			
			if(log.isInfoEnabled()){
				log.info("finish init Brain Configuration");
			}
		}		
	}

	 /**
	  * Configures the shared CtrlMgr singleton; without a CtrlMgrConfiguration element ctrlMgr
	  * stays null, and reset and reload then skip it.
	  */
	 public void initCtrlMgr( Element elem ){
		 Element e = XMLUtil.getFirstElementByTagName(elem, "CtrlMgrConfiguration");
	 
		 
		 if(e != null ){
			 
				if(log.isInfoEnabled()){
					log.info("start init Ctrl Mgr");
				}
				

			 	ctrlMgr = CtrlMgr.getInstance();
			 	ctrlMgr.setConfiguration(e);
			 	ctrlMgr.initMgr();
				
				if(log.isInfoEnabled()){
					log.info("finish init CtrlMgr");
				}
				
		 }
		 
	 }
	 
	 
	 
	 /**
	  * Does nothing when the brain builder is the XML-based one; otherwise it loads the
	  * data-services configuration and starts the engine only on the master node.
	  */
	 public void  initDataServices(){
		 
		 // this is not relveant for xml configuration
		 if(brainConfigBuilder instanceof XMLBrainConfigurationBuilder){
			 return;
		 }
		 
		// init data services configuration as well 
		DataServicesConfiguration srv = DataServicesConfiguration.getInstance();
		srv.loadConfiguration();
		DataServices ds = DataServices.getInstance();
		if (Configuration.getInstance().isMaster()){
			ds.startEngine();
		}
	 }
		

	public AtomicConfigurationManager getAtomicConfigManager() {
		return atomicConfigManager;
	}

	


	public BrainConfigurationBuilder getBrainConfigBuilder() {
		return brainConfigBuilder;
	}

	public AtomicConfigurationBuilder getAtomicConfigBuilder() {
		return atomicConfigBuilder;
	}

	



	


	public CtrlMgr getCtrlMgr() {
		return ctrlMgr;
	}


	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	/**
	 * Reports whether either builder has a change. With doUpdate true it also applies the changes,
	 * atomic first, so the brain builder then loads from the updated atomic manager.
	 */
	public boolean CheckForupdateConfiguration(boolean doUpdate){

		boolean atomicConfigChanged = getAtomicConfigBuilder() != null && getAtomicConfigBuilder().isConfigurationChanged();
		boolean brainConfigChanged = getBrainConfigBuilder() != null && getBrainConfigBuilder().isConfigurationChanged();
		
		boolean  update = atomicConfigChanged || brainConfigChanged;
		
		if(doUpdate && update){
			
			
		    
			
			if(atomicConfigChanged){
				
				if(log.isInfoEnabled()) {
					log.info("atomic config changed");
				}
				getAtomicConfigBuilder().updateConfiguration();
				
			}
			
			if(brainConfigChanged){
				if(log.isInfoEnabled()) {
					log.info("brain config changed");
				}
				getBrainConfigBuilder().loadConfiguration(atomicConfigManager);
			
			}
			
		}
		
		
		return update;
	}
	
	/**
	 * When the marker time differs from the recorded one, runs stop and reset, then reload and
	 * start only if the persistence medium is OK; true is returned either way. Because only reload
	 * records the new time, a skipped reload means the next call sees the same change again.
	 */
	public boolean  checkForAccountChange(){
		
		long lastUpdate = this.getLastDbSettingUpdateTime();
		if(this.lastAccountUpdate != lastUpdate ){
			
			
			stop();
			reset();
			if(getCtrlMgr().persistencyMediumOk()){
				reload();
				start();
			}
			
			
			
		
			return true;
		}
		
		
		return false;
		
	}
	
	/**
	 * A missing file yields 0, so creating the file later with any positive time counts as a
	 * change.
	 */
	public long getLastDbSettingUpdateTime(){
		File file =new File(TX_EXPO_ACCOUNTS_CHANGED_FILE);
		if(file.exists() == false){
			return 0;
		}
		else{
			
			return file.lastModified();
		}
		
		
	}
	
	public void updateLastAccountChange(){
		this.lastAccountUpdate = this.getLastDbSettingUpdateTime();
	}
	
}
