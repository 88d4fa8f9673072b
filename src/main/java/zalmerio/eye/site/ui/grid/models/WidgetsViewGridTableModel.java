/*
 * Lists the portal dashboards visible to the current user, with a schedule indicator, home-page
 * flags and owner, and supports deleting one. init runs a security hook, builds the columns, sets
 * filters, loads the views and fills the cells. Whether security is enabled decides if the two
 * home-page columns and the owner text appear. initColumns, initFilters and initData all walk the
 * same column order with a running index, so they must change together. Each row also carries
 * properties for the page to read: editable, the home-page flags and the schedule state.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class WidgetsViewGridTableModel extends GridTableModel
{
	/**
	 * Left null so that initWidgetsViews loads the portal views for the user context. An array set
	 * beforehand is used as given.
	 */
	protected WidgetsView[] widgetsViews;
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;

	//
	public WidgetsViewGridTableModel()
	{
	}

	//
	public WidgetsView[] getWidgetsViews()
	{
		return widgetsViews;
	}

	//
	public void setWidgetsViews(WidgetsView[] widgetsViews)
	{
		this.widgetsViews = widgetsViews;
	}

	//
	/**
	 * Init
	 */
	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initWidgetsViews();
		initData();
	}

	/**
	 * Empty here. It runs first in init, before any column decision is made.
	 */
	protected void initSecurity()
	{

	}
	//
	/**
	 * Init Coulmns
	 */
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1,"Name",-1));
		list.add(GridTableHelper.createGridColumn(1,"Description",400));
		list.add(GridTableHelper.createGridColumn(6,"Mode",50));
		// Without security there are five columns; with it there are seven, the two home-page ones
		// placed after Mode.
		if(isSecurityEnabled())
		{
			list.add(GridTableHelper.createGridColumn(1,"Home Page?",80));
			list.add(GridTableHelper.createGridColumn(1,"Current User Home Page?",140));
		}
		list.add(GridTableHelper.createGridColumn(1,"Default Home Page?",120));
		list.add(GridTableHelper.createGridColumn(1,"Owner",160));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	//
	/**
	 * Init filters
	 */
	protected void initFilters()
	{
		if(columns != null)
		{
			// The running index keeps the filters aligned whether or not the two security columns
			// exist.
			int columnIndex = 0;
			columns[columnIndex++].setClientColumnFilter("text");
			columns[columnIndex++].setClientColumnFilter("text");
			columnIndex++; //Mode column has no filter
			if(isSecurityEnabled())
			{
				columns[columnIndex++].setClientColumnFilter("select");
				columns[columnIndex++].setClientColumnFilter("select");
			}
			columns[columnIndex++].setClientColumnFilter("select");
			columns[columnIndex++].setClientColumnFilter("text");
		}
	}

	//
	/**
	 * Init widgets views
	 */
	protected void initWidgetsViews()
	{
		if(widgetsViews == null)
		{
			WidgetsView[] views = ZalmeRioWidgetsManager.getIntsance().getWidgetsViewList(userContext,"portal");
			setWidgetsViews(views);
		}
	}

	//
	/**
	 * Init data
	 */
	protected void initData()
	{
		GridValue[][] data = new GridValue[widgetsViews.length][columns.length];
		GridRow[] rows     = new GridRow[data.length];
		//
		initData(widgetsViews,data,rows,"rowmodel_");
		//
		setData(data);
		setRows(rows);

	}
	//
	/**
	 * Iinit data
	 * @param views
	 * @param data
	 * @param rows
	 * @param prefix
	 */
	protected void initData(WidgetsView[] views,GridValue[][] data,GridRow[] rows,String prefix)
	{

		UserContext userContext = getUserContext();
		//Home page
		String homePageDashboardId = ZalmeRioWidgetsManager.getIntsance().getHomePageDashboardId(userContext,false);
		//Default home page
		String defaultHomePageDashboardId = ZalmeRioWidgetsManager.getIntsance().getDefaultHomePageDashboardId();
		// Only the part after the first # is compared with view ids, e.g. portal#abc becomes abc.
		// A value without # is kept whole.
		if(defaultHomePageDashboardId != null && defaultHomePageDashboardId.length() > 0)
		{
			int index = defaultHomePageDashboardId.indexOf("#");
			if(index >= 0)
			{
				defaultHomePageDashboardId = defaultHomePageDashboardId.substring(index + 1);
			}
		}
		//
		HashSet homePages = ZalmeRioWidgetsManager.getIntsance().getHomePages(false);
		for(int i = 0;i < views.length;i++)
		{
			WidgetsView view = views[i];
			String id = view.getId();
			String name = view.getName();
			String desc = view.getDesc();
			if(desc == null)
			{
				desc = "";
			}
			//
			String ownerDisplay = "";
			// Owner is filled only when security is enabled, using N/A when it is empty. Otherwise
			// the cell is blank.
			if(isSecurityEnabled())
			{
				ownerDisplay = view.getWidgetsInfo().getOwnerDisplay();
				if(ownerDisplay == null || ownerDisplay.length() == 0)
				{
					ownerDisplay = "N/A";
				}
			}
			//
			boolean isHomePage = homePages.contains(id);
			//Check current user homepage
			boolean isCurrentHomePage = id.equals(homePageDashboardId);
			boolean isDefaultHomePage = id.equals(defaultHomePageDashboardId);
			//
			rows[i] = new GridRow(id);
			Properties prop = new Properties();

			// With no user context or an admin user every row is editable; otherwise the view
			// decides.
			boolean editable = (userContext == null || userContext.isAdmin() || view.isEditable(userContext,null,isDefaultHomePage,false));
			prop.setProperty("editable",editable ? "true" : "false");
			prop.setProperty("isHomePage",String.valueOf(isHomePage));
			prop.setProperty("isCurrentHomePage",String.valueOf(isCurrentHomePage));
			prop.setProperty("isDefaultHomePage",String.valueOf(isDefaultHomePage));
			rows[i].setUserData(prop);
			//
			int columnIndex = 0;
			data[i][columnIndex++] = new GridValue(name);
			data[i][columnIndex++] = new GridValue(desc);
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			XpoScheduledOperation schedOp = null;
			List<XpoScheduledOperation> schedOps = view.getSchedOps();
			if(schedOps != null)
			{
				//Select first active 
				for(int j=0;j < schedOps.size();j++)
				{
					schedOp = schedOps.get(j);
					if(schedOp.isActive())
					{
						break;
					}
					schedOp = null;
				}
			}
			
			boolean schedActive = (schedOp != null && (schedOp.isActive()));
			//
			if(schedActive)
			{
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else
			{
				if(schedOp != null)
				{
					activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
					activeStr = "Suspended";
					activeType = 2;
				}
				else
				{
					activeImg = "";
					activeStr = "Undefined";
				}
			}
			//
			prop.setProperty("activeType",String.valueOf(activeType));
			if(activeType == 1)
			{
				data[i][columnIndex++] = new GridValue(activeImg + "^" + activeStr);
			}
			else
			{
				data[i][columnIndex++] = new GridValue("");
			}

			// These two cells exist only when initColumns added their columns under the same
			// check.
			if(isSecurityEnabled())
			{
				if(isHomePage)
				{
					data[i][columnIndex++] = new GridValue("Yes");
				}
				else
				{
					data[i][columnIndex++] = new GridValue("No");
				}
				if(isCurrentHomePage)
				{
					data[i][columnIndex++] = new GridValue("Yes");
				}
				else
				{
					data[i][columnIndex++] = new GridValue("No");
				}
			}
			data[i][columnIndex++] = new GridValue(isDefaultHomePage ? "Yes" : "No");
			data[i][columnIndex++] = new GridValue(ownerDisplay);
			//
		}
	}

	//
	//Actions
	/**
	 * Delete action
	 */
	public boolean deleteAction(int row) throws Exception
	{
		// A failure reading the row, including an index outside the array, or removing the view is
		// rethrown as IllegalArgumentException with the dashboard name when known. The base
		// deleteAction runs only after removal succeeded.
		if(widgetsViews == null)
		{
			throw new IllegalArgumentException("No dashboards");
		}
		boolean result = false;
		WidgetsView view = null;
		try
		{
			view = widgetsViews[row];
			result = removeWidgetsView(view);
		}
		catch(Exception e)
		{
			result = false;
			throw new IllegalArgumentException("Failed to delete dashboard " + (view == null ? "N/A" : view.getName() + " , "));
		}

		result = super.deleteAction(row);
		return result;
	}

	protected boolean removeWidgetsView(WidgetsView view) throws Exception
	{
		// A null view counts as removed, without an audit entry.
		if(view == null)
		{
			return true;
		}
		String name = "";
		if(view != null)
		{
			name = view.getName();
		}
		//
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,userContext,"CHANGE","remove dashboard","WIDGETS","remove dashboard " + name);
		ZalmeRioWidgetsManager.getIntsance().removeWidgetsView(userContext,"portal",view.getId());
		return true;
	}

	//
	public boolean isAdd()
	{
		return isAdd;
	}

	//
	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}

	//
	public boolean isEdit()
	{
		return isEdit;
	}

	//
	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	//
	public boolean isDelete()
	{
		return isDelete;
	}

	//
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}


}
