/*
 * Empty query type passed to update and runUpdate; it carries no fields.
 */
package zalmerio.eye.search.ui.model;

public class SearchUIQuery {

}
