/*
 * Holds what a format produces: the value, its display text, its unit and unit label, a multi-line
 * flag, and an optional table model. Every field is set only through its plain setter.
 */
package zalmerio.eye.data.util.functions.formats;

public class ZalmeRioFunctionFormatResult {

	protected String type = null;
	protected Object result = null;
	/**
	 * Empty text until a format sets it, so display code gets "" rather than null.
	 */
	protected String resultFomat = "";
	/**
	 * Set by the time format to the chosen unit abbreviation, e.g. "min"; otherwise stays null.
	 */
	protected String unit = null;
	protected String displayUnit = "";
	protected boolean multiLineView = false;
	/**
	 * Stays null unless the query asks for a table model and the format builds one.
	 */
	protected FunctionFormatTableModel tableModel = null; 
	
	public String getDisplayUnit() {
		return displayUnit;
	}

	public void setDisplayUnit(String displayUnit) {
		this.displayUnit = displayUnit;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getResultFomat() {
		return resultFomat;
	}

	public void setResultFomat(String resultFomat) {
		this.resultFomat = resultFomat;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isMultiLineView() {
		return multiLineView;
	}

	public void setMultiLineView(boolean multiLineView) {
		this.multiLineView = multiLineView;
	}

	public FunctionFormatTableModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(FunctionFormatTableModel tableModel) {
		this.tableModel = tableModel;
	}
}
