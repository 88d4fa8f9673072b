/*
 * Extends AggTask with a case id, optional status and display rules, a result and a merge flag,
 * and serialises them into the task's XML element and back. updateAggCaseResult builds a fresh
 * result, copies identity fields from the case definition found by id in the sub-report, and
 * attaches source info. updateStatus then grades a result against the status rule. Subclasses
 * change the result, source info and job status handler through the protected factory methods.
 */
package zalmerio.eye.reports.agg.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggJobStatusHandler;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.util.XMLUtil;

public class AggCaseTask extends AggTask {
	public final static String  USE_MERGE_KEY_ATT = "useMergeKey";
	
	/**
	 * Starts empty, but setConfiguration sets it to null when the caseId attribute is absent.
	 */
	protected String caseId = ""; 
	protected AggCaseStatusRule statusRule;
	protected AggCaseDisplayRule displayRule;
	protected AggCaseResult result;
	/**
	 * Also the fallback when the attribute is missing on read.
	 */
	protected boolean useInMerge = true;
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		// A null id writes no attribute, so reading the element back gives null.
		if(getCaseId() != null)
			elem.setAttribute("caseId", getCaseId());
	
		// Rules are nested as child elements, which setConfiguration locates by their tag names.
		if(statusRule != null)
			elem.appendChild(statusRule.getConfiguration(doc));
		
		if(displayRule != null)
			elem.appendChild(displayRule.getConfiguration(doc));
		
		elem.setAttribute(USE_MERGE_KEY_ATT, String.valueOf(isUseInMerge()));
		
		return elem;
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		setCaseId(XMLUtil.getAttribute(elem, "caseId", (String)null));
		Element e = XMLUtil.getFirstElementByTagName(elem, AggCaseStatusRule.CASE_STATUS_RULE_TAG);
		// A rule is replaced only when its element is present; otherwise the previous rule stays.
		if(e != null)
			updateStausRule(e);
		
		e = XMLUtil.getFirstElementByTagName(elem, AggCaseDisplayRule.CASE_DISPLAY_RULE_TAG);
		if(e != null)
			updateDisplayRule(e);
		
		setUseInMerge(XMLUtil.getAttribute(elem, USE_MERGE_KEY_ATT, true));
	}
	
	protected void updateStausRule(Element e){
		// A new instance is filled rather than the existing one changed, so a rule object shared
		// with another holder is left as it was.
		statusRule = new AggCaseStatusRule();
		statusRule.setConfiguration(e);
	}
	
	protected void updateDisplayRule(Element e){
		displayRule = new AggCaseDisplayRule();
		displayRule.setConfiguration(e);
	}
	
	
	public String getCaseId() {
		return caseId;
	}
	
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	
	public AggCaseDefinition getCaseDefinition(){
		// Requires getAggSubReport to be non-null; an unknown id yields whatever getCaseById
		// returns.
		return getAggSubReport().getCaseById(getCaseId());
	}
	
	protected AggCaseResult createDefaultAggCaseResult(){
		return new AggCaseResult();
	}
	
	
	public void updateAggCaseResult(){
		result = createAggCaseResult();
	}
	
	protected AggCaseResult createAggCaseResult(){
		AggCaseResult result = createDefaultAggCaseResult();
		// A null definition leaves the result's identity fields at their defaults.
		updateCaseResult(result, this.getCaseDefinition());
		updateSourceInfo(result);
		return result;
	}
	
	protected void updateCaseResult(AggCaseResult result, AggCaseDefinition def){
		if(def == null || result == null)
			return;
		result.setId(def.getId());
		result.setName(def.getName());
		result.setDesc(def.getDesc());
		result.setGroup(def.getGroup());
		result.setSubGroup(def.getSubGroup());
	}
	
	protected void updateSourceInfo(AggCaseResult result){
		if(result == null)
			return;
		
		AggSourceInfo info = createSourceInfo();
		if(info != null){
			updateSourceInfo(info);
			result.setSourceInfo(info);
		}
	}
	
	/**
	 * Hook for subclasses; does nothing here, so the attached info keeps its defaults.
	 */
	protected void updateSourceInfo(AggSourceInfo sourceInfo){}
	
	protected AggSourceInfo createSourceInfo(){
		return new AggSourceInfo();
	}

	public AggCaseStatusRule getStatusRule() {
		return statusRule;
	}

	public void setStatusRule(AggCaseStatusRule statusRule) {
		this.statusRule = statusRule;
	}

	public AggCaseDisplayRule getDisplayRule() {
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule) {
		this.displayRule = displayRule;
	}
	
	public void updateStatus(AggCaseResult result){
		if(result == null)
			return;
		
		// Status 0 means no rule applies.
		if(statusRule == null)
			result.setStatus(0);
		else{
			// 1 unless the rule's threshold is crossed, then 2
			int status = 1;
			// Comparisons are strict: with MORE_THAN_RULE and amount 100, a total of 150 gives 2
			// but a total of 100 gives 1.
			if(statusRule.getRuleType() == AggCaseStatusRule.MORE_THAN_RULE && result.getTotal() > statusRule.getAmount())
				status = 2;
			else if (statusRule.getRuleType() == AggCaseStatusRule.LESS_THAN_RULE && result.getTotal() < statusRule.getAmount())
				status = 2;
			result.setStatus(status);
		}
	}
	
	@Override
	protected JobStatusHandler createJobStatusHandler(String message, JobStatus jobStatus) {
		// A null message produces no handler.
		if(message == null)
			return null;
		return new AggJobStatusHandler(message, jobStatus);
	}
	
	@Override
	public String getMergeKey() {
		return null;
	}
	
	/**
	 * Returns this task unchanged and ignores the argument.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task){
		return this;
	}

	public AggCaseResult getResult() {
		return result;
	}

	public void setResult(AggCaseResult result) {
		this.result = result;
	}
	
	public boolean isUseInMerge() {
		return useInMerge;
	}

	public void setUseInMerge(boolean useInMerge) {
		this.useInMerge = useInMerge;
	}
}
