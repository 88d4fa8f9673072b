package zalmerio.eye.issuetracking.ui;

import java.io.Serializable;

/**
 * One option of a select element of an issue tracking form: the id sent to the tracker, the text
 * shown, and whether it is selected.
 */
public class IssueTrackingUIElementOption implements Serializable {

	private static final long serialVersionUID = -2470115985032376801L;

	protected String id;
	protected String text;
	protected boolean selected = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
