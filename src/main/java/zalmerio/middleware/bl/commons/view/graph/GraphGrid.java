/*
 * Empty class with no members; GraphView keeps one in its grid field.
 */
package zalmerio.middleware.bl.commons.view.graph;

public class GraphGrid {
}
