/*
 * Drives transaction detection over a set of logs and splits its result into per-transaction
 * models. Calls run in order: setLogIds, prepareLogData, setFiltersForId and setColKeysForId per
 * log, prepareDetector, executeDetection, then buildModelsFromGraph, which makes one TxModel with
 * a rendered image per child of the result root. getLastResult, getJobStatus and the model methods
 * read the detector, so they need prepareDetector first. TxDetectdgmBuilder later reads idToLog
 * and the id-to-model map.
 */
package zalmerio.logic.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.detect.TXDetectedResults;
import zalmerio.logic.detect.TXDetector;
import zalmerio.logic.detect.TXSrc;
import zalmerio.logic.detect.TxModel;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.logic.ui.util.TempHelper;

/**
 * Wizard for sequence of events detection  
 * 
 */

public class TxDetectionWizard {
	
	Logger log = Logger.getLogger(TxDetectionWizard.class);
    protected String[] logIds = null; 
    protected HashMap idToLog;
   
    /**
     * Values come from asInts, so each array is sorted ascending.
     */
    protected HashMap idToKeys; // id to column indexs 
    protected HashMap idToFilters; 
    protected LogBrowsingManager[] logs;
	protected String workspaceName = ""; 
	protected String sessionName = "";
		
	public TxDetectionWizard(){
		idToKeys = new HashMap(); 
		idToFilters = new HashMap(); 
	}
	 
	public void setLogIds(String[] _logIds) {
		this.logIds = _logIds; 
		
	}
		

