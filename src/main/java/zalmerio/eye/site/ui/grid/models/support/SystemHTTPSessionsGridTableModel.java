/*
 * Builds a flat grid of HTTP sessions, either live from this node's session manager or from a
 * serialized dump written for another cluster node. init first decides whether the requested node
 * is the local one, then builds columns (adding a Dump Time column for remote nodes), filters, the
 * session list and finally one row per session keyed by its id. The session array is loaded only
 * when it is still null.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.sessions.HTTPSessionInfo;

public class SystemHTTPSessionsGridTableModel extends GridTableModel
{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
	protected HTTPSessionInfo[] httpSessionInfos;
	/**
	 * Must be set through setClusterNode before init, since init reads it to pick the data source.
	 */
	protected String clusterNode = null;
	protected boolean currentNode = true;
	
	protected long dumpTime = -1;
	
	public SystemHTTPSessionsGridTableModel()
	{
	}
	
	public void init() 
	{
		// An empty, null or "all" node, or this machine's own id, means live local sessions;
		// anything else reads a dump.
		currentNode = (clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid()));
		
		initColumns();
		initFilters();
		initUserSessions();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "User Name", 150));		
		list.add(GridTableHelper.createGridColumn(1, "User IP", 200));
		list.add(GridTableHelper.createGridColumn(1, "User Host Name", 200));	
		list.add(GridTableHelper.createGridColumn(1, "Session Creation Time", 150));
		list.add(GridTableHelper.createGridColumn(1, "Session ID", 300));
		// Status is column 5 and is marked HTML because initData puts span markup in it.
		list.add(GridTableHelper.createGridColumn(1, "Status", -1));
		
		if (!currentNode) {
			// Exists only for remote nodes, as column index 6.
			list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
		}
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));		
		columns[5].setHTML(true);
	}
	
	protected void initFilters()
	{
		if (columns != null) {
			// Filters cover columns 0-5 only; the optional Dump Time column gets none.
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
		}
	}
	
	protected void initUserSessions() 
	{
		if (httpSessionInfos == null) {
			if (currentNode) {
			
				// Each live SessionInfo is wrapped by calling init on a fresh HTTPSessionInfo.
				SessionInfo[] tmp = ZalmerioSessionsManager.getInstance().getAllSessionInfos();
				
				httpSessionInfos = new HTTPSessionInfo[tmp.length];
				
				for( int i = 0; i < tmp.length; i++ ){
					httpSessionInfos[i] = new HTTPSessionInfo();
					httpSessionInfos[i].init(tmp[i]);
				}
				
			} else {
				// The dump path is derived from the "httpSessionsDump" name and the node.
				String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("httpSessionsDump", clusterNode);
				ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
				if (wrapper != null) {
					dumpTime = wrapper.getTimestamp();
					
					List list = wrapper.getDumpedObjects();
					
					httpSessionInfos = (HTTPSessionInfo[])list.toArray(new HTTPSessionInfo[list.size()]);
				} else {
					// With no dump the grid is empty and dumpTime stays -1.
					httpSessionInfos = new HTTPSessionInfo[0];
				}
			}
		}
	}
	
	protected void initData()
	{
		GridValue[][] data = new GridValue[httpSessionInfos.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		initData(httpSessionInfos, data, rows, "rowmodel_");
		
		setData(data);
		setRows(rows);
	}
	
	protected void initData(HTTPSessionInfo[] httpSessionInfos, GridValue[][] data, GridRow[] rows, String prefix)
	{
		HTTPSessionInfo httpSessionInfo = null;
		
		long now = System.currentTimeMillis();
		
		for( int i = 0; httpSessionInfos != null && i < httpSessionInfos.length; i++ )
		{
			httpSessionInfo = httpSessionInfos[i];
			
			// The row id is also stored in the row's user data under "id".
			String id = httpSessionInfo.getId().toString();
			rows[i] = new GridRow(id);
			
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);

			// Null user name, IP and host name show as empty strings.
			data[i][0] = new GridValue(httpSessionInfo.getUserName() == null ? "" : httpSessionInfo.getUserName());
			data[i][1] = new GridValue(httpSessionInfo.getUserIp() == null ? "" : httpSessionInfo.getUserIp());
			data[i][2] = new GridValue(httpSessionInfo.getUserHostName() == null ? "" : httpSessionInfo.getUserHostName());
			
			long time = httpSessionInfo.getSessionCreationTime();
			
			String date = "";
			// A creation time of zero or less shows as an empty cell.
			if (time > 0) {
				date = dateFormat.format(new Date(time));
				double diff = (now - time);
				diff = (diff / 1000) / 60 ;
			}
			data[i][3] = new GridValue(date);
			data[i][4] = new GridValue(httpSessionInfo.getSessionId() == null ? "" : httpSessionInfo.getSessionId());
			
			int sessionStatus = httpSessionInfo.getSessionStatus();
			
			// Status 1 renders as a red-classed "Invalidated" span; every other value shows "OK".
			String status = (sessionStatus == 1) ? "<span class=\"RESULT_COL_FAIL\">Invalidated</span>" : "OK";
			
			data[i][5] = new GridValue(status);
			
			// The dump time cell is filled only for remote nodes with a positive timestamp,
			// otherwise it stays null.
			if (!currentNode && dumpTime > 0) {
				data[i][6] = new GridValue(dateFormat.format(new Date(dumpTime)));
			}
		}
	}

	public String getClusterNode()
	{
		return clusterNode;
	}

	public void setClusterNode(String clusterNode)
	{
		this.clusterNode = clusterNode;
	}
}
