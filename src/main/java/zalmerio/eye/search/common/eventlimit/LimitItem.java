/*
 * One limit option: a numeric value paired with its name.
 */
package zalmerio.eye.search.common.eventlimit;

public record LimitItem(Long value, String name) {

}
