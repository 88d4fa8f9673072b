/*
 * Subclasses AggSourceInfo without adding any state or behavior.
 */
package zalmerio.eye.reports.agg.result;

public class KnowledgeSourceInfo extends AggSourceInfo{
	
	public KnowledgeSourceInfo(){
		
	}
}
