/*
 * Holds the ordered list of log ids that make up a merge and resolves them into LogBrowsingManager
 * instances. Ids are read from MergeLogList/MergeLogData elements. A MergeLogData element may
 * embed a DataBrowsingManager definition, which is built at once and stored in lbmsIds ahead of
 * any site lookup. Managers are loaded lazily by getLogBrowsingManagers: in sequence, or, when the
 * configured thread count is above 1, by LbmLoader consumers filling a synchronized LbmsContainer.
 * A map from id to loaded manager lets configuration output pair each id with its manager, and
 * dispose releases the managers and stops the loader threads.
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.DataBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Containter class , with raw data of LogBrowsingManager ids , and currently even LogBrowsingManagers
 * which are associated with these ids.
 */
public class MergeBrowsingInfo extends DataBrowsingInfo{
	public static final String MERGE_LOG_LIST_TAG = "MergeLogList";
	public static final String MERGE_LOG_ID_ATT = "logId";
	public static final String MERGE_SINGLE_LOG_DATA_TAG = "MergeLogData";

	/**
	 * Ids in merge order; the count and indexed accessors read this array.
	 */
	protected String[] logids;

	/**
	 * Cached result of the last load; null or empty makes getLogBrowsingManagers load again.
	 */
	protected LogBrowsingManager[] logsArr = null ;

	/**
	 * Managers built from embedded configuration, keyed by log id; both loading paths check here
	 * before asking SiteManagment.
	 */
	protected HashMap lbmsIds = new HashMap();

	protected boolean appendLogsConf = false;

	protected transient  ThreadsUtilization threadsUtilization =  null;

	/**
	 * Id-to-manager map for the last load. It is set to null when managers are supplied directly,
	 * and getLoadedLbm then falls back to matching by index.
	 */
	private transient HashMap loadedLbmsById = null;
	
	/**
	 * Read once at class load; the default of -1, or any value up to 1, selects sequential
	 * loading.
	 */
	public static final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.merge.logLoaderThreadsCount",-1);

	protected static final Logger log = Logger.getLogger(MergeBrowsingInfo.class);

	public MergeBrowsingInfo(){
		super();
		logids= new String[0];
	}

	/**
	 * @param ids
	 */
	public void setLogBrowsingIds( String[] ids ){
		// Dropping the cached managers forces the next getLogBrowsingManagers call to load the new
		// ids.
		logids = ids;
		logsArr = null;
	}

	public int getLogBrowsingCount(){
		return logids.length;
	}

	/**
	 * @param index
	 */
	public String getLogBrowsingAt( int index){
		return logids[index];
	}

	public String[] getLogBrowsingIds(){
		return logids;
	}

	public LogBrowsingManager[] getLogBrowsingManagers(){

		// An empty array also triggers a load, so a merge whose ids all failed is retried on every
		// call.
		if(logsArr ==null || logsArr.length==0){
			return updateBrowsingManagersInfo();
		}else{
			return logsArr;
		}
		
	}


	/**
	 *
	 * @param logsArr
	 */
	public void setLogBrowsingManagers(LogBrowsingManager[] logsArr){
		this.logsArr = logsArr;
		loadedLbmsById = null;
	}

	public LogBrowsingManager[] updateBrowsingManagersInfo( ){
		
		// In the threaded path the array follows completion order, not id order. In the sequential
		// path, ids that throw or resolve to null are skipped silently, so the array can be
		// shorter than the id list. For example, ids {a,b,c} with b failing give {a,c}. This is
		// why configuration output looks managers up by id.
		int numThreads = THREAD_COUNT;
		loadedLbmsById = new HashMap();
		if(numThreads > 1){
			LbmsContainer container = new LbmsContainer();
			threadsUtilization = createThreadsUtilization(container);
			threadsUtilization.run();
			logsArr = container.getLbms();
			return logsArr;
		}
		
		String id = "";
		ArrayList list = new ArrayList();
		SiteManagment mgmt = SiteManagment.getInstance();
		for(int i=0; i < getLogBrowsingCount(); i++){
			try{
				id = getLogBrowsingAt(i);
				// A null id skips the local map but is still passed to the site lookup; this path
				// calls the three-argument lookup, while the threaded loader uses the one-argument
				// form.
				Object obj = id == null?null:lbmsIds.get(id);
				if (obj == null)
					obj = mgmt.getLogBrowserManager(id,false,false);
				if( obj != null){
					list.add(obj);
					loadedLbmsById.put(id, obj);
				}
			}catch( Exception e ){
			}
		}
		logsArr = (LogBrowsingManager[])list.toArray(new LogBrowsingManager[list.size()]);
		return logsArr;
	}

