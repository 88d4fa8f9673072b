/*
 * Three kinds of home page link: function, link and mail.
 */
package zalmerio.middleware.bl.homepage.pojo.enums;

public enum HomePageLinkType {
    FUNCTION,
    LINK,
    MAIL

}
