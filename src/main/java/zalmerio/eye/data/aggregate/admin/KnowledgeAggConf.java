/*
 * Holds the options for the knowledge step of a log aggregation. showAllResults and
 * addUnknownResults round-trip through two XML attributes and default to false when an attribute
 * is absent. addMessages (false) and riskLevel (-1) keep their initial values unless their setters
 * are called, because the XML methods never touch them.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class KnowledgeAggConf implements Serializable {
	private static final long serialVersionUID = -7985882146015137884L;
	public static final String SHOW_ALL_RESULTS_ATT="showAllResults";
	public static final String ADD_UNKNOWN_ATT="addUnknown";

	protected boolean showAllResults = false;
	protected boolean addUnknownResults = false;
	protected boolean addMessages = false;
	protected int riskLevel = -1;
	
	
	public void setConfiguration(Element elem){
		setShowAllResults(XMLUtil.getAttribute(elem,SHOW_ALL_RESULTS_ATT,false));
		setAddUnknownResults(XMLUtil.getAttribute(elem,ADD_UNKNOWN_ATT,false));
	}
	
	/**
	 * Writes the same attribute names that setConfiguration reads, so the written flags parse back
	 * to the same values; LogAggregationConfBuilder calls this on a fresh KnowledgeConf element.
	 */
	protected void updateConfiguration(Document doc,Element elem){
		elem.setAttribute(SHOW_ALL_RESULTS_ATT,String.valueOf(isShowAllResults()));
		elem.setAttribute(ADD_UNKNOWN_ATT,String.valueOf(isAddUnknownResults()));
	}

	public boolean isShowAllResults() {
		return showAllResults;
	}

	public void setShowAllResults(boolean showAllResults) {
		this.showAllResults = showAllResults;
	}

	public boolean isAddUnknownResults() {
		return addUnknownResults;
	}

	public void setAddUnknownResults(boolean addUnknownResults) {
		this.addUnknownResults = addUnknownResults;
	}

	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	public boolean isAddMessages() {
		return addMessages;
	}

	public void setAddMessages(boolean addMessages) {
		this.addMessages = addMessages;
	}
}
