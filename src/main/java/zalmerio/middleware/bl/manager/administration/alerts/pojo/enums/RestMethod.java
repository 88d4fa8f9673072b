/*
 * The four HTTP request methods offered as REST method choices.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo.enums;

public enum RestMethod {
	POST, GET, PUT, DELETE;
}
