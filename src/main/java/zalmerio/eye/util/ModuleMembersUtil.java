/*
 * Reduces selections of folder ("Module") and log ids to their top-most members by walking each
 * id's ancestor chain through SiteManagment. It also builds display and search paths from a member
 * up to the root, collects ancestor ids, and gathers the column and field-type names of a set of
 * logs. updateModuleMembers splits "Type-id" strings, runs updateModules first and passes its
 * output to updateLogs, so logs under a kept folder are dropped. Lookup errors are mostly
 * swallowed and read as "not found" or "no parent", which ends a walk early rather than failing
 * the call.
 */
package zalmerio.eye.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.site.UserContext;

public class ModuleMembersUtil {
	protected static Logger log = Logger.getLogger(ModuleMembersUtil.class);
	/**
	 * Read once when the class loads, default 100; getPathToRoot returns null once its recursion
	 * passes this depth, which bounds a walk through a cyclic parent chain.
	 */
	public static int foldersMaxDepth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("moduleMembersUtil.max.folder.depth", 100);
	
	/**
	 * 
	 * @param members
	 * @return the concatenation of modules and logs ids : modulesIds[] + logIds[]
	 */
	public static String[] updateModuleMembers(String[] members) {
		return updateModuleMembers(members, false);
	}
	
	/**
	 * 
	 * @param members
	 * @return the concatenation of modules and logs ids : modulesIds[] + logIds[]
	 */
	public static String[] updateModuleMembers(String[] members, boolean onlyIds) {
		if(members == null) {
			return null;
		}
		
		List modsList = new java.util.LinkedList();
		List logsList = new java.util.LinkedList();
		for(int i = 0; i < members.length; i++) {
			String s = members[i];
			// Split at the first hyphen only, so "Log-a-b" gives type "Log" and id "a-b"; an entry
			// with no hyphen or ending in one, such as "Module-", is skipped, and types other than
			// Module and Log are ignored.
			int ind = s.indexOf("-");
			if(ind == -1 || ind == s.length() - 1) {
				continue;
			}
			String type = s.substring(0, ind);
			String id = s.substring(ind + 1);
			if(id == null || type == null) {
				continue;
			}
			
			if(type.equals("Module")) {
				modsList.add(id);
			}
			else if(type.equals("Log")) {
				logsList.add(id);
			}
		}
		
		String[] mods = (String[]) modsList.toArray(new String[modsList.size()]);
		String[] logs = (String[]) logsList.toArray(new String[logsList.size()]);
		// Modules are reduced first because updateLogs needs the surviving modules; it strips the
		// "Module-" prefix added here when onlyIds is false.
		mods = updateModules(mods, onlyIds);
		logs = updateLogs(mods, logs, onlyIds);
		// Kept modules come first, then kept logs; order inside each part follows HashSet
		// iteration, not the input order.
		String[] result = new String[mods.length + logs.length];
		System.arraycopy(mods, 0, result, 0, mods.length);
		System.arraycopy(logs, 0, result, mods.length, logs.length);
		return result;
	}
	
	/**
	 * 
	 * @param mods
	 * @return the id of the modules without the parent
	 */
	public static String[] updateModules(String[] mods) {
		return updateModules(mods, false);
	}
	
	/**
	 * 
	 * @param mods
	 * @return the id of the modules without the parent
	 */
	public static String[] updateModules(String[] mods, boolean onlyIds) {
		if(mods == null) {
			return null;
		}
		
		// Keyed by the id the module reports, so duplicate inputs collapse; ids that fail lookup
		// or resolve to null are dropped silently.
		HashMap map = new HashMap();
		for(int i = 0; i < mods.length; i++) {
			try {
				Module mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
				if(mod != null) {
					map.put(mod.getId(), mod);
				}
			}
			catch(Exception ioe) {
			}
		}
		
		HashSet modsToKeep = new HashSet();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()) {
			Module parent = null;
			String modid = (String) it.next();
			boolean keepModule = true;
			// Walks every ancestor, not just the direct parent: with A above C above B and A and B
			// selected, B is dropped because A is found two levels up.
			do {
				String id = parent == null ? modid : parent.getId();
				parent = getParentModule(id);
				if(parent == null) {
					break;
				}
				else if(map.containsKey(parent.getId())) {
					// if it has a parent in the module list than do
					// not keep the module
					keepModule = false;
					break;
				}
			}
			while(parent != null);
			
			if(keepModule) {
				modsToKeep.add(modid);
			}
		}
		
