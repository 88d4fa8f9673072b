package zalmerio.middleware.bl.commons.view.graph;

/**
 * Has no state yet; it only holds the ui slot of GraphView.
 */
public class GraphUIPrefs {
}
