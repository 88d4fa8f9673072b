/*
 * Turns a WizardNode hierarchy into tree XML made of nested tree and item elements, with id, text,
 * image, child, open and checked attributes for a client-side tree. Callers set the root,
 * checktAll, totalItems, treeNodeExists and selectedModuleId, then call getTreeXML. On a first
 * load, where treeNodeExists is false, every child of the root is rendered under a tree element
 * with id 0, and modules are expanded recursively only when totalItems is below MAX_FILES_TO_SHOW.
 * Otherwise modules keep child="1" with no rendered children, so the client can ask for them later
 * with treeNodeExists true. That request renders only the node matching selectedModuleId, with its
 * direct children. Failures give a one-item error tree.
 */
package zalmerio.eye.site.ui.tree;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.scanner.InfoNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerResult;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.util.XMLUtil;

public class WizardRenderer {
    public static final String XTREE_TAG = "tree";
    public static final String XTREE_ITEM_TAG = "item";
    public static final String ID_ATT = "id";
    public static final String TEXT_ATT = "text";
    public static final String IMAGE0_ATT = "im0";
    public static final String IMAGE1_ATT = "im1";
    public static final String IMAGE2_ATT = "im2";
    public static final String STYLE_ATT = "style";
    public static final String OPEN_ATT = "open";
    public static final String CALL_ATT = "call";
    public static final String CHILD_ATT = "child";
    public static final String NAME_ATT = "name";
    public static final String CHECKED_ATT = "checked";
    public static final String NO_CHECKBOX_ATT = "nocheckbox";
    public static final String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";
    public static final String DISABLED_ATT = "disabled";

    public static final String IMAGE_WIDTH_ATT = "imwidth";
    public static final String IMAGE_HEIGHT_ATT = "imheight";
    public static final String SELECTED_ATT = "select";

    /**
     * Read from configuration with a default of 500, and used twice: as the totalItems threshold
     * for expanding everything, and as the cap on how many children a module renders.
     */
    public final int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.site.ui.tree.maxFilesToShow", 500);
    public static final String NODE_ID_SEP = "[NODE_ID_SEP]";
    /**
     * Static, so every renderer instance shares it; it grows by one for each generated id.
     */
    private static int INNER_CNTR = 1;

    protected HashMap dirsMap = new HashMap();
    protected HashMap logsMap = new HashMap();
    protected HashMap scannerLogsMap = new HashMap();    

    protected String rootDir = "";

    protected WizardNode rootNode = null;

    protected String errorMsg = "";

    /**
     * When true and treeNodeExists is false, modules and childless scanner results get
     * checked="1".
     */
    protected boolean checktAll = false;
    protected boolean treeNodeExists;
    /**
     * Recomputed by getTreeXML on the first-load path, so the value set here only matters if
     * renderNode is called directly.
     */
    protected boolean createWholeTree = true;
    protected String selectedModuleId = "";
    protected int totalItems = 0;


    public WizardRenderer() {
    }

    public WizardRenderer(WizardNode rootNode) {
        this.rootNode = rootNode;
    }


    public String getTreeXML() {
        // A missing root, or a root with no children, is reported as an error tree rather than an
        // empty tree.
        if (rootNode == null || rootNode.getChilds().size() == 0) {
            errorMsg = "No logs were found";
            return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"" + errorMsg + "\"/></tree>";
        }

        Document doc = null;
        Element elem = null;
        try {
            doc = XMLUtil.buildXml();
            if (!treeNodeExists) {
                // For example, 120 items against the default 500 renders the whole tree open,
                // while 800 renders top-level modules collapsed.
                createWholeTree = totalItems < MAX_FILES_TO_SHOW;
                elem = renderNodesList(doc);
            } else {
                // If no node has this id, or it is a root or internal node, renderNode returns
                // null and the method falls through to the error tree below.
                elem = renderNode(getWizardNodeById(rootNode, selectedModuleId), doc, true, false);
            }
        } catch (Exception exc) {
            // errorMsg is an instance field, so a message left by an earlier call on the same
            // renderer is shown in place of this default.
            errorMsg = (errorMsg == null || errorMsg.length() == 0) ? "Failed to generate logs." : errorMsg;
            return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"" + errorMsg + "\"/></tree>";
        }

        if (elem != null) {
            return XMLUtil.getXml(elem, true);
        }

        errorMsg = (errorMsg == null || errorMsg.length() == 0) ? "Failed to generate logs" : errorMsg;
        return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"" + errorMsg + "\"/></tree>";
    }

