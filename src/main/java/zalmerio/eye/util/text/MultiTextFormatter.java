package zalmerio.eye.util.text;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * 
 * This formatter can hold multiple formatters at once and has the logic 
 * to merge them.
 * 
 *
 */
public class MultiTextFormatter extends TextFormatter {

	/**
	 * Not static, so each instance carries its own copy of this type name.
	 */
	protected String TYPE_MULTI_TEXT_FORMATTER = "MultiTextFormatter";
	
	protected HashMap<String, TextFormatter> formatters = new HashMap<String, TextFormatter>();
	
	public MultiTextFormatter() {
		// -1, -1 marks an empty formatter whose range is taken from the first formatter added.
		super(-1, -1);
	}

	public MultiTextFormatter(int start, int end) {
		super(start, end);
	}
	
	public String getType() {
		return TYPE_MULTI_TEXT_FORMATTER;
	}
	
	/**
	 * Adds a formatter to this multi formatter.
	 * @param formatter
	 * @return The remaining formatter that was not yet used (incomplete formatter).
	 */
	public TextFormatter addFormatter(TextFormatter formatter) {
		return addFormatter(formatter, false);
	}
	
	/**
	 * Adds a formatter to this multi formatter.
	 * @param formatter
	 * @param updateFormatter If true, the next remaining formatter will be returned based on
	 * positioning of the currently added formatter. When adding a formatter with a 
	 * touching region (start or end) to an existing formatter, the touching region will
	 * be trimmed out from currently added formatter and the resulting formatter is returned.     
	 * @return The remaining formatter that was not yet used (incomplete formatter).
	 */
	public TextFormatter addFormatter(TextFormatter formatter, boolean updateFormatter) {
		
		if (formatter == null)
			return formatter;
		String type = formatter.getType();
		if (type == null)
			return formatter;
		
		int formatterStart = formatter.getStart();
		int formatterEnd = formatter.getEnd();;
		
		// The first formatter sets this formatter's range and is returned unchanged.
		if (start == -1 && end == -1 && formatters.size() == 0) {
			putFormatter(type, formatter);
			start = formatterStart;
			end = formatterEnd;
			return formatter;
		}
		else if (formatterStart == start && formatterEnd >= end) {
			
			if (updateFormatter) {
				TextFormatter tmp = formatter;
				if (formatterEnd == end) {
					
					// An exact fit is used up, so the chain's next formatter becomes the remaining
					// one.
					tmp = tmp.next;					
				}
				else {
					// A longer formatter is split: the clone covers up to end and is stored, while
					// the original now starts at end and is returned as the rest.
					formatter = (TextFormatter) formatter.clone();
					formatter.setEnd(end);
					tmp.setStart(end);				
				}
				
				TextFormatter currTypeFormatter = formatters.get(type);
				if (currTypeFormatter != null) {
					int currTypeFormatterPriority = currTypeFormatter.getPriority();
					int formatterPriority = formatter.getPriority();
					// Per type the higher priority wins; on equal priority the formatter already
					// stored stays.
					if (formatterPriority > currTypeFormatterPriority) 
						putFormatter(type, formatter);
				}
				else 
					putFormatter(type, formatter);
				formatter = tmp;
			}
			else if (formatterEnd == end){
				TextFormatter currTypeFormatter = formatters.get(type);
				
				if (currTypeFormatter != null) {
					int currTypeFormatterPriority = currTypeFormatter.getPriority();
					int formatterPriority = formatter.getPriority();
					if (formatterPriority > currTypeFormatterPriority) 
						putFormatter(type, formatter);
				}
				else 
					putFormatter(type, formatter);
			}
		}
		
		return formatter;
	}
	
	protected void putFormatter(String type, TextFormatter formatter) {
		// Stored as a clone with next cleared, so later changes to the caller's chain do not reach
		// the stored copy.
		formatter = (TextFormatter) formatter.clone();
		formatter.setNext(null);
		formatters.put(type, formatter);
	}
	
	public TextFormatter getFormatter(String type) {
		return formatters.get(type);
	}
	
	public void format(String text, FormatterPosition formatterPosition) {
		
		TextFormatter formatter = getMergedFormatter();
		if (formatter != null)
			formatter.format(text, formatterPosition);
	}
	
	public TextFormatter getMergedFormatter() {
		
		if (formatters != null && formatters.size() > 0) {
			
			TextFormatter result = null;
			TextFormatter formatter;
			Iterator<TextFormatter> it = formatters.values().iterator();
			while (it.hasNext()) {
				formatter = it.next();
				// Merge order follows HashMap iteration, which is not defined.
				if (result == null)
					result = formatter;
				else
					result = result.mergeFormatting(formatter);
			}
			return result;
		}
		
		return null;
	}
	
	public HashMap<String, TextFormatter> getFormatters() {
		return formatters;
	}

	public void setFormatters(HashMap<String, TextFormatter> formatters) {
		this.formatters = formatters;
	}
	
	public String toString() {
		String result = "position: [" + start + " - " + end + "], type: " + getType() + ", priority: " + getPriority() + ", children: " +
			formatters.toString();
		if (next != null)
			result += " -> " + next.toString();  
		return result;
	}

	public TextFormatter mergeFormatting(TextFormatter f) {
		// Always returns null, so merging another formatter into this one gives null.
		return null;
	}		
}
