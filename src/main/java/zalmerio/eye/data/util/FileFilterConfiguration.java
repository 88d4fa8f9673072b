package zalmerio.eye.data.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Comprehends configuration information about a Log Input Selection. 
 * */
public class FileFilterConfiguration implements Serializable {

	private static final long serialVersionUID = 6212591244305751924L;
	
	/**
	 * A tag indicating a FileFilterConfiguration element in an xml structure.
	 */
	public final static String FILE_FILTER_CONFIGURATION_TAG = "FileFilterConfiguration";
	final protected String FILTER_TAG = "Filter";
	final protected String FILES_LIMIT_TAG = "FilesLimit";
	final protected String FILES_LIMIT_ATT = "filesLimit";
	final protected String EXCLUDE_LAST_ATT = "excludeLast";

	/**
	 * A number filter to filter files based on its size.
	 */
	protected NumberFilter numberFilter;

	/**
	 * A date filter to filter files based on its last modified value.
	 */
	protected DateFilter dateFilter;

	/**
	 * Used as an additional filter of files depending on how many files were selected for a log request.
	 * If the value > -1, then only the filesLimit first files will be taken.
	 */
	protected int filesLimit = -1;
	/**
	 * Used as an additional filter of files depending on how many files were selected for a log request.
	 * If the value > -1, then the excludeLast last files will be discarded.
	 */
	protected int excludeLast = -1;

	/**
	 * A string filter to filter files based on its name.  
	 */
	protected StringFilter stringFilter;
	
	/**
	 * A string filter to filter files based on its name.
	 * Only files complying to this filter will be accepted.
	 */
	protected StringFilter filesToIncludeFilter;

	/**
	 * default constructor.
	 */
	public FileFilterConfiguration() {

	}

	/**
	 * This method will set the attributes values for fields of the instance from its configuration stored in an xml document.
	 * @param elem the element that contains the configuration information for this instance  
	 */
	public void setConfiguration(Element elem) {
		// Each Filter child is dispatched on its class attribute; a later element of the same
		// class replaces the earlier one, and unknown or missing class values are ignored.
		List filters = XMLUtil.getElementsByTagName(elem, FILTER_TAG);
		Iterator iter = filters.iterator();
		String classKey = null;
		Element currentFilterElement = null;
		while (iter.hasNext()) {
			currentFilterElement = (Element) iter.next();
			classKey = XMLUtil.getAttribute(currentFilterElement, "class", null);
			if (classKey != null) {
				if (classKey.equals("NumberFilter")) {
					numberFilter = new NumberFilter();
					numberFilter.setConfiguration(currentFilterElement, null, null);
				} else if (classKey.equals("DateFilter")) {
					dateFilter = new DateFilter();
					dateFilter.setConfiguration(currentFilterElement, null, new FilterManager());
					// A date filter read from configuration always has its max-date use turned
					// off, the same rule setDateFilter applies.
					dateFilter.setUseMaxDate(false);
				} else if (classKey.equals("StringFilter")) {
					stringFilter = new StringFilter();
					stringFilter.setConfiguration(currentFilterElement, null, new FilterManager());
				}
			}
		}
		
		// Only the first FilesLimit element is read. An absent element leaves both limits at their
		// current values.
		Element filesLimitElement = XMLUtil.getFirstElementByTagName(elem, FILES_LIMIT_TAG);
		if(filesLimitElement != null) {
			String filesLimitStr = filesLimitElement.getAttribute(FILES_LIMIT_ATT);
			// A missing or non-numeric filesLimit attribute falls back to -1, which means no
			// limit.
			try {
				filesLimit = Integer.parseInt(filesLimitStr);
			} catch(Exception e) {
				filesLimit = -1;
			}
			excludeLast = XMLUtil.getAttribute(filesLimitElement, EXCLUDE_LAST_ATT, -1);
		}
		
	}
	
