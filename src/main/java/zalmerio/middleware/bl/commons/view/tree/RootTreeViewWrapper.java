/*
 * Bundles a root tree view with column headers and three action sets (per item, table-level and
 * double-click) so that one object can be returned as a view. The tree starts as an empty
 * RootTreeView with id root and is replaced through setData. The action fields are plain holders,
 * except that addActionGroup appends to the table actions.
 */
package zalmerio.middleware.bl.commons.view.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.view.common.ActionSupport;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class RootTreeViewWrapper implements ZalmerioView, ActionSupport {
    /**
     * Created up front so getData is non-null until setData replaces it; TreeViewRepresentation
     * sets it to null when no node was added.
     */
    RootTreeView treeView = new RootTreeView();

    Header[] headers;

    private List<Action> itemActions;
    private Action[] tableActions;
    private Action[] doubleClickActions;

    @Override
    public List<Action> getItemActionResponses() {
        return itemActions;
    }

    @Override
    public Action[] getTableActionResponses() {
        return tableActions;
    }

    @Override
    public void setItemActionResponses(List<Action> actionResponses) {
        this.itemActions = actionResponses;
    }

    @Override
    public void setTableActionResponses(Action[] actionResponses) {
        this.tableActions = actionResponses;
    }

    public RootTreeView getData() {
        return treeView;
    }

    public void setData(RootTreeView treeView) {
        this.treeView = treeView;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    @Override
    public void setDoubleClickActionResponses(Action[] actionResponses) {
        this.doubleClickActions = actionResponses;
    }

    @Override
    public Action[] getDoubleClickActionResponses() {
        return this.doubleClickActions;
    }

    @Override
    public void addActionGroup(ActionGroup actionGroup) {
        // Copies the existing array, appends the group last and rebuilds the array: two table
        // actions give three, with the group at the end; a null array gives a one-element array.
        List<Action> tableActionsList = new ArrayList<>();
        if (tableActions != null) {
            tableActionsList.addAll(Arrays.asList(tableActions));
        }
        tableActionsList.add(actionGroup);
        tableActions = tableActionsList.toArray(new Action[tableActionsList.size()]);
    }
}
