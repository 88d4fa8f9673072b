/*
 * Tests a record's column value against a number by a comparison, or against a comma-separated
 * list of values and ranges held as text. For equals, between and not equals the text is parsed
 * into a set of {from, to} pairs; for the ordered comparisons it is parsed into one double. The
 * constructor and setConfiguration choose the parse by operation, so the operation must be set
 * before the text is parsed. String, Date and Number field values are turned into text and parsed
 * as a double before comparison, Dates being formatted through the column's mask. The same state
 * is written to XML, rendered as a search term and shown as a display string.
 */
package zalmerio.eye.data.filters;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;

/**
 * This class is used to filter records by their field (column) values. 
 * The field value is either casted to double or formatted. 
 * In the second case the number of characters taken for processing depends on
 * a filter field that defines filter rule (filter field is not formatted).  
 */

public class NumberFilter extends AbstractFilter{

	private static final long serialVersionUID = 457671229894741738L;
	
	/**
	 * Operation names in index order; the constructor's opIndex selects from this array, and
	 * isNumberAccepted matches these exact strings.
	 */
	static String[] opa = {"equals", "smaller than", "smaller than or equals", "greater than", "greater than or equals", "between", "not equals"};
	public static final String NUMBER_FILTER_TAG = "NumberFilterValue";
	public static final String STR_OPERATION_ATT = "Operation";
	public static final String COL_INDEX_ATT = "ColIndex";
	public static final String VALUE_ATT = "value";

	/**
	 * Threshold for the four ordered comparisons; equals, between and not equals ignore it.
	 */
	protected double value;
	protected String operation;
	protected String stringValue;
	/**
	 * Each entry is a two-element {from, to} array; arrays hash by identity, so equal ranges are
	 * kept as separate entries.
	 */
	protected HashSet descreteRanges = new HashSet();
	/**
	 * Maps each range array to the text it was parsed from, looked up by that same array instance.
	 */
	protected HashMap valuesAsString = new HashMap();	
	
	
	/** Date format pattern for numeric date values */
	protected static final String NUMERIC_DATE_PATTERN = "yyyyMMddHHmmssSSS";
	protected StringFilter.StringOperation opToRun = null;

	
	
	public NumberFilter() {
		super();
		operation = getSupportedOperations()[0];
	}	
	
	
	/** Creates a filter for the given value, operation index and column */
	public NumberFilter (String val, int opIndex, int col){
		super();
		stringValue = val;
		// opIndex must lie in 0..6; anything else throws ArrayIndexOutOfBoundsException.
		operation = opa[opIndex];
		colInd = col;
		// The range-based operations parse the text as a list; the others need it to be a single
		// number, else NumberFormatException propagates.
		if (operation.equals("between") || operation.equals("not equals") || operation.equals("equals")){
			updateDescreteRanges();
		}
		else {
			value = Double.parseDouble(stringValue);
		}
	}
	
	
	/**
	 * Returns string with format types supported by this filter
	 */
	public String[] forMaskType() {
		return new String[] {"number"};
	}	
	
	
	/**
	 * Returns string with filter operations supported by this filter
	 */
	public static String[] getSupportedOperations(){
		return opa;
	}	
	

	/** Returns string identifying this filter */
	
	public String getName() {
		return "NumberFilter";
	}
	
	
	private void updateDescreteRanges(){
		descreteRanges = new HashSet();
		valuesAsString = new HashMap();
		String r[] = stringValue.split(",");
		for (int i = 0; i < r.length; i++){
			// A leading minus belongs to the first number, so the search for the separating dash
			// starts after it. Example: "5,10-20,-3--1" gives [5,5], [10,20] and [-3,-1]; in
			// "-3--1" the dash is found at position 2 and the remainder "-1" parses as negative.
			int index = ((r[i].startsWith("-")) ? 1 : 0);
			index = r[i].indexOf("-",index);
			double[] rDouble = new double[2];
			rDouble[0] = Double.parseDouble((index == -1) ? r[i] : r[i].substring(0,index));
			// A single value becomes a range with equal ends.
			rDouble[1] = (index == -1) ? rDouble[0] : Double.parseDouble(r[i].substring(index + 1));
			descreteRanges.add(rDouble);
			valuesAsString.put(rDouble, r[i]);
		}
	}	
	

