/*
 * Builds a grid of the current user's saved searches with name, search term, description and time
 * range columns. A Severity column is added when health settings are switched on and the dashboard
 * check passes, and a Visible To column is added when security is enabled. Because these two flags
 * shift column positions 4 and 5, initColumns, initFilters and initData must all follow the same
 * layout. Each row carries the search's details as Properties user data, and deleteAction deletes
 * through SearchHistoryManager before the base class removes the row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ui.FixedIntervalsMenu;

public class SavedSearchesGridTableModel extends GridTableModel {
	
	protected SavedSearch[] savedSearches;
	
	/**
	 * Stays null until the first addMonitorId call creates it.
	 */
	protected HashSet includeSet = null;
	
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
			"MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

	/**
	 * Add, edit and delete all default to true and are all replaced by the single
	 * "SearchEngineSettings" permission in initSecurity; isVerify is not changed there.
	 */
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isVerify = true;
    /**
     * True only when the setting is exactly the string "true"; like the flags below, it is
     * computed once when the model is constructed.
     */
    boolean showHealth = Configuration.getInstance().getPropertiesManager().getProperty("log.filter.showHealthSettings", "false").equals("true");
    
    boolean displaySystemHealth = showHealth && SiteManagment.getInstance().
    	getZalmerioManagment().isDashboardValidAndComponentExists();
    boolean displayVisibility = WebSecurityManager.getInstance().isSecurityEnabled();
    
	public SavedSearch[] getSavedSearches() {
		return savedSearches;
	}
	
	public void setSavedSearches(SavedSearch[] savedSearches) {
		this.savedSearches = savedSearches;
	}
	
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initSavedSearches();
		initData();
	}	

	protected void initSecurity() {
	    WebSecurityManager securityManager = WebSecurityManager.getInstance();
		
	    setAdd(securityManager.isHavePermission(userContext, "SearchEngineSettings"));
	    setEdit(securityManager.isHavePermission(userContext, "SearchEngineSettings"));
	    setDelete(securityManager.isHavePermission(userContext, "SearchEngineSettings"));
	}	
	
	/**
	 * Between four and six columns: with both flags on, Severity is at index 4 and Visible To at
	 * 5; with only visibility on, Visible To is at 4.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 200));
		list.add(GridTableHelper.createGridColumn(1, "Search Term", 400));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		list.add(GridTableHelper.createGridColumn(1, "Time Range", 220));
		
		if ( displaySystemHealth )
			list.add(GridTableHelper.createGridColumn(1, "Severity", 80) );

		if ( displayVisibility )
			list.add(GridTableHelper.createGridColumn(1, "Visible To", 120) );

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));

		// Time Range is rendered as HTML because its text can be the marked-up "Invalid Time
		// Range" span.
		columns[3].setHTML( true );
	}	

	/**
	 * Name, term and description get text filters, Time Range gets none, and the optional Severity
	 * and visibility columns get select filters at whichever index they occupy.
	 */
	protected void initFilters() {
		if ( columns != null ) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			
			if ( displaySystemHealth ) {
				columns[4].setClientColumnFilter("select");

				if ( displayVisibility )
					columns[5].setClientColumnFilter("select");
			} else {
				if ( displayVisibility )
					columns[4].setClientColumnFilter("select");
			}
		}
	}
	
    /**
     * Fetches the list only when no searches were set beforehand.
     */
    protected void initSavedSearches() {
		// If the manager returns null, the grid is built from an empty list.
		if (savedSearches == null) {
            SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
            List list = searchHistoryManager.getSavedSearchesList( getUserContext() );

            if ( list != null) {
				setSavedSearches((SavedSearch[]) list.toArray(new SavedSearch[list.size()]));
            } else {
				setSavedSearches(new SavedSearch[0]);
            }
        }
	}

	protected void initData() {
		// The row width comes from the columns built by initColumns, so that step must already
		// have run.
		GridValue[][] data = new GridValue[savedSearches.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData( savedSearches, data, rows, "rowmodel_" );

		setData(data);
		setRows(rows);
	}

    protected void initData( SavedSearch savedSearches[], GridValue[][] data, GridRow[] rows, String prefix ) {
		for (int i = 0; i < savedSearches.length; i++) {
            SavedSearch savedSearch = savedSearches[i];

            String id = savedSearch.getId();
			String name = savedSearch.getName();
			// An empty or missing original name falls back to the display name.
			String origName = savedSearch.getOrigName();
			if (origName == null || origName.length() == 0)
				origName = name;

            String searchTerm = savedSearch.getSearchTerm();
            String description = savedSearch.getDescription();
            String fixedInterval = savedSearch.getFixedInterval();
			if (fixedInterval == null) 
				fixedInterval = "";
            String fixedIntervalStr = "";
            // An empty interval leaves the text blank; "custom" shows the saved time filter's
            // from-to range; any other value is looked up in the menu, and only a null lookup
            // result becomes the invalid marker, so a missing menu leaves the text empty.
            if ( fixedInterval.length() > 0) {
                if ( fixedInterval.equals("custom")) {
                	DateFilter timeFilter = savedSearch.getTimeFilter();
					if ( timeFilter != null )
						fixedIntervalStr = DateFilterHelper.getFromToDisplayString( timeFilter );
				} else {
					FixedIntervalsMenu menu = DateUtil.getSearchFixedIntervalsMenu();
					if ( menu != null )
						fixedIntervalStr = menu.getFixedIntervalName(fixedInterval);
					if ( fixedIntervalStr == null ) 
						fixedIntervalStr = "<span class=\"RESULT_COL_FAIL\">Invalid Time Range</span>";
				}
			}
            
			double savedSearchSeverity = -1;
			String savedSearchSeverityStr = "";
			String savedSearchSeverityType = "";
			FilterComputationDefUnit[] defUnits = savedSearch.getDefUnits();
			// Only the first definition unit's weight and type are used; with none, the severity
			// stays -1 and is stored as "-1.0".
			if ( defUnits != null && defUnits.length > 0 ) {
				HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
				savedSearchSeverity = defUnits[0].getWeight();
				savedSearchSeverityStr = riskModel.getRiskName( savedSearchSeverity );
				savedSearchSeverityType = defUnits[0].getType();
			}
			

			String visibility = savedSearch.getVisibility();
			String visibilityStr = "";
			// Null or empty visibility displays as "Everyone", but the savedSearchVisibility
			// property is skipped only for null, so an empty value still stores "Everyone".
			if ( visibility == null || visibility.length() == 0 ) {
				visibilityStr = "Everyone";
			} else {
				visibilityStr = SavedSearch.getVisibilityDisplay(visibility);
			}


			rows[i] = new GridRow(id);

			Properties prop = new Properties();
			// Properties.setProperty throws on null values, so a saved search with a null name
			// or search term fails here; a null description is stored as empty.
			prop.setProperty("name", name);
			prop.setProperty("origName", origName);
			prop.setProperty("searchTerm", searchTerm);
			prop.setProperty("description", description == null ? "" : description);
			prop.setProperty("fixedInterval", fixedInterval);
			prop.setProperty("fixedIntervalStr", fixedIntervalStr);
			prop.setProperty("savedSearchSeverity", String.valueOf(savedSearchSeverity) );
			prop.setProperty("savedSearchSeverityType", savedSearchSeverityType );
			
			if ( visibility != null) {
				prop.setProperty("savedSearchVisibility", visibilityStr);
			}
			
			rows[i].setUserData( prop );

			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(searchTerm);
			data[i][2] = new GridValue(description);
			data[i][3] = new GridValue(fixedIntervalStr);

			// Cell positions mirror the column order chosen in initColumns.
			if ( displaySystemHealth ) {
				data[i][4] = new GridValue(savedSearchSeverityStr);
				if ( displayVisibility )
					data[i][5] = new GridValue(visibilityStr);
			} else {
				if ( displayVisibility )
					data[i][4] = new GridValue(visibilityStr);
			}
		}
	}
	
    /**
     * Failures while finding or deleting the search, including a row outside the array, are
     * rethrown as IllegalArgumentException; the base deleteAction runs only after deletion
     * succeeds.
     */
    public boolean deleteAction( int row ) throws Exception {
        if ( savedSearches == null ) {
            throw new IllegalArgumentException("No saved searches");
        }

        boolean result = false;
        SavedSearch savedSearch = null;

        try {
        	savedSearch = savedSearches[row];
            result = removeSavedSearch( savedSearch );
        } catch ( Exception e ) {
            e.printStackTrace();
            result = false;
            throw new IllegalArgumentException("Failed to delete saved search " + 
                    ((savedSearch == null) ? "N/A" : savedSearch.getName() + " , "));
        }

        result = super.deleteAction( row );

        return result;
	}

    /**
     * A null search returns true without calling the manager, so the grid row is still removed.
     */
    protected boolean removeSavedSearch( SavedSearch savedSearch ) throws Exception {
        if ( savedSearch == null ) {
            return true;
        }

        if ( SearchHistoryManager.getInstance() == null ) {
            throw new Exception("No search history manager");
        }

        String id = "";
        if ( savedSearch != null ) {
            id = savedSearch.getId();
        }

        SearchHistoryManager.getInstance().deleteSavedSearch(getUserContext(), id );

        return true;
    }   
	
	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isVerify() {
		return isVerify;
	}

	public void setVerify(boolean isVerify) {
		this.isVerify = isVerify;
	}

	public void addMonitorId(String monitorId) {
		if (includeSet == null)
			includeSet = new HashSet();

		includeSet.add(monitorId);
	}

	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
}
