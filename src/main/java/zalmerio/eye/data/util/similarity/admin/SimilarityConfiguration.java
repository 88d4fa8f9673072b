/*
 * Holds no state or behaviour; an empty holder for similarity settings.
 */
package zalmerio.eye.data.util.similarity.admin;

public class SimilarityConfiguration {
}