	/**
	 * @param container
	 */
	protected ThreadsUtilization createThreadsUtilization(LbmsContainer container){
		// One LbmLoader per id goes into a single "default" queue, and the thread count is capped
		// at the number of ids; for example, a setting of 8 with 3 ids requests 3 threads.
		int numThreads = THREAD_COUNT;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		String queueId= "default";
		ResourceConsumer cons = null;
		int numberOfLbms = 0;
		for( int i=0; i < getLogBrowsingCount(); i ++){
			String id = getLogBrowsingAt(i);
			numberOfLbms ++;
			cons = new LbmLoader(id,container);
			q.push(cons, queueId);
		}
		numThreads = Math.min(numThreads, numberOfLbms);
		ThreadsResourceRequest request = new ThreadsResourceRequest(LBM_LOADER_TYPE, numThreads);
		request.setAllocateAllResources(true);
		
		// Note : no additional resources are used , just need to utilize the existing q
		threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}

	String LBM_LOADER_TYPE = "LbmLoaderType";

	/**
	 * This class responsible for loading a lbm
	 * and adding it to the lbm container
	 *
	 *
	 */
	class LbmLoader implements ResourceConsumer{
		String lbmId;
		LbmsContainer container;

		public LbmLoader(String lbmId, LbmsContainer container) {
			super();
			this.lbmId = lbmId;
			this.container = container;
		}

