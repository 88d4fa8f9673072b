/*
 * Builds the dashboard's folder-and-log tree grid. It picks the top-level members from the site's
 * root modules, wraps the ones usable in the dashboard, and fills rows recursively with name, type
 * and data-generation columns. Child rows are built before their parent's data-generation text is
 * set, so each folder shows a Yes, No or Partial rollup of its visible children. Rows that must
 * not show are nulled while filling and then compacted out by updateTreeGridValue, which needs the
 * wrapper list to stay aligned index for index with the rows.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ComputationFoldersAndLogsGridTableModel extends ComputationLogsGridTableModel {

	@Override
	protected void initData() {
		List list = null;
		Module storageRootModule = null;
		// Storage roots become separate top-level rows only when the storage root module exists
		// and has at least one child; a failed lookup leaves this false.
		boolean showStorage = false;
		
		try {
			storageRootModule = SiteManagment.getInstance().getModuleFromId("rootModule_STORAGE");
			if ( storageRootModule != null ) {
				Set children = storageRootModule.getAllChildren();
				showStorage = children != null && children.size() > 0;
			}
		}
		catch(Exception ex) {
			log.error("Failed to get storage root module", ex);
		}

		Module[] rootModules = SiteManagment.getInstance().getRoots();
		// With a single root, or no storage to show, the tree starts at the first root's own
		// members. Otherwise each root becomes a top-level row through its module member, and
		// roots whose member lookup fails are logged and left out.
		if (rootModules.length == 1 || !showStorage) {
			list = rootModules[0].getModuleMembers(userContext);
		} else {
			list = new ArrayList();
			for (int i = 0; i < rootModules.length; i++) {
				try {
					ModuleMember member = SiteManagment.getInstance().getModuleMember(rootModules[i].getId());
					list.add(member);
				}
				catch(IOException ex) {
					log.error("Failed to get module member of root module "+rootModules[i].getId(), ex);
				}
			}
		}
		
		if ( list != null ) {
			// Drops the syslogs root member unless configured to show it, then keeps only members
			// whose log type is usable in the dashboard, giving the wrapper list that lines up
			// with data and rows.
			list = updateRootMembersList(list);
			list = getModuleMemberWrappers(list);
			
			GridValue[][] data = new GridValue[list.size()][columns.length];
			GridRow[] rows = new GridRow[data.length];
			HashMap objectToAlertsText = new HashMap();
			
			initData(list, data, rows, "rowmodel_", objectToAlertsText);
	
			TreeGridValue treeValue = new TreeGridValue();
			treeValue.setData(data);
			treeValue.setRows(rows);
			// The top node is a leaf only when no rows exist, and updateTreeGridValue skips
			// compaction for a leaf.
			treeValue.setLeaf(rows.length == 0);
			
			list = updateTreeGridValue(treeValue, list);
			
			setData(treeValue.getData());
			setRows(treeValue.getRows());
		}
	}

	
	/**
	 * Returns a new list in the same order, omitting the member with id syslogsModule unless
	 * showSyslogsRootFolder is set; a null input gives an empty list.
	 */
	protected List updateRootMembersList(List list) {
		
		LinkedList result = new LinkedList();
		
		if ( list != null ) {
			for ( int i = 0; i < list.size(); i ++ ) {
				ModuleMember member = (ModuleMember)list.get(i);
				if ( showSyslogsRootFolder || !member.getId().equals("syslogsModule") ) {
					result.add(member);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Fills one level of the tree, recursing into each folder's child module. Prefixes nest by
	 * index, so the third top-level row gets rowmodel_2_ and its first child rowmodel_2_0_.
	 */
	protected void initData(List list, GridValue[][] data, GridRow[] rows, String prefix, HashMap objectToAlertsText) {
		for ( int i = 0; i < data.length; i ++ ) {
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)list.get(i);
			ModuleMember member = wrapper.getModuleMember();
			rows[i] = new GridRow(member.getId());
			boolean isModule = member.getType().equals("Module");
			
			Module childModule = null;
			if ( isModule ) {
				try {
					childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
				}
				catch(Exception ex) {
					log.error("Failed to get module from id "+member.getId(), ex);
					// The row is nulled so updateTreeGridValue removes this index.
					rows[i] = null;
					continue;
				}
			}
			List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);
			childsList = getModuleMemberWrappers(childsList);
			
			String curPrefix = prefix + i + "_";
			// Only children that passed the dashboard filter count, so a folder whose members were
			// all filtered out is a leaf.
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
			
			TreeGridValue treeValue = null;
			String name = member.getName();
			// The main root is shown under a fixed display name instead of its member name.
			if ( member.getId().equals("rootModule") ) {
				name = "Folders and Logs";
			}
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
					
					// Children are filled and compacted before the rollup, so hidden logs and
					// empty folders below do not count toward this folder's Yes, No or Partial
					// text.
					initData(childsList, childsData, childsRow, curPrefix, objectToAlertsText);
					
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
					
					childsList = updateTreeGridValue(treeValue, childsList);
					
					String dataGenerationEnabled = getDataGenerationEnabledText(childsList);
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}

				String dataGenerationEnabled = "";
				if ( isModule ) {
					// A folder's value comes from the rollup above; a folder whose child module
					// did not resolve leaves it unset.
					dataGenerationEnabled = wrapper.getDataGenerationEnabled();
				}
				else {
					dataGenerationEnabled = member.isUseInDashboard() ? DATA_GENERATION_ENABLED : DATA_GENERATION_DISABLED;
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}
				data[i][2] = new GridValue(dataGenerationEnabled);

				// Logs the user cannot edit are hidden, as are folders with no children or whose
				// children were all removed by compaction; the parent level's updateTreeGridValue
				// then drops these nulled rows.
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
}
