package zalmerio.eye.analytics.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * One Column of an AnalyzerField, read from XML: which mask column property to match by ("type" or
 * "name"), the value to look for, and whether the match is case-sensitive.
 */
public class Column implements XmlCofingFile, Cloneable {
	public static final String COLUMN_TAG = "Column";
	public static final String KEY_ATT = "key";
	public static final String VALUE_ATT = "value";
	public static final String CASE_SENSITIVE_ATT = "caseSensitive";

	protected String key;
	protected String value;
	protected boolean caseSensitive = false;

	public Column() {
		super();
	}

	public Column(String key, String value, boolean caseSensitive) {
		super();
		this.key = key;
		this.value = value;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public Element getConfiguration(final Document doc) {
		Element elem = doc.createElement(COLUMN_TAG);
		if (key != null) {
			elem.setAttribute(KEY_ATT, key);
		}
		if (value != null) {
			elem.setAttribute(VALUE_ATT, value);
		}
		elem.setAttribute(CASE_SENSITIVE_ATT, String.valueOf(caseSensitive));
		return elem;
	}

	@Override
	public void setConfiguration(final Element elem) {
		if (elem == null) {
			return;
		}
		setKey(elem.getAttribute(KEY_ATT));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		setCaseSensitive(XMLUtil.getAttribute(elem, CASE_SENSITIVE_ATT, false));
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return new Column(key, value, caseSensitive);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Column)) {
			return false;
		}
		Column other = (Column)obj;
		return caseSensitive == other.caseSensitive
			&& (key == null ? other.key == null : key.equals(other.key))
			&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		int result = key == null ? 0 : key.hashCode();
		result = 31 * result + (value == null ? 0 : value.hashCode());
		return 31 * result + (caseSensitive ? 1 : 0);
	}

	@Override
	public String toString() {
		return "Column: key = " + key + ", value = " + value + ", caseSensitive = " + caseSensitive;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
