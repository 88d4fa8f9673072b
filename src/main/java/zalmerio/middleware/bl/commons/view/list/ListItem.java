package zalmerio.middleware.bl.commons.view.list;

import java.io.Serializable;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * One item of a list view: its id, display name, tooltip, whether it is selected and the UI prefs
 * of the item. prefs stays null until set.
 */
public class ListItem implements ZalmerioView, Serializable {
	private static final long serialVersionUID = -3174588043620318765L;

	protected String id;
	protected String name;
	protected String tooltip;
	protected boolean selected;
	protected Map<String, Object> prefs;

	public ListItem() {
	}

	public ListItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Map<String, Object> getPrefs() {
		return prefs;
	}

	public void setPrefs(Map<String, Object> prefs) {
		this.prefs = prefs;
	}
}