		// update
		String[] result = (String[]) modsToKeep.toArray(new String[modsToKeep.size()]);
		if(!onlyIds) {
			for(int i = 0; i < result.length; i++) {
				result[i] = "Module-" + result[i];
			}
		}
		return result;
	}
	
	public static String[] updateLogs(String[] mods, String[] logs) {
		return updateLogs(mods, logs, false);
	}

		/**
		 * Drops each log that has any selected module among its ancestors and de-duplicates the
		 * rest; if either array is null the logs come back unchanged and without the "Log-"
		 * prefix.
		 */
		public static String[] updateLogs(String[] mods, String[] logs, boolean onlyIds) {
			if(mods == null || logs == null) {
				return logs;
			}
			
			HashMap map = new HashMap();
			for(int i = 0; i < mods.length; i++) {
				try {
					// Accepts ids with or without the "Module-" prefix, so updateModules output
					// can be passed straight in.
					String id = mods[i].startsWith("Module-") ? mods[i].substring("Module".length() + 1) : mods[i];
					Module mod = SiteManagment.getInstance().getModuleFromId(id);
					if(mod != null) {
						map.put(mod.getId(), mod);
					}
				}
				catch(Exception ioe) {
				}
			}
			
			HashSet logsToKeep = new HashSet();
			for(int i = 0; i < logs.length; i++) {
				Module parent = null;
				String logid = logs[i];
				boolean keepLog = true;
				// The walk runs to the top even after a selected ancestor is found; the log is
				// added only at the end, and only if no ancestor matched.
				do {
					String id = parent == null ? logid : parent.getId();
					parent = getParentModule(id);
					if(parent == null) {
						if(keepLog) {
							logsToKeep.add(logid);
						}
						break;
					}
					else if(map.containsKey(parent.getId())) {
						keepLog = false;
					}
				}
				while(parent != null);
			}
			
			// update
			String[] result = (String[]) logsToKeep.toArray(new String[logsToKeep.size()]);
			if(!onlyIds) {
				for(int i = 0; i < result.length; i++) {
					result[i] = "Log-" + result[i];
				}
			}
			return result;
		}
	
	/**
	 * Any lookup error becomes null, which the walks above read as "no parent" and stop.
	 */
	private static Module getParentModule(String id) {
		try {
			return SiteManagment.getInstance().getParentModule(id);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Truncates each folder name of a "a->b->c" path to maxChars, as names are truncated; zero or a
	 * negative limit leaves the path as it is.
	 */
	public static String truncatePath(String path, int maxChars) {
		if (maxChars <= 0) {
			return path;
		}
		// Limit -1 keeps trailing empty segments, so "a->b->" is rebuilt with its final separator;
		// each segment goes through StringUtil.truncate and is joined again with "->".
		String[] parts = path.split("->", -1);
		StringBuilder buf = new StringBuilder(path.length());
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				buf.append("->");
			}
			buf.append(StringUtil.truncate(parts[i], maxChars));
		}
		return buf.toString();
	}

	public static String getPathToRoot(String id) {
		return getPathToRoot(id, " > ");
	}
	
	public static String getPathToRoot(String id, String pathSep) {
		return getPathToRoot(id,pathSep,0);
	}
	
	/**
	 * Recursively builds "grandparent > parent > name", leaving out the parent "rootModule", so
	 * log L in folder F directly under the root gives "F > L"; null for an unknown member, any
	 * Throwable, or depth past foldersMaxDepth.
	 */
	public static String getPathToRoot(String id, String pathSep, int currDepth) {
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			ModuleMember mm = mgmt.getModuleMember(id);
			if(mm == null) {
				return null;
			}
			
			Module parent = mgmt.getParentModule(id);
			if(currDepth > foldersMaxDepth) {
				// we have reached a endless loop
				log.error("Can't calculate the path for child " + id + " and parent " + (parent == null ? "" : parent.getId())+". Reached depth of "+currDepth);
				return null;
			}
			
			String parentPath = parent != null && !parent.getId().equals("rootModule") ? getPathToRoot(parent.getId(), pathSep, ++currDepth) : null;
			return (parentPath != null ? parentPath + pathSep : "") +  mm.getName();
		}
		catch(Throwable e) {
			return null;
		}
	}	
	
	
	
 public static String getSearchPathToRoot(String id) {
	 return getSearchPathToRoot(id, true);
 }
	
	/**
	 * Builds a phrase from the root down: each member gets "folder." when its type is Module,
	 * otherwise "log.", preceded by "in " when it has a non-root parent or addIn is true. Log L in
	 * folder F under the root gives "in folder.F in log.L", or "folder.F in log.L" with addIn
	 * false.
	 */
	public static String getSearchPathToRoot(String id, boolean addIn) {
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			ModuleMember mm = mgmt.getModuleMember(id);
			if(mm == null) {
				return null;
			}
			
			Module parent = mgmt.getParentModule(id);
			String type = mm.getType();
			boolean hasParent = parent != null && !parent.getId().equals("rootModule");
			boolean needToAddIn = hasParent || addIn;
			String in = needToAddIn ? "in " : "";
			String inPrefix = in + (type.equals("Module") ? "folder." : "log.");
			
			String parentPath = parent != null && !parent.getId().equals("rootModule") ? getSearchPathToRoot(parent.getId(), addIn) : null;
			return (parentPath != null ? parentPath + " " : "") + inPrefix + mm.getName();
		}
		catch(IOException e) {
			return null;
		}
	}
	
	/**
	 * Adds the ids of id's ancestors to alreadySeen one parent at a time; recursion stops when no
	 * parent is found, when the parent equals topParentId, or, with isStopOnSeen, when the parent
	 * is already in the set. topParentId itself is added only when shouldIncludeTopParent is true.
	 */
	public static void getAllParents(String topParentId, String id, HashSet<String> alreadySeen, boolean isStopOnSeen, boolean shouldIncludeTopParent) {
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			ModuleMember mm = mgmt.getModuleMember(id);
			if(mm == null) {
				return;
			}
			
			Module parent = mgmt.getParentModule(id);
			if(parent == null) return;
			if(parent.getId() == null) return;
			
			if(isStopOnSeen && alreadySeen.contains(parent.getId())) return; //already seen
			
			
			if(!parent.getId().equals(topParentId) || shouldIncludeTopParent) {
				alreadySeen.add(parent.getId());
			}
			
			if( (topParentId == null && (!parent.getId().equals("rootModule") && !parent.getId().equals("rootModule_STORAGE") )) || !parent.getId().equals(topParentId)) { //don't get parents of the root module
				getAllParents(topParentId, parent.getId(), alreadySeen, isStopOnSeen, shouldIncludeTopParent);	
			}
		}
		catch(IOException e) {
			return;
		}
	}
	
	/**
	 * Returns lower-cased column names plus "ftype." field-type entries over the given member ids,
	 * or over every log browser of the context when filterMembers is null or empty; non-indexed
	 * members under useIndexingOnly and MergeLog members are skipped.
	 */
	public static Set getSourcesColumns(UserContext userContext, Set filterMembers, boolean useIndexingOnly) {
		
		HashSet columnsSet = new HashSet();
		SiteManagment mgt = SiteManagment.getInstance();
		ModuleMember[] members = null;
		try {
			if(filterMembers != null && !filterMembers.isEmpty()) {
				ArrayList list = new ArrayList();
				Iterator iterator = filterMembers.iterator();
				while(iterator.hasNext()) {
					String memberId = (String)iterator.next();
					ModuleMember member = mgt.getModuleMember(memberId);
					if(member != null) {
						list.add(member);
					}
				}
				
				members = (ModuleMember[]) list.toArray(new ModuleMember[list.size()]);
			} else{
				members = mgt.getAllLogBrowsersIds(userContext, false);
			}
		}
		catch (Exception e) {
			log.error("Failed to get all log ids", e);
		}
		
		if(members != null) {
			LogColumnNamesCache logColumnNamesCache = LogColumnNamesCache.getIntsance();
			boolean isLogColumnNamessCacheEnabled = LogColumnNamesCache.getIntsance().isEnabled();
			for(int i = 0; i < members.length; i++) {
				if(useIndexingOnly && !members[i].isUseIndexing()) continue;
				if(members[i].getLogType() != null && members[i].getLogType().equals("MergeLog")) continue;
				ModuleMember member = members[i];
				String id = member.getId();
				if(filterMembers != null && filterMembers.size() > 0 && !filterMembers.contains(id)) continue; //filter on specific ids
				// An enabled column-name cache is used as is; otherwise the log's record mask is
				// loaded.
				if(isLogColumnNamessCacheEnabled) {
					HashSet<String> columnNames = logColumnNamesCache.getColumnNamesByLogId(id);
					if(columnNames != null) {				
						columnsSet.addAll(columnNames);
					}
				}
				else {
					LogBrowsingManager lbm = null;
					RecordMask mask = null;
					CustomizationManager custom = null;
					boolean checkForAuditColumns = false;
					// Errors for one log are swallowed so the remaining logs are still collected.
					try {
						// A lightweight manager is tried first; a full manager is opened only when
						// it lacks a mask or customization, and only that one is disposed in the
						// finally block.
						LogBrowsingManager basicLbm = mgt.getLogBrowserManager(id, true, true, false);
						if(basicLbm != null && basicLbm.getRecordMask() != null && basicLbm.getCustomizationManager() != null) {
							mask = basicLbm.getRecordMask();
							custom = basicLbm.getCustomizationManager();
							if(basicLbm.getSourceTypes() != null && basicLbm.getSourceTypes().contains(MaskColumn.AUDIT_CATEGORY)) {
								checkForAuditColumns = true;
							}
							
						} else{
							lbm = mgt.getLogBrowserManager(id, false, true, true);
							
							if(lbm != null) {
								mask = lbm.getRecordMask();
								custom = lbm.getCustomizationManager();
								if(lbm.getSourceTypes() != null && lbm.getSourceTypes().contains(MaskColumn.AUDIT_CATEGORY)) {
									checkForAuditColumns = true;
								}
							}
						}
						if(mask != null) {
							MaskColumn[] columns = mask.getMaskColumns();
							// When fewer columns are visible than the mask holds, the list is
							// rebuilt in customized order by mapping each visible position to its
							// mask index; positions left null are skipped below.
							if(custom != null && custom.getTotalVisibleCols(checkForAuditColumns) < columns.length) {
								columns = new MaskColumn[custom.getTotalVisibleCols(checkForAuditColumns)];
								for(int j = 0; j < columns.length; j++) {
									int index = custom.getIndexFromCustomizedCol(j);
									if(index != -1 || (basicLbm != null && basicLbm.getRecordMask() != null && basicLbm.getRecordMask().getMaskColumn(index) != null && !basicLbm.getRecordMask().getMaskColumn(index).isVisible())) {
										columns[j] = mask.getMaskColumn(index);
									}
								}
							}
							
							for(int j = 0; j < columns.length; j++) {
								if(columns[j] != null) {
									// Names are trimmed and lower-cased, while field types are
									// only lower-cased and prefixed, so a column and a field type
									// with the same text stay distinct.
									String colName = columns[j].getName().toLowerCase().trim();
									columnsSet.add(colName);
									String[] arr = columns[j].getFieldTypesList();
									if(arr !=  null && arr.length  > 0) { //add the field types as well
										for(int k=0; k<arr.length; k++) {
											String string = arr[k].toLowerCase();
											columnsSet.add("ftype." + string);
										}
									}
								}
							}
						}
					} catch(Exception e) { //General exception so we don't break everything
					}
					finally {
						if(lbm != null) {
							lbm.dispose();
						}
					}
				}
			}
		}
		return columnsSet;
	}
	
}
