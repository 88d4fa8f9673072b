/*
 * Lists thread limits from the resource manager as grid rows. init builds seven columns and their
 * filters, then collects limitations once. First come the main limitations in the key order given
 * by sortMap, then the per-host extra limitations looked up under those same keys. Only
 * ThreadsResourceLimitation entries are kept. initData then turns each entry into a row, marking
 * whether its id is in the manager's default set.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.resource.ResourceLimitation;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.util.resource.ThreadsResourceLimitation;

public class SystemResourceManagerGridTableModel extends GridTableModel{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
	protected ThreadsResourceLimitation[] resources;
	
	public void init() {
		initColumns();
		initFilters();
		initProperties();
		initData();
	}
	protected void initColumns() {
		ArrayList<GridColumn> columnList = new ArrayList<GridColumn>();
		columnList.add(GridTableHelper.createGridColumn(1, "Consumer", -1));
		columnList.add(GridTableHelper.createGridColumn(1, "Runner Node", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Hosts", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Max Threads", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Threads Per Processor", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Threads Per Hosts", 150));
		columnList.add(GridTableHelper.createGridColumn(1, "Threads Per Process", 150));
		setColumns(columnList.toArray(new GridColumn[columnList.size()]));
	}
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("number");
			columns[4].setClientColumnFilter("number");
			columns[5].setClientColumnFilter("number");
			columns[6].setClientColumnFilter("number");
		}
	}
	protected void initProperties() {
		// Resources are collected only when unset, so a preset array is reused by a later init.
		if (resources == null) {
			try {
				ResourceManager resourceManager = ResourceManager.getInstance();
				if (resourceManager != null) {
					HashMap resourceLimitations = resourceManager.getResourceLimitations();
					// A null map is replaced with an empty one, so the loops below simply find
					// nothing.
					if (resourceLimitations == null) resourceLimitations = new HashMap<String, ResourceLimitation>();
					ArrayList<ResourceLimitation> list = new ArrayList<ResourceLimitation>();
					
					// The same key list drives both passes, so the extra map is consulted only for
					// keys in this list.
					List<String> keysList = resourceManager.sortMap(resourceLimitations);
					Iterator<String> it = keysList.iterator();
					String key;
					ResourceLimitation tmp;
					while(it.hasNext()) {
						key = it.next();
						tmp = (ResourceLimitation)resourceLimitations.get(key);
						// Null entries and limitations that are not thread-based are skipped.
						if (tmp == null || !(tmp instanceof ThreadsResourceLimitation)) continue;
						list.add(tmp);
					}
					
					// extra limitations are kept per consumer key, mapped by host
					resourceLimitations = resourceManager.getExtraResourceLimitations();
					if (resourceLimitations == null) resourceLimitations = new HashMap<String, ResourceLimitation>();
					
					it = keysList.iterator();			
					
					while(it.hasNext()) {
						key = it.next();
						
						HashMap<String, ResourceLimitation> tmpMap = (HashMap<String, ResourceLimitation>)resourceLimitations.get(key);
						if (tmpMap == null || tmpMap.isEmpty()) continue;
						
						
						Iterator<String> hostIterator = tmpMap.keySet().iterator();
						while(hostIterator.hasNext()) {
							// key now holds a host name; the outer loop takes its next consumer
							// key from it.
							key = hostIterator.next(); 
							tmp = tmpMap.get(key);
							
							if (tmp == null || !(tmp instanceof ThreadsResourceLimitation)) continue;
							list.add(tmp);
						}
					}
					
					// The order is all main limitations first, then the extras grouped by consumer
					// key.
					this.resources = list.toArray(new ThreadsResourceLimitation[list.size()]);
					
				}
			}
			catch (Throwable t) {
				// A failure is logged and not rethrown, which leaves resources as it was.
				log.error("Failed to init properties", t);
			}
		}
	}
	
	protected void initData() {
		// There is one row per limitation and seven cells per row, matching the columns.
		GridValue[][] valuesData = new GridValue[resources.length][columns.length];
		GridRow[] rows = new GridRow[valuesData.length];
		initData(resources, valuesData, rows, "rowmodel_");
		setData(valuesData);
		setRows(rows);

	}
	protected void initData(ThreadsResourceLimitation[] resources, GridValue[][] valuesData, GridRow[] rows, String rowPrefix) {
		HashMap<?, ?> defaultResMap = ResourceManager.getInstance().getDefaultResourceIdsSet();
		for (int i=0; i<resources.length; i++) {
			ThreadsResourceLimitation res = resources[i];
			String id = res.getKey();
			// The row id is the plain key, so an extra limitation shares its row id with its main
			// entry; the host-qualified id is kept in the user data instead.
			rows[i] = new GridRow(id);
			// Example: key "k" with host "h1" gives "k#h1", while a null or empty host gives "k".
			// This composite is what the default-set lookup uses.
			String key = res.getHost() == null || res.getHost().length() == 0 ? id : id+"#"+res.getHost(); 
			Properties prop = new Properties();
			prop.setProperty("id", key);
			prop.setProperty("isDefault", String.valueOf(defaultResMap.containsKey(key)));
			
			rows[i].setUserData(prop);
			valuesData[i][0] = new GridValue(res.getConsumerType());
			valuesData[i][1] = new GridValue(res.getRunnerNode() == null ? "" : res.getRunnerNode());
			// A null host shows "*", while an empty host shows blank.
			valuesData[i][2] = new GridValue(res.getHost() == null ? "*" : res.getHost());
			// Max Threads is shown only for entries without a host; host-specific rows leave it
			// blank.
			valuesData[i][3] = new GridValue(res.getHost() == null || res.getHost().length() == 0 ? String.valueOf(res.getMaxNumberOfThreads()) : "");
			// A limit of -1 is shown as blank.
			valuesData[i][4] = new GridValue(res.getMaxNumberOfThreadsPerProcessor() == -1 ? "" : String.valueOf(res.getMaxNumberOfThreadsPerProcessor()));
			valuesData[i][5] = new GridValue(res.getMaxNumberOfThreadsPerHost() == -1 ? "" : String.valueOf(res.getMaxNumberOfThreadsPerHost()));
			valuesData[i][6] = new GridValue(res.getMaxNumberOfThreadsPerProcess() == -1 ? "" : String.valueOf(res.getMaxNumberOfThreadsPerProcess()));
		}
	}
}
