/*
 * Empty subtype; LogDataHandler.process returns null rather than an instance.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.ZalmerioDataHandlerResponse;

public class LogDataHandlerResponse extends ZalmerioDataHandlerResponse {
}
