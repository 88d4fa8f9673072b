package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordFilter;

/**
 * 
 * Interface to be extended by all concrete classes that can be used to filter
 * records.
 */
public interface Filter extends RecordFilter {

	/**
	 * Element name and class attribute shared by every filter's saved configuration.
	 */
	public final static String FILTER_TAG = "Filter";
	public final static String CLASS_ATT = "class";

	/**
	 * Sets filter configuration
	 * 
	 * @param notation
	 *            filter configuration
	 * @param indexing
	 *            One of the tables to apply the filter
	 * @param _fman
	 *            Filter helper object
	 */
	public void setConfiguration(Element notation, Indexing indexing,
			FilterManager _fman);

	/**
	 * Gets filter configuration. Uses document for element creation
	 * 
	 * @param doc
	 *            document to be used for Elements
	 * @return filter configuration
	 */
	public Element getConfiguration(Document doc);

	/**
	 * Gets filter name
	 * 
	 * @return filter name
	 */
	public String getName();

	/**
	 * For which kind of masks can this filter be used
	 * 
	 * @return An array of string constants
	 */
	public String[] forMaskType();

	/**
	 * Returns column index that is used for filtering.
	 * 
	 * @return column index.
	 */
	public int getColIndex();
}
