/*
 * Stores how many results a case shows and writes that count, plus the class name, as attributes
 * of a CaseDisplayRule XML element that setConfiguration can read back.
 */
package zalmerio.eye.reports.agg.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class AggCaseDisplayRule implements Cloneable{
	public final static String CASE_DISPLAY_RULE_TAG = "CaseDisplayRule";
	public final static String ATT_CLASS_KEY = "classKey";
	
	public final static String RESULTS_TO_DIPLAY_ATT = "resultsToDisplay";
	
	/**
	 * Read from configuration for each new instance, with 100 passed as the fallback.
	 */
	protected int resultsToDisplay = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.resultsToDisplay", 100);
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CASE_DISPLAY_RULE_TAG);
		if (elem == null)
			return null;
		elem.setAttribute(ATT_CLASS_KEY, this.getClass().getName());
		elem.setAttribute(RESULTS_TO_DIPLAY_ATT, String.valueOf(this.getResultsToDisplay()));
		return elem;
	}
	
	public void setConfiguration(Element elem){
		 if(elem == null)
			 return;
		 // The current count is passed as the fallback for a missing attribute.
		 setResultsToDisplay(XMLUtil.getAttribute(elem, RESULTS_TO_DIPLAY_ATT, resultsToDisplay));
	}

	public int getResultsToDisplay() {
		return resultsToDisplay;
	}

	public void setResultsToDisplay(int resultsToDisplay) {
		this.resultsToDisplay = resultsToDisplay;
	}
	
	/**
	 * Shallow copy; null if cloning fails.
	 */
	public Object clone(){
		try{
			return super.clone();
		}catch(Exception e){
			
		}
		return null;
	}
	
}
