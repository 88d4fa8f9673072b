/*
 * Builds a four-column grid of data forwarders: name, type display text, enabled flag and
 * description. init sets up the columns, loads the forwarder wrappers from the policy builder when
 * none were set, and then fills one row per wrapper keyed by its id. The DataForwardersManager
 * instance obtained at construction turns each wrapper's type into the text shown in the Type
 * column.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.system.admin.LogCollectionPolicyBuilder;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.DataForwardersManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class LogCollectionDataForwardersGridTableModel extends GridTableModel {

	/**
	 * Consulted only by initDataForwardersWrappers, and only when no wrappers were set directly,
	 * so it must be set before init.
	 */
	protected LogCollectionPolicyBuilder builder;

	protected DataForwarderWrapper[] dataForwardersWrappers;

	protected DataForwardersManager dataForwardersManager;

	public LogCollectionDataForwardersGridTableModel() {

		// Obtained once per model and used in initData to map each forwarder type to its display
		// text.
		dataForwardersManager = DataForwardersManager.getInstance();

	}

	public DataForwarderWrapper[] getDataForwardersWrappers() {
		return dataForwardersWrappers;
	}

	public void setDataForwardersWrappers(
			DataForwarderWrapper[] dataForwardersWrappers) {
		this.dataForwardersWrappers = dataForwardersWrappers;
	}

	@Override
	public void init() {
		initColumns();
		initFilters();
		initDataForwardersWrappers();
		initData();
	}

	protected void initColumns() {

		ArrayList list = new ArrayList();

		// Column indices follow the data indices in initData: 0 name, 1 type, 2 enabled and 3
		// description.
		list.add(GridTableHelper.createGridColumn(1,
				"Name", 200));
		list.add(GridTableHelper.createGridColumn(1,
				"Type", 100));
		list.add(GridTableHelper.createGridColumn(1,
				"Enabled", 100));
		list.add(GridTableHelper.createGridColumn(1,
				"Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters() {

	}

	protected void initDataForwardersWrappers() {

		// Both conditions must hold. With no builder and no wrappers, the array stays null and
		// initData builds nothing.
		if (dataForwardersWrappers == null && (builder != null)) {
			setDataForwardersWrappers(builder.getDataForwarderWrappersArray());

		}
	}

	protected void initData() {
		// With no wrappers, no data or rows are set on the grid.
		if (dataForwardersWrappers == null) {
			return;
		}

		GridValue[][] data = new GridValue[dataForwardersWrappers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		for (int i = 0; i < dataForwardersWrappers.length; i++) {
			DataForwarderWrapper dataForwarderWrapper = dataForwardersWrappers[i];
			
			String id = dataForwarderWrapper.getId();
			rows[i] = new GridRow(id);
			Properties prop = new Properties();			
			// The raw forwarder type goes into the row's user data under "dataForwarderType",
			// while the grid cell shows the manager's display form.
			prop.setProperty("dataForwarderType", dataForwarderWrapper.getType());
			rows[i].setUserData(prop);

			data[i][0] = new GridValue(dataForwarderWrapper.getName());
			data[i][1] = new GridValue(dataForwardersManager
					.getDataForwarderTypeDisplay(dataForwarderWrapper.getType()));
			// The boolean is rendered as "Yes" or "No".
			data[i][2] = new GridValue(
					dataForwarderWrapper.isEnabled() ? "Yes" : "No");

			// A null description is shown as an empty string rather than passed through as null.
			data[i][3] = new GridValue(
					dataForwarderWrapper.getDescription() == null ? ""
							: dataForwarderWrapper.getDescription());

		}
		setData(data);
		setRows(rows);
	}

	public LogCollectionPolicyBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(LogCollectionPolicyBuilder builder) {
		this.builder = builder;
	}

}
