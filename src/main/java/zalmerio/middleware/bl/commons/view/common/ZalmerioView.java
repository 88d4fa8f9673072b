/*
 * Marker interface with no methods that view result types implement.
 */
package zalmerio.middleware.bl.commons.view.common;

public interface ZalmerioView {
}
