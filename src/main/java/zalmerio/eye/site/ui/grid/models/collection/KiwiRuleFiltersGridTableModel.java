/*
 * Builds a two-column grid (name and short summary) of one Kiwi rule's filters of a given type.
 * init runs column setup, text column filters, filter loading, and then one row per filter. The
 * filters come from setKiwiFilters or, if none are set, from the rule through getFilterType.
 * deleteKiwiFilter maps a grid row to its filter, passes it to removeKiwiFilter, and then calls
 * the base deleteAction.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiFilter;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class KiwiRuleFiltersGridTableModel extends GridTableModel {
	
    /**
     * Used only by initKiwiFilters when no filters were set directly, so setRule and setFilterType
     * must come before init.
     */
    protected KiwiRule rule;    
    protected String filterType;
	/**
	 * Row i of the grid is built from kiwiFilters[i]. deleteKiwiFilter relies on that index match.
	 */
	protected KiwiFilter [] kiwiFilters;
	/**
	 * Null until the first addRuleId call or an explicit setIncludeSet.
	 */
	protected HashSet includeSet = null;
	
	/**
	 * Declared before dateFormat so the pattern is already set when the formatter is built. It
	 * falls back to the default pattern when the property is absent.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	
    

	public KiwiFilter[] getKiwiFilters() {
		return kiwiFilters;
	}

	public void setKiwiFilters(KiwiFilter[] kiwiFilters) {
		this.kiwiFilters = kiwiFilters;
	}

	@Override
	public void init() {
		// initFilters reads the columns that initColumns built, and initData needs both those
		// columns and the filters that initKiwiFilters supplies, so the order is fixed.
		initSecurity();
		initColumns();		
        initFilters();
		initKiwiFilters();
		initData();
	}	
	
	protected void initSecurity() {
		
	}
	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
        // Column 0 shows the filter entry name and column 1 its short summary, matching the
        // indices used in initData.
        list.add(GridTableHelper.createGridColumn(1, "Name", 150));
        list.add(GridTableHelper.createGridColumn(1, "Description", -1));
        setColumns((GridColumn [])list.toArray(new GridColumn[list.size()]));
	}
	
    protected void initFilters() {
        // Skips setting column filters when no columns exist. Otherwise it indexes columns 0 and
        // 1.
        if(columns != null ) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("text");            
        }
    }
    
	protected void initKiwiFilters() {

		// Filters set beforehand are kept. With neither filters nor a rule, kiwiFilters stays
		// null.
		if(kiwiFilters == null) {			
            if(rule != null) {
            		setKiwiFilters(rule.getFiltersByType(this.getFilterType()));
            }	
		}	
	}

	protected void initData() {
		// Needs kiwiFilters to be non-null here. For example, four filters and two columns give a
		// 4x2 value array and four rows.
		GridValue [][] data = new GridValue[this.kiwiFilters.length][this.columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i = 0; i < kiwiFilters.length; i++) {
			KiwiFilter filter = kiwiFilters[i];
			String seq = filter.getSeq();
			String name = filter.getEntryName();
			
			// Each row is keyed by the filter's seq and carries the filter type under "filterType"
			// in its user data.
			rows[i] = new GridRow(seq);
			Properties prop = new Properties();
			prop.setProperty("filterType", filter.getType());
			rows[i].setUserData(prop);		
			
			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(filter.getShortSummary());	
		}
		
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Not an override. It reuses the base deleteAction for the grid-side removal after the filter
	 * step succeeds.
	 */
	public boolean deleteKiwiFilter(int row) throws Exception {
		
		// A bad row index or an exception from removeKiwiFilter is printed and rethrown as
		// IllegalArgumentException naming the filter, or "N/A" if the lookup itself failed.
		if(kiwiFilters == null) throw new IllegalArgumentException("No data for monitor");
		
		boolean result = false;
        KiwiFilter filter = null;
        
        try {        	
        	filter = kiwiFilters[row];            	        	
			result = removeKiwiFilter(filter);
		} catch (Exception e) {			
            e.printStackTrace();
            result = false;
            throw new IllegalArgumentException(
         		       "Failed to delete kiwi filter " +
         		       ((filter == null) ? "N/A" : filter.getEntryName()));
		}      
        
        
        // Runs only after removeKiwiFilter returned true without throwing; its result replaces
        // removeKiwiFilter's.
        if (!result) return false;
        result = super.deleteAction(row);
        
        return result;
	}
	
	/**
	 * Always returns true here, so deleteKiwiFilter always reaches the base delete.
	 */
	protected boolean removeKiwiFilter(KiwiFilter filter) throws Exception {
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

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	
	
	/**
	 * Holds a verifier and its result in package-visible fields.
	 */
	public static class VerifierWrapper {

		Verifier verifier;
		VerifierResult result;

		public VerifierWrapper(Verifier verifier, VerifierResult result) {

			this.verifier = verifier;
			this.result = result;

		}
	}	
	

    public void addRuleId(String ruleId) {
    	// Lazily creates the set, and repeated ids collapse into a single entry.
    	if(includeSet == null) includeSet = new HashSet();    	
    	includeSet.add(ruleId);    	
    }
    
    
    public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
    
	
	public KiwiRule getRule() {
		return rule;
	}

	public void setRule(KiwiRule rule) {
		this.rule = rule;
	}
	
	

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

}
