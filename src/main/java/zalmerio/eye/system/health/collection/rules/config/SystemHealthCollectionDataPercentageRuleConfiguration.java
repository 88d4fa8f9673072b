/*
 * Configures a rule that compares a data percentage against a threshold over a time interval,
 * adding a percentageStr attribute to the base rule's XML fields. setConfiguration lets the base
 * class read its attributes first and then parses the percentage. getConfiguration appends the
 * attribute to the element the base class builds.
 */
package zalmerio.eye.system.health.collection.rules.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthCollectionDataPercentageRuleConfiguration extends SystemHealthCollectionRuleConfiguration {

	public static final String 	ATT_PERCENTAGE_STR 					= "percentageStr";

	protected String			percentageStr;
	protected SystemHealthPercentage  percentage;

	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
		setPercentageStr	(XMLUtil.getAttribute(elem, ATT_PERCENTAGE_STR, percentageStr));

	}

	public org.w3c.dom.Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);

		if(elem != null) {

			if(getPercentageStr() != null) {
				elem.setAttribute (ATT_PERCENTAGE_STR  	, getPercentageStr());
			}
		}

		return elem;

	}

	public String getPercentageStr() {
		return percentageStr;
	}

	public void setPercentageStr(String percentageStr) {
		this.percentageStr = percentageStr;

		// A null string leaves any earlier parsed percentage in place rather than clearing it.
		if(percentageStr != null) {
			this.percentage = new SystemHealthPercentage(percentageStr);
		}
	}

	public SystemHealthPercentage getPercentage() {
		return percentage;
	}

	public String getClassKey() {
		return SystemHealthCollectionDataPercentageRuleConfiguration.class.getName();
	}

	public String getValidatorClassKey() {

		return "zalmerio.eye.system.health.collection.rules.validate.SystemHealthCollectionDataPercentageRuleValidator";

	}

	public int getType() {
		return TYPE_DATA_PERCENTAGE;
	}

	/**
	 * With relation RELATION_GREATER_THAN and percentageStr "20" this yields "Data percentage > 20
	 * in the last " followed by the interval string; a null part is appended as "null".
	 */
	public String getSummary() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("Data percentage ");
		buffer.append(getRelationSymbol(getRelation()));
		buffer.append(" ");
		buffer.append(getPercentageStr());
		buffer.append(" in the last ");
		buffer.append(getTimeIntervalStr());

		return buffer.toString();
	}

	/**
	 * Always returns an empty string.
	 */
	public String getExpectedBehaviorDescriptor() {
		StringBuffer buffer = new StringBuffer();

		return buffer.toString();
	}

}
