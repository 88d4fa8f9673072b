/*
 * Shared base for the dashboard's computation grids. init runs security, columns, filters and data
 * in that order, so filters can index the column array and subclasses can size data rows by
 * columns.length. It provides the Yes, No or Partial rollup of data-generation state, the
 * dashboard filter that turns module members into wrappers, the alerts text from a verifier
 * lookup, and the compaction step that removes nulled rows from a tree node together with their
 * wrappers.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class ComputationLogsGridTableModel extends GridTableModel {

	public static final String DATA_GENERATION_ENABLED = "Yes";
	public static final String DATA_GENERATION_DISABLED = "No";
	public static final String DATA_GENERATION_PARTIAL = "Partial";
	
	
	public static final String SEND_ALERTS = "Yes";
	public static final String DONT_SEND_ALERTS = "No";

	/**
	 * When false, the folders grid omits the syslogsModule root member.
	 */
	protected boolean showSyslogsRootFolder = false;
	
	/**
	 * Fetched once per model instance from the singleton and used for verifier lookups in
	 * getSendAlertsText.
	 */
	protected ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
	
	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initData();
	}

	protected void initSecurity() {
	}
	
	//table related
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 70));
		list.add(GridTableHelper.createGridColumn(1, "Data Generation Enabled", 170));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * Relies on initColumns having run: the Name column gets a text filter and the data-generation
	 * column a select filter; with no columns nothing is set.
	 */
	protected void initFilters() {
		if ( columns != null ) {
			columns[0].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("select");
		}
	}
	
	protected void initData() {
		//subclasses fill the table data
	}
	
	/**
	 * Builds ids such as Host-web01^app for type Host, parent web01 and id app, so one member
	 * listed under several parents gets a distinct row id each time.
	 */
	protected String getRowId(String parentType, String parentId, String id) {
		return parentType + "-" + parentId + "^" + id;
	}
	
	/**
	 * Rolls children up: all Yes gives Yes, all No gives No, and any mix or any Partial gives
	 * Partial, so [Yes, No] gives Partial. A null or empty list gives No; values matching none of
	 * the three are ignored, so a list of only such values gives Partial.
	 */
	protected String getDataGenerationEnabledText(List wrappers) {
		if ( wrappers == null || wrappers.size() == 0 ) {
			return DATA_GENERATION_DISABLED;
		}

		boolean foundYes = false, foundNo = false, foundPartial = false;
		
		for ( int j = 0; j < wrappers.size(); j ++ ) {
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)wrappers.get(j);
			String value = wrapper.getDataGenerationEnabled();
			if ( value.equals(DATA_GENERATION_ENABLED) ) {
				foundYes = true;
			}
			else if ( value.equals(DATA_GENERATION_DISABLED) ) {
				foundNo = true;
			}
			else if ( value.equals(DATA_GENERATION_PARTIAL) ) {
				foundPartial = true;
			}
		}

		String dataGenerationEnabled = "";
		if ( foundYes && !foundNo && !foundPartial ) {
			dataGenerationEnabled = DATA_GENERATION_ENABLED;
		}
		else if ( !foundYes && foundNo && !foundPartial) {
			dataGenerationEnabled = DATA_GENERATION_DISABLED;
		}
		else {
			dataGenerationEnabled = DATA_GENERATION_PARTIAL;
		}
		
		return dataGenerationEnabled;
	}
	
	/**
	 * Keeps the input order, skipping null members and those whose log type
	 * ZalmerioUtil.isLogUseInDashboard rejects; each new wrapper starts with no data-generation
	 * text.
	 */
	protected List getModuleMemberWrappers(List moduleMembers) {
		List wrappers = new ArrayList();
		
		ModuleMember member = null;
		for ( int i = 0; i < moduleMembers.size(); i ++ ) {
			member = (ModuleMember)moduleMembers.get(i);
			if ( member != null ) {
				if ( ZalmerioUtil.isLogUseInDashboard(member.getLogType()) ) {
					ModuleMemberWrapper wrapper = new ModuleMemberWrapper(member);
					wrappers.add(wrapper);
				}
			}
		}
		
		return wrappers;
	}
	
	/**
	 * Returns an empty string when type or id is missing. Otherwise it looks up the verifier by
	 * the key type-id and answers Yes only if the verifier exists, has internal verifiers and has
	 * at least one enabled verifier, else No.
	 */
	protected String getSendAlertsText(HashMap objectToAlertsText, String type, String id) {
		String sendAlertsText = "";
		if ( type != null && type.length() > 0 && id != null && id.length() > 0) {
			String key = type + "-" + id;
			MultiComputationVerifier verifier = computationConfiguration.getVerifierByKey(key, objectToAlertsText);
			if ( verifier == null || !verifier.hasInternalVerifiers() || (verifier.hasOnlyExternalVerifiers() && !verifier.hasAtLeastOneEnabledVerifier()) ) {
				sendAlertsText = DONT_SEND_ALERTS;
			}
			else {
				if ( verifier.hasAtLeastOneEnabledVerifier() ) {
					sendAlertsText = SEND_ALERTS;
				}
				else {
					sendAlertsText = DONT_SEND_ALERTS;
				}
			}
		}
		return sendAlertsText;
	}
	
	
	/**
	 * Removes nulled rows from a non-leaf node, keeping data rows and wrappers in step by index,
	 * so wrappers must line up with the node's rows. Rows [r0, null, r2] give rows [r0, r2], their
	 * two data rows and wrappers [w0, w2]; the node becomes a leaf if nothing is left. Returns the
	 * compacted wrappers, or the input list when nothing changed.
	 */
	protected List updateTreeGridValue( TreeGridValue treeValue, List wrappers) {
		if ( treeValue.isLeaf() ) {
			return wrappers;
		}
		int count = 0;
		GridRow[] rows = treeValue.getRows();
		if ( rows != null ) {
			for ( int i = 0 ; i < rows.length; i ++ ) {
				if ( rows[i] != null ) {
					count ++;
				}
			}
		}
		
		// Compaction runs only when the non-null count differs from the node's reported row count.
		if ( count != treeValue.getRowsCount() ) {
			GridRow[] newRows = new GridRow[count];
			GridValue[][] newData = new GridValue[count][columns.length];
			
			GridValue[][] data = treeValue.getData();
			List list = new ArrayList();
			
			count = 0;
			for ( int i = 0 ; rows != null && i < rows.length; i ++ ) {
				if ( rows[i] != null ) {
					newRows[count] = rows[i];
					newData[count] = data[i];
					list.add(wrappers.get(i));
					count ++;
				}
			}
			
			treeValue.setData(newData);
			treeValue.setRows(newRows);
			treeValue.setLeaf(newRows.length == 0);
			
			wrappers = list;
		}
		
		return wrappers;
	}
	
	/**
	 * Pairs a member with its data-generation text, which stays null until the filling code sets
	 * it from the member's flag or from its children's rollup.
	 */
	static class ModuleMemberWrapper {
		ModuleMember moduleMember;
		String dataGenerationEnabled;
		
		public ModuleMemberWrapper(ModuleMember moduleMember) {
			this.moduleMember = moduleMember;
		}
		
		public ModuleMember getModuleMember() {
			return moduleMember;
		}
		public void setModuleMember(ModuleMember moduleMember) {
			this.moduleMember = moduleMember;
		}
		public String getDataGenerationEnabled() {
			return dataGenerationEnabled;
		}
		public void setDataGenerationEnabled(String dataGenerationEnabled) {
			this.dataGenerationEnabled = dataGenerationEnabled;
		}
	}
	
}
