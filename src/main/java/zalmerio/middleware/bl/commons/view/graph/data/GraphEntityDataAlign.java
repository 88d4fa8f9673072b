package zalmerio.middleware.bl.commons.view.graph.data;

/**
 * Has no state yet; it only holds the align slot of GraphEntityDataPosition.
 */
public class GraphEntityDataAlign {
}
