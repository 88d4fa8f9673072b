/*
 * Chooses which computation query to read: first or last, view or non-view.
 */
package zalmerio.eye.search.query;

public enum QueryExtractionStrategy {
    FIRST_VIEW, LAST_VIEW, FIRST_NON_VIEW, LAST_NON_VIEW
}
