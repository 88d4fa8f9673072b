/*
 * Keeps a tree model in Java properties files, one file per group node. load starts from the file
 * named by tree.root.file and reads group files breadth-first. Leaf children are built straight
 * from their group's file, group children are queued to read their own file, and every node is
 * recorded by id. Once setModel has registered the keeper as a listener, each model change
 * rewrites the affected group's file, and a removal also deletes the removed subtree's files. The
 * onLoad flag stops the inserts made during loading from triggering those writes, and each node's
 * FileStorageData holds its file path.
 */
package omega.ui.models.tree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.event.TreeModelEvent;

public class OFilesTreeModelKeeper implements OTreeModelKeeper {

    /**
     * Set by setModel. load returns null while it is unset.
     */
    OTreeModel model;
    private static final String TREE_VERSION = "1.0";
    /**
     * Fully qualified class that getNewNode instantiates. It must implement OMutableTreeNode and
     * have an accessible no-argument constructor.
     */
    private String nodeClass = "omega.ui.models.tree.ODefaultMutableTreeNode";
    private final String ROOT_KEY = "tree.root.file";
    /**
     * Path of the root group file, read from the tree.root.file property. load does nothing while
     * it is blank.
     */
    private String rootFilePath = "";
    /**
     * True while load runs. All four listener callbacks return at once while it is set, so the
     * inserts made by load do not rewrite the files being read.
     */
    private boolean onLoad = false;
    /**
     * Maps node id to node and is rebuilt on each load, so it stays null before the first load. A
     * repeated id keeps only the last node put.
     */
    private HashMap idToNode = null;

    public OFilesTreeModelKeeper(Properties _prop) {
        if (_prop == null) {
            throw new IllegalArgumentException("Properties musn't be null");
        }
        rootFilePath = _prop.getProperty(ROOT_KEY);
    }

    @Override
    public void setNodeClass(String ncls) {
        this.nodeClass = ncls;
    }

    @Override
    public String getNodeClass() {
        return this.nodeClass;
    }

    @Override
    public void setModel(OTreeModel _model) {
        model = _model;
        // From here on, every change event on the model reaches the callbacks below and rewrites
        // files.
        model.addTreeModelListener(this);
    }

    public HashMap getIdToNode() {
        return this.idToNode;
    }

    @Override
    public OTreeModel load() {
        if (this.model != null && !rootFilePath.trim().equals("")) {

            synchronized (this) {
                this.onLoad = true;
            }
            idToNode = new HashMap();

            // The root gets the root path as its storage data, so loadNode reads it like any other
            // group.
            FileStorageData fst = new FileStorageData();
            fst.filep = rootFilePath;
            ((OMutableTreeNode) this.model.getRoot()).setStorageData(fst);

            // breadth-first: loadNode appends group children to the list
            LinkedList list = new LinkedList();
            list.add(model.getRoot());
            OMutableTreeNode node = null;

            // list.size() is re-read on each pass, so groups appended by loadNode are handled in
            // turn. For example, a root with two group children gives three iterations.
            for (int index = 0; index < list.size(); index++) {
                node = (OMutableTreeNode) list.get(index);
                loadNode(node, list);
            }

            synchronized (this) {
                this.onLoad = false;
            }

            // Returns the same model instance, now filled with the loaded nodes.
            return model;
        }

        return null;
    }

    @Override
    public boolean save() {
        model.getRoot();

        return true;
    }

    @Override
    public void treeStructureChanged(TreeModelEvent evt) {
        if (this.onLoad) {
            return;
        }

        // The last path element is the parent whose children changed, and its group file is
        // rewritten.
        OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
        saveGroup(node);
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent evt) {
        if (this.onLoad) {
            return;
        }

        OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
        // The parent is written first so that it no longer lists the child; then the files of the
        // first removed child and its subtree are deleted.
        saveGroup(node);

        removeNode((OMutableTreeNode) evt.getChildren()[0]);

    }

    @Override
    public void treeNodesInserted(TreeModelEvent evt) {
        if (this.onLoad) {
            return;
        }

        OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
        saveGroup(node);
    }

