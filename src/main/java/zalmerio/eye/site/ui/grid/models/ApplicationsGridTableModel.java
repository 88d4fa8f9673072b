/*
 * Presents AppTag metadata records in a grid with an optional ID column, a name and a description,
 * and supports deleting one. init checks permissions, builds columns, sets filters, loads all
 * system metadata unless setApplications supplied it, then builds rows; initData depends on
 * columns and applications being set by the earlier steps. Each row carries its name and whether
 * the manager reports nested MetaData entries under it. Deleting a row removes the metadata
 * through the metadata manager, with an audit entry, before the base model drops the row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/**
 * 
 * UI model for the applications (AppTag) list
 *
 */
public class ApplicationsGridTableModel extends GridTableModel
{
	/**
	 * Rows follow this array's order, and deleteAction indexes it by grid row.
	 */
	protected MetaData[] applications;	
	
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	
	/**
	 * Defaults to true and, unlike the other flags, is not set by initSecurity.
	 */
	protected boolean isExecute = true;
	
	protected HashSet includeSet = null;
	
	public MetaData[] getApplications() {
		return applications;
	}

	public void setApplications(MetaData[] applications) {
		this.applications = applications;
	}
	
	
	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initApplications();
		initData();
	}
	
	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance(); 				
	
		// One metadata permission decides add, edit and delete together.
		setAdd(securityManager.isHavePermission(userContext, "metadata"));
		setEdit(securityManager.isHavePermission(userContext, "metadata"));
		setDelete(securityManager.isHavePermission(userContext, "metadata"));
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		// When SHOW_ID_FIELD is on, every later column shifts one place right, and initFilters and
		// initData follow the same shift with a running index.
		if (MetaDataManager.SHOW_ID_FIELD)
			list.add(GridTableHelper.createGridColumn(1, "ID", 200));
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters()
	{
		if (columns != null)
		{
			int index = 0;
			if (MetaDataManager.SHOW_ID_FIELD)
				columns[index++].setClientColumnFilter("text");	
			// Only the first one or two columns get a text filter, ID when shown and then Name;
			// Description gets none.
			columns[index++].setClientColumnFilter("text");
		}
	}
	
	protected void initApplications()
	{
		if (applications == null)
		{
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			
			setApplications(metaDataMgr.getAllSystemMetaDatas(userContext));
		}
	}	
			
	protected void initData()
	{		
		GridValue[][] data = new GridValue[applications.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		for (int i=0; i<applications.length; i++)
		{
			MetaData app = applications[i];
			String id = app.getId();
			
			rows[i] = new GridRow(id);

			boolean hasInnerApps = false;
			// A non-empty list of MetaData-type ids under this app marks it as containing other
			// apps; null and empty both mean false.
			String[] innerApps = metaDataMgr.getXplgObjectIdsByMetaDataAndType(id, "MetaData");
			if (innerApps != null && innerApps.length > 0)
				hasInnerApps = true;

			Properties prop = new Properties();
			prop.setProperty("name", app.getName());
			prop.setProperty("hasInnerApps", String.valueOf(hasInnerApps));
			rows[i].setUserData(prop);		
			
			int index = 0;
			
			// With SHOW_ID_FIELD on, the cells are ID, Name and Description at 0, 1 and 2; with it
			// off, Name and Description sit at 0 and 1.
			if (MetaDataManager.SHOW_ID_FIELD)
				data[i][index++] = new GridValue(id);
			data[i][index++] = new GridValue(app.getName());
			data[i][index++] = new GridValue(app.getDescription());
		}
					 
		setData(data);
		setRows(rows);
	}	
	
	/**
	 * Removes the metadata before the base model drops the row; any failure, including a row
	 * outside the array, becomes an IllegalArgumentException naming the app when known, and the
	 * base removal is skipped.
	 */
	public boolean deleteAction(int row) throws Exception
	{		
		if (applications == null)
			throw new IllegalArgumentException("No data for AppTag");
		
		boolean result = false;
		MetaData app = null;
		try
		{
			app = applications[row];
			result = removeApplication(app, false);
		}catch(Exception e)
		{
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete AppTag "+(app == null ? "N/A" : app.getName()+" , "));
		}
		
		result = super.deleteAction(row);
		
		return result;
		
	}
	
	/**
	 * A null app counts as success; deleteAction always passes false for removeAllMembers. The
	 * audit entry is written before the metadata is removed, so it exists even if the removal
	 * throws.
	 */
	protected boolean removeApplication(MetaData app, boolean removeAllMembers)  throws Exception
	{
		if (app == null)
			return true;
				
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		if (taskMgr == null)
			throw new Exception("No tasks manager");
		
		String name = app.getName();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove task", "TASKS",  "remove task "+name);
		
		SiteManagment.getInstance().getMetaDataMgr().removeMetaData(app.getId(), true, removeAllMembers);

		return true;
	}

	public boolean isAdd()
	{
		return isAdd;
	}

	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	/**
	 * Collects ids in includeSet, creating the set on first use; a repeated id is stored once.
	 */
	public void addApplicationId(String applicationId)
	{
		if (includeSet == null) {
			includeSet = new HashSet();
		}
		
		includeSet.add(applicationId);
		
	}
	
	
	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
	
}
