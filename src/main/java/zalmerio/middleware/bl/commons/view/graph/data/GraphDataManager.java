package zalmerio.middleware.bl.commons.view.graph.data;

/**
 * Has no state yet; it only holds the manager slot of GraphData.
 */
public class GraphDataManager {
}
