/*
 * A Lombok-generated bean with accessors, toString and equals/hashCode over three fields, a UI
 * preferences map, an ECS HTML link and highlights data, exposed as a ZalmerioView.
 */
package zalmerio.middleware.bl.commons.view.common;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.ecs.html.Link;

import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class HighlightZalmerioView implements ZalmerioView {
    Map<String, Object> uiprefs;
    Link generalLink;
    HighlightsViewData data;
}
