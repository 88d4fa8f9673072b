/*
 * Builds a grid of processes, read either live from the local system manager or from the
 * serialized dump of another cluster node. The node choice is set through setClusterNode and must
 * be made before init. init then fixes currentNode, which decides the column count, and builds
 * columns and filters. It next loads processes once and turns each into a row of display strings.
 * The currentNode, processes and dumpTime fields are shared between these steps, so the order of
 * calls inside init matters.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.support.processes.ProcessInfo;

public class SystemProcessesGridTableModel extends GridTableModel{
	/**
	 * The date pattern is read from configuration once, when the model is built, with a fallback
	 * pattern. It formats both process start times and the dump time.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected ProcessInfo[] processes;
	
	/**
	 * A null or empty value, "all", or this machine's uid all select the local node.
	 */
	protected String clusterNode = null;
	protected boolean currentNode = true;
	/**
	 * Stays -1 unless a dump is read, so a value above zero means the dump timestamp is known.
	 */
	protected long dumpTime = -1; 
	
	public void init() {
		// This must run before initColumns, because the Dump Time column is only added for a
		// remote node.
		currentNode = clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());
		initColumns();
		initFilters();
		initProcesses();
		initData();
	}
	protected void initColumns() {
		ArrayList<GridColumn> columnList = new ArrayList<GridColumn>();
		columnList.add(GridTableHelper.createGridColumn(1, "Type", 100));
		columnList.add(GridTableHelper.createGridColumn(1, "Name (ID)", 200));
		columnList.add(GridTableHelper.createGridColumn(1, "Thread", 90));
		columnList.add(GridTableHelper.createGridColumn(1, "User", 80));
		columnList.add(GridTableHelper.createGridColumn(1, "Host", 90));
		columnList.add(GridTableHelper.createGridColumn(1, "Description", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Status", -1));
		columnList.add(GridTableHelper.createGridColumn(1, "Start", 120));
		columnList.add(GridTableHelper.createGridColumn(1, "Minutes", 60));
		columnList.add(GridTableHelper.createGridColumn(1, "CPU Limit", 70));
		// For a remote node this is the eleventh column (index 10), filled in initData from
		// dumpTime.
		if (!currentNode) columnList.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
		setColumns(columnList.toArray(new GridColumn[columnList.size()]));
	}
	protected void initFilters() {
		if (columns != null) {
			// The indices follow the column order above; Start (7) and Dump Time (10) get no
			// client filter.
			columns[0].setClientColumnFilter("select");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
			columns[6].setClientColumnFilter("text");
			columns[8].setClientColumnFilter("number");
			columns[9].setClientColumnFilter("number");
		}
	}
	protected void initProcesses() {
		// Processes are loaded only when unset, so an array already present is reused by a later
		// init.
		if (processes == null) {
			if (currentNode) {
				ZalmeRioSystemProcessInfo[] currentProcesses = ZalmeRioSystemMnager.getInstance().getProcesses();
				// Rows come out ordered by timeComparator, because the sort runs before the copy
				// below.
				if (currentProcesses != null && currentProcesses.length > 1) Arrays.sort(currentProcesses, ZalmeRioSystemProcessInfo.timeComparator);
				
				// A null result from the manager gives an empty array, so initData builds zero
				// rows.
				this.processes = new ProcessInfo[currentProcesses == null ? 0 : currentProcesses.length];
				for (int i=0; i< this.processes.length; i++) {
					this.processes[i] = new ProcessInfo();
					this.processes[i].init(currentProcesses[i]);
				}
			}
			else {
				// processes of another cluster node are read from its serialized dump
				String dumbFile = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("processesDump", clusterNode);
				ZalmeRioSystemActivityDumpWrapper dumpWrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(dumbFile);
				
				if (dumpWrapper != null) {
					dumpTime = dumpWrapper.getTimestamp();
					List<?> list = dumpWrapper.getDumpedObjects();
					// Every dumped object must be a ProcessInfo, or toArray throws
					// ArrayStoreException.
					this.processes = list.toArray(new ProcessInfo[list.size()]);
				}
				else {
					// A missing or unreadable dump shows an empty grid and leaves dumpTime at -1.
					this.processes = new ProcessInfo[0];
				}
			}
		}
	}
	
	protected void initData() {
		// The width follows the columns built earlier: 10 for the local node, 11 for a remote one.
		GridValue[][] valuesData = new GridValue[processes.length][columns.length];
		GridRow[] rows = new GridRow[valuesData.length];
		initData(processes, valuesData, rows, "rowmodel_");
		setData(valuesData);
		setRows(rows);

	}
	protected void initData(ProcessInfo[] processes, GridValue[][] valuesData, GridRow[] rows, String rowPrefix) {
		// Taken once, so every row's elapsed minutes share the same reference time.
		long now = System.currentTimeMillis();
		for (int row=0; processes != null && row<processes.length; row++) {
			ProcessInfo processInfo = processes[row];
			// The id must not be null, since toString is called on it directly.
			String id = processInfo.getId().toString();
			String name = processInfo.getName();
			String objectId = processInfo.getObjectId();

			boolean isCollected = false;
			// A non-empty objectId is shown after the name; one ending in "_STORAGE" marks the row
			// so its host gets a trailing " *".
			if (objectId != null && objectId.length() > 0) { 
				name += " ("+objectId+")";
				isCollected = objectId.endsWith("_STORAGE");
			}

			String description = processInfo.getDescription();
			
			String col0 = processInfo.getType();
			String col1 = name;
			String col2 = processInfo.getThreadName();
			String col3 = processInfo.getUser() == null ? "" : processInfo.getUser();
			String col4 = processInfo.getHost() == null ? "" : processInfo.getHost();
			// For example, host "h1" with objectId "A_STORAGE" shows "h1 *"; an empty host stays
			// empty.
			if (isCollected && col4.length() > 0) col4 += " *";
			String col5 = description;
			String col6 = processInfo.getStatusMessage();
			if (col6 == null) {
				col6 = "";
			}
			String col7;
			String col8;
			long l = processInfo.getStartTime();
			if (l > 0) {
				col7 = dateFormat.format(new Date(l));
				// Example: a start 90,000 ms ago gives 90000/1000 = 90 s, then 90/60 = 1.5, shown
				// as "1.5"; "#.##" keeps at most two decimals.
				double min = now - l;
				min = min / 1000;
				min = min / 60;
				col8 = decFormat.format(min);
			}
			else {
				col7 = "";
				col8 = "";
			}
			String col9;
			double p = processInfo.getCpu(); 
			// A CPU value of zero or less shows as blank, not "0".
			if (p > 0) {
				col9 = decFormat.format(p);
			}
			else {
				col9 = "";
			}
				
			// The process id is both the row id and the "id" entry in the row's user data.
			rows[row] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			
			rows[row].setUserData(prop);
			
			valuesData[row][0] = new GridValue(col0);
			valuesData[row][1] = new GridValue(col1);
			valuesData[row][2] = new GridValue(col2);
			valuesData[row][3] = new GridValue(col3);
			valuesData[row][4] = new GridValue(col4);
			valuesData[row][5] = new GridValue(col5);
			valuesData[row][6] = new GridValue(col6);
			valuesData[row][7] = new GridValue(col7);
			valuesData[row][8] = new GridValue(col8);
			valuesData[row][9] = new GridValue(col9);
			
			// When the dump time is not above zero, the Dump Time cell at index 10 is left unset.
			if (!currentNode && dumpTime > 0) {
				valuesData[row][10] = new GridValue(dateFormat.format(new Date(dumpTime)));
			}
			
		}
	}
	
	public String getClusterNode() {
		return clusterNode;
	}
	/**
	 * This takes effect only through init, which reads it to compute currentNode.
	 */
	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}
}
