/*
 * Declares an empty public AlertEngine class with no fields or methods.
 */
package zalmerio.alert;

public class AlertEngine {


}
