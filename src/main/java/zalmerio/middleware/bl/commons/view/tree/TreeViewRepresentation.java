/*
 * Turns a TreeDataModel into a RootTreeViewWrapper. buildViewFromModel creates the root and loads
 * configuration, then updateDataFromModel walks the root nodes depth-first and creates one
 * TreeView with a DataTreeView payload per node. The lookups for id, name, type, extra values and
 * table cells are resolved once by initFields against the first node's data, guarded by
 * isColsInit, and then reused for every later node. This state lives on the instance across calls,
 * and updateInfo resets isColsInit whenever a configuration is found. Subclasses reshape the roots
 * through getRootNodes and swap node classes through the createDefault methods.
 */
package zalmerio.middleware.bl.commons.view.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.configuration.TreeModelConfiguration;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableCell;

public class TreeViewRepresentation extends AbstractViewRepresentation {

    protected Header[] headers = null;
    protected ObjectFieldInfo[] valuesInfo = null;
    protected ObjectFieldInfo[] cellsInfo = null;

    // ID, NAME, TYPE
    protected ObjectFieldInfo[] fieldsInfo = new ObjectFieldInfo[] {
            new ObjectFieldInfo("id"),
            new ObjectFieldInfo("name"),
            new ObjectFieldInfo("type")
    };

    /**
     * Set once a non-null data object has resolved the field lookups; while it is false, each
     * node's data is tried again.
     */
    protected boolean isColsInit = false;

