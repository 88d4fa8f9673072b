/*
 * Base type for search-side data-flow meta; it holds no state itself.
 */
package zalmerio.eye.data.dataflow.util.complex;

public class SearchDataFlowEventMeta implements Cloneable {
    public SearchDataFlowEventMeta() {}

}
