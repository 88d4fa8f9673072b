/*
 * Empty marker interface that declares no methods for implementers.
 */
package zalmerio.middleware.bl.commons.view.common.operation;

public interface Trigger {
}
