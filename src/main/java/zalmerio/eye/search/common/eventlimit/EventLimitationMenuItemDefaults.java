/*
 * A pair of JSON object templates: one for an entry with a limit, one for an entry without.
 */
package zalmerio.eye.search.common.eventlimit;

import com.fasterxml.jackson.databind.node.ObjectNode;

public record EventLimitationMenuItemDefaults(ObjectNode withLimit,
                                       ObjectNode noLimit) {
}
