package zalmerio.eye.reports.anomaly.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

/**
 * Base for the logics that combine two anomaly results of the same time unit into one; read
 * and written as an AnomalyResultsLogic element whose class key names the implementation.
 */
public abstract class AnomalyResultsLogic implements Serializable {

	private static final long serialVersionUID = -2318416297604518342L;

	public static final String ANOMALY_RESULTS_LOGIC_TAG = "AnomalyResultsLogic";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";

	protected String id;
	protected String name;

	/**
	 * Combines two results of one time unit; either may be null.
	 */
	public abstract AnomalyTimeUnitResult mergeResults(AnomalyTimeUnitResult r1, AnomalyTimeUnitResult r2);

	protected abstract void updateElementWithClassKey(Element elem);

	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ANOMALY_RESULTS_LOGIC_TAG);
		//used for instantiation of classes based on class key.
		this.updateElementWithClassKey(elem);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		return elem;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
