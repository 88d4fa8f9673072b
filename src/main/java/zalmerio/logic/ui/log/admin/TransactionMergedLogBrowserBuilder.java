/*
 * Builds a merged log browser over several transaction log browsers. updateBuilder configures the
 * TransactionMergedLogBrowserManager held in logbow with its name, id, leap, time zone and a
 * charset derived from the logs' transaction paradigm ids. It then builds a record mask in which
 * columns of equal type and name are merged, a MultiLogBrowsingDataSource driven by the matching
 * merge indexing, a linear data builder, and a customization manager whose setup also rebuilds the
 * legend. setLogsToMerge and setBaseTransRecordLength must be called before updateBuilder, because
 * the mask, charset, color and legend steps all iterate over logs and the column layout reads the
 * base length.
 */
package zalmerio.logic.ui.log.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.log.data.transactions.TransactionDataSource;
import zalmerio.logic.ui.log.data.transactions.TransactionMergedLogBrowserManager;

public class TransactionMergedLogBrowserBuilder extends MergedLogBrowserBuilder{
    LogBrowsingManager[] logs;
    /**
     * Replaced by initCustomizationManager, which is why updateBuilder hands it to the manager
     * only after that call.
     */
    LogViewLegend lvl = new LogViewLegend();
    String transParadigmIdsList = "";
    //indexes of merged columns
    Set mergedColumns = null;

    //number of leading columns that keep their physical position
    private int baseTransRecordLength = 0;


    /**
     * Creates its own manager, which updateBuilder later casts to
     * TransactionMergedLogBrowserManager; the leap stays a string until updateBuilder parses it.
     */
    public TransactionMergedLogBrowserBuilder() {
        logbow = new TransactionMergedLogBrowserManager();
        logBrowserDefaultLeap = "25";
        charset = null;
        setType("MergeLog");
    }


   /**
    * Constructor that accepts prepared exist reference
    *
    * @param _logbow
    */
    public TransactionMergedLogBrowserBuilder(MergedLogBrowserManager _logbow) {
        // updateBuilder casts logbow to TransactionMergedLogBrowserManager, so a manager of any
        // other type fails there with ClassCastException.
        super(_logbow);
    }


    public void setLogsToMerge(LogBrowsingManager[] logs) {
        this.logs = logs;
    }

    public LogBrowsingManager[] getLogsToMerge() {
        return logs;
    }



    public void updateBuilder() throws ZalmerioBuilderException {
      TransactionMergedLogBrowserManager tlogbow = (TransactionMergedLogBrowserManager)logbow;

      logname = "Transactions Log";
      tlogbow.setName(logname);
      tlogbow.setDescription(logdesc);
      tlogbow.setType(logType);
      tlogbow.setUsingProxy(false);

      // A null or empty id is replaced by a generated one, so the manager always receives a
      // non-empty id.
      if (logid == null || logid.equals("")) {
        logid = generateID();
      }

      tlogbow.setID(logid);
      // Throws NumberFormatException if the leap string is not an integer.
      tlogbow.setDefaultLeap(Integer.parseInt(logBrowserDefaultLeap));
      tlogbow.setTimeZone(timezone);
      tlogbow.setUsingDefaultTimeZone(isDefaultTimeZone);
      tlogbow.setLogBrowsers(logs);
      // Only logs whose data source is a TransactionDataSource contribute paradigm ids to this
      // comma-separated list.
      setCharset(TransactionTypeViewModel.getCharSetForTransactionParadigmList(getTransParadigmIdsList().split(",")));
      tlogbow.setCharset(charset);
      tlogbow.setUsingProxy(false);

      // The mask must be built first: the data source takes its merge indexing and date index from
      // it, and its column count sizes the customization arrays.
      BuildersColumnsInfo info = initNaiveMergeRecordMask();
      RecordMask mrm = info.getRecordMask();
      MergeIndexing mergeIndexing = info.getMergeIndexing();
      tlogbow.setRecordMask(mrm);

      MultiLogBrowsingDataSource ds = new MultiLogBrowsingDataSource();
      ds.setMergeColumns(mergeIndexing);
      ds.setMergeBrowsingInfo(tlogbow.getMergeBrowserInfo());
      ds.setDateIndex(mrm.getDateColumnIndex());
      ds.init();

      LinearDataBuilder builder = createLinearDataBuilder(createLinearRecordsBuilder(createLogRecordBuilder(ds)));
      tlogbow.setLinearDataBuilder(builder);

      // This call replaces lvl with a legend built from the logs, so setLegend must stay after it.
      MergeCustomizationManager mcm = initCustomizationManager(mrm.getCulomnsNumber());
      tlogbow.setCustomizationManager(mcm);

      tlogbow.setLegend(lvl);
    }


/**
 * Prepares LogBrowswerManager's record mask by creating a column
 * for every distinct column of the logs (columns of equal type and
 * name are merged) and builds the merge indexing.
 */
    protected BuildersColumnsInfo initNaiveMergeRecordMask(){
    	RecordMask logrec=null;
    	int colnum=0;
    	MaskColumn tmc=null;
    	LogBrowsingManager lbm = null;
    	ArrayList cols = new ArrayList();
    	MergeDescriptor dateDescriptor=null;
    	HashMap maskToDescriptor = new HashMap();
    	int n=0;
    	boolean dateIndexSet = false;
    	List mergedColumnsList = new LinkedList();
		
    	//Preparing Merge mechanism descriptor
    	for(int i=0; i< logs.length; i++){
    		lbm = logs[i];
    		logrec = lbm.getRecordMask();
    		colnum = logrec.getCulomnsNumber();
    		
    		for(int t=0; t< colnum; t++){
    			MaskColumn mcc = logrec.getMaskColumn(t);
    			boolean gotoNextCol = false;
    			if(i > 0){
    				//try to resolve matching (ie. merged) column
    				for(int j=0; j < cols.size(); j++){
    					tmc = (MaskColumn)cols.get(j);
    					if(mcc.getType().equals(tmc.getType()) &&
    							mcc.getName().equals(tmc.getName())){
    						MergeDescriptor temp = (MergeDescriptor)maskToDescriptor.get(tmc);
    						if(temp != null){
    							temp.setLogMappingToRecord(lbm.getId(), t);
        						mergedColumnsList.add(new Integer(j));
    							gotoNextCol = true;
    							break;
    						}
    					}
    				}
    				// A matched column adds no new merged column, so the mask grows only by
    				// columns with no earlier match.
    				if(gotoNextCol){continue;}
    			}

				// An unmatched column is appended with a fresh descriptor that maps only this log
				// and column index.
				tmc = mcc.cloneMaskCol();
				cols.add(tmc);
				MergeDescriptor temp = new MergeDescriptor();
				temp.setLogMappingToRecord(lbm.getId(), t);
				maskToDescriptor.put(tmc, temp);
    		}
    	}

    	//Preparing general RecordMask
    	RecordMask mergemask = new RecordMask();
		// Columns keep their order of first appearance, and descriptors are looked up per column,
		// so descriptor i always describes mask column i.
		MaskColumn[] colsArr = new MaskColumn[cols.size()];
		colsArr = (MaskColumn[])cols.toArray(colsArr);
	    mergemask.setColumns(colsArr);

	    //Preparing MergeIndexing
	    MergeIndexing mergeIndexing = new MergeIndexing();
	    MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
	    for(int i=0; i < colsArr.length; i++) {
	      descriptors[i] = (MergeDescriptor) maskToDescriptor.get(colsArr[i]);
	    }
	    mergeIndexing.setDescriptors(descriptors);
	    // The set drops repeats, so a column merged from several later logs appears once.
	    mergedColumns = new HashSet(mergedColumnsList);
		return new BuildersColumnsInfo(mergemask, mergeIndexing);
    }


