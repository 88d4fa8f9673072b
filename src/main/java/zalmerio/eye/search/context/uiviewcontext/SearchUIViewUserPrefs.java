/*
 * Empty common base type for the search view preference classes.
 */
package zalmerio.eye.search.context.uiviewcontext;

public class SearchUIViewUserPrefs {
}
