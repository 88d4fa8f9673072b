/*
 * Response type with no fields or methods of its own.
 */
package zalmerio.eye.data.store;

public class ZalmerioDataHandlerResponse {
	
}