    /**
     * Selects TableTree rather than Tree in getViewType; true by default.
     */
    protected boolean tableView = true;

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        try {
            TreeDataModel treeDataModel = (TreeDataModel) model;
            RootTreeViewWrapper view = new RootTreeViewWrapper();
            // Also reads the configured headers into this instance, so the headers must be copied
            // to the wrapper only after this call.
            RootTreeView treeView = createRootTreeView(view);
            view.setHeaders(headers);

            view.setData(treeView);

            treeView.setUsingLazyLoad(treeDataModel.isUsingLazyLoading());

            if(view != null) {
                updateDataFromModel(view, treeDataModel);
            }

            // If no node was added, the count stays 0 and the wrapper carries null data instead of
            // an empty root.
            if(treeView.getChildrenCount() == 0) {
                view.setData(null);
            }

            return view;
        } catch (Exception e) {
            log.error("Failed to build table view model representation", e);
        }
        return null;
    }

    private void swapHeaders(RootTreeViewWrapper view, RootTreeView rootTreeView) {}

    /**
     * Adds each root node's subtree under the wrapper's root; if the first root has no data, the
     * method returns before adding anything.
     */
    protected void updateDataFromModel(RootTreeViewWrapper view, TreeDataModel dataModel) throws Exception {
        if(dataModel == null) {
            return;
        }

        List<TreeNodeDataModel> nodes = getRootNodes(view, dataModel);

        if (nodes != null) {
            for (TreeNodeDataModel node : nodes) {
                if(!isColsInit) {
                    initFields(node.getData());
                }

                if(!isColsInit) {
                    // If the first item has no data - exit
                    return;
                }

                TreeView nodeView = updateDataFromModel(dataModel, node);
                if(nodeView != null) {
                    view.getData().addTreeNode(nodeView);
                }
            }
        }
    }

    /**
     * By default the model's top level is used as is; subclasses can reshape it and fill the
     * root's link nodes.
     */
    protected List<TreeNodeDataModel> getRootNodes(RootTreeViewWrapper view, TreeDataModel dataModel) throws Exception {
        return dataModel.getNodes();
    }

    /**
     * Returns null for null data. With useFieldInfos set, it reads the name, used for both label
     * and name, and the type through fieldsInfo. It then puts configured extra values into a map
     * that is created only when a value is non-null, and adds one table cell per header.
     */
    protected DataTreeView createTreeNodeData(TreeNodeDataModel dataModel, Object data, boolean useFieldInfos) throws Exception {
        if(data == null) {
            return null;
        }
        DataTreeView dataView = new DataTreeView();
        Object value = null;

        if (useFieldInfos) {
            value = getObjectForMethod(data, fieldsInfo[1]);

            if(value != null) {
                String name = value.toString();
                dataView.setLabel(name);
                dataView.setName(name);
            }

            value = getObjectForMethod(data, fieldsInfo[2]);
            if (value != null) {
                String type = value.toString();
                if (type != null) {
                    dataView.setType(type);
                }
            }
        }

        if (valuesInfo != null) {
            Map<String, Object> values = null;

            for (ObjectFieldInfo info : valuesInfo) {
                if (info.getMethod() != null) {
                    value = getObjectForMethod(data, info.getMethod());
                    if (value != null) {
                        if (values == null) {
                            values = new HashMap<>();
                            dataView.setValues(values);
                        }
                        values.put(info.getKeyName(), value);
                    }
                }
            }
        }

        if (cellsInfo != null && cellsInfo.length > 0) {
            List<TableCell> cells = new ArrayList<>();

            for (ObjectFieldInfo info : cellsInfo) {
                value = null;
                if (info.getMethod() != null) {
                    value = getObjectForMethod(data, info.getMethod());
                }

                // A missing value becomes an empty string, so every row keeps exactly one cell per
                // header and the columns line up.
                if (value == null) {
                    value = "";
                }

                TableCell cell = new TableCell(value);

                Map<String, Object> cellPrefs = getUiPrefsData(info, data);
                if (cellPrefs != null) {
                    cell.setPrefs(cellPrefs);
                }

                cells.add(cell);
            }

            dataView.setCells(cells);
        }

        return dataView;
    }

    String dataTypeLoged = null;

    /**
     * Creates a single node without children. PlainModelType data supplies the id, name, type and
     * selection state directly. Other data goes through the resolved lookups, with the id read
     * through fieldsInfo[0]. The payload, action types and selection from selectedIds are attached
     * only when both an id and a payload exist.
     */
    protected TreeView createNodeTreeView(TreeDataModel treeDataModel, TreeNodeDataModel dataModel) throws Exception {
        TreeView nodeView = createDefaultTreeNodeView();
        DataTreeView dataView = null;

        if(dataModel.getData() != null && dataModel.getData() instanceof PlainModelType) {

            PlainModelType dataObj = (PlainModelType) dataModel.getData();

            nodeView.setSelected(dataObj.isSelected());
            nodeView.setSemiSelected(dataObj.isSemiSelected());
            nodeView.setId(dataObj.getId());

            dataView = createTreeNodeData(dataModel, dataModel.getData(), false);

            // A plain object's own name replaces anything read through lookups; values and cells
            // still come from the configuration.
            dataView.setLabel(dataObj.getName());
            dataView.setName(dataObj.getName());

            dataView.setType(dataObj.getType());
        } else {
            if(dataModel.getData() != null && dataTypeLoged != dataModel.getData().getClass().toString()) {
                dataTypeLoged = dataModel.getData().getClass().toString();
            }

            dataView = createTreeNodeData(dataModel, dataModel.getData(), true);

            Object value = getObjectForMethod(dataModel.getData(), fieldsInfo[0]);

            if(value != null) {
                String id = value.toString();
                nodeView.setId(id);
            }
        }

        if (nodeView.getId() != null && dataView != null) {
            nodeView.setData(dataView);

            SupportedActionTypesRequest request = new SupportedActionTypesRequest();
            request.setDataModelObject(dataModel.getData());
            request.setDataModelType(dataView.getType());
            // Action types depend on the data object, its type and the roles the model holds for
            // this node's id.
            request.setPermissionRoles(dataModel.getRolesById(nodeView.getId()));
            nodeView.setSupportedActionTypes(getSupportedTypes(request));

            Set<String> selectedIds = treeDataModel.getSelectedIds();

            // Selection from selectedIds only adds; a node already marked selected by its data
            // stays selected.
            if (!nodeView.isSelected() && selectedIds != null && selectedIds.contains(nodeView.getId())) {
                nodeView.setSelected(true);
            }
        }

        // A null child list in the model gives a null list here, and isHasChildren relies on that
        // to report true for a count of -1.
        if (dataModel.getNodes() == null) {
            nodeView.setChildren(null);
        }

        // Set after setChildren so the model's count wins. updateDataFromModel adds children
        // afterwards, which keeps a -1 but replaces a non-negative count with the real number of
        // children.
        nodeView.setChildrenCount(dataModel.getNodesCount());

        return nodeView;
    }

    /**
     * Depth-first: builds the node, then each child's subtree in model order, appending only
     * non-null results.
     */
    protected TreeView updateDataFromModel(TreeDataModel treeDataModel, TreeNodeDataModel dataModel) throws Exception {
        if(dataModel != null) {
            TreeView treeNode = createNodeTreeView(treeDataModel, dataModel);
            if(treeNode != null) {
                List<TreeNodeDataModel> nodes = dataModel.getNodes();
                if (nodes != null) {
                    for (TreeNodeDataModel node : nodes) {
                        TreeView childNode = updateDataFromModel(treeDataModel, node);
                        if(childNode != null) {
                            treeNode.addTreeNode(childNode);
                        }
                    }
                }
            }

            return treeNode;
        }

        return null;
    }

    /**
     * A null sample leaves isColsInit false, so the next node is tried; valuesInfo is resolved
     * only inside the fieldsInfo check.
     */
    protected void initFields(Object obj) {
        if (obj == null) {
            return;
        }
        isColsInit = true;

        if (fieldsInfo != null) {
            updateFieldsInfos(fieldsInfo, obj);
            updateFieldsInfos(valuesInfo, obj);
        }

        if (cellsInfo != null) {
            updateFieldsInfos(cellsInfo, obj);
        }
    }

    /**
     * Creates the root, loads configuration into this instance's fields, then lets updateActions
     * fill the wrapper's actions.
     */
    protected RootTreeView createRootTreeView(RootTreeViewWrapper wrapper) throws Exception {
        RootTreeView result = createDefaultRootTreeView();
        updateInfo(result);
        updateActions(wrapper);
        return result;
    }

    /**
     * Acts only when a non-empty model key resolves to a configuration. It then renames the id,
     * name and type lookups and resets isColsInit so they are resolved again against new data. For
     * tree configurations it also loads the value fields and the header-based cells, and stores an
     * empty header array as null.
     */
    protected void updateInfo(TreeView treeView) throws Exception {
        if (modelConfKey != null && modelConfKey.length() > 0) {
            ModelConfiguration modelConf = getModelConfiguration();

            if (modelConf != null) {
                isColsInit = false;
                updateFieldsNames(fieldsInfo, modelConf);

                if (modelConf instanceof TreeModelConfiguration) {
                    TreeModelConfiguration treeConfig = (TreeModelConfiguration) modelConf;
                    valuesInfo = getFieldsValues(treeConfig.getValues());

                    headers = treeConfig.getHeaders();
                    if (headers != null && headers.length > 0) {
                        cellsInfo = getFieldsInfos(headers);
                    } else {
                        headers = null;
                    }
                }
            }
        }
    }

    /**
     * Factory hooks that subclasses override to supply their own node classes.
     */
    protected TreeView createDefaultTreeView() {
        return new TreeView();
    }

    protected RootTreeView createDefaultRootTreeView() {
        return new RootTreeView();
    }

    protected TreeView createDefaultTreeNodeView() {
        return new TreeView();
    }

    @Override
    public ViewType getViewType() {
        return isTableView() ? ViewType.TableTree : ViewType.Tree;
    }

    public boolean isTableView() {
        return tableView;
    }

    public void setTableView(boolean tableView) {
        this.tableView = tableView;
    }

}
