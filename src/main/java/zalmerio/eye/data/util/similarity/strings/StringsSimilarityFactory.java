/*
 * Supplies the strings-similarity pair: a new computation with no dictionary and a new strings
 * query, under the type name the computation reports from getType.
 */
package zalmerio.eye.data.util.similarity.strings;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityFactory;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class StringsSimilarityFactory extends SimilarityFactory {

    public static final String STRINGS_SIMILARITY_TYPE = "StringsSimilarity";
    
    public SimilarityComputation getSimilarityComputation() {
      return new StringsSimilarityComputation();
    }

    public SimilarityQuery getSimilarityQuery() {
        return new StringsSimilarityQuery();
    }

}
