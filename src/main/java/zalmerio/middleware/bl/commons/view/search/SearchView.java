/*
 * A deprecated interface that asks implementations only for a type string.
 */
package zalmerio.middleware.bl.commons.view.search;

@Deprecated
public interface SearchView {
    public String getType();
}
