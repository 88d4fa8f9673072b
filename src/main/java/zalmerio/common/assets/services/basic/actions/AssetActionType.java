/*
 * The kinds of asset action: add, delete, update or duplicate.
 */
package zalmerio.common.assets.services.basic.actions;

public enum  AssetActionType {
    ADD,
    DELETE,
    UPDATE,
    DUPLICATE
}
