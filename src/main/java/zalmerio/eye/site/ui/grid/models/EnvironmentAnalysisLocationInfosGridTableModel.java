/*
 * Lists the log locations held by an environment analysis report builder, one row per location
 * with its type, the name of its account and its directory. init runs security, columns, filters,
 * location loading and row building in that order; loading takes the builder's list only when no
 * array was set. deleteAction first removes the selected location from the builder by its id and
 * only then calls the base-class row deletion. The edit flag comes from the editReports
 * permission.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisLocationInfo;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReportBuilder;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class EnvironmentAnalysisLocationInfosGridTableModel  extends GridTableModel {
	/**
	 * This builder supplies the locations when none were set, and it receives removals from
	 * deleteAction.
	 */
	protected EnvironmentAnalysisReportBuilder environmentAnalysisReportBuilder;
	
	protected EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos;
	/**
	 * Stays true until initSecurity replaces it with the result of the permission check.
	 */
	protected boolean isEdit = true;
	
	
	/**
	 * @return the environmentAnalysisLocationInfos
	 */
	public EnvironmentAnalysisLocationInfo[] getEnvironmentAnalysisLocationInfos() {
		return environmentAnalysisLocationInfos;
	}

	/**
	 * @param environmentAnalysisLocationInfos the environmentAnalysisLocationInfos to set
	 */
	public void setEnvironmentAnalysisLocationInfos(
			EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos) {
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}

	
	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initEnvironmentAnalysisLocationInfos();
		initData();
	}
	
	protected void initSecurity() {
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		boolean isEdit = securityManager.isHavePermission(this.userContext, "editReports");
		this.setEdit(isEdit);
	}
	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(1,"Logs Location",150));
		list.add(GridTableHelper.createGridColumn(1,"Connection Details",150));
		list.add(GridTableHelper.createGridColumn(1,"Logs Directory",-1));
		this.setColumns( (GridColumn[])list.toArray(new  GridColumn[list.size()]));
		
	}
	
	
	/**
	 * This grid defines no column filters.
	 */
	protected void initFilters() {
	}
	
	protected void initEnvironmentAnalysisLocationInfos() {
		// Loading needs a builder and an empty field; if the builder returns a null list, the
		// field stays null.
		if(environmentAnalysisLocationInfos == null && environmentAnalysisReportBuilder != null) {
			List environmentAnalysisLocationInfosList = environmentAnalysisReportBuilder.getEnvironmentAnalysisLocationInfos();
			if(environmentAnalysisLocationInfosList != null) {
			this.setEnvironmentAnalysisLocationInfos( (EnvironmentAnalysisLocationInfo[])environmentAnalysisLocationInfosList.toArray(new  EnvironmentAnalysisLocationInfo[environmentAnalysisLocationInfosList.size()]));
			}
		}
	}
	
	protected void initData() {
		
		// The location array must be non-null by this point, either set by the caller or loaded in
		// the previous step.
		GridValue[][] data = new GridValue[environmentAnalysisLocationInfos.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
	
		
		
		initData(environmentAnalysisLocationInfos,data,rows,"rowmodel_");
		this.setData(data);
		this.setRows(rows);
		
		
	}
	protected void initData(EnvironmentAnalysisLocationInfo[] environmentAnalysisLocationInfos,GridValue[][] data,GridRow[] rows,String prefix) {
		
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		String id = null;
		String locationType = null;
		String accountId = null;
		String accountName = null;
		String dir = null;
		
		
		for(int i = 0;i<environmentAnalysisLocationInfos.length;i++) {
			environmentAnalysisLocationInfo = environmentAnalysisLocationInfos[i];
			id = environmentAnalysisLocationInfo.getId();
			locationType = environmentAnalysisLocationInfo.getLocationType();
			accountId = environmentAnalysisLocationInfo.getAccountId();
			
			// The account name is empty when the location has no account id, and "Not Available"
			// when the id does not resolve in the AddressBook.
			accountName ="";
			
			if(accountId != null && accountId.length() > 0) {
				Account account = AddressBook.getInstance().getAccountById(accountId);
				
				if(account != null) {
					accountName = account.getAccountName();
				}
				else {
					accountName = "Not Available";
				}
			
			}
			
			dir = environmentAnalysisLocationInfo.getDir();
			
			
			// The row key is the location id; unlike the other grids, no user data is attached.
			rows[i] = new GridRow(id);
			data[i][0] = new GridValue(locationType);
			data[i][1] = new GridValue(accountName);
			data[i][2] = new GridValue(dir);
			
		}
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		// Deletion needs a loaded array to find the row's location.
		if(environmentAnalysisLocationInfos == null) {
			throw new IllegalArgumentException("No location");
		}
		
		boolean result = false;
		
		
		
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		
		// The location is removed from the builder before the grid row is removed. Any exception
		// here, including an out-of-range row index, becomes an IllegalArgumentException, and the
		// base deletion is skipped.
		try{
			environmentAnalysisLocationInfo = environmentAnalysisLocationInfos[row];
			result = removeEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo);
			
			
		}
		catch(Exception e) {
			e.printStackTrace();
			result = false;
			
			// The message holds the location's directory followed by " , ", or "N/A" if the array
			// lookup failed.
			throw new IllegalArgumentException("Failed to delete location " + (environmentAnalysisLocationInfo == null ? "N/A" : environmentAnalysisLocationInfo.getDir() + " , "));
		}
		
			
		// The returned value is the base class's result, which replaces the result of the builder
		// removal.
		result =  super.deleteAction(row);
		

		
		
		
		return result;
	}
	
	protected boolean removeEnvironmentAnalysisLocationInfo(EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo) throws Exception {
		// A null entry counts as already removed.
		if(environmentAnalysisLocationInfo == null) {
			return true;
		}
		
		
			// The builder removes the location by its id; any exception it throws reaches
			// deleteAction.
			environmentAnalysisReportBuilder.removeEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo.getId());
			
			
			return true;
		
		
		
	}
	

	
	/**
	 * @return the isEdit
	 */
	public boolean isEdit() {
		return isEdit;
	}


	/**
	 * @param isEdit the isEdit to set
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/**
	 * @return the environmentAnalysisReportBuilder
	 */
	public EnvironmentAnalysisReportBuilder getEnvironmentAnalysisReportBuilder() {
		return environmentAnalysisReportBuilder;
	}

	/**
	 * @param environmentAnalysisReportBuilder the environmentAnalysisReportBuilder to set
	 */
	public void setEnvironmentAnalysisReportBuilder(
			EnvironmentAnalysisReportBuilder environmentAnalysisReportBuilder) {
		this.environmentAnalysisReportBuilder = environmentAnalysisReportBuilder;
	}


}
