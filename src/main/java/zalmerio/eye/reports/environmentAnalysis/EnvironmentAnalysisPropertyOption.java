/*
 * Holds one option of a select-type property as an id/text pair, and moves it between a DOM
 * element with those two attributes and a Properties set.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnvironmentAnalysisPropertyOption {
	public static final String ENVIRONMENT_ANALYSIS_PROPERTY_OPTION_TAG = "EnvironmentAnalysisPropertyOption";
	public static final String ATT_ID = "id";
	public static final String ATT_TEXT = "text";

	protected String id;
	protected String text;

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTY_OPTION_TAG);

		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_TEXT, getText());

		return elem;
	}

	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		// DOM getAttribute gives an empty string for a missing attribute, so a tag without id or
		// text leaves that field empty, not null.
		setId(elem.getAttribute(ATT_ID));
		setText(elem.getAttribute(ATT_TEXT));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void updateFromProperties(Properties prop) {
		// Keys absent from prop keep the current value.
		setId(prop.getProperty(ATT_ID, getId()));
		setText(prop.getProperty(ATT_TEXT, getText()));
	}

}
