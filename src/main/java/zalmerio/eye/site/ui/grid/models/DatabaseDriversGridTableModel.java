/*
 * Lists the database drivers known to XpoDriversManager, one row each with the database name,
 * whether the driver can be loaded, the driver name and its version. init creates the columns,
 * then the filters, then the driver array (fetched only if none was set), then the rows. Each
 * row's user data holds a driver page link, a download URL and whether that URL is non-empty.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class DatabaseDriversGridTableModel extends GridTableModel {
	
	
	protected XpoDriverInfo[] driversInfo;
	
	protected HashSet includeSet = null;
	
	/**
	 * The pattern comes from the htmlInputDateFormat setting and falls back to month/day/year with
	 * 24-hour time.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	/**
	 * @return the driversInfo
	 */
	public XpoDriverInfo[] getDriversInfo() {
		return driversInfo;
	}


	/**
	 * @param driversInfo the driversInfo to set
	 */
	public void setDriversInfo(XpoDriverInfo[] driversInfo) {
		this.driversInfo = driversInfo;
	}






	@Override
	public void init() {
		initColumns();
		initFilters();
		initDriversInfo();
		initData();
	}
	
	
	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Database Name", 120));
		list.add(GridTableHelper.createGridColumn(1, "JDBC Status", 120));
		list.add(GridTableHelper.createGridColumn(1, "Driver Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Driver Version", 100));
		this.setColumns( (GridColumn[])list.toArray(new  GridColumn[list.size()]));
	}
	
	protected void initFilters() {
		if(columns != null) {
			columns[0].setClientColumnFilter("select");
			columns[1].setClientColumnFilter("select");
			
		}
	}
	
	protected void initDriversInfo() {
		// The manager's list is fetched only when no array was set beforehand.
		if(driversInfo == null) {
			XpoDriversManager driverMgr = XpoDriversManager.getInstance();
			List list = driverMgr.getAllDriversList();
			this.setDriversInfo( (XpoDriverInfo[])list.toArray(new  XpoDriverInfo[list.size()]));
		}
	}
	
	protected void initData() {
		// initColumns must already have run, because the column count sizes each row.
		GridValue[][] data = new GridValue[driversInfo.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		XpoDriversManager driverMgr = XpoDriversManager.getInstance();
		
		initData(driverMgr,driversInfo, data,rows,"rowmodel_");
		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(XpoDriversManager driverMgr,XpoDriverInfo[] driversInfo,GridValue[][] data,GridRow[] rows,String prefix) {
		String id;
		XpoDriverInfo driverInfo = null;
		
		String databaseName = null;
		String driverName = null;
		String version = null;
		String status = null;
		
		
		
		
		
		for(int i = 0;i<driversInfo.length;i++) {
			driverInfo = driversInfo[i];
			
			id = driverInfo.getXpoDriverName();
			// The row key is the display name with spaces replaced by underscores; for example,
			// "My SQL" becomes "My_SQL".
			id = ZalmerioUtil.replaceAll(id, " ", "_");
			
			
			databaseName = driverInfo.getXpoDriverName();
			driverName = driverInfo.getDriverName();
			version = driverInfo.getDriverVersion();
			
			// This is the default status; the try block below replaces it when the check returns.
			status = "Not Available";
			
			try {
				boolean driverAvailable = driverMgr.checkDriver(driverInfo.getDriverName());
				status = driverAvailable ? "Ready" : "Not Available";
			}
			catch(Throwable e) {
				log.error("Failed to load driver " + driverName + " , " + databaseName ,e);
				status = "Unable to load driver";
			}
			
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			
			String link = driverInfo.getDriverJspUrl();
			// DriverName is appended only when the link has no query string yet: "driver.jsp"
			// becomes "driver.jsp?DriverName=x", while "driver.jsp?a=1" is left as it is.
			if(link.indexOf("?") == -1) {
				link = link + "?DriverName=" + driverInfo.getDriverName();
			}
			
			
			prop.setProperty("link",link);
			
			String url = driverInfo.getUrl();
			
			// A null URL is replaced by an empty string, so isDownloadable becomes "false" and
			// setProperty is never given a null value, which Properties would reject.
			if(url == null) {
				url = "";
			}
			
			prop.setProperty("isDownloadable",String.valueOf(url.length() > 0));
			
			
			prop.setProperty("url",url);
			
			
			rows[i].setUserData(prop);
			
			
			data[i][0] = new  GridValue(databaseName);
			data[i][1] = new  GridValue(status);
			data[i][2] = new  GridValue(driverName);
			data[i][3] = new  GridValue(version);
			
			
		}
		
			
	}
	
	

	


}
