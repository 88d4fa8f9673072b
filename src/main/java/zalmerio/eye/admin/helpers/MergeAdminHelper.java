/*
 * Helpers that create and maintain merged log browsers, which combine several logs into one view.
 * getMergeLogsFromLogs builds a temporary MergedLogBrowserManager from log ids and fills in its
 * record mask, merge descriptors and per-log colours. getMergeIndexing and setMergeIndexing reach
 * those descriptors through the manager's MultiLogBrowsingDataSource. updateLogIds renames logs in
 * every place a merged browser keeps their ids, so the id arrays, the descriptor maps and the
 * colour map stay consistent. getLogsNames and the getModulesFromLogs pair collect display data:
 * the names of the merged logs, and the modules that hold them together with their ancestors.
 */
package zalmerio.eye.admin.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergeAdminHelper {
	
	protected static Logger log = Logger.getLogger(MergeAdminHelper.class);

	/**
	 * The cast requires the linear data source to be a MultiLogBrowsingDataSource or null. When it
	 * is null, a fresh empty MergeIndexing is returned that is stored nowhere, so edits to it do
	 * not reach the manager.
	 */
	public static MergeIndexing getMergeIndexing(MergedLogBrowserManager manager) {
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource) manager.getLinearDataBuilder().getLinearDataSource();
		if(ds != null)
			return ds.getMergeIndexing();	
		return new MergeIndexing();
	}
	

	/**
	 * Does nothing when the manager has no data source.
	 */
	public static void setMergeIndexing(MergedLogBrowserManager manager, MergeIndexing mergeIndexing) {
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource) manager.getLinearDataBuilder().getLinearDataSource();
		if(ds != null) {
			ds.setMergeColumns(mergeIndexing);
		}
	}	
	
	/**
	 * Renames logs using logIdsMap, which maps old id to new id; ids with no entry in the map are
	 * kept. For example, with {"a" -> "b"} the ids ["a", "c"] become ["b", "c"]. The data source
	 * is dereferenced directly, so it must not be null here.
	 */
	public static void updateLogIds(MergedLogBrowserManager manager, HashMap logIdsMap) {
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource) manager.getLinearDataBuilder().getLinearDataSource();
		MergeBrowsingInfo info = ds.getMergeBrowsingInfo();
		String[] ids = info.getLogBrowsingIds();
		for(int i = 0; i < ids.length; i ++) {
			String newId = (String) logIdsMap.get(ids[i]);
			if(newId != null)
				ids[i] = newId;
		}
		// The manager holds its own MergeBrowsingInfo besides the data source's, so its id array
		// is renamed the same way.
		info = manager.getMergeBrowserInfo();
		ids = info.getLogBrowsingIds();
		for(int i = 0; i < ids.length; i ++) {
			String newId = (String) logIdsMap.get(ids[i]);
			if(newId != null)
				ids[i] = newId;
		}
		
		// Each logIdToSingle map is rebuilt rather than edited, because changing keys while
		// iterating over its keySet would break the iteration. A renamed entry gets a new
		// SingleLogDescriptor that keeps the old index. If two old ids map to the same new id,
		// only one entry survives, and HashMap order decides which.
		MergeIndexing mergeIndexing = getMergeIndexing(manager);
		for(int i = 0; i < mergeIndexing.getDescriptorCount(); i ++) {
			MergeDescriptor descriptor = mergeIndexing.getDescriptorAt(i);
			HashMap logIdToSingle = descriptor.logIdToSingle;
			if(logIdToSingle != null) {
				HashMap newLogIdToSingle = new HashMap();
				for(Iterator it = logIdToSingle.keySet().iterator();it.hasNext();) {
					String logId = (String) it.next();
					MergeDescriptor.SingleLogDescriptor sing =  (MergeDescriptor.SingleLogDescriptor) logIdToSingle.get(logId);
					String newLogId = (String) logIdsMap.get(logId);
					if(newLogId != null ) {
						MergeDescriptor.SingleLogDescriptor newSing = descriptor.new SingleLogDescriptor(newLogId, sing.getIndex());
						newLogIdToSingle.put(newLogId, newSing);
					}
					else
						newLogIdToSingle.put(logId, sing);
				}
				descriptor.logIdToSingle = newLogIdToSingle;
			}
		}
		// The colour map is rebuilt the same way and set back, so each colour follows its log to
		// the new id.
		MergeCustomizationManager custMgr = (MergeCustomizationManager) manager.getCustomizationManager();
		HashMap logIdToColor = custMgr.getLogsColorMap();
		HashMap newLogIdToColor = new HashMap();
		for(Iterator it = logIdToColor.keySet().iterator();it.hasNext();) {
			String logId = (String) it.next();
			String color = (String) logIdToColor.get(logId);
			String newLogId = (String) logIdsMap.get(logId);
			if(newLogId != null)
				newLogIdToColor.put(newLogId, color);
			else
				newLogIdToColor.put(logId, color);
		}
		custMgr.setLogsColorMap(newLogIdToColor);
	}
	

	/**
	 * Get HashMap of the names of merged logs.
	 * 
	 * @param lbm - LogBrowsingManager of merged log
	 * @return HashMap of merged logs 
	 *         with (id, name) pair 
	 */
    public static HashMap getLogsNames(MergedLogBrowserManager lbm) throws Exception {
    	// A null manager, a null browser array or null entries give fewer entries or none, not an
    	// error. Browsers that share an id leave only the last name.
    	HashMap logsMap = new HashMap();

        if (lbm != null) {
            LogBrowsingManager[] mergedLogs = lbm.getLogBrowsers();
            
            if (mergedLogs == null) return logsMap;
            
            for (int i = 0; i < mergedLogs.length; i ++) {
            	if (mergedLogs[i] == null)
            		continue;
            	
            	logsMap.put(mergedLogs[i].getId(), 
            			mergedLogs[i].getName());
            }
        }
        
        return logsMap;
    }
    
    /**
     * Fills mods with the modules containing at least one of the logs in logs map,
     * together with their parent modules.
     * @param modules - modules to search
     * @param mods - map of module id to module name
     * @param logs - map containing logs, keyed by log id
     */
    public static void getModulesFromLogs(zalmerio.eye.Module[] modules, HashMap mods, HashMap logs) {
        // A null mods map turns this into a no-op, which also keeps the recursive overload from
        // writing into null.
        if (mods != null) {
        	for (int i = 0; i < modules.length; i ++)
        		getModulesFromLogs(modules[i], mods, logs);        		
        }
    }
    
    /**
     * Fills mods with the modules containing at least one of the logs in logs map,
     * together with their parent modules.
     * @param mod - module to search
     * @param mods - map of module id to module name
     * @param logs - map containing logs, keyed by log id
     */
    public static void getModulesFromLogs(zalmerio.eye.Module mod, HashMap mods, HashMap logs) {
        List mem = mod.getModuleMembers();
        ModuleMember[] members = null;
        members = (ModuleMember[]) 
        	mem.toArray(new ModuleMember[mem.size()]);
            
        zalmerio.eye.Module current = null;

        for (int i = 0; i < members.length; i ++) {
            if (members[i].getId() == null)
                continue;            

            // Nested modules are resolved and searched recursively, so a log deep in the tree also
            // marks every enclosing module. An unknown id only skips that member, but a lookup
            // exception ends the scan of this module.
            if (members[i].getType().equals("Module")) {
                try {
                	current = SiteManagment.getInstance().getModuleFromId(members[i].getId());
                	if (current == null)
                		continue;
                }
                catch (Exception e) {
                    return;
                }
                
                getModulesFromLogs(current, mods, logs);                
            }
            else {
                // Any member that is not of type Module counts as a log and is matched by id
                // against the keys of logs. A null logs map matches nothing.
                if (logs == null || !logs.containsKey(members[i].getId()))
                	continue;
                
                mods.put(mod.getId(), mod.getName());
                try {
                    zalmerio.eye.Module parentModule = SiteManagment.getInstance().
                        getParentModule(mod.getId());
                    // Walks up the parent chain until it reaches the root or a module already in
                    // mods, so a chain that an earlier match recorded is not walked again.
                    while (parentModule != null && !mods.containsKey(parentModule.getId())) {
                        mods.put(parentModule.getId(), 
                        		parentModule.getName());
                        parentModule = SiteManagment.getInstance().
                            getParentModule(parentModule.getId());
                    }
                    // Once one log matches, the remaining members of this module are not scanned,
                    // including any later child modules. A failing parent lookup keeps the
                    // ancestors added so far.
                    return;
                }
                catch (Exception e) {
                    return;
                }
            }
        }
    }	
    

    


    /**
     * Returns a temporary merged browser over logIds, or null if the builder cannot update. The
     * automatic record mask and merge descriptors are copied onto the manager before the
     * customization manager and colours are set up.
     */
    public static MergedLogBrowserManager getMergeLogsFromLogs(String[] logIds, 
    		String logname, String desc, String id) {
    	MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
    	// A null or empty name becomes "Merge log". The description falls back only when it is
    	// null, so an empty description is kept.
    	if(logname == null || logname.length() == 0)
    		logname = "Merge log";
    	builder.setName(logname);
    	if(desc == null)
    		desc = "Merge log";
    	builder.setLogDescription(desc);
    	builder.setTimeZoneId("default");
    	builder.setLogsToMergeIds(logIds);
    	try {
    		builder.updateBuilder();
    	}
    	catch(Exception ex) {
    		log.error("Failed to update merge log", ex);
    		return null;
    	}
    	MergedLogBrowserManager mlbm = builder.getMergeLogBrowser();

    	BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();    

    	mlbm.setRecordMask(info.getRecordMask());
    	
    	// The descriptors are copied into a new array and placed on the manager's own indexing,
    	// which is reached through its data source.
    	MergeIndexing indexing =  getMergeIndexing(mlbm);
    	int size = info.getMergeIndexing().getDescriptorCount();
    	MergeDescriptor[] mds = new MergeDescriptor[size];
    	for(int i = 0; i < mds.length; i ++)
    		mds[i] = info.getMergeIndexing().getDescriptorAt(i);
    	indexing.setDescriptors(mds);
    	
    	MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());
    	mlbm.setCustomizationManager(mcm);
    	DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
		String[] mc = defc.getDefMergeBgColors();
		// Colours are paired with the manager's ids, not with the ids passed in. Only the first
		// min(colours, logs) logs get a colour, in order. For example, with 3 default colours and
		// 5 logs, logs 0 to 2 get colours 0 to 2 and logs 3 and 4 get none.
		logIds = mlbm.getLogBrowsersIds();
		int number = mc.length <= logIds.length ? mc.length : logIds.length;
		for(int i = 0;i < number; i ++) {
			mcm.setLogColor(logIds[i], mc[i]);
		}
    	mlbm.updateLegend();

		String charset = mlbm.getLogBrowsersCharset();
		mlbm.setCharset(charset);
    	mlbm.setID(id);
		mlbm.setTemporary(true);
		return mlbm;
    }	
}
