package zalmerio.eye.search.query.operation;

/**
 * <p>
 * AS search computation operation.<br>
 * Sets the name for the results that will be displayed.
 * </p>
 */
public class AsSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 676310067132307901L;

	protected String name = null;
	
	/**
	 * Returns as directive.
	 * 
	 * @return "as".
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getType()
	 */
	@Override
	public String getType() {
		return "as";
	}

	/**
	 * Parse as name.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#updateData()
	 */
	@Override
	public void updateData() throws Exception {
		// The raw operation data is taken as the name without trimming, so any surrounding
		// whitespace stays part of the result name.
		setName(operationData);
		// A null or empty name is rejected, so an "as" with nothing after it fails the whole
		// parse.
		if (name == null || name.length() == 0){
			throw new Exception("as operator much follow by name");
		}
	}

	/**
	 * Gets the name field.
	 * 
	 * @return name field.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name field.
	 * 
	 * @param name name.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	@Override
	public int getOperationPositionPriority() {
		// Priority 20 ranks this operation ahead of the view operations at 30 and the function
		// operations at 100.
		return GENERAL_POSITION_PROIRITY;
	}
}
