/*
 * Lists the four values a GraphStructureProperty's propertyType can take.
 */
package zalmerio.eye.graph.pojos.graphstructure;

public enum GraphStructurePropertyType {
    MANDATORY,
    DEFAULT_VALUE,
    SKIP_IF_MISSING,
    USE_NAN
}
