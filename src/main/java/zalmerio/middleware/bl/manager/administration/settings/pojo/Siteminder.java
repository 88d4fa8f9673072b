/*
 * Adds nothing to SSOConf except its own serialVersionUID, so it differs from its parent only by
 * type.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

public class Siteminder extends SSOConf {

	private static final long serialVersionUID = -7023649597604510943L;

	
}
