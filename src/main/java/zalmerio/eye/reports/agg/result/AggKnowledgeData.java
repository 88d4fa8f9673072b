/*
 * Pairs a knowledge result with a count and the report unit it came from, and round-trips through
 * XML as an AggKnowledgeData element.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class AggKnowledgeData {


	public static final String AGG_KNOW_DATA_TAG = "AggKnowledgeData";
	
	public static final String TOTAL_ATT = "total";

	protected KnowledgeResult result;
	protected long total;
	
	protected ReportRuntimeUnit sourceUnit = null;

	public AggKnowledgeData() {
		
	}
	
	
	public AggKnowledgeData(KnowledgeResult result, long total) {
		this.result = result;
		this.total = total;
	}
	

	/**
	 * @return the result
	 */
	public KnowledgeResult getKnowledgeResult() {
		return result;
	}
	/**
	 * @param result the result to set
	 */
	public void setKnowledgeResult(KnowledgeResult result) {
		this.result = result;
	}
	/**
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}
	/**
	 * @param total the total to set
	 */
	public void setTotal(long total) {
		this.total = total;
	}
	
	/**
	 * A null element leaves the object unchanged. A missing total attribute is read with 0 passed
	 * as the fallback.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
	}
	
	/**
	 * Only the total is written, as an attribute; the knowledge result and the source unit do not
	 * appear in the element.
	 */
	public Element getConfiguration(Document doc) {

		Element e = doc.createElement(AGG_KNOW_DATA_TAG);
		
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		
		if(result != null) {
			
		}
		
		return e;
	}

	/**
	 * Uses the runtime class name, so each subclass gives its own key.
	 */
	protected String getInstanceKey() {
		return getClass().getName();
	}


	/**
	 * @return the sourceUnit
	 */
	public ReportRuntimeUnit getSourceUnit() {
		return sourceUnit;
	}


	/**
	 * @param sourceUnit the sourceUnit to set
	 */
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		this.sourceUnit = sourceUnit;
	}
	
	
}
