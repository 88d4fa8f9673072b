/*
 * Fields shared by graph elements, namely id, data list, style or style id, type and UI
 * preferences, exposed through Lombok accessors; GraphNodeView extends it with edge ids.
 */
package zalmerio.middleware.bl.commons.view.graph.data;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Style;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

@Getter @Setter
public class GraphEntityView implements ZalmerioView {
    protected String id;
    protected List<GraphEntityData> data;
    protected Style style;
    protected String styleId;
    protected String type;
    protected Map<String, Object> uiPrefs;

}
