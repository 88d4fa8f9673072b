/*
 * Configures a MergedLogBrowserManager that shows several logs as one merged view, copying this
 * builder's settings into it when updateBuilder runs. updateBuilder first hands the manager its
 * source logs, then builds a "naive" merged record mask in which every source column gets its own
 * merged column, except the logs' date columns, which share one. Over that mask it wires a data
 * source and a chain of record builders, and installs a customization manager that shows every
 * column. updateAutomaticBuilder runs updateBuilder, then folds together columns of equal type and
 * name, hides columns marked invisible and gives source logs a default background colour.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergeLinearRecordsBuilder;
import zalmerio.eye.merge.MergeRecordBuilder;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergedLogBrowserBuilder extends LogBrowserBuilder {

	public static final String MERGE_LOG_TYPE = "MergeLog";

	protected MergedLogBrowserManager logbow = null;
	protected String logname = null;
	protected String logid = null;
	protected String logType = null;
	protected TimeZone timezone = TimeZone.getDefault();
	/**
	 * Kept in step with timezone by setTimeZoneId; true means the zone came from the "default"
	 * keyword rather than an explicit id.
	 */
	protected boolean isDefaultTimeZone = true;
    protected String logdesc = null;
    protected String[] logsid = null;
    /**
     * When non-null, updateBuilder hands these managers to the merged manager directly and ignores
     * logsid.
     */
    protected LogBrowsingManager[] externalLbms = null;
    /**
     * Kept as a string and parsed with Integer.parseInt in updateBuilder; only the no-argument
     * constructor sets it, to "25".
     */
    protected String logBrowserDefaultLeap =  null;
    protected String charset;    
    protected boolean useQuickFilter = false;
    protected HashSet applicationsIds = new HashSet();
    protected String sourceTypes = null;
    protected String sourceTypesGroup = null;
    
    public MergedLogBrowserBuilder() {
    	super();
    	this.logbow = new MergedLogBrowserManager();
    	this.logBrowserDefaultLeap =  "25";
    	this.charset =  null;
    	setType(MERGE_LOG_TYPE);
    }
    
    /**
     * Wraps an existing manager; unlike the no-argument constructor it leaves
     * logBrowserDefaultLeap and logType null.
     */
    public MergedLogBrowserBuilder(MergedLogBrowserManager _logbow) {
    	this.logbow = _logbow;
    }

    public void setLogsToMergeIds(String[] _logsid) {
    	this.logsid = _logsid;
    }
    
    public String[] getLogsToMergeIds() {
    	return this.logsid;
    }
    
	public void setID(String id) {
		this.logid = id;
	}
	
	public void setType(String type) {
		logType = type;
	}
	
    public boolean isUseQuickFilter() {
        return useQuickFilter;
    }

    public void setUseQuickFilter(boolean useQuickFilter) {
        this.useQuickFilter = useQuickFilter;
    }	
    
	/**
	 * Builds an id from the current time in whole seconds, prefixed by the builder's name (or the
	 * manager's name when none was set) with spaces turned into underscores: name "Web Logs" at
	 * 1234567 seconds gives "Web_Logs_1234567", and a blank or missing name leaves just the
	 * seconds.
	 */
	public String generateID() {
		String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
		
		String name = logname;
		if (name == null) {
			name = logbow.getName();
		}
		
		if (name != null && name.trim().length() > 0) {
			name = name.replaceAll(" ", "_");
			result = name + "_" + result;
		}
		
		return result;
	}
	
	/**
	 * Pushes only the time zone, charset and source-type settings to the manager, leaving name,
	 * columns, data source and customization as they are.
	 */
	public void updateOnlyExtraInformation() {
		logbow.setTimeZone(timezone);
		logbow.setUsingDefaultTimeZone(isDefaultTimeZone);
		logbow.setCharset(this.charset);
		logbow.setSourceTypes(this.sourceTypes);
		logbow.setSourceTypesGroup(this.sourceTypesGroup);
	}
	
	/**
	 * Order matters: the source logs are given to the manager before initNaiveMergeRecordMask
	 * runs, because that method reads them back through logbow.getLogBrowsers().
	 */
	public void updateBuilder() throws ZalmerioBuilderException {		
	    
		logbow.setName(logname);
	    logbow.setDescription(logdesc);
	    logbow.setType(this.logType);
		// An empty or missing id is replaced by a generated one, and the generated id is kept in
		// logid so later calls reuse it.
		if (logid == null || logid.equals("")) {
			logid = generateID();
		}
	    logbow.setID(logid);
	    // Throws NumberFormatException unless the leap string is a plain integer.
	    logbow.setDefaultLeap(Integer.parseInt(logBrowserDefaultLeap));	    
	    logbow.setTimeZone(this.timezone);
	    logbow.setUsingDefaultTimeZone(isDefaultTimeZone);
	    
	    if(this.externalLbms != null) {
	       logbow.setExternalLogBrowsers(this.externalLbms);
	    } else {
	       logbow.setLogBrowsersIds(logsid);
	    }

	    logbow.setCharset(charset);
	    logbow.setUseQuickFilter(useQuickFilter); 
	    logbow.setSourceTypes(this.sourceTypes);
	    logbow.setSourceTypesGroup(this.sourceTypesGroup);
	    // Every source column keeps its own merged column here; folding equal columns together
	    // happens only in updateAutomaticBuilder.
	    BuildersColumnsInfo info = initNaiveMergeRecordMask();
		RecordMask mrm = info.mergemask;
		MergeIndexing mergeIndexing = info.mergeIndexing;
		logbow.setRecordMask(mrm);
		
	    MultiLogBrowsingDataSource ds = new MultiLogBrowsingDataSource();
	    ds.setMergeColumns(mergeIndexing);
	    ds.setMergeBrowsingInfo(logbow.getMergeBrowserInfo());
	    ds.setDateIndex(mrm.getDateColumnIndex());
	    ds.setDataViewMode(1);
	    ds.init();
	    // Data flows from the data source through MergeRecordBuilder and MergeLinearRecordsBuilder
	    // into DefaultLinearDataBuilder; the three protected factories below let a subclass swap
	    // any stage.
	    LinearDataBuilder builder = createLinearDataBuilder(createLinearRecordsBuilder(createLogRecordBuilder(ds)));
	    logbow.setLinearDataBuilder(builder);
	    
	    // No indexing is passed, so every column starts visible in its original order.
	    MergeCustomizationManager mcm = initCustomizationManager(mrm.getCulomnsNumber());
	    logbow.setCustomizationManager(mcm);

	}
	
	protected LinearDataBuilder createLinearDataBuilder(LinearRecordsBuilder recordsBuilder) {		
		DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
		dataBuilder.setLinearRecordsBuilder(recordsBuilder);
		return dataBuilder;
	}

	protected LinearRecordsBuilder createLinearRecordsBuilder(LinearRecordBuilder recordBuilder) {
		MergeLinearRecordsBuilder builder = new MergeLinearRecordsBuilder();
		builder.setLinearRecordBuilder(recordBuilder);
		return builder;
	}

	protected LinearRecordBuilder createLogRecordBuilder(MultiLogBrowsingDataSource ds) {
		MergeRecordBuilder builder = new MergeRecordBuilder();
		builder.setDataSource(ds);
		return builder;
	}

	public void setName(String name) {
		this.logname = name;
	}
	
	public void setLogDescription(String desc) {
	    this.logdesc = desc;	    
	}
	
    /**
     * The keyword "default" selects the JVM default zone and marks it as default; any other id
     * goes through TimeZone.getTimeZone, which falls back to GMT for an unknown id.
     */
    public void setTimeZoneId(String timzup) {
        TimeZone tz = null;
        if(timzup != null && timzup.equals("default")) {
        	tz = TimeZone.getDefault();
        	isDefaultTimeZone = true;
        } else {
	        tz = TimeZone.getTimeZone(timzup);
	        isDefaultTimeZone = false;
        }
        
        if(tz == null) return;        
        this.timezone = tz;
    }
    
    /**
     * Same rules as the single-argument form, but writes the zone and the default flag straight
     * into the given manager instead of this builder.
     */
    public void setTimeZoneId(LogBrowsingManager lbm, String timzup) {
        TimeZone tz = null;
        if(timzup != null && timzup.equals("default")) {
        	tz = TimeZone.getDefault();
            lbm.setUsingDefaultTimeZone(true);
        } else {
	        tz = TimeZone.getTimeZone(timzup);
            lbm.setUsingDefaultTimeZone(false);
        }
        
        if(tz == null) return;
        lbm.setTimeZone(tz);
    }
    
    public String getCharset() {
        return charset;
    }
    
    
    public void setCharset(String charset) {
        this.charset = charset;
    }
	
    /**
     * Starting from the naive layout, folds every later column with the same type and name into
     * the first such column and merges their log mappings. StringMask "Text" and NumberMask
     * "Number" columns are kept as they are and never folded; date columns are kept and may absorb
     * equal later columns. Kept and folded columns come first in the order they are met, followed
     * by columns that matched nothing.
     */
    public BuildersColumnsInfo initAutomaticMergeRecordMask() {
    	   
        BuildersColumnsInfo info = initNaiveMergeRecordMask();
        RecordMask mergemask = info.mergemask;
        MergeIndexing mergeIndexing = info.mergeIndexing;

        int number = mergemask.getCulomnsNumber();
        HashSet set = new HashSet();
        ArrayList masks = new ArrayList(number);
        ArrayList descriptorsList = new ArrayList(number);
        MaskColumn mc = null;
        MaskColumn tmc = null;
        ArrayList otherMC = new ArrayList();
        ArrayList otherDesc = new ArrayList();
        
        // For naive columns date(A0,B0), Message(A1), Level(B1), Message(B2): date is kept,
        // Message at 1 absorbs Message at 3 and gets mappings A1 and B2, Level matches nothing and
        // is appended last, giving date, Message, Level.
        for (int i=0; i<number; i++) {
           mc = mergemask.getMaskColumn(i);
           // Columns already folded into an earlier one are skipped.
           if (set.contains(mc)) continue;

           if ((mc instanceof StringMask && mc.getName().equalsIgnoreCase("Text")) ||
        		(mc instanceof NumberMask && mc.getName().equalsIgnoreCase("Number"))) {
              set.add(mc);
              masks.add(mc);
              descriptorsList.add(mergeIndexing.getDescriptorAt(i));
              continue;
           } else if (mc instanceof DateMask) {
        	   set.add(mc);
               masks.add(mc);
               descriptorsList.add(mergeIndexing.getDescriptorAt(i));
           }
           
           for (int t=i+1; t<number; t++) {
              tmc = mergemask.getMaskColumn(t);
              if (mc.getType().equals(tmc.getType()) && mc.getName().equals(tmc.getName())) {
                 int x;
                 mc.mergeWithColumn(tmc);
                 if(!set.contains(mc)) {
                    set.add(mc);
                    masks.add(mc);
                 }
                 // masks and descriptorsList grow together, so x is also the descriptor position;
                 // on mc's first match its descriptor has not been added yet, x equals the list
                 // size and the else branch appends it.
                 x = masks.indexOf(mc);
                 mc.mergeWithColumn(tmc);
                 
                 set.add(tmc);
                 MergeDescriptor tempDes = null;
                 MergeDescriptor mcDes = null;
                 if (x > -1 && x<descriptorsList.size()) {
                    mcDes = ((MergeDescriptor)descriptorsList.get(x));
                 } else {
                    mcDes = mergeIndexing.getDescriptorAt(i);
                    descriptorsList.add(mcDes);
                 }
                 tempDes = mergeIndexing.getDescriptorAt(t);
                 // Only logs not yet mapped by mcDes are copied, so on a clash the earlier
                 // column's index for that log wins.
                 mergeDescriptors(mcDes,tempDes);
              }               
           }
           
		   // Columns with no later twin and no kept type are held back and appended after all kept
		   // and folded columns.
		   if (!set.contains(mc)) {
			  otherMC.add(mc);
		      otherDesc.add(mergeIndexing.getDescriptorAt(i));
		   }            
        }

        for (int i=0; i<otherMC.size(); i++) {
		   mc = (MaskColumn)otherMC.get(i);
           set.add(mc);
           masks.add(mc);
           descriptorsList.add(otherDesc.get(i));
        }
        
        MaskColumn[] columns = new MaskColumn[masks.size()];
        columns = (MaskColumn[]) masks.toArray(columns);
        RecordMask newMask = new RecordMask();
        newMask.setColumns(columns);
        
        mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
        for (int i=0; i<descriptorsList.size(); i++) {
        	descriptors[i] = (MergeDescriptor)descriptorsList.get(i);
        }
        mergeIndexing.setDescriptors(descriptors);
        
        return new BuildersColumnsInfo(newMask, mergeIndexing);
     }
    
    /**
     * Copies each log mapping and its visibility flag from source into target, skipping any log id
     * target already maps (an index of -1 means unmapped).
     */
    private void mergeDescriptors(MergeDescriptor target, MergeDescriptor source) {
    	Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
    	while(iter.hasNext()) {
    		String id = (String) iter.next();
    		int index = source.getIndexForLog(id);
    		if(target.getIndexForLog(id) == -1) {
    			target.setLogMappingToRecord(id, index);
    			target.setLogColumnVisible(id, source.isLogVisible(id));
    		}
    	}    	
    }
    

	/**
	 * Clones every column of every source log into one flat mask, in log order then column order,
	 * and pairs each clone with a MergeDescriptor mapping the log id to that column's index. A
	 * log's date column (a DateMask at its date index) is not cloned again: the first one met goes
	 * to position 0, and its single descriptor collects the date index of every log.
	 */
	protected BuildersColumnsInfo initNaiveMergeRecordMask() {
        LogBrowsingManager[] loglist = logbow.getLogBrowsers();
        RecordMask logrec = null;
		CustomizationManager customizationManager = null;
        int colnum = 0;
        MaskColumn mc = null;
        MaskColumn tmc = null;
        LogBrowsingManager lbm = null;
        ArrayList cols = new ArrayList();
        MergeDescriptor dateDescriptor = null;
        HashMap maskToDescriptor = new HashMap();
  
        for (int i=0; i<loglist.length; i++) {
           lbm = loglist[i];
           logrec = lbm.getRecordMask();
		   customizationManager = lbm.getCustomizationManager();
           colnum = logrec.getCulomnsNumber();
           
           for (int t=0; t<colnum; t++) {
              mc = logrec.getMaskColumn(t);
              
              if (mc instanceof DateMask && t==logrec.getDateColumnIndex()) {
            	  if (dateDescriptor == null) {
            		  dateDescriptor = new MergeDescriptor();
            		  tmc = mc.cloneMaskCol();
            	      // Inserting at 0 shifts earlier columns right; descriptors are matched to
            	      // columns through maskToDescriptor rather than by position, so they stay
            	      // aligned.
            	      cols.add(0, tmc);
            	      maskToDescriptor.put(tmc, dateDescriptor);
            	  }
            	  dateDescriptor.setLogMappingToRecord(lbm.getId(), t);
            	  continue;
              }
              
              tmc = mc.cloneMaskCol();
              cols.add(tmc);
              MergeDescriptor temp = new MergeDescriptor();
              temp.setLogMappingToRecord(lbm.getId(), t);
              // A column with no customized position (-1) in its log's own customization is marked
              // hidden; without a customization manager the flag is left unset.
              if (customizationManager != null) {
                 int index = customizationManager.getCustomizedColFromIndex(t);
                 temp.setLogColumnVisible(lbm.getId(), (index != -1));
              }
              maskToDescriptor.put(tmc, temp);
           }
        }
        
        RecordMask mergemask = new RecordMask();
        MaskColumn[] colsArr = new MaskColumn[cols.size()];
        colsArr = (MaskColumn[]) cols.toArray(colsArr);
        mergemask.setColumns(colsArr);
        
        MergeIndexing mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
        // Each column is looked up by its clone object, so descriptor i ends up paired with column
        // i.
        for (int i=0; i<colsArr.length; i++) {
        	descriptors[i] = (MergeDescriptor)maskToDescriptor.get(colsArr[i]);
        }
        mergeIndexing.setDescriptors(descriptors);
        
        return new BuildersColumnsInfo(mergemask, mergeIndexing);
	}
	
	
	protected MergeCustomizationManager initCustomizationManager(int numColumns) {
		return initCustomizationManager(numColumns, null);
	}
	
	/**
	 * Physical positions are the identity; each visible column takes the next virtual position and
	 * hidden ones get -1, so with four columns where column 1 is hidden, virtual is 0, -1, 1, 2. A
	 * null indexing, a null descriptor or an exception while reading it leaves the column visible.
	 */
	protected MergeCustomizationManager initCustomizationManager(int numColumns, MergeIndexing indexing) {
		MergeCustomizationManager mcm = new MergeCustomizationManager();
		
		int[] physical = new int[numColumns];
		int[] virtual = new int[numColumns];
		int index = 0;
		for (int i=0; i<numColumns; i++) {
			physical[i] = i;
			
			boolean visible = true;
			if (indexing != null) {
				try {
					MergeDescriptor desc = indexing.getDescriptorAt(i);
					if (desc != null && !desc.isVisible()) {
						visible = false;
					}
				} catch (Exception exc) {}
			}
			virtual[i] = (visible) ? index++ : -1;
		}
		
		mcm.setCustomizationColumns(physical, virtual);
		return mcm;
	}
	
	public MergeCustomizationManager initCustomizationManager(RecordMask mergemask) {
		return initCustomizationManager(mergemask, null);
	}
	
	public MergeCustomizationManager initCustomizationManager(RecordMask mergemask, MergeIndexing indexing) {
		return initCustomizationManager(mergemask.getCulomnsNumber(), indexing);
	}
	
	public MergedLogBrowserManager getMergeLogBrowser() {
		return this.logbow;
	}
	
	public void setMergeLogBrowserManager(MergedLogBrowserManager logbow) {
		this.logbow = logbow;		
	}
	
	public static void main(String[] args) {
		new MergedLogBrowserBuilder();
	}

    public HashSet getApplicationsIds() {
        return applicationsIds;
    }

    public void setApplicationsIds(HashSet applicationsIds) {
        this.applicationsIds = applicationsIds;
    }

    public LogBrowsingManager[] getExternalLbms() {
        return externalLbms;
    }

    public void setExternalLbms(LogBrowsingManager[] externalLbms) {
        this.externalLbms = externalLbms;
    }

    /**
     * Runs the plain build first so the manager, data source and linear builder exist, then
     * replaces the naive layout with the folded one.
     */
    public void updateAutomaticBuilder() throws Exception {
    	updateBuilder();
    	
    	MergedLogBrowserManager mergeLbm = getMergeLogBrowser();
    	
    	BuildersColumnsInfo info = initAutomaticMergeRecordMask();
    	
    	mergeLbm.setRecordMask(info.getRecordMask());
    	
    	// Rather than a new indexing being installed, the indexing object taken from the manager
    	// is given the folded descriptors, so code already holding that object sees the new
    	// layout.
    	MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);
    	int size = info.getMergeIndexing().getDescriptorCount();
    	MergeDescriptor[] mds = new MergeDescriptor[size];
    	for(int i=0; i<mds.length; i++) {
    		mds[i] = info.getMergeIndexing().getDescriptorAt(i);
    	}
    	indexing.setDescriptors(mds);
        MergeCustomizationManager mcm = initCustomizationManager(info.getRecordMask(), indexing);
        mergeLbm.setCustomizationManager(mcm);
        
	    // Colours come from the configured default merge background list and go to logs in id
	    // order; with 3 colours and 5 logs only the first three logs get one.
	    DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
	    String[] mc = defc.getDefMergeBgColors();
	    String[] logIds = mergeLbm.getLogBrowsersIds();
        int number = mc.length <= logIds.length ? mc.length : logIds.length;
		for (int i=0; i<number; i++) {
		   mcm.setLogColor(logIds[i], mc[i]);
		}
		mergeLbm.updateLegend();
    }

    public String getSourceTypes() {
        return sourceTypes;
    }

    public void setSourceTypes(String sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    public String getSourceTypesGroup() {
        return sourceTypesGroup;
    }

    public void setSourceTypesGroup(String sourceTypesGroup) {
        this.sourceTypesGroup = sourceTypesGroup;
    }
}
