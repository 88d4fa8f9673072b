package zalmerio.eye.analytics.conf;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * One way an analyzer field finds its column in a log's record mask: by the column "type" or by
 * the column "name" (the key), compared with the value, with or without case. Two columns are
 * equal when key, value and case sensitivity are equal.
 */
public class Column implements XmlCofingFile, Cloneable {
	protected static final Logger log = Logger.getLogger(Column.class);

	public static final String KEY_ATT = "key";
	public static final String VALUE_ATT = "value";
	public static final String CASE_SENSITIVE_ATT = "caseSensitive";

	protected String key;
	protected String value;
	protected boolean caseSensitive = false;

	@Override
	public Element getConfiguration(final Document doc) {
		Element elem = doc.createElement(AnalyzerField.COLUMN_TAG);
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
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		setCaseSensitive(XMLUtil.getAttribute(elem, CASE_SENSITIVE_ATT, false));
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

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone column " + this, e);
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (caseSensitive ? 1231 : 1237);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Column other = (Column) obj;
		if (caseSensitive != other.caseSensitive)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Column [key=" + key + ", value=" + value + ", caseSensitive=" + caseSensitive + "]";
	}
}
