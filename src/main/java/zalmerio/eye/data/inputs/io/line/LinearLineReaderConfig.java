/*
 * Holds the class name and parameter string that choose and set up a line reader, and copies them
 * to and from a LineReader XML element as two attributes.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinearLineReaderConfig implements Serializable {
	private static final long serialVersionUID = 4072060489016244489L;

	public static final String LINEAR_LINE_READER_ELE = "LineReader";

	protected static final String CLASS_KEY_ATT = "lineReaderClass";
	protected static final String PARAMETERS_ATT = "lineReaderParameters";

	protected String lineReaderClass = null;
	protected String lineReaderParameters = "";

	public void setConfiguration(Element elem) {
		// Per DOM, an absent attribute reads as an empty string, so missing or empty attributes
		// keep the current values.
		String str = elem.getAttribute(CLASS_KEY_ATT);
		if (str != null && str.length() > 0) {
			this.lineReaderClass = str;
		}

		str = elem.getAttribute(PARAMETERS_ATT);
		if (str != null && str.length() > 0) {
			this.lineReaderParameters = str;
		}
	}

	public Element getConfiguration(Document doc) {
		Element result = doc.createElement(LINEAR_LINE_READER_ELE);
		// The parameters start as an empty string, so that attribute is written even when empty
		// unless it was set to null.
		if (lineReaderClass != null) {
			result.setAttribute(CLASS_KEY_ATT, lineReaderClass);
		}
		if (lineReaderParameters != null) {
			result.setAttribute(PARAMETERS_ATT, lineReaderParameters);
		}
		return result;
	}

	public String toString() {
		return "LinearLineReaderConfig:" + lineReaderClass + ","
				+ lineReaderParameters;
	}

	public String getLineReaderClass() {
		return lineReaderClass;
	}

	public void setLineReaderClass(String lineReaderClass) {
		this.lineReaderClass = lineReaderClass;
	}

	public String getLineReaderParameters() {
		return lineReaderParameters;
	}

	public void setLineReaderParameters(String lineReaderParameters) {
		this.lineReaderParameters = lineReaderParameters;
	}
}
