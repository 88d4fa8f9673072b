/*
 * Declares a reader class that has no fields or methods.
 */
package zalmerio.eye.data.store;

public class ZalmerioDataReader {

}
