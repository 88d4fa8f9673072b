package zalmerio.middleware.bl.commons.view.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.common.operation.Trigger;

/**
 * One cell of a table row: its value, the UI prefs of the cell (style, tooltip ...) and the
 * triggers the UI runs when the cell is used. prefs and triggers stay null until something is
 * added, and are stored without copying.
 */
public class TableCell implements ZalmerioView {

	protected Object value;
	protected Map<String, Object> prefs;
	protected List<Trigger> triggers;

	public TableCell() {
	}

	public TableCell(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Map<String, Object> getPrefs() {
		return prefs;
	}

	public void setPrefs(Map<String, Object> prefs) {
		this.prefs = prefs;
	}

	public void addPref(String key, Object value) {
		if (prefs == null) {
			prefs = new HashMap<String, Object>();
		}
		prefs.put(key, value);
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<Trigger> triggers) {
		this.triggers = triggers;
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
