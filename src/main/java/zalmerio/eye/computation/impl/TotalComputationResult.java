/*
 * Adds a single long counter to the base computation result. The counter is summed when results
 * are merged, reset to zero, and round-tripped through the "total" XML attribute.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

public class TotalComputationResult extends ComputationResult
{
	static final long serialVersionUID = -8343033038167695926L;
	
	public static final String TOTAL_ATT = "total";
	
	protected long total = 0;

	public long getTotal()
	{
		return total;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}	
	
	public void resetData()
	{
		super.resetData();;
		
		this.total = 0;
	}	
	
	/**
	 * Both arguments must be TotalComputationResult. The merge result's counter is added into
	 * result, so 7 plus 5 leaves 12 in result.
	 */
	protected void addMergeData(ComputationResult result, ComputationResult mergeResult)
	{
		TotalComputationResult totalResult = (TotalComputationResult)result; 
		TotalComputationResult totalMergeResult = (TotalComputationResult)mergeResult;
		
		totalResult.setTotal(totalResult.getTotal() + totalMergeResult.getTotal());		
	}		
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));				
		
		return elem;
	}	
		
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// 0 is passed to XMLUtil as the fallback value for this attribute.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0));
	}
}
