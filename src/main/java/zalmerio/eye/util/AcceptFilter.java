/*
 * Declares an empty marker interface that has no methods.
 */
package zalmerio.eye.util;

public interface AcceptFilter {
}