	/**  Returns XML element with current filter description inside */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("Filter");
		elem.setAttribute("class", getName());		
		Element e = doc.createElement(NUMBER_FILTER_TAG);
		e.setAttribute(COL_INDEX_ATT, String.valueOf(this.getColIndex()));
		e.setAttribute(STR_OPERATION_ATT, this.getOperation());
		e.setAttribute(VALUE_ATT, this.getStringValue());
		elem.appendChild(e);	
		return elem;
	}	
	
	
	/** Configures filter properties using input XML element (tag) */
	public void setConfiguration (Element elem, Indexing indexing, FilterManager _fman){
		setIndexing(indexing);
		// Only the first value tag under the element is read.
		NodeList nl = elem.getElementsByTagName(NUMBER_FILTER_TAG);
		Element e = (Element) nl.item(0);
		setColIndex(Integer.parseInt(e.getAttribute(COL_INDEX_ATT)));
		setOperation(e.getAttribute(STR_OPERATION_ATT));
		setStringValue(e.getAttribute(VALUE_ATT));
		if (operation.equals("between") || operation.equals("not equals") || operation.equals("equals")){
			updateDescreteRanges();
		}
		else {
			value = Double.parseDouble(stringValue);
		}
		
	}
	
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		Object field = rec.getFieldAt(colInd);
		String s = null;
		if (field instanceof String){
			s = (String)field;
		}
		else if (field instanceof Date){
			Date d = (Date)field;
			//Format value:
			RecordMask mask = (RecordMask)getIndexing();
			// With no mask or no mask column, s stays null and the value is treated as NaN below.
			if (mask != null){
				MaskColumn columnMask = mask.getMaskColumn(colInd);
				if (columnMask != null){
					s = (String)columnMask.format(d);
					// The formatted date is cut to the length of the filter text, so a 4-character
					// filter compares only the first 4 formatted characters, read as a number.
					if (stringValue.length() < s.length()){
						s = s.substring(0,stringValue.length());
					}
				}
			}
		}
		else if (field instanceof Number){
			s = String.valueOf((Number) field);
		}		
		
		// Missing or empty values become the text "NaN", which parses to NaN: ordered comparisons
		// then reject it, and ranges match it only when their start is NaN.
		if (s == null || s.length() == 0){
			s = Double.NaN + "";
		}
		
		double v = -1.0;
		try {
			v = Double.parseDouble(s);
			return isNumberAccepted(v);
		}
		catch (Exception e) {
			return false;
		}
	}	
	
	/** Whether the filter accepts the given number */
	public boolean isNumberAccepted(double number){
		if (operation.equals("equals")){
			return inRange(number, true);
		}
		else if (operation.equals("smaller than")){
			return number < value;
		}
		else if (operation.equals("smaller than or equals")){
			return number <= value;
		}
		else if (operation.equals("greater than")){
			return number > value;
		}
		else if (operation.equals("greater than or equals")){
			return number >= value;
		}
		else if (operation.equals("between")){
			return inRange(number, true);
		}
		else if (operation.equals("not equals")){
			// Reuses the range set with the result inverted: accepted only when no range contains
			// the number.
			return inRange(number, false);
		}
		else {//NOT SUPPOSED TO HAPPEN
			// Unknown operation names accept every number.
			return true;
		}
	}
	
	
	/**
	 * Returns find when v lies in any range, both ends inclusive, and !find otherwise; an empty
	 * set gives !find. Example: ranges [5,5] and [10,20] with find false give false for 12 and
	 * true for 7.
	 */
	public boolean inRange(double v, boolean find){
		Iterator it = descreteRanges.iterator();
		while (it.hasNext()){
			double[] r = (double[])it.next();
			double from = r[0];
			double to = r[1];
			if (v >= from && v <= to || (Double.isNaN(v) && Double.isNaN(from))){
				return  find;
			}
		}
		return !find;
	}
	
	
	public String getOperation() {
		return operation;
	}

	
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public int getValue() {
		// The cast truncates toward zero: 3.7 gives 3 and -3.7 gives -3.
		return (int)value;
	}
	

	public void setValue(int value) {
		this.value = value;
	}
	

	
	public double getValueAsDouble() {
		return value;
	}
	

	
	public void setValue(double value) {
		this.value = value;
	}
	

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	
	
	public String toString(){
		StringBuffer stbf = new StringBuffer();
		stbf.append("super " + super.toString());
		stbf.append(" colInd: " + colInd + ", operation: " + operation + ", value: " + value);
		return stbf.toString();
	}
	
	
	public double[][] getDescreteRanges(){
		// Row 0 holds range starts and row 1 range ends; column i is one range, in the set's
		// unspecified iteration order.
		double[][] result = new double[2][descreteRanges.size()];
		int i = 0;
		Iterator it = descreteRanges.iterator();
		while (it.hasNext()){
			double[] r = (double[])it.next();
			result[0][i] = r[0];
			result[1][i] = r[1];
			i++;
		}
		return result;
	}
	
	
	
	public SearchTerm getFilterEntriesAsSearchTerm(){
		SearchTerm searchTerm = new SearchTerm();
		// Operator 2 is the OR code MultiFilter also uses, so a value matching any listed range
		// matches the group.
		searchTerm.setChildrenOperator(2);
		int op = -1;
		if (operation.equals("between") || operation.equals("equals")){
			double[] r = null;
			String str = null;
			for (Iterator it = descreteRanges.iterator(); it.hasNext();){
				r = (double[])it.next();
				str = null;
				// Equal ends map to code 7 with the entry's own text; distinct ends map to code 12
				// with text built from the parsed doubles, e.g. "10.0-20.0".
				if (r[0] == r[1]){
					op = 7;
					// For a single value the text of its own entry in the filter text is sent.
					if (stringValue != null && stringValue.length() > 0){
						str = (String)valuesAsString.get(r);
					}
					else {
						str = String.valueOf(r[0]);
					}
				}
				else {
					op = 12;
					str = (String.valueOf(r[0]) + "-" + String.valueOf(r[1]));
				}
				try {
					// A failure creating or adding a child drops only that child.
					SearchTerm st = createSearchTerm(str, 1, op, 2);
					if (getColInd() != -1){
						int[] columns = new int[] {getColInd()};
						st.setColumns(columns);
					}
					searchTerm.addSearchTerm(st);
				} catch (Exception e) {}
			}
			if (getColInd() != -1){
				int[] columns = new int[] {getColInd()};
				searchTerm.setColumns(columns);
			}			
		}
		else {
			// "not equals" matches none of these names, so op stays -1 and the raw text is passed
			// on.
			if (operation.equals("smaller than")){
				op = 10;
			}
			else if (operation.equals("smaller than or equals")){
				op = 11;
			}
			else if (operation.equals("greater than")){
				op = 8;
			}
			else if (operation.equals("greater than or equals")){
				op = 9;
			}
			
			// This term replaces the group built above, so its OR operator no longer applies.
			searchTerm = createSearchTerm(stringValue, 1, op, 2);
		}

		if (getColInd() != -1){
			int[] columns = new int[] {getColInd()};
			searchTerm.setColumns(columns);
		}		
		
		// A single child is returned unwrapped instead of inside a one-element group.
		if (searchTerm.hasChildren() && searchTerm.getChildren().length == 1){
			return searchTerm.getChildren()[0];
		}
		else {
			return searchTerm;
		}
	}	
	
	
	
	public boolean equals(Object obj){
		if (obj != null && obj instanceof NumberFilter){
			if (super.equals(obj)){
				NumberFilter nf = (NumberFilter)obj;
				return compareByOperationAndValue(nf);
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask){
		if (f != null && f instanceof NumberFilter){
			if (super.matchByColumnAttributes(recMask, f, fRecMask)){
				NumberFilter nf = (NumberFilter)f;
				return compareByOperationAndValue(nf);
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}	
	
	private boolean compareByOperationAndValue(NumberFilter nf){
		String op = nf.getOperation();
		String sv = nf.stringValue;
		
		// Compares operation and raw text only, so "1,2" and "2,1" differ even though they accept
		// the same numbers.
		return op.equals(operation) && sv.equals(stringValue);
	}
	
	public String toDisplayString(){
		StringBuffer buffer = new StringBuffer();
		//Format:
		// <column name> <operation> <string value>
		if (colInd != -1 && stringValue != null && stringValue.length() > 0){
			//Check indexing:
			if (indexing != null){
				// Output stays empty unless a column is set, the text is non-empty, indexing is a
				// RecordMask and it has a column at colInd; otherwise the result reads like
				// "<column name> between 10-20".
				if (indexing instanceof RecordMask){
					MaskColumn[] maskColumns = ((RecordMask)indexing).getMaskColumns();
					if (maskColumns != null && maskColumns.length > colInd){
						buffer.append(maskColumns[colInd].getName());
						buffer.append(" ");
						buffer.append(operation);
						buffer.append(" ");
						buffer.append(stringValue);
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
}
