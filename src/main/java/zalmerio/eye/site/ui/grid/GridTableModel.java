/*
 * Holds the data behind a grid: a two-dimensional array of cell values with optional row
 * descriptors, per-row user data and column definitions. Filtering never copies data; doFilters
 * stores the indexes of passing rows, and getRowsCount and getValueAt read through them, so row
 * numbers passed in are filtered positions. The column count comes from the column definitions
 * when set, else from the first data row.
 */
package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostsManager;

public class GridTableModel {
	
	protected Logger log = Logger.getLogger(this.getClass());

	protected static final String REPLACE_ROW_ID = "[GRID_ROW_ID]";

	protected String baseDirectory = "";

	protected GridValue[][] data = null;

	protected GridRow[] rows = null;
	
	protected Object[] userData;
	
	/**
	 * -1 means the column count is unknown: no columns and no data.
	 */
	protected int numCols = -1;

	/**
	 * Maps filtered row positions to indexes in data; null means every row is shown in order.
	 */
	protected int[] filterIndexes;
	
	protected GridColumn[] columns = null;
	
	protected GridColumnFilter[] filters = null;

	protected String gridName = "";

	protected UserContext userContext = null;
	
	protected String parentId = null;
	
	protected boolean showHeader = true;
	
	protected boolean showCheckboxColumn = false;
	
	protected int numberOfElements = 0;
	
	protected boolean isIncludeRowLink = false;
	
	protected boolean isMultipleProcessors = false;
	
	public GridTableModel() {
		super();
		
		// More than one allowed entry marks the model as multi-processor. The data-taking
		// constructor does not call this one, so there the flag stays false.
		List<String> allowedMatersAndProcessors = Configuration.getInstance().getAllowedMatersAndProcessors();
		if (allowedMatersAndProcessors!=null && allowedMatersAndProcessors.size() > 1) {
			isMultipleProcessors = true;
		}
	}
	
	public GridTableModel(GridValue[][] data) {
		setData(data);
	}
	
	public GridValue[][] getData() {
		return data;
	}

	/**
	 * Column definitions take precedence: numCols is taken from the first row only while columns
	 * is null.
	 */
	public void setData(GridValue[][] data) {
		this.data = data;
		if (columns == null) {
			if (data != null && data.length > 0) {
				numCols = data[0].length;
			} else {
				numCols = -1;
			}
		}
	}

	public void setData(List list) {
		// An empty or null list clears data but leaves numCols as it was.
		if (list == null || list.size() == 0) {
			this.data = null;
			return;
		}
		
		// Each element must be a GridValue[]; the width of the first one fixes numCols for the
		// whole array.
		GridValue[] d = (GridValue[]) list.get(0);
		numCols = d.length;
		data = new GridValue[list.size()][numCols];

		for (int i = 0; i < list.size(); i++) {
			d = (GridValue[]) list.get(i);
			for (int j = 0; j < d.length; j++) {
				data[i][j] = d[j];
			}
		}
	}

	public int getRowsCount() {
		// With no data the count is 0; otherwise it is the filtered count when a filter is active.
		return (data == null) ? 0 : filterIndexes == null ? data.length : filterIndexes.length;
	}

	public int getColumnsCount() {
		return numCols;
	}

	public GridValue getValueAt(int row, int col) {
		// row is a filtered position and is mapped through filterIndexes before indexing data; an
		// out-of-range position or column gives null.
		if (row < 0 || row >= getRowsCount() || col < 0 || col >= getColumnsCount() || col >= data[row].length) {
			return null;
		}
		return data[filterIndexes == null ? row : filterIndexes[row]][col];
	}
	
	public GridRow getRowAt(int row) {
		if (rows == null || rows.length == 0 ||  row < 0 || row >= rows.length) {
			// Without a matching descriptor a placeholder is made, so row 3 gives id "rowmodel_3".
			// Descriptors are looked up by position, without going through filterIndexes.
			return new GridRow("rowmodel_" + row);
		}
		return rows[row];
	}
	
	public void init() {
		
	}

