package zalmerio.middleware.bl.commons.view.graph.data;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One piece of data shown on a graph entity: its kind for the UI ("text", "multitext",
 * "triggers" ...), its value (a text, a list of texts or a map, by kind), UI preferences such as
 * a tooltip, and where it is placed on the entity.
 */
@Getter @Setter
public class GraphEntityData {
    protected String type;
    protected Object value;
    protected Map<String, Object> uiPrefs;
    protected GraphEntityDataPosition position;

}
