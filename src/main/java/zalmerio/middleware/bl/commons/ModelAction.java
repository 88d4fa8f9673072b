/*
 * Kinds of change to a model; ModelRepository keys its id lists by ADD and REMOVE.
 */
package zalmerio.middleware.bl.commons;

public enum ModelAction {
    ADD,
    EDIT,
    REMOVE
}
