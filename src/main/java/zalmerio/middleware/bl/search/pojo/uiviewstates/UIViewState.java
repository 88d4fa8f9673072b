package zalmerio.middleware.bl.search.pojo.uiviewstates;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * State the client keeps for one data view. Its "type" (from getType) tells which view the state
 * belongs to, and selects the subclass when states come back from the client.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes(value = {
        @JsonSubTypes.Type(name = SimpleEventsUIViewState.UI_VIEW_STATE_TYPE, value = SimpleEventsUIViewState.class),
        @JsonSubTypes.Type(name = CEPEventsUIViewState.UI_VIEW_STATE_TYPE, value = CEPEventsUIViewState.class),
})
public abstract class UIViewState {

    public abstract String getType();
}
