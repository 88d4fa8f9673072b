/*
 * Builds a three-column grid listing Kiwi rules, showing each rule's name, actions summary and
 * filters summary. init sets up the columns, adds a text filter to each, loads the rules, and
 * builds one row per rule keyed by its seq. When no rules were set, they are read from the shared
 * configuration of the KiwiConfigurationManager instance. deleteAction passes the rule for a row
 * to removeRule and then runs the base grid delete.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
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

public class KiwiRulesGridTableModel extends GridTableModel {
	
	/**
	 * Row i of the grid is built from rules[i], and deleteAction uses the same index to find the
	 * rule.
	 */
	protected KiwiRule [] rules;
	protected HashSet includeSet = null;
	
	/**
	 * Built before dateFormat, which is constructed from it. The property "htmlInputDateFormat"
	 * overrides the default pattern.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	
    

	public KiwiRule[] getRules() {
		return rules;
	}

	public void setRules(KiwiRule[] rules) {
		this.rules = rules;
	}

	@Override
	public void init() {
		// initFilters indexes the three columns from initColumns, and initData needs those columns
		// and the rules from initRules, so the order cannot change.
		initSecurity();
		initColumns();		
        initFilters();
		initRules();
		initData();
	}	
	
	protected void initSecurity() {
		
	}
	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
        // Column indices 0, 1 and 2 here match the data indices filled in initData.
        list.add(GridTableHelper.createGridColumn(1, "Name", 150));
        list.add(GridTableHelper.createGridColumn(1, "Actions", -1));
        list.add(GridTableHelper.createGridColumn(1, "Filters", -1));
        setColumns((GridColumn [])list.toArray(new GridColumn[list.size()]));
	}
	
    protected void initFilters() {
        if(columns != null ) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("text");   
            columns[2].setClientColumnFilter("text");
        }
    }
    
	protected void initRules() {
		// Rules set beforehand win. Otherwise every rule in the current Kiwi configuration is
		// shown.
		if(rules == null) {
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			KiwiConfiguration kiwiConf = mgr.getKiwiConf();
			setRules(kiwiConf.getRules());
		}	
	}

	protected void initData() {			
		
		// Three rules and three columns give a 3x3 value array and three rows.
		GridValue [][] data = new GridValue[this.rules.length][this.columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i = 0; i < rules.length; i++) {
			KiwiRule rule = rules[i];
			String seq = rule.getSeq();
			String name = rule.getRuleName();
			
			rows[i] = new GridRow(seq);
			// Rows carry an empty Properties as user data. Unlike the action and filter grids, no
			// type key is stored.
			Properties prop = new Properties();			
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(rule.getActionsSummary());
			data[i][2] = new GridValue(rule.getFiltersSummary());
		}
		
		setData(data);
		setRows(rows);
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		
		// A row index outside the array or an exception from removeRule is printed and rethrown as
		// IllegalArgumentException. The message names the rule followed by " , ", or "N/A" if no
		// rule was found.
		if(rules == null) throw new IllegalArgumentException("No data for monitor");
		
		boolean result = false;
		KiwiRule rule = null;
        
        try {        	
        	rule = rules[row];            	        	
			result = removeRule(rule);
		} catch (Exception e) {			
            e.printStackTrace();
            result = false;
            throw new IllegalArgumentException(
         		       "Failed to delete monitor " +
         		       ((rule == null) ? "N/A" : rule.getRuleName() + " , "));
		}      
        
        
        // Overwrites removeRule's result, so the base delete runs whenever removeRule returns
        // without throwing, even when it returns false.
        result = super.deleteAction(row);
        
        return result;
	}
	
	/**
	 * Returns true without side effects.
	 */
	protected boolean removeRule(KiwiRule rule) throws Exception {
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
	 * Holds a verifier together with its result.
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
    	// Creates the set on first use, and a repeated id is stored once.
    	if(includeSet == null) includeSet = new HashSet();    	
    	includeSet.add(ruleId);    	
    }
    
    
    public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
    
	
	

}
