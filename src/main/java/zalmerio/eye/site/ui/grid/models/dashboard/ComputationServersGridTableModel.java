/*
 * Builds the dashboard's server tree grid. Each host reported by HostsManager becomes a top-level
 * row, sorted by name ignoring case, whose children are the modules and logs that host lists.
 * Member rows recurse into child modules but keep only members belonging to the same host, and
 * their row ids are scoped to the host. As in the folder grid, children are filled and compacted
 * before a parent's data-generation rollup is taken, and nulled rows are removed by
 * updateTreeGridValue, which needs the wrapper list aligned with the rows. A fourth column shows
 * each host's metrics flag.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ComputationServersGridTableModel extends ComputationLogsGridTableModel {

	//table related
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 70));
		list.add(GridTableHelper.createGridColumn(1, "Data Generation Enabled", 170));
		list.add(GridTableHelper.createGridColumn(1, "Metrics Enabled", 120));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	protected void initData() {
		Set hosts = HostsManager.getInstance().getHostsByLogs(true);
		Iterator it = hosts.iterator();
		HostInfo host = null;
		
		List list = new ArrayList();
		while ( it.hasNext() ) {
			host = (HostInfo)it.next();
			list.add(host);
		}
		// Sorting by lowercased name gives an order that does not depend on how the host set
		// iterates.
		if ( list.size() > 1 ) {
			Collections.sort( list, new Comparator() {
				public int compare( Object obj0, Object obj1 ) {
					HostInfo host0 = (HostInfo)obj0;
					HostInfo host1 = (HostInfo)obj1;
					return host0.getName().toLowerCase().compareTo(host1.getName().toLowerCase());
				}
			});
		}
		
		GridValue[][] data = new GridValue[list.size()][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		// Rows are built in sorted order, so row index i matches list index i.
		initData(list, data, rows, "rowmodel_");

		TreeGridValue treeValue = new TreeGridValue();
		treeValue.setData(data);
		treeValue.setRows(rows);
		treeValue.setLeaf(rows.length == 0);
		
		list = updateTreeGridValue(treeValue, list);
		
		setData(treeValue.getData());
		setRows(treeValue.getRows());							
	}
	
	/**
	 * Fills one row per host. Host rows are never nulled here; only their member rows can be
	 * hidden.
	 */
	protected void initData(List list, GridValue[][] data, GridRow[] rows, String prefix) {
		HashMap objectToAlertsText = new HashMap();
		HostsManager hostsManager = HostsManager.getInstance();
		
		for ( int i = 0; i < data.length; i ++ ) {
			HostInfo host = (HostInfo)list.get(i);
			rows[i] = new GridRow(host.getHost());
			
			List memebrsList = new ArrayList();
	
			List moduleIdsList = host.getModuleIds();
			String[] modules = null;
			if ( moduleIdsList != null ) {
				modules = (String[])moduleIdsList.toArray(new String[moduleIdsList.size()]);
				// Ids are adjusted by ModuleMembersUtil before lookup, and the resulting modules
				// array is also passed when adjusting the log ids below.
				modules = ModuleMembersUtil.updateModules(modules, true);
				
				for ( int j = 0; modules != null && j < modules.length; j ++ ) {
					try {
						// A failed lookup is logged and skipped; any null result is dropped later
						// by getModuleMemberWrappers.
						ModuleMember member = SiteManagment.getInstance().getModuleMember(modules[j]);
						memebrsList.add(member);
					}
					catch(Exception ex) {
						log.error("Failed to get module member (module) " + modules[j], ex);
					}
				}
			}
	
			List logIdsList = host.getLogIds();
			String[] logs = null;
			if ( logIdsList != null ) {
				logs = (String[])logIdsList.toArray(new String[logIdsList.size()]);
				logs = ModuleMembersUtil.updateLogs(modules, logs, true);
				
				for ( int j = 0; logs != null && j < logs.length; j ++ ) {
					try {
						ModuleMember member = SiteManagment.getInstance().getModuleMember(logs[j]);
						memebrsList.add(member);
					}
					catch(Exception ex) {
						log.error("Failed to get module member (log) " + logs[j], ex);
					}
				}
			}
			
			memebrsList = getModuleMemberWrappers(memebrsList);
			
			// The prefix nests by index as in the folder grid, so the first host gets rowmodel_0_.
			String curPrefix = prefix + i + "_";
			boolean isLeaf = memebrsList == null ? true : memebrsList.size() == 0;
			
			String image = "images/grid/moduleclosed.gif";
			
			TreeGridValue treeValue = null;
			treeValue = GridTableHelper.createTreeGridValue(host.getName(), isLeaf, "Host", image);
			
			if ( treeValue != null ) {
				treeValue.setPrefix(curPrefix);
				
				data[i][0] = treeValue;
				data[i][1] = new GridValue("Server");
				data[i][2] = new GridValue("");
				
				Properties prop = new Properties();
				prop.setProperty("objectType", "Host");
				prop.setProperty("host", host.getHost());
				prop.setProperty("displayName", host.getName());
				// isEmpty is true when no member of the host passed the dashboard filter.
				prop.setProperty("isEmpty", memebrsList == null ? "true" : String.valueOf(memebrsList.isEmpty()));
				
				rows[i].setUserData(prop);
				
				if ( treeValue != null && memebrsList != null && memebrsList.size() > 0 ) {
					GridValue[][] childsData = new GridValue[memebrsList.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					
					// Members are filled and compacted first, so the host's rollup below counts
					// only the rows that remain.
					initMembersData(host, memebrsList, childsData, childsRow, curPrefix, objectToAlertsText);
					
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
					
					memebrsList = updateTreeGridValue(treeValue, memebrsList);
				}

				// A host with no remaining members shows No, since the rollup treats an empty list
				// that way.
				String dataGenerationEnabled = getDataGenerationEnabledText(memebrsList);
				data[i][2] = new GridValue(dataGenerationEnabled);

				String metricsEnabledText = "";
				// Metrics Enabled reflects the host's own dashboard flag, independent of its
				// members.
				boolean isUseIndashbaord = hostsManager.isUseInDashboard(host);
				metricsEnabledText = isUseIndashbaord ? DATA_GENERATION_ENABLED : DATA_GENERATION_DISABLED;
				data[i][3] = new GridValue(metricsEnabledText);
				
				if ( treeValue.isLeaf() ) {
				}
			}
		}
	}

	/**
	 * Fills member rows under a host, recursing into child modules. Row ids are scoped by
	 * getRowId, e.g. Host-web01^app, so a member listed under two hosts gets distinct ids.
	 */
	protected void initMembersData(HostInfo hostInfo, List list, GridValue[][] data, GridRow[] rows, String prefix, HashMap objectToAlertsText) {
		ModuleMember member = null;
		for ( int i = 0; i < data.length; i ++ ) {
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)list.get(i);
			member = wrapper.getModuleMember();
			
			rows[i] = new GridRow(getRowId("Host", hostInfo.getHost(), member.getId()));
			boolean isModule = member.getType().equals("Module");
			
			Module childModule = null;
			// The lookup is tried for every member and any failure is ignored, leaving childModule
			// null so the member gets no children.
			try {
				childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
			}
			catch(Exception ex) {
			}
			List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);
			if ( childModule != null ) {
				// Narrows the folder's members to those the host lists, so a shared folder shows
				// only this server's part of it.
				childsList = getServerMembers(hostInfo, childModule, childsList);
			}
			childsList = getModuleMemberWrappers(childsList);
			
			String curPrefix = prefix + i + "_";
			boolean isLeaf = childsList.size() == 0;
			
			String type = isModule ? "module" : member.getLogType();
			
			String image = "images/grid/logicon.gif";
			if ( isModule ) {
				image = "images/grid/moduleclosed.gif";
			}
			else {
				if ( type != null && type.equals("MergeLog") ) {
					image = "images/grid/mergelogicon.gif";
				}
			}
			
			String name = member.getName();
			// Members whose id ends with _STORAGE get a storage label appended to their name.
			if ( member.getId().endsWith("_STORAGE") ) {
				name += " (Storage)";
			}

			TreeGridValue treeValue = null;
			treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, image);
			
			if ( treeValue != null ) {
				treeValue.setPrefix(curPrefix);
				
				data[i][0] = treeValue;
				data[i][1] = new GridValue(isModule ? "Folder" : "Log");
				
				Properties prop = new Properties();
				prop.setProperty("objectType", isModule ? "Module" : "Log");
				
				rows[i].setUserData(prop);
				
				if ( isModule && treeValue != null && childModule != null) {
					GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					
					// Children are filled and compacted before the rollup, so hidden rows below do
					// not count toward this folder's text.
					initMembersData(hostInfo, childsList, childsData, childsRow, curPrefix, objectToAlertsText);
					
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
					
					childsList = updateTreeGridValue(treeValue, childsList);
					
					String dataGenerationEnabled = getDataGenerationEnabledText(childsList);
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}

				String dataGenerationEnabled = "";
				if ( isModule ) {
					dataGenerationEnabled = wrapper.getDataGenerationEnabled();
				}
				else {
					dataGenerationEnabled = member.isUseInDashboard() ? DATA_GENERATION_ENABLED : DATA_GENERATION_DISABLED;
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}
				data[i][2] = new GridValue(dataGenerationEnabled);

				// Metrics apply only to hosts, so member rows leave column 3 blank.
				data[i][3] = new GridValue("");
				
				// Same hiding rules as the folder grid: non-editable logs and folders left with no
				// children are nulled for the caller's compaction.
				if ( !isModule && userContext != null && !userContext.isModuleMemberEditable(member.getId()) ) {
					rows[i] = null;
				}
				else {
					if ( isModule && (isLeaf || (treeValue != null && treeValue.isLeaf()) )) {
						rows[i] = null;
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Returns, in their original order, the members that module.getMember finds and whose id
	 * appears in the host's module ids (type Module) or log ids (type Log); other types are
	 * dropped. The list is gathered back to front and then reversed: for members [a, b, c] where a
	 * and c qualify, it gathers [c, a] and returns [a, c].
	 */
	protected List getServerMembers(HostInfo hostInfo, Module module, List members) {
		List serverMembers = new ArrayList();
		
		if ( members != null ) {
			ModuleMember member = null;
			List moduleIds = hostInfo.getModuleIds();
			List logIds = hostInfo.getLogIds();
			for ( int i = members.size() - 1; i >= 0; i -- ) {
				member = (ModuleMember)members.get(i);
				if ( module.getMember(member.getId()) != null ) {
					if ( member.getType().equals("Module") ) {
						if ( moduleIds != null && moduleIds.contains(member.getId()) ) {
							serverMembers.add(member);
						}
					}
					else if ( member.getType().equals("Log") ){
						if ( logIds != null && logIds.contains(member.getId()) ) {
							serverMembers.add(member);
						}
					}
				}
			}
		}
		
		Collections.reverse(serverMembers);
		
		return serverMembers;
	}

	
}
