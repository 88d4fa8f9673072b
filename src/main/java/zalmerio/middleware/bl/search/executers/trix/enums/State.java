/*
 * Five constants whose declaration order fixes their ordinal() values and compareTo results, so
 * reordering them changes both.
 */
package zalmerio.middleware.bl.search.executers.trix.enums;

public enum State {
    NOT_INITIALIZED,
    CANCELED,
    RUNNING,
    DONE,
    ERROR;
}
