/*
 * Maps integer SQL column type codes to replacement codes loaded from XML configuration.
 * setConfiguration reads every ColumnType element under the given element, searching all
 * descendants, and stores each integer from/to attribute pair in a map; getColType then returns
 * the mapped code, or the input unchanged. getConfiguration writes nothing back and returns null.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;

public class SqlColumnTypeConverter implements XmlCofingFile {
	// BEGIN Configuration paramaters
	public static final String SQL_COLUMN_TYPE_CONVERTER_TAG = "SqlColumnTypeConverter";
	public static final String COLUMN_TYPE_TAG = "ColumnType";
	final String FROM_ATT = "from";
	final String TO_ATT = "to";
	// END Configuration paramaters
	protected static final Logger log = Logger.getLogger(SqlColumnTypeConverter.class);
	/**
	 * Raw map from Integer source codes to Integer target codes; a repeated from value overwrites
	 * the earlier entry.
	 */
	private HashMap columnTypes = new HashMap();

	/*
	 * Returns the configured target column type, or the given type if none is mapped.
	 */
	public int getColType(int fromType) {
		Integer from = Integer.valueOf(fromType);
		if (columnTypes.containsKey(from)) {
			Integer to = (Integer)columnTypes.get(from);
			if (to != null) {
				return to.intValue();
			} else {
				return fromType;
			}
		} else {
			return fromType;
		}
	}

	/*
	 * Loads the column type mappings from the ColumnType child elements.
	 */
	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) return;
		NodeList nl = elem.getElementsByTagName(COLUMN_TYPE_TAG);
		Element el = null;
		String from = null;
		String to = null;
		for (int i = 0; i < nl.getLength(); i++) {
			el = (Element)nl.item(i);
			from = el.getAttribute(FROM_ATT);
			to = el.getAttribute(TO_ATT);
			// A missing or non-numeric attribute, such as to="abc" or an absent from that reads as
			// an empty string, fails in Integer.valueOf; that entry is logged and skipped while
			// the rest still load.
			try {
				Integer fromInt = Integer.valueOf(from);
				Integer toInt = Integer.valueOf(to);
				columnTypes.put(fromInt, toInt);
			} catch (Throwable e) {
				log.error("Failed to load column type converter (from: " + from + " to: " + to + ")", e);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		return null;
	}
}
