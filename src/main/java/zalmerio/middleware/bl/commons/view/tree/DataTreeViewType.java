/*
 * Declares two constants, Folder and Log, for classifying tree data.
 */
package zalmerio.middleware.bl.commons.view.tree;

public enum DataTreeViewType {
    Folder, 
    Log,
}
