/*
 * Declares an empty class with no fields or methods.
 */
package zalmerio.eye.data.forwarders.extended;

public class ExtendedDataForwarderHandler {
}
