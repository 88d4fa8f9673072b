package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * Representative of an event group, shown to the user as a string.
 */
public interface GroupRepresentative extends Serializable {
    /**
     * Text used to show the group this event stands for, returned by the event's group
     * representative.
     */
    String getAsString();
}
