/*
 * Finds transaction patterns across several logs by sampling their records and running pluggable
 * detection steps. initTx opens a LogBrowsingManager for each TXSrc with its filters and creates a
 * fresh EventsRepository with the default algorithm and optimizer. scanEvents then reads records
 * into the repository and sorts them by time, each DetectionAlgorithm fills one TXDetectedResults,
 * and each DetectionOptimizer refines it. Progress goes to a JobStatus, the work runs on the
 * caller's thread or a ThreadDetector, and setTXSources must be called before any run.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.ui.graph.JGraphImage;

public   class TXDetector {	
	/**
	 * Default number of records read from each log, taken in windows of 50 by scanEvents.
	 */
	public static final int DEF_EVT_NUM_TO_SCAN_PER_LOG = 1000 ;

	protected int eventsToScan = DEF_EVT_NUM_TO_SCAN_PER_LOG ;
	protected EventsRepository repository ;
	
	protected TXSrc[] txsrc ;
	protected HashMap logsToKeyIndexs ;
	protected LogBrowsingManager[] logsToSample ;
	
	protected DetectionAlgorithm[] algoArr ;
	protected DetectionOptimizer[] optArr;
	
	protected FilterCollection dateRule ;
	
	protected JobStatus status = null ;
	protected ThreadDetector threadDetect = null ;
	
	protected TXDetectedResults txresult = null ;
	
	public TXDetector (){
		status = new JobStatus();		
	}
		
	
	/**
	 * With newThread true this returns null at once, and the result later appears in txresult,
	 * tracked through getJobStatus.
	 */
	public TXDetectedResults runDetection (boolean newThread ){
		if (newThread){
			threadDetect = new ThreadDetector ();
			threadDetect.start();			
			return null ;
		}else 
		{
			status.addStatus("starting");
			initTx();		
			scanEvents();
			
			TXDetectedResults results = runDetectionAlgorithems();
			txresult = optimizeAndBuildResult(results);
			
			status.setFinish(true);
			return txresult;
		}
	}
	
	public void stopDetection (){
		// Only a threaded run can be stopped; it interrupts the worker and disposes every log
		// manager.
		if (threadDetect == null ) return ;
		
		status.addStatus("Operation canceled! stopping detection");
		
		threadDetect.interrupt();
		dispose();		
		status.addStatus("Tx Detection Stopped");
		
		status.setFinish(true);
	}
	
	
	public  void initTx (){
		buildLogListForSampling();
		status.addStatus("initiating data sources");
		
		repository = new EventsRepository();
		
		// initTx replaces algoArr and optArr with the defaults, so arrays set through their
		// setters before a run are overwritten.
		DefaultDetectionAlgorithm algo = new DefaultDetectionAlgorithm() ;
		algoArr =new DetectionAlgorithm[]{algo};
		
		DefaultDetectionOptimizer optit = new DefaultDetectionOptimizer();
		optArr = new DetectionOptimizer[]{optit};
	}

	
	protected void scanEvents (){		
		status.addStatus("Scanning Data");
		// records read from each log per pass
		int eventsWindow = 50;
		
		RecordsMaskTableModel model = null;
		
		// Integer division sets the number of passes: the default 1000 gives 20 passes of up to 50
		// records per log, 1030 also gives 20, and anything under 50 gives none.
		int iterations = eventsToScan/eventsWindow;
		status.setTotalSize(iterations*logsToSample.length);
		
		for (int i = 0 ; i < iterations ; i++){			
			for (int t  = 0 ; t < logsToSample.length ; t ++ ){
				
				status.setPosition(i*t);
				status.addStatus(i*t+"%");
				
				model = logsToSample[t].getNextEntries(eventsWindow);
							
				// txsrc and logsToSample are parallel arrays of the same length, so index t pairs
				// each log with its own source settings.
				scanModel(model,txsrc[t]);
			}			
		}
	
		repository.sortAllEventsByTime();
				
	}
	
	public LogRecord buildTransformedRecord ( RecordsMaskTableModel model , int rowIndex ){
		LogRecord rec = (LogRecord)model.getRecordAt(rowIndex);
		// The row's record is cloned and each field is set to the model's value at that row and
		// column; if cloning fails the trace is printed and the model's own record is used.
		try {
			rec =(LogRecord) rec.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
			
		for (int i = 0 ; i < rec.getSize() ; i++){			
			rec.getAllFields()[i] = model.getValueAt(rowIndex, i);		
		}	
		return rec;
	}
	
	
	private void scanModel (RecordsMaskTableModel model , TXSrc src){
		if (model == null ) return ;
		
		List list = model.getRecords();
		
		for (int i = 0 ; i< list.size() ; i++){
			LogRecord rec = (LogRecord)list.get(i);					
			
			// Each record is tagged with the log id, filter id and key column indexes of its
			// source and registered under getKeyForEvent; a null key makes registerEvent skip it.
			EventWrapper wrap = new EventWrapper ();
			wrap.setLogId(src.getLogId());
			wrap.setFilterId(src.getFilterId());
			wrap.setKeysIndex(src.getKeyIndex());
			wrap.setRecord(rec);
			
			repository.registerEvent(wrap,wrap.getKeyForEvent());			
		}
	}
	
	protected TXDetectedResults runDetectionAlgorithems (){
		TXDetectedResults results = new TXDetectedResults ();
		
		for (int i = 0 ; i < algoArr.length ; i++){
			algoArr[i].runDetection(this,results);
		}
		
		return results ;
	}
	
	protected TXDetectedResults optimizeAndBuildResult (TXDetectedResults results ){
		for (int i = 0 ; i < optArr.length ;  i++){
			optArr[i].runOptimization(this,results);			
		}
		return results;
	}
	
	public JobStatus getJobStatus (){
		return status;
	}
	
	public void buildLogListForSampling(){
		
		logsToSample = new LogBrowsingManager[txsrc.length];
		
		for (int i = 0 ; i <  logsToSample.length ; i++){
			try {
				logsToSample[i] = SiteManagment.getInstance().getLogBrowserManager(txsrc[i].getLogId());
			
				logsToSample[i].setUseFastDate(true);
				logsToSample[i].setUsingProxy(false);
				
				FilterCollection dataAndTime= null;				
				// With both a date rule and a source filter, a clone of the rule is added and a
				// MultiFilter ANDs it with the source filter in a new collection; with only a
				// filter, that filter is made active; with only a date rule, a clone is added;
				// with neither, no filter is set up.
				if (getDateRule() != null  && txsrc[i].getFilterId() != null  ){
					FilterCollection dateRule = (FilterCollection)getDateRule().clone();
					logsToSample[i].getFilterManager().addFilterCollection(dateRule);
					
					MultiFilter multi = new MultiFilter(logsToSample[i].getFilterManager());
					multi.addFilteCollection(dateRule.getId());
					multi.addFilteCollection(txsrc[i].getFilterId());
					multi.setBooleanOpAsAND();
					dataAndTime = new FilterCollection ();
					dataAndTime.addFilter(multi);
					logsToSample[i].getFilterManager().addFilterCollection(dataAndTime);
					
				}else if (txsrc[i].getFilterId() != null){
					logsToSample[i].getFilterManager().setActiveFilterId(txsrc[i].getFilterId());
				}else if (getDateRule() != null){
					
					FilterCollection dateRule = (FilterCollection)getDateRule().clone();
					logsToSample[i].getFilterManager().addFilterCollection(dateRule);					
				}
			} catch (Exception e) { 				
				e.printStackTrace();
			}

		}
	}

	public DetectionAlgorithm[] getAlgoArr() {
		return algoArr;
	}

	public void setAlgoArr(DetectionAlgorithm[] algoArr) {
		this.algoArr = algoArr;
	}

	public int getEventsToScan() {
		return eventsToScan;
	}

	public void setEventsToScan(int eventsToScan) {
		this.eventsToScan = eventsToScan;
	}

	public TXSrc[] getTXSources() {
		return txsrc;
	}

	public void setTXSources(TXSrc[] _txsrc) {
		this.txsrc = _txsrc;
	}

	public HashMap getLogsToKeyIndexs() {
		return logsToKeyIndexs;
	}

	public void setLogsToKeyIndexs(HashMap logsToKeyIndexs) {
		this.logsToKeyIndexs = logsToKeyIndexs;
	}

	public DetectionOptimizer[] getOptArr() {
		return optArr;
	}

	public void setOptArr(DetectionOptimizer[] optArr) {
		this.optArr = optArr;
	}

	
	public EventsRepository getRepository() {
		return repository;
	}


	public void setRepository(EventsRepository repository) {
		this.repository = repository;
	}

	
	public static void main (String[] args){
		TXDetector d = 	new TXDetector();
		
		String[] logs = new String[]{"firewall_1143010863",
				"router_1143010919",
				"IIS_1143011065",
				"snort_1143011184"};
		String[] filters = new String[]{"1847374787","1121069447","1121068691","1121069309","1121069146"};
		HashMap logsToKeyIndexs = new HashMap ();
		// Each log gets a single key column index, paired by position with logs, and the same
		// array goes into both its TXSrc and logsToKeyIndexs.
		int[] index = new int[]{10, 1, 1, 4};
		
		TXSrc[] src = new TXSrc[logs.length];
		for (int i = 0 ; i < logs.length ; i++){		
			src[i] = new TXSrc();		

			src[i].setLogId(logs[i]);
			
			src[i].setKeyIndex(new int[]{index[i]});
			
			logsToKeyIndexs.put(logs[i],src[i].getKeyIndex());
			
		}
		
		d.setLogsToKeyIndexs(logsToKeyIndexs);
		d.setTXSources(src);
		
		// Runs synchronously, so results is ready when the call returns.
		TXDetectedResults results = d.runDetection(false);
		
		ArrayList roots = new ArrayList();
		roots.add(results.root);
		
		JGraphImage g = new JGraphImage(roots,results.graph,600,600);
		g.initGraph();
		JFrame win = new JFrame ();
		win.setSize(600,600);
		win.setVisible(true);
	}
	
	public FilterCollection getDateRule() {
		return dateRule;
	}
	
	public void setDateRule(FilterCollection dateRule) {
		this.dateRule = dateRule;
	}
	
	
	public class ThreadDetector extends Thread {
		/**
		 * Performs the same steps as the synchronous branch of runDetection, then stores the
		 * result in txresult.
		 */
		public void run(){
			status.addStatus("starting");
			initTx();		
			
			scanEvents();
			TXDetectedResults results = runDetectionAlgorithems();
			TXDetectedResults r = optimizeAndBuildResult(results);
			
			status.setFinish(true);
			
			status.addStatus("Finished");			
			
			txresult = r;
		}
	}


	/**
	 * Needs logsToSample from a prior initTx.
	 */
	public void dispose (){	
		for (int i = 0; i < logsToSample.length; i++) {
			logsToSample[i].dispose();
		}
	}


	public TXDetectedResults getTxresult() {
		return txresult;
	}
	
}
