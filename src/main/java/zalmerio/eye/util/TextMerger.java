package zalmerio.eye.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

/**
 * This class uses MessageFormat class to merge values to a pattern.
 */
public class TextMerger {

	/**
	 * The pattern
	 */
	private String pattern;

	/**
	 * The values
	 */
	private Object[] values;

	/**
	 * The constructor
	 */
	public TextMerger() {
	}

	/**
	 * The constructor
	 */
	public TextMerger(String pat, Object[] obj) {
		pattern = pat;
		values = obj;
	}

	/**
	 * 
	 * @return a string using pattern and values
	 */
	public String merge() {
		// Pattern follows MessageFormat rules, so single quotes escape braces and must be doubled
		// to appear literally.
		return MessageFormat.format(pattern, values);
	}

	/**
	 * 
	 * @param list ==> a list of objects (array of objects).
	 * @return a string using pattern and values
	 */
	public String merge(List list, String del) {
		StringBuffer sb = new StringBuffer("");
		Iterator it = list.iterator();
		while (it.hasNext()) {
			// Each list element must be an Object[] of values for one formatting of pattern. del
			// goes only between results, not after the last.
			Object[] obj = (Object[]) it.next();
			sb.append(MessageFormat.format(pattern, obj));
			if (it.hasNext()) {
				sb.append(del);
			}
		}
		return sb.toString();
	}

	public String getPattern() {
		return pattern;
	}

	public Object[] getValues() {
		return values;
	}

	public void setPattern(String string) {
		pattern = string;
	}

	/** Sets the values. */
	public void setValues(Object[] objects) {
		values = objects;
	}

}
