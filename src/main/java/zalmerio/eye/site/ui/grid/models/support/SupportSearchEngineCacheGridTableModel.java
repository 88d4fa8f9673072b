/*
 * Builds a tree grid of search-engine cache entries. init must run columns, then filters, then the
 * cache fetch, then the data, because filters and data arrays index into the columns. The cache
 * entries come from a support query named "searchEngineCache"; the values of the returned map are
 * collected into a list and sorted with the handler's comparator. Each entry becomes a tree row,
 * and its nested entries from getUserQueryCacheInfos are built recursively into child arrays
 * attached to that row's tree value. The queries list also serves as a guard, so a model whose
 * list is already set never runs the query again.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.eye.support.handlers.SearchEngineCacheInfoHandler;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.searchenginecache.QueryCacheInfo;
import zalmerio.support.searchenginecache.SearchEngineCacheInfoResultData;

public class SupportSearchEngineCacheGridTableModel extends GridTableModel 
{
	protected boolean forceFlatView = true;
	protected HashMap<String, QueryCacheInfo> searchEngineCacheInfoMap = null;
	/**
	 * Pattern comes from the htmlInputDateFormat property, falling back to MM/dd/yyyy HH:mm:ss;
	 * used for last-access cells and for start/end dates of range intervals.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss"));
	/**
	 * Stays null when no handler or no cache map is found, which makes initData build nothing.
	 */
	protected List<QueryCacheInfo> queries = null;
	
	public SupportSearchEngineCacheGridTableModel() 
	{
	}
	
	/**
	 * Order matters: initFilters indexes columns 0-4 and initData sizes every row by
	 * columns.length.
	 */
	public void init()
	{
		initColumns();
		initFilters();
		initQueryCacheInfos();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		// Column order is fixed: initFilters and initData address these five columns by index 0-4.
		list.add(GridTableHelper.createGridColumn(7,  "Query Key", -1));	
		list.add(GridTableHelper.createGridColumn(1,  "User", 100));
		list.add(GridTableHelper.createGridColumn(1,  "Directory", 200));
		list.add(GridTableHelper.createGridColumn(8,  "Size", 100));
		list.add(GridTableHelper.createGridColumn(1,  "Last Access", 200));	
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters()
	{
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			// Only the size column gets a numeric filter; the rest filter as text.
			columns[3].setClientColumnFilter("number");
			columns[4].setClientColumnFilter("text");
		}
	}
	
	protected void initQueryCacheInfos()
	{
		if (queries == null) {
			// The query is sent with an empty queryKeys set under the "queryKeys" entry.
			HashSet<String> searchQueryKeys = new HashSet<String>();
			HashMap queryData = new HashMap();
			queryData.put("queryKeys", searchQueryKeys);
		
			SearchEngineCacheInfoResultData result = null;
			SupportQuery query = new SupportQuery("searchEngineCache", queryData);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(query);
			// Without a handler, searchEngineCacheInfoMap keeps its current value; if that is null
			// the method returns with queries still null.
			if (handler != null) {
				handler.process(query);
				result = (SearchEngineCacheInfoResultData)handler.getQueryResult().getData();	
				searchEngineCacheInfoMap = result.getQueriesCacheData();
			}
			
			if (searchEngineCacheInfoMap == null) {
				return;
			}
		
			QueryCacheInfo queryCacheInfo = null;
			Iterator it = searchEngineCacheInfoMap.keySet().iterator();
		
			// HashMap iteration order is unspecified, so the list is sorted afterwards to get a
			// stable row order.
			queries = new ArrayList<QueryCacheInfo>();
		
			while(it.hasNext()) {
				String key = (String) it.next();
				queryCacheInfo = searchEngineCacheInfoMap.get(key);
				queries.add(queryCacheInfo);
			}
			if (queries != null && queries.size() > 1) {
				Collections.sort(queries, SearchEngineCacheInfoHandler.UserQueryCacheInfosComparator);
			}
		}
	}
	
	protected void initData()
	{
		// Nothing is set on the grid when the fetch produced no data.
		if (queries == null || searchEngineCacheInfoMap == null) return;
		
		GridValue[][] data = new GridValue[queries.size()][columns.length];
		GridRow[] rows = new GridRow[data.length];
		// Top-level rows use prefix "rowmodel_"; each row then extends it with its index, e.g. row
		// 2 gets "rowmodel_2_" and its first child "rowmodel_2_0_".
		initData(queries, data, rows, "rowmodel_");	
		
		removeColumnsFiltersIfNeeded(queries.size());
		
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Recursive: fills data and rows for one level, then calls itself for each entry's children
	 * with that entry's prefix.
	 */
	protected void initData(List<QueryCacheInfo> queryCacheInfos, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for(int i = 0; i < queryCacheInfos.size(); i++) {
			QueryCacheInfo queryCacheInfo = queryCacheInfos.get(i);
			
			String queryKey = queryCacheInfo.getQueryKey();
			File dir = queryCacheInfo.getDirectory();
			long size = queryCacheInfo.getTotalSize();
			long lastAccess = queryCacheInfo.getLastReadAccess();
			String lastAccessStr = dateFormat.format(new Date(lastAccess));
			String user = queryCacheInfo.getUser();
			String interval = queryCacheInfo.getInterval();
			// Row id is the directory's absolute path with backslashes turned into forward
			// slashes, e.g. C:\cache\q1 becomes C:/cache/q1.
			String id = dir.getAbsolutePath();
			id = ZalmerioUtil.replaceAll(id, "\\", "/");
			rows[i] = new GridRow(id);
			// Called once per row at every nesting depth, so nested entries are counted too.
			increaseNumberOfElements();
			String curPrefix = prefix + i + "_";
			
			String image = "images/grid/moduleclosed.gif";
			
			String treeValueText = queryKey;
			// With no query key, the label falls back to "user: <name>"; with neither, it stays
			// null.
			if (treeValueText == null && user != null) {
				treeValueText = "user: " + user;
			}
			
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(treeValueText, false, "", image);
			// If no tree value is created, rows[i] is already set but all of that row's cells stay
			// null.
			if (treeValue == null) continue;
			
			treeValue.setPrefix(curPrefix);
			
			data[i][0] = treeValue;
			
			// Both branches fill the same cells; the only difference is that entries with both
			// user and interval get their label replaced by a description of the directory name.
			if (user != null && interval != null) {
				Properties prop = new Properties();
				prop.setProperty("id", id);
				prop.setProperty("enableActions", "true");
				rows[i].setUserData(prop);
				// The description is parsed from the directory name, not from the interval field.
				String intervalDescription = getIntervalDescription(dir.getName());
				treeValue.setValue(intervalDescription);
				
				if (user != null) {
					data[i][1] = new GridValue(user);
				}
				data[i][2] = new GridValue(dir.getName());
				// A size of zero or less shows as an empty cell.
				data[i][3] = new GridValue(size > 0 ? SupportHelper.convertSupportVolume(size) : "");
				data[i][4] = new GridValue(lastAccessStr);
				List<QueryCacheInfo> children = queryCacheInfo.getUserQueryCacheInfos();
				if (children != null) {
					// Child arrays use the parent's column count so nested rows line up with the
					// same five columns.
					GridValue[][] childsData = new GridValue[children.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					initData(children, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
				}
			} else {
				Properties prop = new Properties();
				prop.setProperty("id", id);
				prop.setProperty("enableActions", "true");
				rows[i].setUserData(prop);
				
				if (user != null) {
					data[i][1] = new GridValue(user);
				}
				data[i][2] = new GridValue(dir.getName());
				data[i][3] = new GridValue(size > 0 ? SupportHelper.convertSupportVolume(size) : "");
				data[i][4] = new GridValue(lastAccessStr);
				List<QueryCacheInfo> children = queryCacheInfo.getUserQueryCacheInfos();
				if (children != null) {
					GridValue[][] childsData = new GridValue[children.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					initData(children, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
				}
			}
		}
	}
	
	// Directory name format: optional "gdt_"/"usr_" prefix, optional "at_<time>_",
	// then "last<n><unit>", "alltime" or "<start>-<end>"
	protected String getIntervalDescription(String interval) 
	{
		// Trace: "gdt_at_1000_last5day" sets isGadget, time 1000, then "5day", giving "Last 5 days
		// Started at <date>" plus " (Gadget)".
		boolean isGadget = false;
		if (interval.startsWith("gdt_")) {
			interval = interval.substring("gdt_".length());
			isGadget = true;
		} else if (interval.startsWith("usr_")) {
			interval = interval.substring("usr_".length());
		}
		long time = -1;
		
		// The time sits between "at_" and the next underscore; if it fails to parse, time stays -1
		// but the segment is still stripped.
		if (interval.startsWith("at_")) {
			// Searching from index 3 skips the underscore in "at_"; with no further underscore the
			// whole "at_" text is left in place.
			int index = interval.indexOf("_", 3);
			if (index > 0) {
				try {
					time = Long.parseLong(interval.substring(3, index));
				} catch (Exception e) {
					e.printStackTrace();
				}
				interval = interval.substring(index + 1);
			}
		}
		
		boolean isLast = false;
		boolean isAllTime = false;
		
		if (interval.startsWith("last")) {
			interval = interval.substring(4);
			isLast = true;
		}
		
		if (interval.equals("alltime")) {
			isAllTime = true;
		}
		
		StringBuffer sb = new StringBuffer();
		
		if (isLast) {
			String startAt = "";
			
			// The start time is rendered with Date.toString, not with dateFormat.
			if (time > 0) {
				startAt = new Date(time).toString();
			}
			
			// The whole remainder must match, e.g. "5day"; on no match only the optional start
			// time is appended.
			Pattern p = Pattern.compile("#?(last)?(\\d+)([a-zA-Z]+)");
		
			Matcher m = p.matcher(interval);
			
			if (m.matches()) {
				String numUnits = m.group(2);
				String unit = m.group(3);
				
				// Singular units are pluralised; any other unit text is shown unchanged.
				if (unit.equals("minute")) {
					unit = "minutes";
				} else if (unit.equals("hour")){
					unit = "hours";
				} else if (unit.equals("day")){
					unit = "days";
				} else if (unit.equals("week")){
					unit = "weeks";
				} else if (unit.equals("month")){
					unit = "months";
				}
				
				sb.append("Last " + numUnits + " " + unit);
			}
			
			if (startAt.length() > 0) {
				sb.append(" Started at " + startAt);
			}
		} else if (isAllTime) {
			sb.append("All time");
		} else {
			
			// Range form is "<start>-<end>" in epoch milliseconds, e.g. "0-86400000"; anything
			// else is shown as-is.
			Pattern p = Pattern.compile("(\\d+)\\-(\\d+)");
		
			Matcher m = p.matcher(interval);
			
			if (m.matches()) {
				String startStr = m.group(1);
				String endStr = m.group(2);
				
				long start = Long.parseLong(startStr);
				long end = Long.parseLong(endStr);
				
				String startDate = dateFormat.format(new Date(start));
				String endDate = dateFormat.format(new Date(end));
				
				sb.append(startDate + " - " + endDate);
			} else {
				sb.append(interval);
			}
			
		}
		
		// Every name without the "gdt_" prefix, including "usr_" and unprefixed names, is labelled
		// as a user search.
		if (isGadget) {
			sb.append(" (Gadget)");
		} else {
			sb.append(" (User search)");
		}
		
		return sb.toString();
	}

	public boolean isForceFlatView()
	{
		return forceFlatView;
	}

	public void setForceFlatView(boolean forceFlatView)
	{
		this.forceFlatView = forceFlatView;
	}
}
