package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.formats.TermZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Represents a converter which identifies terms in the data.
 */
public class TermZalmerioConverter extends ZalmerioConverter{

	protected String[] terms;
	
	/**
	 * Creates a new instance of this class.
	 */
	public TermZalmerioConverter() {
		this("");
	}
	
	/**
	 * Creates a new instance of this class.
	 * @param term a string with terms separated by ';' characters.
	 */
	public TermZalmerioConverter(String term){
		setTerm(term);
	}
	
	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return a string which represents a pattern in the shape {column number}.
	 */
	public String getPattern() {
		return "{" + column_index + "}";
	}
	
	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		// The raw data is stored before parsing. Null or empty data leaves the current terms in
		// place.
		setDataPattern(data);
		if (data != null && data.length() > 0) {
			data = updateBasicData(data);
			// check if the user defined description
			int index = data.lastIndexOf(",");
			// A comma at position 0 or at the very end is kept as part of the terms.
			if (index > 0 && index < data.length() - 1) {
				data.substring(index + 1);
				data = data.substring(0, index);
			}
			setTerm(data);
		}
	}
	
	/**
	 * Retrieves the term/terms that will be identified by this converter from the full data string.
	 * @return  a string with all the terms separated by a ';'.
	 * For example: <code>exception;error;fatal</code>
	 */
	public String getTerm() {
		// With no terms this returns "", which getMaskColumn then treats as having no name.
		if (terms == null) return "";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < terms.length; i++) {
			if (i > 0) {
				buffer.append(";");
			}
			buffer.append(terms[i]);
		}
		return buffer.toString();
	}
	
	/**
	 * Sets the new term/terms to the converter.
	 * @param term a string with terms separated by ';' characters.
	 */
	public void setTerm(String term) {
		terms = ZalmerioUtil.split(term, ";");
	}

	/**
	 * Indicate the array containing the string which represents the terms of the converter.
	 * @return an array of strings which represents each term of the converter.
	 */
	public String[] getTerms() {
		return terms;
	}

	/**
	 * Defines a new array with terms that will be identified by the converter.
	 * @param terms an array with string which represents the new terms.
	 */
	public void setTerms(String[] terms) {
		this.terms = terms;
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType() {
		return "term";
	}
	
	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		String name = getColumnName();
		// Without a column name, the mask is named after the joined terms, for example
		// "error;fatal".
		name = (name == null || name.length() == 0 ? getTerm() : name);
		MaskColumn mask = new StringMask(name);
		
		String columnType = prop.getProperty("columnType");
		if (columnType!=null && columnType.length()>0){
			// Only number and choice change the mask type. Any other columnType keeps the
			// StringMask and only renames it.
			if (columnType.equalsIgnoreCase("number")){
				mask = new NumberMask();
			}else if (columnType.equalsIgnoreCase("choice")){
				// A choice mask offers exactly the configured terms, or an empty list when there
				// are none.
				mask = new ChoiceMask(terms==null?new String[0]:terms);
			}
			mask.setName(name);
		}
		// updateColumnName runs only when neither a column name nor any terms supplied a name.
		if (name == null || name.length() == 0){
			updateColumnName(mask);
		}
		return mask;
	}
	
	/**
	 * Creates a new zalmerio format for this converter.
	 * @return a TermZalmerioFormat object.
	 */
	public ZalmerioFormat getZalmerioFormat() {
		ZalmerioFormat refFormat = super.getZalmerioFormat();
		// The format matches the joined terms in this column. An inherited reference format, if
		// any, is attached to it.
		TermZalmerioFormat result = new TermZalmerioFormat(getColumnIndex(), getTerm());
		if (refFormat!=null)
			result.setRefFormat(refFormat);
		return result;
	}	
}
