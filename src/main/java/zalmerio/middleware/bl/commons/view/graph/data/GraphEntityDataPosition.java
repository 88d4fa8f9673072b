/*
 * Pairs a margin with an alignment, using Lombok-generated getters and setters.
 */
package zalmerio.middleware.bl.commons.view.graph.data;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GraphEntityDataPosition {
    protected GraphEntityDataPositionMargin margin;
    protected GraphEntityDataAlign align;

}