    /**
     * Null results from renderNode are dropped, which hides root and internal nodes at the top
     * level.
     */
    protected Element renderNodesList(Document doc) {
        Element elem = null;
        elem = doc.createElement(XTREE_TAG);
        elem.setAttribute(ID_ATT, "0");
        List childs = rootNode.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            WizardNode node = (WizardNode) childs.get(i);
            Element e = renderNode(node, doc, false, createWholeTree);
            if (e != null) {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * nodeExists makes this node the top tree element of a subtree response and forces it open;
     * showFullTree is passed unchanged to module children so they open at every depth.
     */
    protected Element renderNode(WizardNode node, Document doc, boolean nodeExists, boolean showFullTree) {
        Element elem = null;

        if (node != null && !(node instanceof WizardRootNode)) {
            String closeImg = "";
            String openImg = "";

            // assign ID if null
            String id = node.getID();

            // A node with this id is skipped together with its whole subtree.
            if (id != null && id.equals("ZalmerioInternalNodes")) {
                return null;
            }

            // A missing id is replaced by the current time plus the shared counter and written
            // back to the node, so later requests see the same id; with counter 3 the id is the
            // millisecond count plus 3, and the counter becomes 4.
            if (id == null) {
                String newId = String.valueOf(System.currentTimeMillis() + INNER_CNTR);
                INNER_CNTR++;
                node.setID(newId);
                id = newId;
            }

            // use forward slashes in node ids
            id = id.replaceAll("\\\\", "/");

            elem = doc.createElement(nodeExists ?  XTREE_TAG : XTREE_ITEM_TAG);
            elem.setAttribute("id", id);

            String name = node.getName();

            if (node instanceof WizardModuleNode) {
                elem.setAttribute("text", name);

                if (checktAll && !treeNodeExists) {
                    elem.setAttribute(CHECKED_ATT, "1");
                }

                closeImg = MenuUtil.imageFolderClose;
                openImg = MenuUtil.imageFolderOpen;

                List childs = node.getChilds();
                // The children are handled in the first branch when rendering a requested subtree,
                // when rendering everything, or when no child is a scanner result; otherwise the
                // module stays collapsed.
                if (treeNodeExists || createWholeTree || !isScannerNodeInChilds(childs)) {
                    elem.setAttribute(CHILD_ATT, "1");

                    // For example, 750 children renders only the first 500 and shows the text
                    // "name (showing 500 nodes out of 750)", which replaces the plain name set
                    // above.
                    if (childs != null && childs.size() > MAX_FILES_TO_SHOW) {
                        int size = childs.size();
                        childs = childs.subList(0, MAX_FILES_TO_SHOW);
                        elem.setAttribute(TEXT_ATT, name + " (showing " + MAX_FILES_TO_SHOW + " nodes out of " + size + ")");
                    }

                    // Without either flag the children are not rendered; child="1" alone tells the
                    // client that the node can be expanded.
                    if (nodeExists || showFullTree) {
                        elem.setAttribute(OPEN_ATT, "1");
                        for (int i = 0; i < childs.size(); i++) {
                            WizardNode childNode = (WizardNode) childs.get(i);
                            Element e = renderNode(childNode, doc, false, showFullTree);
                            if (e != null) {
                                elem.appendChild(e);
                            }
                        }
                    }
                } else {
                    // Modules holding scanner results stay collapsed and load on demand when the
                    // whole tree is too large.
                    elem.setAttribute(CHILD_ATT, "1");
                }

            } else if (node instanceof WizardScannerResult) {
                closeImg = MenuUtil.imageDoc;
                openImg = MenuUtil.imageDoc;

                List childs = node.getChilds();
                if (childs.size() > 0) {
                    elem.setAttribute(TEXT_ATT, name);
                    elem.setAttribute(CHILD_ATT, "1");
                    elem.setAttribute(OPEN_ATT, "1");

                    // Scanner results with children are always open, and their children are placed
                    // under a virtual Templates item, not directly under the result; the caller's
                    // flags are passed through unchanged.
                    Element templatesNodeElem = createTemplatesVirtualNode(doc, id);

                    for (int i = 0; templatesNodeElem != null && i < childs.size(); i++) {
                        WizardNode childNode = (WizardNode) childs.get(i);
                        Element e = renderNode(childNode, doc, nodeExists, showFullTree);
                        if (e != null) {
                            templatesNodeElem.appendChild(e);
                        }
                    }

                    if (templatesNodeElem != null) {
                        elem.appendChild(templatesNodeElem);
                    }

                } else {
                    // A leaf result shows its description in parentheses, as in "name (desc)", and
                    // an empty description leaves just the name; unlike the InfoNode case, the
                    // description must not be null here.
                    WizardScannerResult result = (WizardScannerResult) node;
                    String txt = name;
                    txt += result.getTxtDescription().length() == 0 ? "" : (" (" + result.getTxtDescription() + ")");

                    elem.setAttribute(TEXT_ATT, txt);

                    if (checktAll && !treeNodeExists) {
                        elem.setAttribute(CHECKED_ATT, "1");
                    }
                }
            } else if (node instanceof InfoNode) {
                InfoNode infoNode = (InfoNode) node;
                String txt = name;
                if (infoNode.getTxtDescription() != null) {
                    txt += " " + infoNode.getTxtDescription();
                }

                // Prefixing the parent id keeps the same info node id distinct under different
                // parents; for example "mod/a" and "x" give "mod/a[NODE_ID_SEP]x", which
                // overwrites the id set earlier. The parent must not be null.
                String parentId = infoNode.getParent().getID();
                String nodeId = parentId + NODE_ID_SEP + id;
                elem.setAttribute(ID_ATT, nodeId.replaceAll("\\\\", "/"));

                elem.setAttribute(TEXT_ATT, txt);

                closeImg = MenuUtil.imageFilterClose;
                openImg = MenuUtil.imageFilterOpen;
            } else {
                // Node types not matched above are always checked, whatever checktAll says.
                elem.setAttribute(TEXT_ATT, name);
                elem.setAttribute(CHECKED_ATT, "1");
                closeImg = MenuUtil.imageDoc;
                openImg = MenuUtil.imageDoc;
            }

            // im0 and im2 get the closed image and im1 gets the open one.
            elem.setAttribute(IMAGE0_ATT, closeImg);
            elem.setAttribute(IMAGE1_ATT, openImg);
            elem.setAttribute(IMAGE2_ATT, closeImg);

            return elem;
        }

        return null;
    }

    protected Element createTemplatesVirtualNode(Document doc, String parentId) {
        Element elem = doc.createElement(XTREE_ITEM_TAG);
        // For example, parent "mod/scan" gives "Templates_mod_scan"; unlike node ids, slashes
        // become underscores.
        String id = "Templates_" + parentId;
        id = id.replaceAll("/", "_");

        elem.setAttribute("id", id);
        elem.setAttribute(TEXT_ATT, "Templates");
        elem.setAttribute(NO_CHECKBOX_ATT, "true");
        elem.setAttribute(IMAGE0_ATT, MenuUtil.imageVerifierClose);
        elem.setAttribute(IMAGE1_ATT, MenuUtil.imageVerifierOpen);
        elem.setAttribute(IMAGE2_ATT, MenuUtil.imageVerifierClose);
        elem.setAttribute(CHILD_ATT, "1");
        elem.setAttribute(OPEN_ATT, "1");
        // Radio buttons are enabled for the template children, and the virtual node itself has no
        // checkbox.
        elem.setAttribute(ENABLE_RADIO_BUTTONS_ATT, "1");

        return elem;
    }


    protected boolean isScannerNodeInChilds(List childs) {
        boolean found = false;
        // A null or empty list counts as having no scanner result.
        if (childs == null || childs.size() == 0) {
            return found;
        }

        int i = 0;
        // Stops at the first WizardScannerResult.
        while (!found && i < childs.size()) {
            found = childs.get(i) instanceof WizardScannerResult;
            i++;
        }

        return found;
    }


    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public void setChecktAll(boolean selectAll) {
        this.checktAll = selectAll;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }



    public boolean isTreeNodeExists() {
        return treeNodeExists;
    }

    public void setTreeNodeExists(boolean treeNodeExists) {
        this.treeNodeExists = treeNodeExists;
    }

    /**
     * This is a depth-first search that returns the first match. It expects id already in slash
     * form; a visited node with a null id is not matched, but its children are still searched.
     */
    protected WizardNode getWizardNodeById(WizardNode node, String id) {
        if (node == null || id == null || id.length() == 0) {
            return null;
        }

        String nodeId = node.getID() == null ? null : node.getID().replaceAll("\\\\", "/");
        if (id.equals(nodeId)) {
            return node;
        }

        List childs = node.getChilds();
        for (int i = 0; childs != null && i < childs.size(); i++) {
            WizardNode childNode = getWizardNodeById((WizardNode) childs.get(i), id);
            if (childNode != null) {
                return childNode;
            }
        }
        return null;
    }

    public void setSelectedModuleId(String selectedModuleId) {
        this.selectedModuleId = selectedModuleId;
    }

    // STATIC 
    public static HashMap getChildrensIds(WizardNode rootNode, String parentId, HashMap childrens) {
        // The same map is passed down the recursion and filled in place; a null map is replaced by
        // a new one.
        if (childrens == null) {
            childrens = new HashMap();
        }

        if (rootNode == null || parentId == null || parentId.length() == 0) {
            return childrens;
        }

        // If the parent cannot be found, the map comes back unchanged.
        WizardNode parentNode = rootNode.getChildById(rootNode, parentId);
        if (parentNode == null) {
            return childrens;
        }

        String id = "";
        List list = parentNode.getChilds();
        for (int i = 0; list != null && i < list.size(); i++) {
            WizardNode node = (WizardNode) list.get(i);
            if (node != null) {
                // Each child id must be non-null here. It is normalized to slashes and stored as
                // both key and value, so duplicate ids collapse into one entry. The child then
                // becomes the root for the next lookup, which adds descendants of every depth.
                id = node.getID().replaceAll("\\\\", "/");
                childrens.put(id, id);
                childrens = getChildrensIds(node, id, childrens);
            }
        }
        return childrens;
    }

}
