/*
 * Empty marker type that strategies extend to attach per-query details.
 */
package zalmerio.eye.data.util.similarity.admin;

public class SimilarityQueryInfo {
}