	/**
	 * A log that fails to load is logged and left null in logs and absent from idToLog; prepareDetector
	 * skips such entries.
	 */
	public void prepareLogData() {
		// Without ids, logs and idToLog stay null, and prepareDetector needs logs.
		if (logIds == null) {
			return;
		}
		logs = new LogBrowsingManager[logIds.length];
		idToLog = new HashMap(); 
		for (int i = 0; i < logIds.length; i++) {
			try {
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logIds[i]);
				logs[i] = lbm; 
				idToLog.put(logIds[i], lbm); 
			}
			catch(Exception ex) {
				log.error("Failed to load log with Id: " + logIds[i] , ex); 
			}
			
		}
		
	}
	
	public String[] getLogIds() {
		return logIds; 
	}
	
	public LogBrowsingManager getLogById(String id) {
		return (LogBrowsingManager)idToLog.get(id); 
	}
	
	public LogBrowsingManager[] getLogs() {
		return logs; 
	}
	
	public void setFiltersForId(String logId, String[] filterIds) {
		idToFilters.put(logId, filterIds); 
	}
	
	public void setColKeysForId(String logId, String[] colIds) {
		idToKeys.put(logId, asInts(colIds)); 
	}
	
	/**
	 * An unparseable entry stays 0, then the array is sorted: {"5","x","2"} becomes [5,0,2], then
	 * [0,2,5]; null gives an empty array.
	 */
	public int[] asInts(String[] colIds) {
		if (colIds == null) {
			return new int[0]; 
		}
		
		int[] iarr = new int[colIds.length]; 
		for (int i = 0; i < iarr.length; i++) {
			try {
				iarr[i] = Integer.parseInt(colIds[i]); 
			}
			catch(Exception ex) {
				ex.printStackTrace(); 
			}
		}
		
		Arrays.sort(iarr); 
		
		return iarr; 
	}

	public boolean isFinished() {
		return false;
	}
	
	public JobStatus getJobStatus() {
		return detector.getJobStatus();
	}
	 
	public void update() {
		
	}
	
	public boolean stopDetection() {
		return true; 
	}
		
	TXDetector detector = null; 

	/**
	 * One source per log without filters, or one per filter id; all sources of a log share its key
	 * array, which is null if setColKeysForId was never called for that log.
	 */
	public void prepareDetector() {
		detector = new TXDetector(); 
		HashMap logsToKeyIndexs = new HashMap(); 
		ArrayList srcList = new ArrayList(); 
		for (int i = 0; i < logs.length; i++) {
			if (logs[i] == null) {
				continue;
			}
			String[] fids = (String[])idToFilters.get(logs[i].getId()); 
			if (fids == null || fids.length == 0) {
				TXSrc src = new TXSrc(); 
				src.setLogId(logs[i].getId());
				int[] keyArr = (int[])idToKeys.get(logs[i].getId());
				src.setKeyIndex(keyArr); 
				// Re-put per filter with the same array, so the map keeps one entry per log.
				logsToKeyIndexs.put(logs[i].getId(), src.getKeyIndex()); 
				srcList.add(src); 
			}
			else {
				for (int j = 0; j < fids.length; j++) {
					TXSrc src = new TXSrc();
					src.setLogId(logs[i].getId());
					src.setFilterId(fids[j]);
					int[] keyArr = (int[])idToKeys.get(logs[i].getId());
					src.setKeyIndex(keyArr);					
					logsToKeyIndexs.put(logs[i].getId(), src.getKeyIndex());  					
					srcList.add(src); 
				}
			}			
		}
		
		detector.setLogsToKeyIndexs(logsToKeyIndexs);
		
		TXSrc[] srcArr = (TXSrc[])srcList.toArray(new TXSrc[srcList.size()]); 
		detector.setTXSources(srcArr); 
	}
	
	public TXDetectedResults executeDetection() {
		return detector.runDetection(true);
	}

	public TXDetectedResults getLastResult() {
		return detector.getTxresult(); 
	}
	
	public String getImage(TXDetectedResults results) {
		List roots = new ArrayList(); 
		roots.add(results.root); 
		JGraphImage g = new JGraphImage(roots, results.graph, 600,600 ); 
		g.initGraph(); 
		return ""; 
	}

	public void dispose() {
		if (detector != null) {
			detector.dispose();
		}
	}

	/**
	 * Default size of each model image.
	 */
	final public int IMG_WIDTH = 800; 
	final public int IMG_HEIGHT = 350; 
	
	int imgWidth = IMG_WIDTH; 
	int imgHeight = IMG_HEIGHT; 
	HashMap idToTxModel =null; 
	
	public TxModel[] buildModelsFromGraph() {
		// Reset before the null check, so a missing result leaves an empty map.
		idToTxModel =  new HashMap(); 
		TXDetectedResults results = getLastResult(); 
		if (results == null) { 
			return null;
		}
		List edges = results.graph.outgoingEdgesOf(results.root);
		TxModel[] models = new TxModel[edges.size()]; 
		
		Object root = null; 
		// Model i gets id "i", name "Tx_i" and the i-th child of the root as its first event;
		// these ids key the builder's name map.
		for (int i = 0; i < models.length; i++) {
			root = ((Edge)edges.get(i)).getTarget();
			models[i] = new TxModel();
			models[i].setId(String.valueOf(i)); 
			models[i].setName("Tx_" + i);
			models[i].setRootNode(root);
			models[i].setImageDesc(getImageForGraph(root,imgWidth,imgHeight));
			
			idToTxModel.put(models[i].getId(), models[i]); 
		}		
		
		return models; 
	}
	public  HashMap getIDToTxModel() {
			return idToTxModel; 
	}
	
	public JGraphImageDescriptor getImageForGraph( Object root , int width, int height) {
	  
		TXDetectedResults results = getLastResult();
		LogicDirectedGraph graph =  results.graph; 
		
		List roots = new ArrayList(); 
		roots.add(root); 
		JGraphImage graphImg = new JGraphImage(roots, graph, width ,height);
		
		graphImg.initGraph();
		
		// The image goes to a fresh temp name under the site root's temp folder, and its URL uses
		// the same name under the HTTP path.
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path= Configuration.ZALMERIO_SITE_ROOT + "temp/"+ name ;
		
		JGraphImageDescriptor result =      graphImg.generateImageToLocation(path , width , height ); 
		result.setImageGraphURL( Configuration.ZALMERIO_SITE_HTTP_PATH  +"temp/"+name);
		return result; 
	}

}
