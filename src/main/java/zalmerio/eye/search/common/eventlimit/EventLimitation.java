/*
 * One event limitation type, with its named limit options and a default value.
 */
package zalmerio.eye.search.common.eventlimit;

import java.util.List;

public record EventLimitation(String type,
                              List<LimitItem> limits,
                              Long defaultValue) { }
