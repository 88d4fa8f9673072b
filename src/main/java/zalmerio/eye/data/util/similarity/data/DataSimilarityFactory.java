/*
 * Supplies the data-record strategy: each call returns a new DataSimilarityComputation or
 * DataSimilarityQuery, and DATA_SIMILARITY_TYPE is the key that computation reports as its type.
 */
package zalmerio.eye.data.util.similarity.data;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityFactory;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class DataSimilarityFactory extends SimilarityFactory  {
    public final static String DATA_SIMILARITY_TYPE = "data";

    public DataSimilarityFactory() {
        
    }

    @Override
    public SimilarityComputation getSimilarityComputation() {
        return new DataSimilarityComputation();
    }

    @Override
    public SimilarityQuery getSimilarityQuery() {
        return new DataSimilarityQuery();
    }
}
