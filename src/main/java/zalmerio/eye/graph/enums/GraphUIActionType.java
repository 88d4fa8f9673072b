/*
 * Lists three mouse action kinds: click, double click and right click.
 */
package zalmerio.eye.graph.enums;

public enum GraphUIActionType {
    CLICK,
    DOUBLE_CLICK,
    RIGHT_CLICK;
}
