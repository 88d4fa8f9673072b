/*
 * Renders a single select option whose value is the item id and whose text is the display text.
 * The option is marked selected by its own flag or by matching the request's main selection.
 */
package zalmerio.eye.util.ui.html;

public class HtmlOption extends HtmlDisplayItem {

	public final static String ALL_ID = "ALL";
	public final static String ALL_TEXT = "--- All ---";
	
	protected boolean selected = false;

	
	public HtmlOption() {
		super();
	}
	

	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request) {
		return representItem(request, false);
	}
	
	
	/**
	 * The main selection marks the option only when the parent is the main selection. For example,
	 * id "X" with selection "X" but parentIsMainSelection false stays unselected unless
	 * setSelected(true) was called. A null id or text appears as the word null.
	 */
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request, boolean parentIsMainSelection) {
		
		String mainSelection = request != null ? request.getMainSelection() : null;
		
		String s = (isSelected() || 
			(parentIsMainSelection && mainSelection != null && mainSelection.equals(getId()))) 
			? "selected" : "";
		String html = "<option value=\"" + getId() + "\" " + s +">" + getDisplayText() + "</option>";
		return new HtmlDisplayItemRepresentation(html);
	}
	
	
	public boolean isSelected() {
		return selected;
	}
	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