		/*
		 * (non-Javadoc)
		 * @see zalmerio.eye.util.resource.ResourceConsumer#dispose()
		 */
		public void dispose() {
			lbmId = null;
			container = null;
		}
		/*
		 * (non-Javadoc)
		 * @see zalmerio.eye.util.resource.ResourceConsumer#run(zalmerio.eye.util.resource.ResourceConsumptionInfo)
		 */
		public void run(ResourceConsumptionInfo info) throws Exception {
			try{
				// Same precedence as the sequential path: a manager from embedded configuration
				// first, otherwise a site lookup. A failure is logged for this id only and not
				// rethrown.
				LogBrowsingManager lbm = lbmId == null?null:((LogBrowsingManager)lbmsIds.get(lbmId));
				if (lbm == null) {
					SiteManagment mgmt = SiteManagment.getInstance();
					lbm = mgmt.getLogBrowserManager(lbmId);
				}
				if(lbm != null){
					container.addLbmToList(lbm);
					// Several loader threads write to this map, so each write is synchronized on
					// the map; the local copy keeps the lock and the put on the same object if the
					// field is replaced meanwhile.
					HashMap byId = loadedLbmsById;
					if(byId != null){
						synchronized(byId){
							byId.put(lbmId, lbm);
						}
					}
				}
			}catch( Exception e ){
				log.error("Failed to load lbm "+lbmId,e);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see zalmerio.eye.util.resource.ResourceConsumer#stop()
		 */
		public void stop() {
		}


	}

	/**
	 *
	 * This class is a container for lbms
	 * several threads which load lbms will insert lbms into it
	 * so this class handles this synchronization
	 *
	 */
	static class LbmsContainer{
		/**
		 * Both methods synchronize on the container, so concurrent loaders can add while getLbms
		 * returns a copy of the list.
		 */
		ArrayList lbms = new ArrayList();

		/**
		 * @param lbm
		 */
		protected synchronized void addLbmToList(LogBrowsingManager lbm){
			lbms.add(lbm);
		}

		public synchronized LogBrowsingManager[] getLbms(){
			return (LogBrowsingManager[])lbms.toArray(new LogBrowsingManager[lbms.size()]);
		}
	}



	/**
	 * This method sets configuration information to this object
	 * @param elem
	 * @see zalmerio.eye.DataBrowsingInfo#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		setLogListFromConfiguration(elem);
	}

	/**
	 * This method initializies list of logs from configuration data
	 * @param element
	 */
	protected void setLogListFromConfiguration(Element element){
		// Ids are collected in document order. An embedded manager that fails to build is logged,
		// and its id is still kept so the site lookup can serve it later.
		Element elem = XMLUtil.getFirstElementByTagName(element, MERGE_LOG_LIST_TAG);
		List list = XMLUtil.getChildsElementsByTagName(elem, MERGE_SINGLE_LOG_DATA_TAG);
		
		Element e = null;
		String[] ids = new String[list.size()];
		for(int i=0; i < list.size(); i ++){
			e = (Element)list.get(i);
			ids[i] = e.getAttribute(MERGE_LOG_ID_ATT);
			
			Element e1 = XMLUtil.getFirstElementByTagName(e, "DataBrowsingManager");
			if (e1 != null) {
				try {
					DataBrowsingManager lbm = SiteManagment.getInstance().getDataBrowserFromElement(e1, false, true);
					if(lbm != null){
						lbmsIds.put(ids[i], lbm);
					}
				} catch (Exception ex) {
					log.error("Failed to set log list from configuration",ex);	
				}
			}
		}
		// Storing the ids also clears any cached managers.
		setLogBrowsingIds(ids);
	}

	/**
	 * This method returns configuration element in xml format
	 * @param doc
	 * @see zalmerio.eye.DataBrowsingInfo#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.appendChild( createLogListTag(doc));
		return elem;
	}

	/**
	 * This method creates log list tag
	 * @param doc
	 */
	protected Element createLogListTag(Document doc){
		Element elem = doc.createElement(MERGE_LOG_LIST_TAG);
		Element e = null;
		for(int i=0; i < getLogBrowsingCount();i ++){
			e = doc.createElement(MERGE_SINGLE_LOG_DATA_TAG);
			e.setAttribute(MERGE_LOG_ID_ATT, getLogBrowsingAt(i));
			// append the full lbm configuration when requested and available
			if( isAppendLogsConf() && logsArr != null && logsArr.length > 0 ){
					LogBrowsingManager lbm = getLoadedLbm(i);
					Element e1 = lbm == null ? null : lbm.getConfiguration(doc);
					if(e1 != null){
						e.appendChild( e1 );
					}
			}
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * Looks up by id while the load map exists. Otherwise it matches by position only when the
	 * array and the id list have the same length, since a shorter array can no longer be paired
	 * with ids by index.
	 */
	private LogBrowsingManager getLoadedLbm(int index){
		if(loadedLbmsById != null){
			synchronized(loadedLbmsById){
				return (LogBrowsingManager)loadedLbmsById.get(getLogBrowsingAt(index));
			}
		}
		return logsArr.length == getLogBrowsingCount() ? logsArr[index] : null;
	}

	public boolean isAppendLogsConf() {
		return appendLogsConf;
	}

	/**
	 * @param appendLogsConf
	 */
	public void setAppendLogsConf(boolean appendLogsConf) {
		this.appendLogsConf = appendLogsConf;
	}

	/**
	 * This method disposes the loaded managers and stops the loader threads
	 */
	public void dispose(){
		// Each cached manager is disposed and the cache dropped, so a later getLogBrowsingManagers
		// call loads afresh. The thread pool is stopped, and its field is cleared even if stopping
		// fails.
		if( logsArr != null ){
			for(int i=0; i < logsArr.length; i ++){
				if(logsArr[i] != null ){
					logsArr[i].dispose();
				}
			}
			logsArr = null;
		}
		if (threadsUtilization != null) {
			try {
				threadsUtilization.stop();
			} catch (Exception e) {
				log.error("Failed to stop threads utilization", e);
			} finally {			
			threadsUtilization = null;
			}
		}		
	}
}
