/*
 * Empty abstract base type for the object that IndexAdapter.getIndexingInfo returns.
 */
package zalmerio.eye.data.index.adapters;

public abstract class AbstractIndexingInfo {

}
