package zalmerio.middleware.bl.commons.view.graph.data;

/**
 * Has no state yet; it only holds the margin slot of GraphEntityDataPosition.
 */
public class GraphEntityDataPositionMargin {
}
