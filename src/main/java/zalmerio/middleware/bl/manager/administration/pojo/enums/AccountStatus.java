/*
 * Account states with two values, ENABLE and DISABLE.
 */
package zalmerio.middleware.bl.manager.administration.pojo.enums;

public enum AccountStatus {
    ENABLE, DISABLE;
}
