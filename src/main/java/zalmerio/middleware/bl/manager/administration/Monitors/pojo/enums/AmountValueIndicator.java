/*
 * Two comparison directions, more than or less than, for an amount.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum AmountValueIndicator {
    MORE_THAN,
    LESS_THAN
}