	public Object[] getUserData() {
		return userData;
	}

	public void setUserData(Object[] userData) {
		this.userData = userData;
	}

	public int[] getFilterIndexes() {
		return filterIndexes;
	}

	public void setFilterIndexes(int[] filterIndexes) {
		this.filterIndexes = filterIndexes;
	}

	public GridColumn[] getColumns() {
		return columns;
	}

	public void setColumns(GridColumn[] columns) {
		this.columns = columns;
		if (columns != null) {
			numCols = columns.length; 
		} else {
			numCols = -1;
		}
	}	

	public GridColumn getColumnAt(int column) {
		return (columns != null && column >= 0 && column < columns.length) ? columns[column] : null;
	}
	
	public int getColumnType(int column) {
		GridColumn col = getColumnAt(column);
		return col == null ? -1 : col.getType();
	}

	public boolean isColumnHTML(int column) {
		GridColumn col = getColumnAt(column);
		return col == null ? false : col.isHTML();
	}
	
	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	public GridColumnFilter[] getFilters() {
		return filters;
	}

	public void setFilters(GridColumnFilter[] filters) {
		this.filters = filters;
	}

	public void setFilters(List filters) {
		setFilters((GridColumnFilter[]) filters.toArray(new GridColumnFilter[filters.size()]));
	}
	
	/**
	 * Filters compose with any filter already active: each visible row is tested against every
	 * filter, and kept rows are recorded by their index in data. With 5 rows, filterIndexes
	 * [0,2,4] and a filter rejecting position 1, the result is [0,4]. If every data row passes,
	 * filterIndexes goes back to null.
	 */
	public void doFilters(Object[] filtersData) {
		if (filters != null && filtersData != null) {
			ArrayList indexes = new ArrayList();
			for (int i = 0, length = getRowsCount(); i < length; i++) {
				boolean accept = true;
				for (int j = 0; j < filters.length; j++) {
					// Filter j receives filtersData[j], or null when fewer data entries than
					// filters are given.
					Object filterData = j < filtersData.length ? filtersData[j] : null;
					if (!filters[j].accept(this, i, filterData)) {
						accept = false;
						break;
					}
				}
				if (accept) {
					indexes.add(new Integer(filterIndexes == null ? i : filterIndexes[i]));
				}
			}
			
			if (indexes.size() == (data == null ? 0 : data.length)) {
				filterIndexes = null;
			} else {
				filterIndexes = new int[indexes.size()];
				for (int i = 0; i < indexes.size(); i++) {
					Integer integer = (Integer) indexes.get(i);
					filterIndexes[i] = integer.intValue();
				}
			}
		} else {
			// Missing filters or filter data clears any filtering, so every row shows again.
			filterIndexes = null;
		}
	}
	
	/**
	 * True when server-side filters are set or any column has a non-empty client filter; with no
	 * columns it is false even if filters exist.
	 */
	public boolean useFilters() {
		if (columns == null) {
			return false;
		}
		
		boolean result = filters != null;
		for (int i = 0; !result && i < columns.length; i++) {
			if (columns[i].getClientColumnFilter() != null && columns[i].getClientColumnFilter().length() > 0) {
				result = true;
				break;
			}
		}

		return result;
	}
	
	public String getGridName() {
		return gridName;
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}
	
	/**
	 * Removes the row at index row in data, not a filtered position, by copying the rows before
	 * and after it into an array one shorter. For 4 rows and row 1, data[0] goes to tmp[0] and
	 * data[2..3] go to tmp[1..2]. A row outside the array makes arraycopy throw.
	 */
	public boolean deleteAction(int row) throws Exception {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("No data exists");
		}
		
		GridValue[][] tmp = new GridValue[data.length - 1][getColumnsCount()];
		Object[] tmpUserData = null;
		if (userData != null) {
			tmpUserData = new Object[userData.length];
		}
		