	/**
	 * Turns a comma-separated list of name patterns into one "not contain" field that replaces any
	 * existing stringFilter. A null or empty argument leaves the filter as it is.
	 */
	public void setFilesToExclude(String filesToExclude) {
		if(filesToExclude == null || filesToExclude.length() <= 0) {
			return;
		}		
		boolean isRegExp = false;
		// Commas become regex alternation, so "a.log,b.log" becomes "a.log|b.log" and the entry is
		// treated as a regex.
		if(filesToExclude.contains(",")) {
			filesToExclude = ZalmerioUtil.replaceAll(filesToExclude, ",", "|");
			isRegExp = true;
		}
		if(isRegExp || filesToExclude.contains("?") || filesToExclude.contains("*")) {
			// Regex metacharacters are escaped first so that dots and brackets in names match
			// literally. The pipe is not escaped, so the alternation from the comma step survives.
			filesToExclude = filesToExclude.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.])", "\\\\$0");
			// Wildcards become their regex forms: "*.log" becomes ".*\.log" and "?" becomes ".?".
			filesToExclude = filesToExclude.replaceAll("[\\*\\?]", ".$0");
			isRegExp = true;
		}
		FilterField filterField = new FilterField(filesToExclude, false, isRegExp);
		stringFilter = new StringFilter();
		stringFilter.addField(filterField);
		stringFilter.setOperation("not contain");
		
	}
	
	/**
	 * Reverses the escaping done by setFilesToExclude, so "a\.log|.*x" reads back as "a.log,*x".
	 * Returns null when there is no stringFilter.
	 */
	public String getFilesToExclude() {
		if(stringFilter != null) {
			Collection fields = stringFilter.getFilterFields();
			StringBuffer sb = new StringBuffer();
			if(fields != null) {
				for(Iterator iterator = fields.iterator(); iterator.hasNext();) {
					FilterField field = (FilterField)iterator.next();
					String value = field.getEntry();
					if(field.isRegExp()) {
						// These undo steps run in the reverse order of the setter. Changing the
						// order would leave escapes or dots behind.
						value = value.replaceAll("\\\\([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.])", "$1");
						value = value.replaceAll("\\.([\\*\\?])", "$1");
						value = value.replaceAll("\\|", ",");
					}					
					if(sb.length() > 0) {
						sb.append(",");
					}
					sb.append(value);
				}
			}
			return sb.toString();
		} else {
			return null;
		}
		
	}
	

	/**
	 * Builds the same kind of pattern as setFilesToExclude, but with a "contain" operation, and
	 * replaces filesToIncludeFilter.
	 */
	public void setFilesToInclude(String filesToExclude) {
		if(filesToExclude == null || filesToExclude.length() <= 0) {
			return;
		}
		boolean isRegExp = false;
		if(filesToExclude.contains(",")) {
			filesToExclude = ZalmerioUtil.replaceAll(filesToExclude, ",", "|");
			isRegExp = true;
		}
		if(isRegExp || filesToExclude.contains("?") || filesToExclude.contains("*")) {
			filesToExclude = filesToExclude.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.])", "\\\\$0");
			filesToExclude = filesToExclude.replaceAll("[\\*\\?]", ".$0");
			isRegExp = true;
		}
		FilterField filterField = new FilterField(filesToExclude, false, isRegExp);
		filesToIncludeFilter = new StringFilter();
		filesToIncludeFilter.addField(filterField);
		filesToIncludeFilter.setOperation("contain");		
	}


	/**
	 * Returns the configuration of this instance as an xml element stored in the argument xml document.
	 * @param doc the xml document
	 * @return the element that stores the configuration information of this instance.
	 */
	public Element getConfiguration(Document doc) {
		// filesToIncludeFilter is not written here, so it does not survive a round trip through
		// setConfiguration.
		Element elem = doc.createElement(FILE_FILTER_CONFIGURATION_TAG);
		if (numberFilter != null) {
			elem.appendChild(numberFilter.getConfiguration(doc));
		}
		if (dateFilter != null) {
			elem.appendChild(dateFilter.getConfiguration(doc));
		}
		if (stringFilter != null) {
			elem.appendChild(stringFilter.getConfiguration(doc));
		}
		
		// The FilesLimit element is written only when at least one limit is set, and each
		// attribute only when its value is not -1.
		if (filesLimit != -1 || excludeLast != -1) {
			
			Element filesLimitElement = doc.createElement(FILES_LIMIT_TAG);
			if (filesLimit != -1) {
				filesLimitElement.setAttribute(FILES_LIMIT_ATT, String.valueOf(filesLimit));
			}
			if (excludeLast != -1) {
				filesLimitElement.setAttribute(EXCLUDE_LAST_ATT, String.valueOf(excludeLast));
			}
			elem.appendChild(filesLimitElement);
			
		}		
		return elem;
	}

	/**
	 * The point of this method is to determine whether a file filter configuration is equivalent to another one, i.e, whether both configurations filter files in the same way.
	 * Hence, it only compares the critical attributes involved in the filter operation.
	 */
	public boolean equalsTo(FileFilterConfiguration fileFilterConf) {
		if (fileFilterConf == null) {
			return false;
		}
		NumberFilter fileFilterConfNumberFilter = fileFilterConf.getNumberFilter();
		if (fileFilterConfNumberFilter != numberFilter && (fileFilterConfNumberFilter == null || numberFilter == null || !fileFilterConfNumberFilter.equals(numberFilter))) {			
			return false;
		}
		DateFilter fileFilterConfDateFilter = fileFilterConf.getDateFilter();
		if (fileFilterConfDateFilter != dateFilter && (fileFilterConfDateFilter == null || dateFilter == null || !fileFilterConfDateFilter.equals(dateFilter))) {			
			return false;
		}
		int fileFilterConfFilesLimit = fileFilterConf.getFilesLimit();
		if(fileFilterConfFilesLimit != filesLimit) {
			return false;
		}
		int fileFilterConfExcludeLast = fileFilterConf.getExcludeLast();
		if(fileFilterConfExcludeLast != excludeLast) {
			return false;
		}
		StringFilter fileFilterConfStringFilter = fileFilterConf.getStringFilter();
		if(fileFilterConfStringFilter != stringFilter && (fileFilterConfStringFilter == null || stringFilter == null || !fileFilterConfStringFilter.equals(stringFilter))) {
			return false;
		}		
		StringFilter fileFilterConfFilesToIncludeFilter = fileFilterConf.getFilesToIncludeFilter();
		if(fileFilterConfFilesToIncludeFilter != filesToIncludeFilter ) {
			if(fileFilterConfFilesToIncludeFilter == null || filesToIncludeFilter == null || !fileFilterConfFilesToIncludeFilter.equals(filesToIncludeFilter)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return Returns the numberFilter.
	 */
	public NumberFilter getNumberFilter() {
		return numberFilter;
	}

	/**
	 * @param numberFilter The numberFilter to set.
	 */
	public void setNumberFilter(NumberFilter numberFilter) {
		this.numberFilter = numberFilter;
	}

	/**
	 * @return Returns the dateFilter.
	 */
	public DateFilter getDateFilter() {
		return dateFilter;
	}

	/**
	 * @param dateFilter The dateFilter to set.
	 */
	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
		if (dateFilter != null) {
			dateFilter.setUseMaxDate(false);
		}
	}

	/**
	 * Returns the filesLimit value.
	 * Used as an additional filter of files depending on how many files were selected for a log request.
	 * If filesLimit > -1, then only the filesLimit first files will be taken.
	 * @return limit value
	 */
	public int getFilesLimit() {
		return filesLimit;
	}

	/**
	 * Sets the filesLimit value.
	 * Used as an additional filter of files depending on how many files were selected for a log request.
	 * If filesLimit > -1, then only the filesLimit first files will be taken.
	 * @param filesLimit - limit value.
	 */
	public void setFilesLimit(int filesLimit) {
		this.filesLimit = filesLimit;
	}

	public int getExcludeLast() {
		return excludeLast;
	}

	public void setExcludeLast(int excludeLast) {
		this.excludeLast = excludeLast;
	}

	public StringFilter getStringFilter() {
		return stringFilter;
	}

	public void setStringFilter(StringFilter stringFilter) {
		this.stringFilter = stringFilter;
	}

	public StringFilter getFilesToIncludeFilter() {
		return filesToIncludeFilter;
	}

	public void setFilesToIncludeFilter(StringFilter filesToIncludeFilter) {
		this.filesToIncludeFilter = filesToIncludeFilter;
	}
	
	/**
	 * Key built from the limits and filters, each followed by "_"; an absent filter adds an empty
	 * segment, e.g. "-1_-1____". filesToIncludeFilter is not part of the key.
	 */
	public String toCacheString() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(filesLimit).append("_");
		buffer.append(excludeLast).append("_");
		
		buffer.append(stringFilter == null ? "" :  stringFilter.toDisplayString()).append("_");
		buffer.append(numberFilter == null ? "" :  numberFilter.toString()).append("_");
		buffer.append(dateFilter == null ? "" :  dateFilter.toString()).append("_");
		
		return buffer.toString();
	}
	
	

}
