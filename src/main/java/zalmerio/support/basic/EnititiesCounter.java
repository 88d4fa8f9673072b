/*
 * Holds four counters (modules, logs, verifiers and enterprises), each starting at 0 and set
 * through setters. It renders them as XML attributes or as a text line. The XML uses the attribute
 * name "modules", while both text outputs label the same number "Folders count".
 */
package zalmerio.support.basic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class EnititiesCounter implements SupportResultData {

	private static final long serialVersionUID = 4594962577126859835L;

	public static final String ETITIES_COUNTER_TAG = "EntitiesCounter";
	public static final String MODULES_ATT = "modules";
	public static final String LOGS_ATT = "logs";
	public static final String VERIFIERS_ATT = "verifiers";
	public static final String ENTERPRISES_ATT = "enterprises";

	/**
	 * The counters start at 0, so a counter that is never set is output as "0" rather than being
	 * left out.
	 */
	protected int modulesNum = 0;
	protected int logsNum = 0;
	protected int verifiersNum = 0;
	protected int enterprisesNum = 0;
	
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(ETITIES_COUNTER_TAG);
		// Each attribute is written on every call, with no optional attributes.
		elem.setAttribute(MODULES_ATT, Integer.toString(this.modulesNum));
		elem.setAttribute(LOGS_ATT, Integer.toString(this.logsNum));
		elem.setAttribute(VERIFIERS_ATT, Integer.toString(this.verifiersNum));
		elem.setAttribute(ENTERPRISES_ATT, Integer.toString(this.enterprisesNum));
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	@Override
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		// The heading is followed directly by the first label, e.g. "ZalmeRio System
		// Information:Folders count: 3 Logs count: 5 Verifiers count: 1 Enterprises count: 2".
		sb.append("ZalmeRio System Information:");
		sb.append("Folders count: " + this.modulesNum);
		sb.append(" Logs count: " + this.logsNum);
		sb.append(" Verifiers count: " + this.verifiersNum);
		sb.append(" Enterprises count: " + this.enterprisesNum);

		return sb.toString();
	}

	/**
	 * @return the enterprisesNum
	 */
	public int getEnterprisesNum() {
		return enterprisesNum;
	}

	/**
	 * @param enterprisesNum the enterprisesNum to set
	 */
	public void setEnterprisesNum(int enterprisesNum) {
		this.enterprisesNum = enterprisesNum;
	}

	/**
	 * @return the logsNum
	 */
	public int getLogsNum() {
		return logsNum;
	}

	/**
	 * @param logsNum the logsNum to set
	 */
	public void setLogsNum(int logsNum) {
		this.logsNum = logsNum;
	}

	/**
	 * @return the modulesNum
	 */
	public int getModulesNum() {
		return modulesNum;
	}

	/**
	 * @param modulesNum the modulesNum to set
	 */
	public void setModulesNum(int modulesNum) {
		this.modulesNum = modulesNum;
	}

	/**
	 * @return the verifiersNum
	 */
	public int getVerifiersNum() {
		return verifiersNum;
	}

	/**
	 * @param verifiersNum the verifiersNum to set
	 */
	public void setVerifiersNum(int verifiersNum) {
		this.verifiersNum = verifiersNum;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Same text as toHtml without the heading.
		sb.append("Folders count: " + this.modulesNum);
		sb.append(" Logs count: " + this.logsNum);
		sb.append(" Verifiers count: " + this.verifiersNum);
		sb.append(" Enterprises count: " + this.enterprisesNum);

		return sb.toString();
	}
}
