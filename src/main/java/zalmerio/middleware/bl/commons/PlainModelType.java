package zalmerio.middleware.bl.commons;

/**
 * A PlainModel with a type of its own (for example "Module" or "Log" in the folders tree) and the
 * semi-selected flag of tree views (some, not all, children selected).
 */
public class PlainModelType extends PlainModel {

	private static final long serialVersionUID = 2871460939625337104L;

	protected String type;
	protected boolean semiSelected;

	public PlainModelType() {
	}

	public PlainModelType(String id, String name, String type) {
		super(id, name);
		this.type = type;
	}

	public PlainModelType(String id, String name, String description, String type) {
		super(id, name, description);
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	public boolean isSemiSelected() {
		return semiSelected;
	}

	public void setSemiSelected(boolean semiSelected) {
		this.semiSelected = semiSelected;
	}
}
