/*
 * Abstract base whose subclasses turn one handler request into a handler response.
 */
package zalmerio.eye.data.store;

public abstract class ZalmerioDataHandler {
	public abstract ZalmerioDataHandlerResponse process(
			ZalmerioDataHandlerRequest zalmerioDataHandlerRequest);
}
