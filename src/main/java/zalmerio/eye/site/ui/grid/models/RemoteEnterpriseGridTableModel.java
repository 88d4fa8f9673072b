/*
 * Builds a tree grid of remote enterprise instances. `init` sets up security, columns and filters,
 * loads the instance list once, then fills the data. The list comes from `EnterpriseManager`'s
 * remote instances. When that is null, it comes from the current instance, queried with cluster
 * and remote info. `initData` recurses: each row's first cell is a `TreeGridValue` holding child
 * rows built by the same method under a longer prefix. Data cells are written at indexes 0 to 5,
 * so they must match the six columns made in `initColumns`.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class RemoteEnterpriseGridTableModel extends GridTableModel {
	/**
	 * Stays null until loaded, and `initRemoteEnterpriseInstances` fetches only while it is null.
	 * A list given through the setter before `init` is therefore kept and no fetch happens.
	 */
	protected List<EnterpriseInstance> remoteEnterpriseInstances = null;

	@Override
	public void init() {
		// Columns must exist before `initFilters` indexes them, and the instance list must be
		// loaded before `initData` reads it.
		initSecurity();
		initColumns();
		initFilters();

		initRemoteEnterpriseInstances();
		initData();
	}

	/**
	 * Empty hook, so this grid applies no permission checks of its own.
	 */
	protected void initSecurity() {

	}

	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(7, "Name (Host)", 300));
		list.add(GridTableHelper.createGridColumn(1, "Type", 90));
		list.add(GridTableHelper.createGridColumn(1, "Version", 65));
		list.add(GridTableHelper.createGridColumn(1, "Build Number", 100));
		list.add(GridTableHelper.createGridColumn(1, "State", 90));
		list.add(GridTableHelper.createGridColumn(1, "Status", -1));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// The Status column holds the publishing info text, so it is marked to render as HTML.
		columns[5].setHTML(true);
	}

	protected void initFilters() {

		// Indexes 0 to 5 assume the six columns created by `initColumns`.
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("select");
			columns[3].setClientColumnFilter("select");
			columns[4].setClientColumnFilter("select");
			columns[5].setClientColumnFilter("text");
		}

	}

	protected void initRemoteEnterpriseInstances() {
		if (remoteEnterpriseInstances == null) {
			// The manager's cached remote list is preferred; the current-instance query is only
			// the fallback when it returns null.
			List<EnterpriseInstance> tmp = EnterpriseManager.getInstance().getRemoteInstances();
			if (tmp == null) {
				EnterpriseManager.EnterpiseInstanceQuery query = new EnterpriseManager.EnterpiseInstanceQuery();
				query.setIncludeClusterInfo(true);
				query.setIncludeRemoteInfo(true);

				EnterpriseInstance currentInstance = EnterpriseManager.getInstance()
						.getCurrentEnterpriseInstance(query);
				// With no current instance the field stays null, so `initData` sets no data and a
				// later `init` tries the fetch again.
				if (currentInstance != null) {
					remoteEnterpriseInstances = currentInstance.getRemoteInstances();
				}
			} else {
				remoteEnterpriseInstances = tmp;
			}

		}
	}

	protected void initData() {
		if (remoteEnterpriseInstances != null) {
			// One row per instance; an empty list yields empty arrays.
			GridValue[][] data = new GridValue[remoteEnterpriseInstances.size()][columns.length];
			GridRow[] rows = new GridRow[data.length];
			initData(this.remoteEnterpriseInstances, data, rows, "rowmodel_");
			setData(data);
			setRows(rows);
		}

	}

	protected void initData(List<EnterpriseInstance> remoteEnterpriseInstances, GridValue[][] data, GridRow[] rows,
			String prefix) {
		// Loops over `data.length`, so the list must hold at least as many entries as the array
		// has rows.
		for (int i = 0; i < data.length; i++) {
			EnterpriseInstance remoteEnterpriseInstance = remoteEnterpriseInstances.get(i);
			String id = remoteEnterpriseInstance.getFullId();

			rows[i] = new GridRow(id);
			// Also runs for every child row through the recursion, so the count covers the whole
			// tree.
			this.increaseNumberOfElements();

			List<EnterpriseInstance> childrenInstances = remoteEnterpriseInstance.getRemoteInstances();
			boolean isLeaf = childrenInstances == null || childrenInstances.size() == 0;
			// Example: top row 2 under "rowmodel_" gets "rowmodel_2_", and its child 0 gets
			// "rowmodel_2_0_".
			String curPrefix = prefix + i + "_";

			String deploymentType = EnterpriseInstance
					.getDeploymentTypeDisplay(remoteEnterpriseInstance.getDeploymentType());
			String version = remoteEnterpriseInstance.getVersion() == null ? "Unknown"
					: remoteEnterpriseInstance.getVersion();
			int build = remoteEnterpriseInstance.getBuild();
			// A build of -1 is shown as "Unknown".
			String buildNumber = build == -1 ? "Unknown" : String.valueOf(build);
			String state = EnterpriseInstance.getStateDisplay(remoteEnterpriseInstance.getState());
			String description = remoteEnterpriseInstance.getPublishingInfoText();
			if (description == null) {
				description = "";
			}

			String image = null;
			// Only rows with children get the closed-module icon.
			if (isLeaf == false) {
				image = "images/grid/moduleclosed.gif";
			}

			TreeGridValue treeValue = null;
			String name = remoteEnterpriseInstance.getName();
			String host = remoteEnterpriseInstance.getHost();
			// Example: name "a" with host "h" becomes "a (h)"; with a null host the name stays
			// "a".
			if (host != null) {
				name += " (" + host + ")";
			}
			treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, deploymentType, image);

			// If no tree value is created, the row keeps its `GridRow` but gets no user data, and
			// its cells stay null.
			if (treeValue != null) {
				treeValue.setPrefix(curPrefix);

				Properties prop = new Properties();
				prop.setProperty("name", name);

				prop.setProperty("state", String.valueOf(state));

				// Expands a non-leaf row that is itself selected, or any row for which
				// `hasSelectedInstances` reports selected instances.
				boolean doExpand = (!isLeaf && remoteEnterpriseInstance.isSelected())
						|| remoteEnterpriseInstance.hasSelectedInstances(false, true);
				prop.setProperty("doExpand", String.valueOf(doExpand));

				rows[i].setUserData(prop);

				if (!isLeaf) {
					if (treeValue != null) {
						GridValue[][] childsData = new GridValue[childrenInstances.size()][columns.length];
						GridRow[] childsRow = new GridRow[childsData.length];
						// Sorts the list returned by `getRemoteInstances` in place, by the
						// manager's name comparator. Top-level rows keep their source order.
						Collections.sort(childrenInstances, EnterpriseManager.enterpriseInstanceNameComparator);
						initData(childrenInstances, childsData, childsRow, curPrefix);
						treeValue.setData(childsData);
						treeValue.setRows(childsRow);
					}
				}
				data[i][0] = treeValue;
				data[i][1] = new GridValue(deploymentType);
				data[i][2] = new GridValue(version);
				data[i][3] = new GridValue(buildNumber);
				data[i][4] = new GridValue(state);
				data[i][5] = new GridValue(description);

			}

		}

	}

	public List<EnterpriseInstance> getRemoteEnterpriseInstances() {
		return remoteEnterpriseInstances;
	}

	/**
	 * Setting this before `init` makes `init` skip the fetch and use this list.
	 */
	public void setRemoteEnterpriseInstances(List<EnterpriseInstance> remoteEnterpriseInstances) {
		this.remoteEnterpriseInstances = remoteEnterpriseInstances;
	}

}