    /**
     * Collects file paths breadth-first from node and its descendants, then deletes each file. A
     * node without storage data contributes no path, and its children are not visited.
     */
    public void removeNode(OMutableTreeNode node) {
        if (node == null) {
            return;
        }
        LinkedList paths = new LinkedList();
        LinkedList nodes = new LinkedList();
        nodes.add(node);
        OMutableTreeNode temp = null;
        FileStorageData data = null;
        Enumeration enumeration = null;
        for (int i = 0; i < nodes.size(); i++) {
            temp = (OMutableTreeNode) nodes.get(i);
            data = (FileStorageData) temp.getStorageData();
            if (data != null) {
                paths.add(data.filep);
                enumeration = temp.children();
                while (enumeration.hasMoreElements()) {
                    nodes.add(enumeration.nextElement());
                }
            }
        }

        File f = null;
        String p = null;
        for (int t = 0; t < paths.size(); t++) {
            p = (String) paths.get(t);
            // Leaves loaded from a file have a null path because saveGroup writes no .file key for
            // them, and this check skips them.
            if (p != null) {
                try {
                    f = new File(p);
                    f.delete();
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        }

    }

    @Override
    public void treeNodesChanged(TreeModelEvent evt) {
        if (this.onLoad) {
            return;
        }

        OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
        saveGroup(node);
        // The parent is rewritten because it holds each leaf child's attributes. A changed group
        // child is rewritten too, because its own name, link, id and images live in its own file.
        Object[] changed = evt.getChildren();
        if (changed != null) {
            for (int c = 0; c < changed.length; c++) {
                OMutableTreeNode child = (OMutableTreeNode) changed[c];
                if (child.getStorageData() != null && !"node".equalsIgnoreCase(child.getType())) {
                    saveGroup(child);
                }
            }
        }
    }

    private void loadNode(OMutableTreeNode node, LinkedList list) {
        // The expanded path is stored back on the node, so later saves write to the resolved
        // location.
        String path = ((FileStorageData) node.getStorageData()).filep;
        path = replaceEnvIfExsit(path);
        ((FileStorageData) node.getStorageData()).filep = path;

        try {
            Properties prop = new Properties();
            FileInputStream fis = new FileInputStream(path);
            prop.load(fis);
            fis.close();

            node.setName(prop.getProperty("node.name"));
            node.setLink(prop.getProperty("node.link"));
            node.setId(prop.getProperty("node.id"));
            node.setOpenImage(prop.getProperty("node.openImage"));
            node.setCloseImage(prop.getProperty("node.closeImage"));
            node.setSlideMenuId(prop.getProperty("node.smenu.id"));
            // Only groups reach loadNode, because leaves are built entirely inside
            // loadNodeChildren.
            node.setType("group");
            this.idToNode.put(node.getId(), node);
            loadNodeChildren(node, list, prop);

        } catch (IOException e) {
            // On a missing or unreadable file the trace is printed, the node keeps the attributes
            // it already had and gets no children, and the loop moves on.
            e.printStackTrace();
        }

    }

    // Replaces a leading ${name} placeholder with the matching system property
    private String replaceEnvIfExsit(String dirPath) {
        if (dirPath != null) {
            // Example: "${user.home}/menu/root.prop" has $ at 0, { at 1 and } at 11, so the
            // property read is "user.home" and its value replaces the placeholder. An unset
            // property becomes empty.
            int index = dirPath.indexOf("$");
            if (index > -1) {
                int i = dirPath.indexOf("{");
                // The first { must directly follow the first $, and only the first } is used, so
                // at most one placeholder is replaced.
                if (i - 1 == index) {
                    int t = dirPath.indexOf("}");
                    if (t > i) {
                        String env = dirPath.substring(i + 1, t);
                        String value = System.getProperty(env);
                        if (value == null) {
                            value = "";
                        }

                        String start = dirPath.substring(0, index);
                        String end = dirPath.substring(t + 1);
                        dirPath = start + value + end;
                    }
                }
            }
        }
        return dirPath;
    }

    private void loadNodeChildren(OMutableTreeNode node, LinkedList list, Properties prop) {
        // Children come from the keys node1.* through nodeN.*, where N is node.childnum, and that
        // key must hold an integer.
        int number = Integer.parseInt(prop.getProperty("node.childnum"));

        FileStorageData st = null;
        OMutableTreeNode nt = null;
        String type = "";
        // Keys count from 1 while insert positions count from 0, so node3 is inserted at index 2.
        for (int i = 1; i <= number; i++) {
            type = prop.getProperty("node" + i + ".type");
            if (type.equalsIgnoreCase("group")) {
                String pth = prop.getProperty("node" + i + ".file");
                st = new FileStorageData();
                st.filep = replaceEnvIfExsit(pth);

                nt = getNewNode();
                nt.setStorageData(st);
                // Only the path is set now. The group's name, id and children arrive when the
                // breadth-first loop reaches it in loadNode.
                list.add(nt);
                node.insert(nt, i - 1);
            }
            else if (type.equalsIgnoreCase("node")) {
                String pth = prop.getProperty("node" + i + ".file");
                st = new FileStorageData();
                st.filep = replaceEnvIfExsit(pth);

                nt = getNewNode();
                nt.setStorageData(st);
                // Leaf attributes live in the parent's file under the nodeI prefix, not in a file
                // of their own.
                nt.setLink(prop.getProperty("node" + i + ".link"));
                nt.setOpenImage(prop.getProperty("node" + i + ".openImage"));
                nt.setCloseImage(prop.getProperty("node" + i + ".closeImage"));
                nt.setName(prop.getProperty("node" + i + ".name"));
                nt.setId(prop.getProperty("node" + i + ".id"));
                nt.setSlideMenuId(prop.getProperty("node" + i + ".smenu.id"));
                nt.setType(type);
                this.idToNode.put(nt.getId(), nt);

                node.insert(nt, i - 1);
            }
        }
    }

    private OMutableTreeNode getNewNode() {
        try {

            // On any failure the trace is printed and null is returned.
            return (OMutableTreeNode) Class.forName(this.getNodeClass()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void saveGroup(OMutableTreeNode node) {
        try {

            synchronized (this) {
                // Holding the keeper's lock makes concurrent saves run one at a time.
                String path = ((FileStorageData) node.getStorageData()).filep;

                Properties prop = new Properties();
                prop.setProperty("version", TREE_VERSION);
                prop.setProperty("node.name", node.getName());
                prop.setProperty("node.link", node.getLink());
                prop.setProperty("node.id", node.getId());
                prop.setProperty("node.smenu.id", node.getSlideMenuId());
                // The count matches the nodeI keys written below, which loadNodeChildren reads
                // back.
                prop.setProperty("node.childnum", "" + node.getChildCount());
                prop.setProperty("node.openImage", node.getOpenImage());
                prop.setProperty("node.closeImage", node.getCloseImage());
                Enumeration enumeration = node.children();
                int i = 1;
                OMutableTreeNode _childnode = null;
                FileStorageData ds = null;
                while (enumeration.hasMoreElements()) {
                    _childnode = (OMutableTreeNode) enumeration.nextElement();
                    // Any child not typed node is stored as a group with its own file. A fresh
                    // node with its empty default type is one such child.
                    if (_childnode.getType().equalsIgnoreCase("node")) {
                        prop.setProperty("node" + i + ".type", "node");
                        prop.setProperty("node" + i + ".link", _childnode.getLink());
                        prop.setProperty("node" + i + ".name", _childnode.getName());
                        prop.setProperty("node" + i + ".id", _childnode.getId());
                        prop.setProperty("node" + i + ".openImage", _childnode.getOpenImage());
                        prop.setProperty("node" + i + ".closeImage", _childnode.getCloseImage());
                        prop.setProperty("node" + i + ".smenu.id", _childnode.getSlideMenuId());
                    } else {
                        prop.setProperty("node" + i + ".type", "group");
                        // A group with no storage yet, such as one just inserted, gets a new file
                        // beside the parent's file before its path is recorded.
                        if (_childnode.getStorageData() == null) {
                            ds = new FileStorageData();
                            _childnode.setStorageData(ds);
                            ds.filep = createNewGroupFile(_childnode, path);
                            prop.setProperty("node" + i + ".file", ds.filep);
                        } else {
                            prop.setProperty("node" + i + ".file", ((FileStorageData) _childnode.getStorageData()).filep);
                        }
                    }
                    i = i + 1;
                }
                // The old file is moved to .bak and the backup is deleted only after the new file
                // is stored, so a failed write leaves the previous contents in the .bak file.
                File temp = new File(path);
                File bak = new File(path + ".bak");
                temp.renameTo(bak);

                temp = new File(path);
                FileOutputStream fos = new FileOutputStream(temp);
                prop.store(fos, "");
                fos.close();
                bak.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the group's own attributes to a new, uniquely named file in the parent's directory
     * and returns its path.
     */
    private String createNewGroupFile(OMutableTreeNode _node, String path) {

        try {
            Properties p = new Properties();
            p.setProperty("version", TREE_VERSION);
            p.setProperty("node.name", _node.getName());
            p.setProperty("node.link", _node.getLink());
            p.setProperty("node.id", _node.getId());
            p.setProperty("node.openImage", _node.getOpenImage());
            p.setProperty("node.closeImage", _node.getCloseImage());
            p.setProperty("node.smenu.id", _node.getSlideMenuId());
            p.setProperty("node.childnum", String.valueOf(_node.getChildCount()));
            File temp = new File(path);
            // Cuts the file name off to get the directory prefix: "/data/menu/root.prop" becomes
            // "/data/menu/".
            path = path.substring(0, path.lastIndexOf(temp.getName()));
            temp = new File(path).getAbsoluteFile();
            // The fixed "min" start keeps the prefix at the three characters that createTempFile
            // requires, even for an empty name. The unique part it adds keeps same-named siblings
            // in separate files.
            File nf = File.createTempFile("min" + _node.getName(), ".prop", temp);
            ((FileStorageData) _node.getStorageData()).filep = nf.getAbsolutePath();
            FileOutputStream fos = new FileOutputStream(nf);
            p.store(fos, "");
            fos.close();
            return path + nf.getName();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the parent records an empty .file entry for this group.
            return "";
        }
    }

    /**
     * Holds a node's file path as its storage data: the group file for groups, and the optional
     * .file entry for leaves.
     */
    private class FileStorageData {

        public String filep = "";
    }
}
