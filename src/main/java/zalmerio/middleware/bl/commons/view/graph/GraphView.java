/*
 * A graph view made of data, UI preferences, behavior and grid parts, each reached through Lombok
 * getters and setters, with no logic of its own.
 */
package zalmerio.middleware.bl.commons.view.graph;

import lombok.Getter;
import lombok.Setter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.graph.data.GraphData;

@Getter
@Setter
public class GraphView implements ZalmerioView {
    protected GraphData data;
    protected GraphUIPrefs ui;
    protected GraphBehavior behavior;
    protected GraphGrid grid;

}
