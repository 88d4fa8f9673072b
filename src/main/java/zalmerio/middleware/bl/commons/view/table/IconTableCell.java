package zalmerio.middleware.bl.commons.view.table;

/**
 * A cell that shows an icon: the value is the icon name, with an optional label shown beside it
 * and a tooltip.
 */
public class IconTableCell extends TableCell {

	public static final String TOOLTIP_PREF = "tooltip";

	protected String label;

	public IconTableCell(String iconName, String label, String tooltip) {
		super(iconName);
		this.label = label;
		if (tooltip != null) {
			addPref(TOOLTIP_PREF, tooltip);
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
