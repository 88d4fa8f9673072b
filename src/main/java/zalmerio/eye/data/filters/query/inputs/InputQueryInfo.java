/*
 * Describes one named query input: whether it is mandatory and an optional list of accepted
 * values. The input is parsed from a comma-separated spec and printed in a bracketed XI form.
 * isValueValid checks a candidate value against the accepted list.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.io.Serializable;

public class InputQueryInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 1263393521957304742L;
	protected String name=null;
	protected boolean mandatory=false;
	
	protected String[] valueValidators=null;
	public InputQueryInfo(){
		
	}
	public InputQueryInfo(String name, boolean mandatory){
		this.name=name;
		this.mandatory=mandatory;
	}
	public Object clone() throws CloneNotSupportedException {	
		// This is a field-by-field copy, so the validator array is shared with the copy.
		return super.clone();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isMandatory() {
		return mandatory;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	/**
	 * Validators are left out; e.g. name host, not mandatory, gives [XI:host,optional].
	 */
	public String toQueryString(){
		StringBuilder builder = new StringBuilder();
		builder.append("[XI:");
		builder.append(getName());
		builder.append(",");
		builder.append(isMandatory()?"mandatory":"optional");
		builder.append("]");
		return builder.toString();
	}
	public String toString(){
		return toQueryString();
	}
	public static InputQueryInfo parseInputQuery(String query) {
		// The spec is name,flag,validators; e.g. "host, Mandatory, a;b" gives name host, mandatory
		// true and validators a and b. Any flag other than mandatory (case ignored) means
		// optional. A lone "," splits to an empty array, so null is returned.
		String inputParams[] = query.split(",");
		if (inputParams.length > 0) {
			boolean mandatory = false;
			if (inputParams.length > 1 && inputParams[1].trim().equalsIgnoreCase("mandatory")) {
				mandatory = true;
			}
			String valueValidators = null;
			if (inputParams.length > 2) {
				valueValidators = inputParams[2].trim();
			}
			InputQueryInfo inputInfo = new InputQueryInfo(inputParams[0].trim(), mandatory);
			inputInfo.setValueValidators(valueValidators);
			return inputInfo;
		}
		return null;
	}
	public String[] getValueValidators() {
		return valueValidators;
	}
	public void setValueValidators(String valueValidators) {
		// Null or blank means no validators. Otherwise the text is split on semicolons without
		// trimming, since entries are trimmed when compared.
		this.valueValidators = (valueValidators==null||valueValidators.trim().length()==0)? null: valueValidators.split(";");
	}
	public boolean hasValueValidators() {
		if (valueValidators==null){
			return false;
		}
		return true;
	}
	public boolean isValueValid(Object value) {
		// With no validators every value passes, null included; once validators exist, a null
		// value fails.
		if(valueValidators==null){
			return true;
		}
		if (value==null){
			return false;
		}
		for (int i = 0; i < valueValidators.length; i++) {
			// Both sides are trimmed and case is ignored, so validator "Yes" accepts " yes".
			if (valueValidators[i].trim().equalsIgnoreCase(value.toString().trim())){
				return true;
			}
		}
		return false;
	}
}
