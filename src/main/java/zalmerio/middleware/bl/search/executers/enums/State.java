/*
 * Names five states: not initialized, canceled, running, done and error.
 */
package zalmerio.middleware.bl.search.executers.enums;

public enum State {
    NOT_INITIALIZED, CANCELED, RUNNING, DONE, ERROR;
}
