/*
 * Pairs a similarity computation with the matching query type for one strategy.
 */
package zalmerio.eye.data.util.similarity.admin;

public abstract class SimilarityFactory {
    public abstract SimilarityComputation getSimilarityComputation();
    public abstract SimilarityQuery getSimilarityQuery();
}
