/*
 * Filter result that also carries the SimilarityResultInfo attached by a similarity aggregator;
 * its type defaults to SIMILARITY_AGGREGATOR.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

public class SimilarityAggregationResult extends FilterAggregationResult{

	private static final long serialVersionUID = 1864377924477314077L;
	public static final String SIMILARITY_AGGREGATOR_TYPE = "SIMILARITY_AGGREGATOR";
		/**
		 * Stays null until set; in the shown code only SimilarityAggregator.createResult sets it.
		 */
		protected SimilarityResultInfo similarityResultInfo = null;
		public SimilarityAggregationResult(){
			this(SIMILARITY_AGGREGATOR_TYPE);
		}
	
		public SimilarityAggregationResult(String type){
			super(type);
		}
			
		public SimilarityResultInfo getSimilarityResultInfo() {
			return similarityResultInfo;
		}
	
		public void setSimilarityResultInfo(SimilarityResultInfo similarityResultInfo) {
			this.similarityResultInfo = similarityResultInfo;
		}
	
	
	
	
}
