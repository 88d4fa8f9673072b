/*
 * Class with no fields or methods.
 */
package zalmerio.middleware.bl.commons;

public class MessagesKeys {

}
