/*
 * Defines the operations a similarity strategy supplies, from scoring one pair of objects to
 * folding objects into bucketed result sets, plus the type key it answers to.
 */
package zalmerio.eye.data.util.similarity.admin;

import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

public abstract class SimilarityComputation {
    public abstract SimilarityResult computeSimilarity(SimilarityQuery query);
    public abstract SimilarityResults  computeSimilarities(SimilarityQuery query);
    public abstract SimilarityResultsBucket[] addToSimilarityResults(Object objToAdd, SimilarityResults similarityResults, SimilarityQueryInfo queryInfo);
    public abstract String getType();
}
