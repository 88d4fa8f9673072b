/*
 * A FilterAggregationResult whose type defaults to KNOWLEDGE_AGGREGATOR when no type is passed to
 * the constructor.
 */
package zalmerio.eye.data.aggregate;

public class KnowledgeAggregationResult  extends FilterAggregationResult {

	
	private static final long serialVersionUID = -3202781345154033230L;
	
	
	public static final String KNOWLEDGE_AGGREGATOR_TYPE = "KNOWLEDGE_AGGREGATOR";
	public KnowledgeAggregationResult() {
		this(KNOWLEDGE_AGGREGATOR_TYPE);
		
	}

	public KnowledgeAggregationResult(String type) {
		super(type);
		
	}
}
