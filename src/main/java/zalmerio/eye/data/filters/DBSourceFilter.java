package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.util.XMLUtil;

/**
 * <matchers.org value="filter"
 *          desc="DB source filter allows user to filter by database tables and
 *          columns."/>
 */
public class DBSourceFilter extends AbstractFilter {

	private static final long serialVersionUID = 5213550848600850597L;

	/**
	 * Holds the table and column filters; it never restricts records itself.
	 */
	protected FilterCollection dbCol = new FilterCollection();

	public final static String DB_FILTER_NAME = "DBSourceFilter";

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#getName
	 */
	public String getName() {
		return DB_FILTER_NAME;
	}

	public String[] forMaskType() {
		return new String[] { "string" };
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(FILTER_TAG);
		e.setAttribute(CLASS_ATT, DB_FILTER_NAME);
		if (dbCol != null) {
			Element colElem = dbCol.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}
		return e;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#setConfiguration
	 */
	public void setConfiguration(Element elem, Indexing indexing,
			FilterManager _fman) {
		// Without a FilterCollection child the previous collection is kept unchanged.
		Element colElem = XMLUtil.getFirstElementByTagName(elem,
				"FilterCollection");
		if (colElem != null) {
			//the configuration holds only values, so the default indexing is used
			indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
			// The caller's manager is replaced with a fresh one for the nested collection.
			_fman = new FilterManager();
			dbCol = new FilterCollection();
			dbCol.setConfiguration(colElem, indexing, _fman);
		}
	}

	/**
	 * @return Returns the dbCol.
	 */
	public FilterCollection getDbCol() {
		return dbCol;
	}

	/**
	 * @param dbCol
	 *            The dbCol to set.
	 */
	public void setDbCol(FilterCollection dbCol) {
		this.dbCol = dbCol;
	}

	/**
	 * @see zalmerio.eye.data.RecordFilter#isRecordAccepted(zalmerio.eye.data.Record)
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		// Always accepts; selection is done through the collection, not per record.
		return true;
	}

	/* 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Any two DBSourceFilter instances are equal regardless of their collections.
		if (obj == null || !(obj instanceof DBSourceFilter)) {
			return false;
		}
		return true;
	}

	public boolean matchByColumnAttributes(Filter f) {
		if (f == null || !(f instanceof DBSourceFilter))
			return false;
		return true;
	}

	/**
	 * Checks whether <code>columnName</code> matches one of
	 * <code>actualColumns</code>, ignoring case.
	 * 
	 * @param columnName
	 * @param actualColumns
	 * @param queryTables
	 * @return true if a matching column was found
	 */
	public static boolean checkColumnNameValidity(String columnName, String[] actualColumns, String[] queryTables) {
	    for (int i=0; i<actualColumns.length; i++) {
	        if (columnName.equalsIgnoreCase(actualColumns[i])) {
	            return true;
	        }
	    }
		return false;
	}
}
