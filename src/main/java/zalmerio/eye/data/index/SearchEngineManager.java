/*
 * Holds the shared search engine configuration and hands out index and search adapters built from
 * it. The configuration is read from a base XML file, and the user XML file is then merged over
 * it. getConfiguration polls two file watchers and reloads when either file changed, pushing the
 * new configuration into the cached singleton indexer. Adapter getters look up the configured
 * default ids through the SearchAndIndexManager that each load rebuilds. A delayed thread warms
 * cached searchers, and checkForUpdate runs a pooled pass that removes indexes marked by an
 * index.del file.
 */
package zalmerio.eye.data.index;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SearchEngineManager  implements XmlCofingFile, Cloneable{

    static Logger log = Logger.getLogger(SearchEngineManager.class);
    /**
     * Base settings file; save never writes here and always writes to the user file below, so
     * edits survive as user overrides.
     */
    public static final String SEARCH_ENGINE_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/searchEngine.xml";
    public static final String SEARCH_ENGINE_USER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/searchEngine.user.xml";
    public static final String SEARCH_ENGINE_TAG = "SearchEngine";
    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static SearchEngineManager current = null;
    /**
     * Cached by getCustomIndexerRunner and replaced when it is null or stuck on cancel.
     */
    protected LogsIndexerRunner customIndexerRunner;
    /**
     * Built once by getGlobalIndexAdapter; unlike singeltonIndexer it is not given the new
     * configuration when the files are reloaded.
     */
    protected IndexAdapter globalIndexAdaper;
    /**
     * configuration holds the merged result that callers see; userConfiguration holds only what
     * the user file contained.
     */
    protected SearchEngineConfiguration configuration, userConfiguration;
    protected SearchAndIndexManager searchAndIndexManager;
    /**
     * Cleared by setConfiguration(SearchEngineConfiguration) so the next getSingeltonIndexer
     * builds a fresh adapter.
     */
    protected IndexAdapter  singeltonIndexer;
    
    /**
     * Each load or save stamps the matching watcher, so a file this class just read or wrote does
     * not trigger another reload.
     */
    protected FileWatcher watcher=new FileWatcher(SEARCH_ENGINE_FILE), userWatcher=new FileWatcher(SEARCH_ENGINE_USER_FILE);
    /**
     * Set before a pass is queued and reset in the finally block of checkForIndexToDelete, so
     * checkForUpdate calls made meanwhile return at once.
     */
    protected boolean isCheckingForUpdate=false;
      
    /**
     * The check periods are set before load, because load stamps both watchers.
     */
    private SearchEngineManager(){
    	watcher.setDefaultCheckForChangePeriod();
    	userWatcher.setDefaultCheckForChangePeriod();
    	load();
    }
    
    public static SearchEngineManager getInstance(){
        if(current ==null){
            synchronized(SearchEngineManager.class){
                if(current ==null){
                    current =new SearchEngineManager();
                }
            }
        }
        return current;
    }
    
    /**
     * The base file must be read first: the user pass merges into configuration, which the base
     * pass replaces. Every call also builds a new SearchAndIndexManager, so adapters looked up
     * afterwards come from it.
     */
    public void load(){
    	loadSearchEngineManager(new File(SEARCH_ENGINE_FILE), false);
    	loadSearchEngineManager(new File(SEARCH_ENGINE_USER_FILE), true);
    	searchAndIndexManager = new SearchAndIndexManager();
    	searchAndIndexManager.load();
    }

    /**
     * A missing file returns early and leaves the previous configuration and watcher stamp in
     * place; parse or merge errors are logged, not thrown. Only the first SearchEngine element of
     * the document is used.
     */
    public void loadSearchEngineManager(File source, boolean isUser) {    	
        try {
        	if(!source.exists()){
        		return ;
        	}        		
            Document doc = XMLUtil.parseXML(source.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(SEARCH_ENGINE_TAG);  
            setConfiguration((Element)nl.item(0), isUser);
            if(isUser){
            	userWatcher.updateLastChanged();
            }else{
            	watcher.updateLastChanged();
            }
        } catch(Exception e) {
            log.error("Failed to load search engine manager", e);
        }    
    }
    

    /**
     * Writes the merged configuration, not userConfiguration, so the user file afterwards also
     * carries the base settings.
     */
    public synchronized  void save(){
        try{
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(SEARCH_ENGINE_USER_FILE));
            userWatcher.updateLastChanged();
        }catch(Exception e){
            log.error("Failed to save", e);
        }
    } 
    
    public void setConfiguration(Element elem) {
    	setConfiguration(elem,false);    
    }

    /**
     * The user pass always builds a new userConfiguration but merges only when the element exists.
     * The base pass replaces configuration outright and leaves it empty if the element is absent.
     */
    public void setConfiguration(Element elem, boolean isUser) {
        Element configElem = XMLUtil.getFirstElementByTagName(elem, "SearchEngineConfiguration");
        if(isUser){
        	userConfiguration = new SearchEngineConfiguration();
        	if(configElem != null){
        		userConfiguration.setConfiguration(configElem);
        		configuration.merge(userConfiguration); //merge with configuration
        	}
    	}else{
		    configuration = new SearchEngineConfiguration();
		    if(configElem != null){
		    	configuration.setConfiguration(configElem);
		    }
    	}
    }

    /**
     * Returns an empty SearchEngine element when no configuration is loaded.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SEARCH_ENGINE_TAG);
        if(configuration != null) {
            elem.appendChild(configuration.getConfiguration(doc));
        }
        return elem;
    }
    
    /**
     * The || short-circuits: if the base file changed, the user watcher is not queried in this
     * call. A reload replaces configuration and searchAndIndexManager.
     */
    public SearchEngineConfiguration getConfiguration() {
    	if(watcher.isFileChanged(true) || userWatcher.isFileChanged(true)){
    		load();//reload if file changed
    		if(singeltonIndexer != null){
    			singeltonIndexer.setSearchEngineConfiguration(configuration);//set new configuration to singleton indexer
    		}
    	}
        return configuration;
    }

    /**
     * Only memory changes here; the files and watchers are untouched, so a later file change still
     * overwrites this value.
     */
    public void setConfiguration(SearchEngineConfiguration configuration) {
        this.configuration = configuration;
        singeltonIndexer=null;
    }
    
    public SearchAndIndexManager getSearchAndIndexManager() {
		return searchAndIndexManager;
	}
    
    public HashMap getLogs() {
    	return getLogs(null);
    }
    
    /**
     * Returns a map whose keys and values are both the member id. It includes members that use
     * indexing unless their log type is in excludeLogTypes; members with no log type are always
     * kept. For example, with excludeLogTypes {"A"}, a member of type A is dropped and one of null
     * type stays. If the lookup fails, the map is empty.
     */
    public HashMap getLogs(HashSet excludeLogTypes){
    	
        ModuleMember[] members = null;
        try {
			members = SiteManagment.getInstance().getAllLogBrowsersIds();
		} catch (Exception e) {
			log.error("Failed to get all logs members", e);
		}
		
		HashMap result = new HashMap();
	
		if(members != null){
			for(int i=0;i<members.length;i++){	
				if(members[i].isUseIndexing() && (excludeLogTypes==null ||  members[i].getLogType()==null || !excludeLogTypes.contains(members[i].getLogType()))){
					String id = members[i].getId();
					result.put(id, id );
				}
			}
		}			
		return result;  	
    }
    
    /**
     * Same as getLogs over all modules, with no log type filter.
     */
    public HashMap getModules() {
    	
        ModuleMember[] members = null;
        try {
			members = SiteManagment.getInstance().getAllModules();
		} catch (Exception e) {
			log.error("Failed to get all logs members", e);
		}       
		HashMap result = new HashMap();	
		if(members != null){
			for(int i=0;i<members.length;i++){	
				if(members[i].isUseIndexing()){
					String id = members[i].getId();
					result.put(id, id );
				}
			}
		}			
		return result;  	
    }
    
    
    /**
     * super.clone is shallow, so the copy shares the watchers, configuration and adapters with
     * this instance.
     */
    public Object clone(){
    	SearchEngineManager o=null;
    	try{
    		o =(SearchEngineManager)super.clone();    
    	}catch(CloneNotSupportedException e){
    		log.error("Error cloning search engine manager", e);
    		return null;
    	}  
    	return o;
    }
    
    /**
     * Returns false both when no member has that id and when the lookup throws.
     */
    public boolean moduleMemberUseIndex(String moduleMember){
    	
    	ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(moduleMember);
		} catch (IOException e) {
			log.error("Failed tp load module member - " + moduleMember,e);
		}
	    if(member != null){
	    	return member.isUseIndexing();
	    }else{
	    	return false;
	    }    
    }
    
    /**
     * Synchronized so concurrent callers share one runner. Optimization during manual indexing
     * defaults to true when the property is unset.
     */
    public synchronized LogsIndexerRunner getCustomIndexerRunner() {  
    	
    	if(customIndexerRunner == null || customIndexerRunner.isCancelStuck()){
	    	customIndexerRunner = createIndexerRunner();
	    	boolean doOptimization = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringManualIndexing", true);
	    	customIndexerRunner.setDoOptimization(doOptimization);
    	}
    	return customIndexerRunner;
    }
    
    /**
     * Each call makes a new runner bound to the adapter getDefaultIndexAdapter returns at that
     * moment.
     */
    public LogsIndexerRunner createIndexerRunner(){
    	LogsIndexerRunner runner = new LogsIndexerRunner();
    	IndexAdapter indexer = getDefaultIndexAdapter();
    	runner.setIndexer(indexer);
    	return runner;
    }
    
    /**
     * The current configuration is set on the adapter at every call, so it reflects the latest
     * reload.
     */
    public synchronized IndexAdapter getDefaultIndexAdapter(){
    	  IndexAdapter adapter = getSearchAndIndexManager().getIndexManager().getAdapterById(configuration.getDefaultIndexId());
          adapter.setSearchEngineConfiguration(configuration);
          return adapter;
    }
    
    /**
     * Double-checked lazy setup; later calls return the first adapter whatever the configuration
     * has become.
     */
    public IndexAdapter getGlobalIndexAdapter(){
    	if(globalIndexAdaper == null){
    		synchronized(this){
    			if(globalIndexAdaper == null){
    				IndexAdapter adapter = getSearchAndIndexManager().getIndexManager().getAdapterById(configuration.getDefaultIndexId());
    		          adapter.setSearchEngineConfiguration(configuration);
    		          globalIndexAdaper = adapter;
    			}
    		}
    	}
    	return globalIndexAdaper;
    }
    
    /**
     * Mirrors getDefaultIndexAdapter for the default search id.
     */
    public synchronized SearchAdapter getDefaultSearchAdapter(){
        SearchAdapter adapter = getSearchAndIndexManager().getSearchManager().getAdapterById(configuration.getDefaultSearchId());
        adapter.setSearchEngineConfiguration(configuration);
        return adapter;
    }       
    
    public SearcherWrapper getDefaultSearcherWrapper(String lbmId){
        return getSearchAndIndexManager().getSearchManager().getDefaultSearcherWrapper(lbmId); 
    }
    
    public SearcherWrapper getDefaultSearcherWrapper(String lbmId, boolean readOnly){
        return getSearchAndIndexManager().getSearchManager().getDefaultSearcherWrapper(lbmId,readOnly); 
    }

    
    public SearcherWrapper removeSearcherWrapper(String lbmId){
    	return getSearchAndIndexManager().getSearchManager().removeSearcherWrapper(lbmId); 
    }
    
    /**
     * Optimization runs on the caller's thread after the release. It uses the system user context,
     * and a failure is only logged, so the release result is still returned.
     */
    public boolean releaseDefaultSearcherWrapper(SearcherWrapper wrapper){
        boolean released = getSearchAndIndexManager().getSearchManager().releaseDefaultSearcherWrapper(wrapper); 
        if(wrapper.isPendingOptimize()){
        	//optimize
        	IndexingRequest indReq = new LogIndexingRequest(wrapper.lbmId, false);
        	indReq.setUserContext(SystemUserConext.getSystemUserContext());
        	indReq.setInitiator("System searcher release");
        	IndexAdapter adapter = getSearchAndIndexManager().getIndexManager().getAdapterById(configuration.getDefaultIndexId());
            adapter.setIndexingRequest(indReq);
            try {
				adapter.optimize();
			} catch (Exception e) {
				log.error("Failed to optimize " + wrapper.lbmId,e);
			}
        }
        return released;
    }
    
    public Object  getDefaultSearcher(String lbmId){
        return getSearchAndIndexManager().getSearchManager().getDefaultSearcher(lbmId); 
    }
    
    /**
     * Releases by log id rather than by wrapper, so the pending-optimize check in
     * releaseDefaultSearcherWrapper is skipped.
     */
    public boolean releaseDefaultSearcher(String lbmId){
        return getSearchAndIndexManager().getSearchManager().releaseDefaultSearcherWrapper(lbmId); 
    } 
    
    /**
     * Does nothing when the searchers cache is off.
     */
    public void updateDefaultSearcher(String lbmId){
    	SearchManager searchManager = getSearchAndIndexManager().getSearchManager();
    	if(searchManager.isUseSearchersCache()){
    		searchManager.updateDefaultSearcher(lbmId); 
    	}   
    }
    
    /**
     * Agent mode skips warming; every other call starts a new thread.
     */
    public void initSearchers(){ 
    	
    	if(Configuration.getInstance().isAgentMode()){
    		return;
    	}
    	SearchersInitiation searchersInitThread = new SearchersInitiation();
    	searchersInitThread.start();   	
    }
    
    /**
     * The thread waits a minute, and an interrupt only ends the wait early. It then walks the
     * indexed logs and skips those the default indexer does not allow. A wrapper that came back
     * cached has its searcher initialised, and any other wrapper is closed. The cancel flag is
     * checked between logs.
     */
    class SearchersInitiation extends Thread{
    	boolean cancel=false;
    	public void run(){
    		try {
				Thread.sleep(60 * 1000); // sleep for 1 min before initializing searchers
			} catch (InterruptedException e1) {
			}
    		 SearchManager searchManager = getSearchAndIndexManager().getSearchManager();    	
    		 if(searchManager.isUseSearchersCache()){ 
    			 HashMap lbmIds = getLogs();
     			Iterator it = lbmIds.keySet().iterator();
     			String lbmId = null;
     			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
     			while(it.hasNext() && !cancel){
     				lbmId = (String)it.next();
     				if(!indexer.isIndexedAllowed(new IndexedObject(lbmId))){
     					continue;
     				}
     				SearcherWrapper wrapper = searchManager.setDefaultSearcher(lbmId, true);        	
     				if(wrapper != null) {
     					if(wrapper.isCached()){
     						 SearchManager.getDefaultSearcherFactory().initSearcher(wrapper);
     					}else{
     						searchManager.closeSearcherWrapper(wrapper);
     						wrapper= null;
     					}
     				}     	
     			}
    		 }
    	}    	
    	public void cancel(){
    		cancel=true;
    	}
    }
   
	/**
	 * Not synchronized, unlike the other adapter getters.
	 */
	public IndexAdapter  getSingeltonIndexer() {
		if(singeltonIndexer == null){
			singeltonIndexer = getDefaultIndexAdapter();
		}
		return singeltonIndexer;
	}
	
	/**
	 * The flag is checked once without the lock and again under it, so only one caller sets it and
	 * queues a pass. The pass gets a null indexingType, so it only acts on index.del markers.
	 */
	public void checkForUpdate(){
		if(isCheckingForUpdate){
			return;
		}else{
			synchronized(this){
				if(isCheckingForUpdate){
					return;
				}else{
					isCheckingForUpdate = true;
				}
			}			
		}
		
		Configuration.generalCacheThreadPool.submit(new Runnable(){ 
			public void run(){
				checkForIndexToDelete(null);
			}
		});		
	}
	
	/**
	 * The pass skips all work on a cluster node that allows assigned jobs, is not master and is
	 * not an allowed processor. The finally block still clears the flag, and it does so for direct
	 * calls too.
	 */
	public void checkForIndexToDelete(String indexingType) {		
		try{			
			if(Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowAssignedJob() && !Configuration.getInstance().isMaster() && !Configuration.getInstance().isAllowedProcessor(true)){
				return;
			}
			
			HashMap<String, List<String>> collectionPoliciesToLogs = LogCollectionHelper.getLbmsByLogCollectionPolicies();
			HashMap<String, List<String>> listenerAccountCollectionPoliciesToLogs = ListenersManagerHelper.getListenerLogsByCollectionPolicies();		
			if((listenerAccountCollectionPoliciesToLogs != null) && (listenerAccountCollectionPoliciesToLogs.size() > 0)){			
				if(collectionPoliciesToLogs == null){
					collectionPoliciesToLogs = listenerAccountCollectionPoliciesToLogs;
				}else{
					// putAll lets a listener policy entry replace a log collection entry with the
					// same key.
					collectionPoliciesToLogs.putAll(listenerAccountCollectionPoliciesToLogs);
				}
			}
			
			if((collectionPoliciesToLogs != null) && (collectionPoliciesToLogs.size() > 0)){
				LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
				LogsManager logsManager = LogsManager.getInstance();
				ZalmerioDataStoreManager dataStoreMgr = ZalmerioDataStoreManager.getInstance();
				
				for(Iterator<Map.Entry<String, List<String>>> it = collectionPoliciesToLogs.entrySet().iterator(); it.hasNext();){				
					Map.Entry<String, List<String>> entry = it.next();
					String logCollectionPolicyId = entry.getKey();
					// A key such as "x*;*42" becomes the policy id "42"; keys without the marker
					// are used as is.
					int index = logCollectionPolicyId.indexOf("*;*");
					if(index != -1){
						logCollectionPolicyId = logCollectionPolicyId.substring(index + 3); //3 to ignore key prefix
					}
					try{
					LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId);
					// A policy id with no policy object is treated like a runnable policy.
					if((logCollectionPolicy == null) || (logCollectionPolicy.canRun())){
						List<String> logIds = entry.getValue();
						if(logIds != null){							
							for(int i=0; i<logIds.size(); i++){
								String logId = logIds.get(i);
								LogInfo logInfo = logsManager.getLogInfo(logId);
								File logBaseDir = dataStoreMgr.getZalmerioDataLogsBaseDirectory(logId);
								File removeIndexFile = new File(logBaseDir, "index.del");
								// An index.del file in the log's data directory asks for the whole
								// index to be removed; removal runs on the shared pool, not on
								// this thread.
								if(removeIndexFile.exists()) {
									Configuration.generalCacheThreadPool.submit(new Runnable(){ 
										public void run(){
											IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
				     						indexer.removeIndex(new IndexedObject(logId));
										}
									});								
								}else if(indexingType != null && logInfo != null){									
									// Unusable segment infos are cleared and stored on the log's
									// indexing info. The index is updated only when that leaves
									// deleted segments.
									IndexSegmentsInfo indexSegmentsInfo = IndexSegmentsInfo.clearUnusableSegmentInfos(logId);
									LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
									if(logIndexingInfo != null){
										logIndexingInfo.setIndexSegmentsInfo(indexSegmentsInfo);
										if(logIndexingInfo.hasDeletedSegments()){
											DefaultIndexingHelper.updateIndex(logInfo, indexingType);
										}										
									}									
								}
							}
						}
					}									
					}catch(Exception e){
						// An error on one policy is logged and the loop moves on to the next.
						log.error("Failed to delete stale data of log collection policy " + logCollectionPolicyId, e);
					}
				}
			}
		}catch(Exception e){
			log.error("Failed to check for index to delete", e);
		}finally{
			isCheckingForUpdate = false;
		}
	}    
}
