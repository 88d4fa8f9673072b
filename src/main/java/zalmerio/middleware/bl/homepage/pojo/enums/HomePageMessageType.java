/*
 * Type tags that each message notification class reports from getType.
 */
package zalmerio.middleware.bl.homepage.pojo.enums;

public enum HomePageMessageType {
    SIMPLE, COMPLEX, LICENSE
}