    protected MergeCustomizationManager initCustomizationManager(int numColumns){
    	MergeCustomizationManager mcm = new MergeCustomizationManager();
    	// Both arrays give every column the same value: its own index for the first
    	// baseTransRecordLength columns, otherwise -1. Example: 9 columns with base length 6 give
    	// [0,1,2,3,4,5,-1,-1,-1].
    	int[] physical = new int[numColumns];
    	int[] virtual = new int[numColumns];
    	Integer mergedCol=null;

    	for(int i=0; i< numColumns; i++){
    		mergedCol = new Integer(i);
    		if(i < baseTransRecordLength){
	    		physical[i] = i;
	    		virtual[i] = i;
    		}
    		else{
	    		physical[i] = -1;
	    		virtual[i] = -1;
    		}
    	}

    	mcm.setCustomizationColumns(physical, virtual);
  	  	DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
    	String[] mc = defc.getDefMergeBgColors();
    	String[] colors = new String[logs.length];
    	String[] names = new String[logs.length];
    	String[] ids = new String[logs.length];
    	String logcolor = "";
    	String transParadigmId = "";
    	   for(int i=0; i < logs.length; i++){
    	      //default initialization of log's color
    	      logcolor = mc[i%mc.length];
    	      mcm.setLogColor(logs[i].getId(), logcolor);
    	      names[i] = logs[i].getName();

    	      //second word of the log name is used as the legend id
    	      String[] arr = names[i].split(" ");
    	      // Example: the name "Transactions Orders log" gives legend id "Orders"; a one-word
    	      // name falls back to the log id.
    	      if (arr != null && arr.length >= 2) {
    	          ids[i] = arr[1];
    	      } else {
    	          ids[i] = logs[i].getId();
    	      }
    	      colors[i] = logcolor;
    	    }

    	// names, ids and colors are filled at the same index per log, so legend entries follow the
    	// order of logs.
    	lvl = new LogViewLegend(names, ids, colors);
    	return mcm;
    }


    /**
     * Rebuilds the list from logs on each call and joins ids with commas, adding a separator only
     * once something is already appended. Each log's default linear data builder must be a
     * DefaultLinearDataBuilder, or the cast throws.
     */
    public String getTransParadigmIdsList() {
    	StringBuffer sb = new StringBuffer("");
    	for(int i=0; i< logs.length; i++){
    		DefaultLinearDataBuilder dbuilder = (DefaultLinearDataBuilder)logs[i].getDefaultLinearDataBuilder();
    		DataSource ds = dbuilder.getDataSource();
    		if(ds instanceof TransactionDataSource){
    			String tpid = ((TransactionDataSource)ds).getTransactionParadigmId();
    			sb.append((sb.length() == 0)?"":",")
    			.append(tpid);
    		}
    	}

    	return sb.toString();
    }

    public void setTransParadigmIdsList(String transParadigmIdsList) {
        this.transParadigmIdsList = transParadigmIdsList;
    }


	/**
	 * @return Returns the baseTransRecordLength.
	 */
	public int getBaseTransRecordLength() {
		return baseTransRecordLength;
	}
	/**
	 * @param baseTransRecordLength The baseTransRecordLength to set.
	 */
	public void setBaseTransRecordLength(int baseTransRecordLength) {
		this.baseTransRecordLength = baseTransRecordLength;
	}
}
