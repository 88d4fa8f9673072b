/*
 * Adds a column index to the source info inherited from AggSourceInfo and carries it through the
 * XML round trip, writing it as one attribute after the parent's attributes and reading it back
 * after them.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DimsSourceInfo extends AggSourceInfo{
	
	public static final String COLUMN_INDEX_ATT 		= "columnIndex";
	
	/**
	 * -1 stands for no column; setConfiguration passes the same -1 as the fallback when reading
	 * the attribute.
	 */
	protected int columnIndex = -1;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(COLUMN_INDEX_ATT, String.valueOf(getColumnIndex()));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setColumnIndex(XMLUtil.getAttribute(elem, COLUMN_INDEX_ATT, -1));
	}
}
