/*
 * Empty class with no members; GraphView holds one as its behavior.
 */
package zalmerio.middleware.bl.commons.view.graph;

public class GraphBehavior {
}