		if (row > 0) {
			System.arraycopy(data, 0, tmp, 0, row);
			if (userData != null) {
				System.arraycopy(userData, 0, tmpUserData, 0, row);
			}
		}
		if (row < data.length - 1) {
			System.arraycopy(data, row + 1, tmp, row, tmp.length - row);
			if (userData != null) {
				System.arraycopy(userData, row + 1, tmpUserData, row, tmp.length - row);
			}
		}
		
		this.data = tmp;
		this.userData = tmpUserData;
		return true;
	}
	
	
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	protected boolean isSecurityEnabled() {
		return (userContext != null && userContext.getUser() != null); 
	}

	public GridRow[] getRows() {
		return rows;
	}

	public void setRows(GridRow[] rows) {
		this.rows = rows;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public boolean isShowCheckboxColumn() {
		return showCheckboxColumn;
	}

	public void setShowCheckboxColumn(boolean showCheckboxColumn) {
		this.showCheckboxColumn = showCheckboxColumn;
	}
	
	/**
	 * Returns an empty string when logId is null or the manager has no cached host for it.
	 */
	protected String getHostForLog(HostsManager mgr, String logId) {
		String host = null;
		host = logId == null ? null : mgr.getCachedHostForLog(logId);
		return host == null ? "" : host;
	}

	protected String getApplicationsForLog(MetaDataManager metaDataMgr, String logId) {
		return getApplications(metaDataMgr, "Log", logId);
	}

	protected String getApplicationsForMonitor(MetaDataManager metaDataMgr, String monitorId) {
		return getApplications(metaDataMgr, "Verifier", monitorId);
	}
	
	protected String getApplicationsForReport(MetaDataManager metaDataMgr, String reportId) {
		return getApplications(metaDataMgr, "Report", reportId);
	}
	
	/**
	 * Joins with commas the names of the metadata attached to the object of the given type and id,
	 * such as "A,B"; their order follows the set's iteration. An error while reading is logged,
	 * and the names gathered so far are returned.
	 */
	protected String getApplications(MetaDataManager metaDataMgr, String type, String id) {
		String metaName;
		MetaData meta;

		HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(type, id, true);
		StringBuffer metaBuffer = new StringBuffer();
		try  {
			if (set!=null) {
				for (Iterator iter=set.iterator(); iter.hasNext();) {
					meta = (MetaData) iter.next();
					
					if (metaBuffer.length() > 0) { metaBuffer.append(","); }
					metaName = meta.getName();
					metaBuffer.append(metaName);
				}
			}
		} catch(Exception e) {
			log.error("Failed to build meta data for " + type + " with id " + id,e);
		}
		
		return metaBuffer.toString();		
	}
	
	/**
	 * Appends the id in parentheses when it is non-empty: name "server" with id "7" gives "server
	 * (7)".
	 */
	protected String getDisplayLogName(String name, String id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		if (id != null && id.length() > 0) {
			buffer.append(" (" + id + ")");
		}
		return buffer.toString();
	}

	public int getNumberOfElements() {
		return numberOfElements;
	}

	public void setNumberOfElements(int numberOfElements) {
		this.numberOfElements = numberOfElements;
	}
	
	public void increaseNumberOfElements() {
		this.numberOfElements++;
	}
	
	protected void removeColumnsFiltersIfNeeded() {
		removeColumnsFiltersIfNeeded(numberOfElements);
	}
	
	public boolean isIncludeRowLink() {
		return isIncludeRowLink;
	}

	public void setIncludeRowLink(boolean isIncludeRowLink) {
		this.isIncludeRowLink = isIncludeRowLink;
	}

	/**
	 * Reads the limit from configuration on each call; the default -1, or any value not above 0,
	 * disables it. With a limit of 500 and 501 elements, the client filter of every column is
	 * cleared.
	 */
	protected void removeColumnsFiltersIfNeeded(int numberOfElements) {
		int MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("ui.tableModel.maxNumberOfElementsForColumnFilters", -1);
		if (MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS > 0 && numberOfElements > MAX_NUMBER_OF_ELEMENTS_FOR_COLUMN_FILTERS && columns != null) {
			for (int i = 0; i < columns.length; i++) {
				columns[i].setClientColumnFilter(null);
			}
		}
	}
	
}
