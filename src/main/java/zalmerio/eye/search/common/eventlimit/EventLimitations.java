/*
 * Groups all event limitations with the JSON templates used for their list entries.
 */
package zalmerio.eye.search.common.eventlimit;

import java.util.List;

public record EventLimitations(List<EventLimitation> eventLimitations,
                               EventLimitationMenuItemDefaults listEntryTemplates) {
}
