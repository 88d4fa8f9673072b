/*
 * Builds a two-column grid (name and short summary) of the actions of one Kiwi rule, filtered by
 * action type. init runs its steps in a fixed order: column setup, text filters on each column,
 * loading the actions, then one row per action. The actions come from setActions or, when none are
 * set, from the rule and actionType fields. deleteAction looks up the action for a row and passes
 * it to the removeAction step before the base grid delete runs.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiAction;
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

public class KiwiRuleActionsGridTableModel extends GridTableModel {
	
    /**
     * Read only by initActions, and only when no actions were set directly, so setRule and
     * setActionType must be called before init.
     */
    protected KiwiRule rule;    
    protected String actionType;
	/**
	 * Backing array for the rows. Row i of the grid is built from actions[i], so deleteAction can
	 * map a grid row index straight to an action.
	 */
	protected KiwiAction [] actions;
	/**
	 * Created on the first addRuleId call, so it stays null until an id is added or a set is
	 * assigned.
	 */
	protected HashSet includeSet = null;
	
	/**
	 * Date pattern read from the "htmlInputDateFormat" property, falling back to the pattern
	 * shown. It must be declared before dateFormat, because field initializers run in textual
	 * order.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    /**
     * The four permission flags default to true and change only through their setters.
     */
    protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	
    

	public KiwiAction[] getActions() {
		return actions;
	}

	public void setActions(KiwiAction[] actions) {
		this.actions = actions;
	}

	@Override
	public void init() {
		// Order matters: initFilters indexes the columns built by initColumns, and initData needs
		// both the columns and the actions that initActions supplies.
		initSecurity();
		initColumns();		
        initFilters();
		initActions();
		initData();
	}	
	
	protected void initSecurity() {
		
	}
	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
        // Column 0 holds the action entry name and column 1 its short summary, matching the data
        // indices in initData.
        list.add(GridTableHelper.createGridColumn(1, "Name", 150));
        list.add(GridTableHelper.createGridColumn(1, "Description", -1));
        setColumns((GridColumn [])list.toArray(new GridColumn[list.size()]));
	}
	
    protected void initFilters() {
        // Guards against a subclass initColumns that sets no columns. Otherwise it expects at
        // least two columns.
        if(columns != null ) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("text");            
        }
    }
    
	protected void initActions() {

		// Actions set beforehand take precedence. The rule is consulted only when there are none,
		// and with no rule either, actions stays null.
		if(actions == null) {			
            if(rule != null) {
            		setActions(rule.getActionsByType(actionType));
            }	
		}	
	}

	protected void initData() {
		// Requires actions to be non-null by now. With three actions and two columns this is a 3x2
		// value array plus three rows.
		GridValue [][] data = new GridValue[this.actions.length][this.columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i = 0; i < actions.length; i++) {
			KiwiAction action = actions[i];
			String seq = action.getSeq();
			String name = action.getEntryName();
			
			// Each row is keyed by the action's seq, and its user data carries the action type
			// under "actionType".
			rows[i] = new GridRow(seq);
			Properties prop = new Properties();
			prop.setProperty("actionType", action.getType());
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(action.getShortSummary());	
		}
		
		setData(data);
		setRows(rows);
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		
		// Any failure inside the try, including a row index outside the array, is printed and
		// rethrown as IllegalArgumentException. The message names the action when it was found, or
		// "N/A" otherwise.
		if(actions == null) throw new IllegalArgumentException("No data for monitor");
		
		boolean result = false;
        KiwiAction action = null;
        
        try {        	
        	action = actions[row];            	        	
			result = removeAction(action);
		} catch (Exception e) {			
            e.printStackTrace();
            result = false;
            throw new IllegalArgumentException(
         		       "Failed to delete kiwi action " +
         		       ((action == null) ? "N/A" : action.getEntryName()));
		}      
        
        
        // The base delete runs only after removeAction returned true without throwing; its result
        // replaces removeAction's.
        if(!result) return false;
        result = super.deleteAction(row);
        
        return result;
	}
	
	/**
	 * Returns true without doing anything, so in this class deleteAction always goes on to the
	 * base delete.
	 */
	protected boolean removeAction(KiwiAction action) throws Exception {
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
	 * Pairs a verifier with its result in two package-visible fields.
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
    	// HashSet ignores duplicates, so adding the same rule id twice keeps one entry.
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
	
	

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

}
