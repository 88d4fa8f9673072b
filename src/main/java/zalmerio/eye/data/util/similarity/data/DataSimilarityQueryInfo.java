/*
 * Marker subtype that DataSimilarityComputation requires before adding records to results.
 */
package zalmerio.eye.data.util.similarity.data;

import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;

public class DataSimilarityQueryInfo extends SimilarityQueryInfo {
}
