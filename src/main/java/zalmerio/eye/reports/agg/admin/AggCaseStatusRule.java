/*
 * Holds a threshold test for a case as a rule type and an amount, and stores both as attributes on
 * a CaseStatusRule element. AggCaseTask.updateStatus compares a result's total against it.
 */
package zalmerio.eye.reports.agg.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AggCaseStatusRule implements Cloneable{
	public final static String CASE_STATUS_RULE_TAG = "CaseStatusRule";
	public final static String ATT_CLASS_KEY = "classKey";
	
	public final static String RULE_TYPE_ATT = "ruleType";
	public final static String RULE_AMOUNT_ATT = "ruleAmount";
	
	public final static int MORE_THAN_RULE = 1;
	public final static int LESS_THAN_RULE = 2;
	
	/**
	 * 0 matches neither MORE_THAN_RULE nor LESS_THAN_RULE, so updateStatus never reports the
	 * threshold as crossed.
	 */
	protected int ruleType = 0; 
	protected long amount = 0;
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CASE_STATUS_RULE_TAG);
		if (elem == null)
			return null;
		elem.setAttribute(ATT_CLASS_KEY, this.getClass().getName());
		elem.setAttribute(RULE_TYPE_ATT, String.valueOf(this.getRuleType()));
		elem.setAttribute(RULE_AMOUNT_ATT, String.valueOf(this.getAmount()));
		return elem;
	}
	
	public void setConfiguration(Element elem){
		 if(elem == null)
			 return;
		 // Unlike the display rule, missing attributes fall back to 0 rather than the current
		 // values; the long cast on the amount default selects the long overload.
		 setRuleType(XMLUtil.getAttribute(elem, RULE_TYPE_ATT, 0));
		 setAmount(XMLUtil.getAttribute(elem, RULE_AMOUNT_ATT, (long)0));
	}
	
	
	public long getAmount() {
		return amount;
	}
	public void setAmount(long amount) {
		this.amount = amount;
	}
	public int getRuleType() {
		return ruleType;
	}
	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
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
