/*
 * Runs one logic session. It borrows builders and the control manager from the ConfigMgr
 * singleton, and init creates an atomic building manager, a cortex and an alert engine, each only
 * if its element (AtomicComp, BrainComp, AlertComp) is present. The atomic manager publishes and
 * the cortex consumes messages through one in-memory queue. start launches the components and,
 * when updateRate is positive, a thread that periodically calls updateConfiguration; stop halts
 * them and the shared ConfigMgr.
 */
package zalmerio.logic;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.BlockingQueue;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertEngine;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicBuildingManager;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.com.CommunactionManager;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.com.Subscriber;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class LogicManager {

	public static final String NAME_ATT = "name";
	public static final String UPDATE_RATE_ATT = "checkConfiguration";
	
	
	
	
	protected Logger log = Logger.getLogger(getClass());

	
	

	

	


	protected AtomicBuildingManager atomicManager;

	protected Cortex cortex;

	protected CommunactionManager commManager;
	protected AlertEngine alertEngine;

	protected UpdateConfiguration updateConfig;

	/**
	 * Stays 0 unless set from outside this class; start only launches the update thread when it is
	 * positive.
	 */
	protected long updateRate = 0;
	
	protected BrainSessionDataRepository onlineDataRep  = null;

	protected BrainSessionConfigurationRepository sessionConfigRep = null;


	
	
	protected String logicName;
	
	
	protected DataSessionRuntime dataSesRuntime;
	
	
	protected ConfigMgr confMgr = null;

	public LogicManager(DataSessionRuntime _dataSesRuntime) {
		this(_dataSesRuntime , null);
		
	}
	
	/**
	 * A null runtime is replaced by a new DataSessionRuntime with id "0". sessionConfigRep may be
	 * null; it is passed on to the brain data repository for the cortex and alert engine.
	 */
	public LogicManager(DataSessionRuntime _dataSesRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super();
		if(_dataSesRuntime != null){
			this.dataSesRuntime = _dataSesRuntime;
		}
		else{
			dataSesRuntime = new DataSessionRuntime();
			dataSesRuntime.setId("0");
		}
		confMgr = ConfigMgr.getInstance();
		this.sessionConfigRep = sessionConfigRep;
	}
	
	public LogicManager(){
		this(null);
	}


	/**
	 * commManager must be created before the atomic manager and cortex take its publisher and
	 * subscriber. Nothing is built when the configuration has no root element.
	 */
	public   void init() {
		
		Element elem =  confMgr.getLogicConfiguration();
		
		
		if(elem == null ){
			return;
		}
		
		logicName = confMgr.getLogicName();
		commManager = createCommunactionManager();

		initAtomicBuildingManager(elem);
		initCortex(elem);
		initAlertEngine(elem);
		
	}
	
	


	



	
	public String getLogicName() {
		return logicName;
	}


	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}


	public AtomicBuildingManager getAtomicManager() {
		return atomicManager;
	}


	public Cortex getCortex() {
		return cortex;
	}



	protected void initAtomicBuildingManager(Element elem){
		Element e = XMLUtil.getFirstElementByTagName(elem,"AtomicComp");
		  if(e != null ){
			  
				if(log.isInfoEnabled()){
					log.info("start init Atomic Building Manager");
				}
		  atomicManager = new AtomicBuildingManager(getDataSesRuntime());
		  // The publisher pushes onto the queue that the cortex pops through its subscriber.
		  atomicManager.setPublisher(commManager.getPublisher());
		  atomicManager.setConfigurationManager(getAtomicConfigManager());
		  atomicManager.init();
			
			if(log.isInfoEnabled()){
				log.info("finish init Atomic Building Manager");
			}
			  
			  
		  }
		 
	}
	
	public void initCortex(  Element elem){
		Element e = XMLUtil.getFirstElementByTagName(elem,"BrainComp");
		if(e != null ){
			
			if(log.isInfoEnabled()){
				log.info("start init Cortex");
			}
		 // Cortex and alert engine request the brain data repository for this session runtime with
		 // the same arguments.
		 cortex = new Cortex(BrainDataRepository.getRepository(getDataSesRuntime(), true, this.sessionConfigRep),null);
		cortex.setConfiguration(e);
		cortex.setSubscriber(commManager.getSubscriber());
		cortex.setConfigurationManager(getBrainConfigBuilder());
		cortex.init();
		if(log.isInfoEnabled()){
			log.info("finish init Cortex");
		}
		
		}
		
		
	}
	
	
	public void initAlertEngine(   Element elem){
		Element e = XMLUtil.getFirstElementByTagName(elem,"AlertComp");
		if(e != null ){
			
			if(log.isInfoEnabled()){
				log.info("start init Alert Engine");
			}
		alertEngine = new AlertEngine(BrainDataRepository.getRepository(getDataSesRuntime(),true, this.sessionConfigRep));
		alertEngine.setConfiguration(e);
		alertEngine.init();
		if(log.isInfoEnabled()){
			log.info("finish init Alert Engine");
		}
			
		}
	}
	
	
	
	
	/**
	 * Each call builds a manager with its own BlockingQueue. Every getPublisher or getSubscriber
	 * call returns a new wrapper over that same queue, so messages pass only between users of one
	 * manager. Subscriber.dispose disposes the shared queue.
	 */
	protected CommunactionManager createCommunactionManager(){
		return  new CommunactionManager() {
			   final BlockingQueue queue = new BlockingQueue();
			   

			public Publisher getPublisher() {
				
				return new Publisher() {

					public void publish(CommunicationMessage obj) {
						queue.push(obj);
						
					}
				};
			}
			public Subscriber getSubscriber() {
				return new Subscriber(){

					public CommunicationMessage get() {
						return (CommunicationMessage)queue.pop();
					}

					public void dispose() {
						queue.dispose();
						
					}
					
				};
			}
			   
		};
	}
	
	
 
	/**
	 * The alert engine starts only on the master node, while the atomic manager and cortex start
	 * wherever they were created.
	 */
	protected void startProcesses(){


		
		
		if(atomicManager != null ){
			atomicManager.start();
		}
		
		if(cortex != null ){
			cortex.start();
		}
		
		if(Configuration.getInstance().isMaster() && alertEngine != null ){
			
			alertEngine.start();
			
		}

	}


	public void start() {
		
		
		
		
		startProcesses();
		if(updateRate > 0){
			updateConfig = new UpdateConfiguration(updateRate);
			updateConfig.start();
		}
		
			
		
	}
	
	/**
	 * Also stops the shared ConfigMgr, which halts online execution and clears media for the whole
	 * process; a failure there is only logged, after the components have already stopped.
	 */
	protected void stopProcesses(){
		if ( atomicManager != null ) {
			atomicManager.stop();
		}
		if ( cortex != null ) {
			cortex.stop();
		}
		if ( alertEngine != null ) {
			alertEngine.stop();
		}
		
		 ConfigMgr configMgr = ConfigMgr.getInstance();
		 
		 try {     			    
		 	  configMgr.stop();
		 	 }catch(Throwable t){
		 		log.error("failed to stop TxExpo confiugration manager");
		 	}
		 
	}

	/**
	 * Interrupting the update thread ends its sleep loop without logging.
	 */
	public void stop() {
		stopProcesses();	
		if(updateConfig != null){
			updateConfig.interrupt();
		}
	}
	
	
	public AtomicConfigurationManager getAtomicConfigManager() {
		return confMgr.getAtomicConfigManager();
	}


	public BrainConfigurationBuilder getBrainConfigBuilder() {
		return confMgr.getBrainConfigBuilder();
	}


	public AtomicConfigurationBuilder getAtomicConfigBuilder() {
		return confMgr.getAtomicConfigBuilder();
	}
	
	/**
	 * Components are stopped only when something changed, and restarted after both changes are
	 * applied. Here the brain builder reloads through its no-argument loadConfiguration.
	 */
	public void updateConfiguration(){

		boolean atomicConfigChanged = getAtomicConfigBuilder() != null && getAtomicConfigBuilder().isConfigurationChanged();
		boolean brainConfigChanged = getBrainConfigBuilder() != null && getBrainConfigBuilder().isConfigurationChanged();
		if(atomicConfigChanged || brainConfigChanged){
			if ( atomicManager != null ) {
				atomicManager.stop();
			}
			if ( cortex != null ) {
				cortex.stop();
			}
			if ( alertEngine != null ) {
				alertEngine.stop();
			}
		}
		
		if(atomicConfigChanged){
			if(log.isInfoEnabled()) {
			log.info("atomic config changed");
			}
			getAtomicConfigBuilder().updateConfiguration();
			if(atomicManager != null ){
				atomicManager.configurationChanged();
			}
		}
		
		if(brainConfigChanged){
			if(log.isInfoEnabled()) {
			log.info("brain config changed");
			}
			getBrainConfigBuilder().loadConfiguration();
			if(cortex != null){
				cortex.configurationChanged();
			}
		}
		
		
		if(atomicConfigChanged || brainConfigChanged){
			startProcesses();
		}
	}

	

	/**
	 * Sleeps rate ms, then runs updateConfiguration, in a loop. An interrupt ends the thread
	 * silently; any other exception is logged and also ends the loop, so no further checks happen.
	 */
	class UpdateConfiguration extends Thread {

		long rate = -1;

		public UpdateConfiguration(long rate) {
			this.rate = rate;
		}

		/**
		 * @return Returns the rate.
		 */
		public long getRate() {
			return rate;
		}

		public void run() {
			try {
				while (true) {
					Thread.sleep(rate);
					updateConfiguration();
				}
			} catch (InterruptedException e) {
				
				// don't log interrupted events
			}
			catch (Exception e) {
				log.error("Failed to update configuration", e);
			}
		}

	}




	
	public CtrlMgr getCtrlMgr() {
		return confMgr.getCtrlMgr();
	}
	public CommunactionManager getCommManager() {
		return commManager;
	}
	public void setCommManager(CommunactionManager commManager) {
		this.commManager = commManager;
	}
	
	public DataSessionRuntime getDataSesRuntime(){
		return dataSesRuntime;
	}
	
	public void setDataSesRuntime(DataSessionRuntime dataSesRuntime){
		this.dataSesRuntime = dataSesRuntime;
	}

	
	
	/**
	 * True only for a DBAccount registered as "xpologicDB" with driver type "hsql", and only when
	 * the license is not a demo.
	 */
	public boolean isEnableResetDb(){
		
		AddressBook adbook = AddressBook.getInstance();
		Account acc = adbook.getAccountById("xpologicDB");
    	if(acc != null && acc instanceof DBAccount){
    		DBAccount account = (DBAccount)acc;
    		
    		return  ( ! ZalmerioLicenseManager.getInstance().isDemo()) && account.getDriverType().equals("hsql");
    	}
		return false;
	}
	
	
	public BrainSessionConfigurationRepository getSessionConfigRep(){
		return this.sessionConfigRep;
	}

	public void setSessionConfigRep(BrainSessionConfigurationRepository sessionConfigRep){
		
		this.sessionConfigRep = sessionConfigRep;
	}
	
	
}
