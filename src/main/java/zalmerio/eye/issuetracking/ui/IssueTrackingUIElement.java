package zalmerio.eye.issuetracking.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A field of an issue tracking form (for example the product or summary of a new bug): the key
 * the tracker knows it by, the name shown, the input type ("text", "select" ...), its value, the
 * options of a select, and whether it is required, visible, and refreshes the form when changed.
 */
public class IssueTrackingUIElement implements Serializable {

	private static final long serialVersionUID = 5209834161253071682L;

	protected String key;
	protected String name;
	protected String type;
	protected String value;
	protected boolean required = false;
	protected boolean visible = true;
	protected boolean doRefreshOnUpdate = false;
	protected List issueTrackingUIElementOptions = new ArrayList();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isDoRefreshOnUpdate() {
		return doRefreshOnUpdate;
	}

	public void setDoRefreshOnUpdate(boolean doRefreshOnUpdate) {
		this.doRefreshOnUpdate = doRefreshOnUpdate;
	}

	/**
	 * Options of a select element, in the order they were added.
	 */
	public List getIssueTrackingUIElementOptions() {
		return issueTrackingUIElementOptions;
	}

	public void addIssueTrackingUIElementOption(IssueTrackingUIElementOption option) {
		issueTrackingUIElementOptions.add(option);
	}
}
