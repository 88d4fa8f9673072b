package zalmerio.middleware.bl.commons.view.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.common.operation.Trigger;

/**
 * One row of a table view: its cells in column order, the row id and type, whether it is
 * selected, the action types the row supports, row variables (values kept with the row but not
 * shown as cells), extra values, triggers, and the id of the row it is inserted after when rows
 * are added to a shown table.
 */
public class TableRow implements ZalmerioView {

	protected String id;
	protected String type;
	protected boolean selected;
	protected List<TableCell> cells = new ArrayList<TableCell>();
	protected Map<String, Object> variables = new HashMap<String, Object>();
	protected Map<String, Object> values;
	protected List<String> supportedActionTypes;
	protected String doubleClickActionType;
	protected String insertAfterId;
	protected List<Trigger> triggers;

	public TableRow() {
	}

	public void addCell(TableCell cell) {
		cells.add(cell);
	}

	public List<TableCell> getCells() {
		return cells;
	}

	public void setCells(List<TableCell> cells) {
		this.cells = cells;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public List<String> getSupportedActionTypes() {
		return supportedActionTypes;
	}

	public void setSupportedActionTypes(List<String> supportedActionTypes) {
		this.supportedActionTypes = supportedActionTypes;
	}

	public String getDoubleClickActionType() {
		return doubleClickActionType;
	}

	public void setDoubleClickActionType(String doubleClickActionType) {
		this.doubleClickActionType = doubleClickActionType;
	}

	public String getInsertAfterId() {
		return insertAfterId;
	}

	public void setInsertAfterId(String insertAfterId) {
		this.insertAfterId = insertAfterId;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	/**
	 * A null trigger is not added.
	 */
	public void addTrigger(Trigger trigger) {
		if (trigger == null) {
			return;
		}
		if (triggers == null) {
			triggers = new ArrayList<Trigger>();
		}
		triggers.add(trigger);
	}
}
