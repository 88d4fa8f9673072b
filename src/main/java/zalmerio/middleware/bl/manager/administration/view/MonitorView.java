/*
 * Turns a map of monitors keyed by id into a table view whose children are tree views, one per map
 * entry. buildViewFromModel walks the entries and builds a row of cells for each monitor with
 * createRow. For monitors flagged as having children, it descends through createMultiMonitorNode,
 * which looks up each sub-monitor id in the same map and nests its node recursively. The map
 * therefore serves both as the source of top-level entries and as the lookup table for children.
 * Any model that is not a Map yields an empty table rather than null.
 */
package zalmerio.middleware.bl.manager.administration.view;

import java.util.Iterator;
import java.util.Map;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ZalmerioViewGroup;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.commons.view.tree.DataTreeView;
import zalmerio.middleware.bl.commons.view.tree.TreeView;
import zalmerio.middleware.bl.manager.administration.pojo.Monitor;

public class MonitorView implements ViewRepresentation {
    public static final String MONITORS_MODEL_KEY = "Monitors";
    /**
     * Only held through its getter and setter; none of the building methods here read it.
     */
    private boolean detailed;

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        TableView view = new TableView();
        if (model instanceof Map) {

            Map monitorModel = (Map) model;
            Iterator it = monitorModel.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Monitor> entry = (Map.Entry) it.next();
                String id = entry.getKey();
                // The map is raw, so this assignment is where a value that is not a Monitor fails
                // with a ClassCastException.
                Monitor monitor = entry.getValue();
                ZalmerioViewGroup row = createRow(monitor);
                // Both branches build the same node with id, selection flag and row; only a
                // monitor flagged with children also gets its sub-monitors attached beneath it.
                if (monitor.isHasChildren()) {
                    TreeView treeView = new TreeView();
                    treeView.setId(monitor.getId());
                    treeView.setSelected(monitor.isSelected());
                    treeView.setData(row);
                    createMultiMonitorNode(treeView, monitor, monitorModel);
                    view.addChildView(treeView);
                }else {
                    TreeView treeView = new TreeView();
                    treeView.setId(monitor.getId());
                    treeView.setSelected(monitor.isSelected());
                    treeView.setData(row);
                    view.addChildView(treeView);
                }

            }
        }
        return view;
    }

    @Override
    public ZalmerioView buildViewFromModel(Object model) {
        return  buildViewFromModel(model,null);
    }

    /**
     * Depth-first build: each sub-monitor id is resolved in the shared map, gets a node with a row
     * but no selection flag, and is recursed into when it has children of its own. The null check
     * guards only the starting monitor; the loop expects every listed id to be present in the map.
     */
    private void createMultiMonitorNode(TreeView root, Monitor monitor, Map monitors) {
        if (monitor == null) {
            return;
        }
        for (String id : monitor.getSubMonitors()) {
            Monitor subMonitor = (Monitor) monitors.get(id);
            TreeView node = new TreeView();
            node.setId(subMonitor.getId());
            node.setData(createRow(subMonitor));
            root.addTreeNode(node);
            if (subMonitor.isHasChildren()) {
                createMultiMonitorNode(node, subMonitor, monitors);
            }
        }
    }


    public DataTreeView convertModel(PlainModel rootModel) {
        return null;
    }

    /**
     * Each row holds seven cells: name, type, source and last execution, then three cells built
     * from null.
     */
    private ZalmerioViewGroup createRow(Monitor monitor) {
        ZalmerioViewGroup cells = new ZalmerioViewGroup();
        cells.add(new TableCell(monitor.getName()));
        cells.add(new TableCell(monitor.getType()));
        cells.add(new TableCell(monitor.getSource()));
        cells.add(new TableCell(monitor.getLastExecution()));
        cells.add(new TableCell(null));
        cells.add(new TableCell(null));
        cells.add(new TableCell(null));
        return cells;
    }

    @Override
    public ViewType getViewType() {
        return null;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
