/*
 * Persists a tree model as a set of Java properties files, one per group node, starting from the
 * root file named by the "tree.root.file" property. load walks the group files breadth-first,
 * fills each group from its own file, builds leaf children from entries stored inline in the
 * parent's file, and indexes each loaded node by id. Once the keeper is registered as the model's
 * listener, each insert, removal, change or structure event rewrites the affected group file, and
 * a removal also deletes the files of the removed subtree. The onLoad flag stops the listener
 * methods from writing while load is running.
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
	 * Model that is loaded and watched; it is set through setModel, and load returns null until it
	 * is.
	 */
	OTreeModel model;
	private static final String TREE_VERSION = "1.0";
	/**
	 * Fully qualified class that getNewNode instantiates for each child read from a file; it needs
	 * a public no-argument constructor and must implement OMutableTreeNode.
	 */
	private String nodeClass = "omega.ui.models.tree.ODefaultMutableTreeNode";
	private final String ROOT_KEY = "tree.root.file";
	private String rootFilePath = "";
	/**
	 * True only while load runs; each listener method checks it first and returns without saving.
	 */
	private boolean onLoad = false;

	/**
	 * Index from id to node that is rebuilt from scratch on each load, so it stays null until the
	 * first load; it holds both group and leaf nodes, and a duplicate id keeps the node read last.
	 */
	private HashMap idToNode = null;

	public OFilesTreeModelKeeper(Properties _prop) {
		if (_prop == null) {
			throw new IllegalArgumentException("Properties musn't be null");
		}
		rootFilePath = _prop.getProperty(ROOT_KEY);
	}

	public void setNodeClass(String ncls) {
		this.nodeClass = ncls;
	}

	public String getNodeClass() {
		return this.nodeClass;
	}

	public void setModel(OTreeModel _model) {
		this.model = _model;
		// Registering the keeper here is what makes later edits to the model write through to the
		// files.
		model.addTreeModelListener(this);
	}

	public HashMap getIdToNode() {
		return this.idToNode;
	}

	public OTreeModel load() {
		// Nothing is read without a model or with a blank root path; in that case the method
		// returns null.
		if (model == null || rootFilePath.trim().equals("")) {
			return null;
		}
		synchronized (this) {
			onLoad = true;
		}

		idToNode = new HashMap();

		FileStorageData fst = new FileStorageData();
		// The root's path comes from the constructor's property, and loadNode later replaces any
		// ${...} placeholder in it.
		fst.filep = rootFilePath;
		((OMutableTreeNode) model.getRoot()).setStorageData(fst);

		LinkedList list = new LinkedList();
		list.add(model.getRoot());
		OMutableTreeNode node = null;
		// The list grows while it is walked: loadNodeChildren appends each group child, so the
		// loop visits groups in breadth-first order and reads each group file once. Leaf children
		// are never appended.
		for (int index = 0; index < list.size(); index++) {
			node = (OMutableTreeNode) list.get(index);
			loadNode(node, list);
		}
		synchronized (this) {
			onLoad = false;
		}

		return model;
	}

	public boolean save() {
		model.getRoot();
		return true;
	}

	public void treeStructureChanged(TreeModelEvent evt) {
		if (onLoad) {
			return;
		}
		// The last element of the event path is the parent whose child list changed, and saving it
		// rewrites that one group file.
		OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
		saveGroup(node);
	}

	public void treeNodesRemoved(TreeModelEvent evt) {
		if (onLoad) {
			return;
		}
		OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
		saveGroup(node);
		// The parent file is rewritten first, then the files of the subtree under the first entry
		// of the removed children are deleted.
		removeNode((OMutableTreeNode) evt.getChildren()[0]);
	}

	public void treeNodesInserted(TreeModelEvent evt) {
		if (onLoad) {
			return;
		}
		OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
		saveGroup(node);
	}

	/**
	 * Collects file paths breadth-first from the node and its descendants, then deletes each file.
	 * A node whose storage data is null contributes no path and its children are not visited, and
	 * a null path is skipped. File.delete reports failure by returning false, and that result is
	 * ignored.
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

		// Delete all files
		File f = null;
		String p = null;
		for (int t = 0; t < paths.size(); t++) {
			p = (String) paths.get(t);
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

	public void treeNodesChanged(TreeModelEvent evt) {
		if (onLoad) {
			return;
		}
		OMutableTreeNode node = (OMutableTreeNode) evt.getPath()[evt.getPath().length - 1];
		saveGroup(node);
		Object[] changed = evt.getChildren();
		if (changed != null) {
			for (int c = 0; c < changed.length; c++) {
				OMutableTreeNode child = (OMutableTreeNode) changed[c];
				// Changed group children are also rewritten, because their names, links and images
				// live in their own files. Leaf ("node") children live only in the parent's file,
				// which was saved above.
				if (child.getStorageData() != null && !"node".equalsIgnoreCase(child.getType())) {
					saveGroup(child);
				}
			}
		}
	}

	/**
	 * Reads one group file. The node's attributes come from its node.* keys, the node is marked
	 * "group" and indexed by id, and its children are built from the numbered entries. An
	 * IOException is printed and leaves the node without children.
	 */
	private void loadNode(OMutableTreeNode node, LinkedList list) {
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
			node.setType("group");
			idToNode.put(node.getId(), node);
			loadNodeChildren(node, list, prop);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces one ${name} placeholder with the value of the system property of that name, or with
	 * an empty string if that property is unset. For example, with user.home set to /home/u,
	 * "${user.home}/t.prop" becomes "/home/u/t.prop". Only the first "$", "{" and "}" are
	 * examined, and the "{" must directly follow the "$"; otherwise the path is returned
	 * unchanged.
	 */
	private String replaceEnvIfExsit(String dirPath) {
		if (dirPath == null) {
			return dirPath;
		}
		int index = dirPath.indexOf("$");
		if (index < 0) {
			return dirPath;
		}
		int i = dirPath.indexOf("{");
		if (i - 1 != index) {
			return dirPath;
		}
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
		return dirPath;
	}

	/**
	 * Child entries are numbered from 1 to node.childnum and read from keys such as "node<i>.type"
	 * and "node<i>.file". A "group" entry gets only its file path and is queued in the list, to be
	 * filled from its own file later. A "node" entry is a leaf built entirely from the parent's
	 * keys. Entry i is inserted at index i - 1, and entries of any other type are skipped.
	 */
	private void loadNodeChildren(OMutableTreeNode node, LinkedList list, Properties prop) {
		int number = Integer.parseInt(prop.getProperty("node.childnum"));
		String pth = null;
		OMutableTreeNode nt = null;
		FileStorageData st = null;
		for (int i = 1; i <= number; i++) {
			String type = prop.getProperty("node" + i + ".type");
			if (type.equalsIgnoreCase("group")) {
				pth = prop.getProperty("node" + i + ".file");
				st = new FileStorageData();
				st.filep = replaceEnvIfExsit(pth);
				nt = getNewNode();
				nt.setStorageData(st);
				list.add(nt);
				node.insert(nt, i - 1);
			} else if (type.equalsIgnoreCase("node")) {
				pth = prop.getProperty("node" + i + ".file");
				st = new FileStorageData();
				st.filep = replaceEnvIfExsit(pth);
				nt = getNewNode();
				nt.setStorageData(st);
				nt.setLink(prop.getProperty("node" + i + ".link"));
				nt.setOpenImage(prop.getProperty("node" + i + ".openImage"));
				nt.setCloseImage(prop.getProperty("node" + i + ".closeImage"));
				nt.setName(prop.getProperty("node" + i + ".name"));
				nt.setId(prop.getProperty("node" + i + ".id"));
				nt.setSlideMenuId(prop.getProperty("node" + i + ".smenu.id"));
				nt.setType(type);
				idToNode.put(nt.getId(), nt);
				node.insert(nt, i - 1);
			}
		}
	}

	/**
	 * Prints the exception and returns null if the class cannot be loaded, instantiated or cast.
	 */
	private OMutableTreeNode getNewNode() {
		try {
			return (OMutableTreeNode) Class.forName(getNodeClass()).newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rewrites the node's group file from its current state: its own attributes, its child count,
	 * and one numbered entry per child in child order. Leaf children are written inline, and group
	 * children are written as a reference to their file. A group child with no file yet gets one
	 * from createNewGroupFile. The whole write is synchronized on the keeper.
	 */
	private void saveGroup(OMutableTreeNode node) {
		try {
			synchronized (this) {

				String path = ((FileStorageData) node.getStorageData()).filep;
				Properties prop = new Properties();
				prop.setProperty("version", TREE_VERSION);
				prop.setProperty("node.name", node.getName());
				prop.setProperty("node.link", node.getLink());
				prop.setProperty("node.id", node.getId());
				prop.setProperty("node.smenu.id", node.getSlideMenuId());
				prop.setProperty("node.childnum", String.valueOf(node.getChildCount()));
				prop.setProperty("node.openImage", node.getOpenImage());
				prop.setProperty("node.closeImage", node.getCloseImage());
				Enumeration enumeration = node.children();
				int i = 1;
				OMutableTreeNode _childnode = null;
				FileStorageData ds = null;
				while (enumeration.hasMoreElements()) {
					_childnode = (OMutableTreeNode) enumeration.nextElement();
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
						if (_childnode.getStorageData() == null) {
							ds = new FileStorageData();
							_childnode.setStorageData(ds);
							// createNewGroupFile also stores the absolute path in the child's
							// storage data. This assignment then replaces it with the returned
							// directory-prefixed name, and that value is what the parent file
							// records.
							ds.filep = createNewGroupFile(_childnode, path);
							prop.setProperty("node" + i + ".file", ds.filep);
						} else {
							prop.setProperty("node" + i + ".file", ((FileStorageData) _childnode.getStorageData()).filep);
						}
					}

					i++;
				}
				// Store
				File temp = new File(path);
				File bak = new File(path + ".bak");
				temp.renameTo(bak);
				temp = new File(path);
				FileOutputStream fos = new FileOutputStream(temp);
				prop.store(fos, "");
				fos.close();
				bak.delete();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new group file in the same directory as the parent file at path, named "min" plus
	 * the node's name, generated characters and ".prop". It writes the node's attributes and child
	 * count but no child entries. For example, with path "data/root.prop" the file is created in
	 * the absolute form of "data/", and "data/min<name>…prop" is returned. On IOException it
	 * prints the error and returns an empty string.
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
			// Cutting the file name off the end leaves the directory prefix with its trailing
			// separator.
			path = path.substring(0, path.lastIndexOf(temp.getName()));
			temp = new File(path).getAbsoluteFile();
			// The "min" prefix keeps the prefix at least three characters long, which
			// File.createTempFile requires, even when the node's name is empty.
			File nf = File.createTempFile("min" + _node.getName(), ".prop", temp);
			((FileStorageData) _node.getStorageData()).filep = nf.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(nf);
			p.store(fos, "");
			fos.close();
	
			return path + nf.getName();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Storage record for each node: the path of the node's group file. For leaves it holds the
	 * value of "node<i>.file".
	 */
	private class FileStorageData {

		public String filep = "";
	}
}
