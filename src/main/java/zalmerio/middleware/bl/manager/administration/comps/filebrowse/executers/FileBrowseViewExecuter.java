/*
 * Builds a file-browse tree for a view. When this.model already holds a FileBrowseModel, its
 * handler, params and id-to-path map are reused; otherwise a new one is created. buildModel
 * prepares the handler, then buildFileBrowseModel picks a case: render from a selected node's
 * recorded path, or from the base directory or root directories. buildFileBrowsePath normalizes
 * the path through verifyPath, optionally chains ancestor nodes up to the root, then adds children
 * capped at maxFilesToShow. Resolved paths add ids to selectedIds, and createTreeNode records
 * every rendered node's id and path, so a later selection of that node can be resolved.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.tree.SlidingTreeViewRepresentation;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.enums.FilesSortingType;

public class FileBrowseViewExecuter extends ViewBEExecuter {

    /**
     * Read from configuration each time an instance is built, with a default of 1000.
     */
    protected int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("middleware.files.browse.maxFilesToShow",1000);
    /**
     * The property value is upper-cased before Enum.valueOf, so a name that matches no
     * FilesSortingType constant throws IllegalArgumentException while the instance is being built.
     */
    protected FilesSortingType MAX_FILES_TO_SHOW_SORTING_TYPE = FilesSortingType.valueOf(Configuration.getInstance().getPropertiesManager().getProperty("middleware.files.browse.maxFilesToShowSortingType",FilesSortingType.TIME.toString()).toUpperCase());

    protected FileBrowseHandler handler = null;
    protected Set<String> selectedIds;
    protected FileBrowseParams fileBrowseParams = null;
    protected String selectedId;

    protected FileFilter fileFilter = null;

    protected boolean lazy = true;
    protected boolean buildPathToRoot = false;
    /**
     * Only setBuildPathToRoot sets this flag, so an explicit setting stops init from deriving
     * buildPathToRoot from the view builder.
     */
    protected boolean buildToPathInit = false;

    protected boolean isDirectoryOnly = false;

    /**
     * A value of zero or less turns off the cap in buildNodeChilds, which checks for a positive
     * value first.
     */
    protected int maxFilesToShow = MAX_FILES_TO_SHOW;

    /**
     * Set when a selected node's path is resolved, and getBaseDir then returns it ahead of the
     * configured base directory.
     */
    protected String tmpBaseDir = null;

    protected boolean isEditable = false;

    @Override
    public AuditMessage getAuditMessage() {
        this.getUserContext();
        return new AuditMessage("File browse", AuditActionType.VIEW, AuditActionContext.ADD_DATA);
    }


    /**
     * super.init runs first, so cacheKey and getViewBuilder reflect the request before the
     * defaults below are applied.
     */
    public void init(BERequest request) throws Exception {
        super.init(request);
        if (isLazy() && cacheKey == null) {
            cacheKey = "FileBrowse";
        }
        // Without an explicit setBuildPathToRoot call, ancestors are built only for a
        // SlidingTreeViewRepresentation builder.
        if (!buildToPathInit && getViewBuilder() != null) {
            buildPathToRoot = (getViewBuilder() instanceof SlidingTreeViewRepresentation);
        }

        // The current filter, possibly null, is wrapped with one built for this user, and only
        // when the view is editable and the property is enabled. The handler created later in
        // buildModel receives the result.
        if (isEditable() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.getFile.enabled", false)) {
            //check file filter security
            fileFilter = ResourcesSecurityManager.createFileContentFileFilter(fileFilter, getUserContext());
        }

    }

    /**
     * The account id comes from fileBrowseParams, and a null or empty value leaves the handler's
     * account untouched.
     */
    protected void updateSysFilesRendererHelper(FileBrowseHandler handler) throws Exception {
        if (this.getAccountId() != null && this.getAccountId().length() > 0) {
            handler.setAccountId(this.getAccountId());
        }
    }

    @Override
    protected Object buildModel() throws Exception {
        FileBrowseModel fbModel = (FileBrowseModel) this.model;
        if (fbModel == null) {
            fbModel = createFileBrowseModel();
            this.setModel(fbModel);
        } else {
            // Clearing the previous tree makes buildFileBrowseModel take its fresh-build branch
            // when no node is selected.
            fbModel.setModel(null);
        }
        handler = fbModel.getHandler();
        if (handler == null) {
            handler = new FileBrowseHandler(this.getUserContext(), fileFilter);
            handler.setDirectoryonly(isDirectoryOnly());
            this.updateSysFilesRendererHelper(handler);
            fbModel.setHandler(handler);
        }
        if (handler == null) {
            throw new IllegalArgumentException("No system browse was created");
        }
        return buildFileBrowseModel(fbModel);
    }

    protected FileBrowseModel createFileBrowseModel() {
        FileBrowseModel model = new FileBrowseModel();
        model.setParams(this.getFileBrowseParams());
        return model;
    }

    /**
     * This has three outcomes. A selected id that is found in visitedDir gives a tree rooted at
     * its path, and an unknown selected id gives null. With no selection and an empty model, the
     * tree is built from the base directory, or from the root directories when no base directory
     * is set.
     */
    protected Object buildFileBrowseModel(FileBrowseModel fbModel) throws Exception {
        if (getSelectedId() != null && getSelectedId().length() > 0) {
            //has a tree event
            if (fbModel.getParams() != null) {
                //update fileBrowseParams
                this.setFileBrowseParams(fbModel.getParams());
            }
            // visitedDir is filled only by createTreeNode, so only ids of nodes rendered by an
            // earlier build resolve here.
            String path = fbModel.getVisitedDir().get(this.getSelectedId());
            if (path != null) {
                tmpBaseDir = path;
                //new browse files and render tree from base directory
                TreeDataModel treeModel = this.createTreeDataModel();
                this.buildFileBrowsePath(fbModel, treeModel, path, this.isBuildPathToRoot());
                return treeModel;
            }
        } else if (fbModel.getModel() == null) {
            TreeDataModel treeModel = this.createTreeDataModel();
            if (this.getBaseDir() != null && this.getBaseDir().length() > 0) {
                String baseDir = this.getBaseDir();
                this.buildFileBrowsePath(fbModel, treeModel, baseDir, this.isBuildPathToRoot());
            } else {
                this.initFileBrowseRoots(fbModel, treeModel);
            }
            return treeModel;
        }
        return null;
    }

    protected TreeDataModel createTreeDataModel() {
        return new TreeDataModel();
    }

    /**
     * A null info gives a null node. Every other node is registered in visitedDir under its id so
     * later selections can resolve it. Non-leaf nodes get a null child list instead of children.
     */
    protected TreeNodeDataModel createTreeNode(FileBrowseModel fbModel, FileInfo info) {
        if (info != null) {
            info = this.updateFileInfo(info);
            TreeNodeDataModel node = new TreeNodeDataModel();
            node.setData(info);
            if (!info.isALeafNode()) {
                node.setNodes(null);
            }
            if (fbModel != null && fbModel.getVisitedDir() != null) {
                fbModel.getVisitedDir().put(info.getId(), info.getPath());
            }
            return node;
        }
        return null;
    }

    protected FileInfo updateFileInfo(FileInfo info) {
        return info;
    }

    protected void initFileBrowseRoots(FileBrowseModel fbModel, TreeDataModel treeModel) throws Exception {
        this.initRootDirs(fbModel);
        if (fbModel.rootDirs != null) {
            // Children are listed only when there is a single root, or when ancestors are not
            // being built. For example, two roots under a sliding tree view show only the root
            // nodes.
            boolean addChilds = (fbModel.rootDirs.size() == 1 || !this.isBuildPathToRoot());
            for (String rootFile : fbModel.rootDirs) {
                TreeNodeDataModel node = this.createTreeNode(fbModel, handler.createDirectoryInfo(rootFile));
                if (node != null) {
                    treeModel.addNode(node);
                    HashMap fileTypes = new HashMap();
                    List<FileInfo> filesInfoList = handler.getFileList(rootFile, fileTypes);
                    if (filesInfoList != null && addChilds) {
                        //add dirs' childs
                        filesInfoList = updateFilesInfoList(fbModel, filesInfoList);
                        for (FileInfo info : filesInfoList) {
                            //add files, directories rendered lazy
                            TreeNodeDataModel child = this.createTreeNode(fbModel, info);
                            if (child != null) {
                                node.addNode(child);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A '{' anywhere after the first character marks the path as a group, and its id gets the
     * 'multi_' prefix, which is added only if the id does not already carry it.
     */
    protected void addPathToSelectedIds(String path) {
        FileInfo info = handler.convertFileBasic(new File(path));
        if (info != null) {
            String id = info.getId();
            int index = path.indexOf("{");
            if (index > 0 && !id.startsWith("multi_")) {
                id = "multi_" + id;
            }
            this.addSelectedId(id);
        }
    }

    protected void addSelectedId(String id) {
        if (selectedIds == null) {
            selectedIds = new HashSet<String>();
        }
        selectedIds.add(id);
    }

    /**
     * verifyPath may replace the path with its parent directory. The node is built for that
     * resulting path and is either hung under its ancestor chain or added at top level, and then
     * it receives its children.
     */
    protected void buildFileBrowsePath(FileBrowseModel fbModel, TreeDataModel treeModel, String path, boolean buildPathToRoot) throws Exception {
        path = this.verifyPath(fbModel, path);
        TreeNodeDataModel node = this.createTreeNode(fbModel, createDiretoryInfo(fbModel, path));
        if (buildPathToRoot && node != null) {
            this.buildNodesToRoot(fbModel, treeModel, node, path);
        } else if (node != null) {
            treeModel.addNode(node);
        }
        if (node != null) {
            buildNodeChilds(fbModel, treeModel, node, path);
        }
    }

    /**
     * With a cap of 1000 and 1500 entries, the list is sorted when the sorting type is TIME, the
     * first 1000 are kept, and setNodesCount(1500) records the real total. With any other sorting
     * type, the list is cut in the order the handler returned.
     */
    protected void buildNodeChilds(FileBrowseModel fbModel, TreeDataModel treeModel, TreeNodeDataModel node, String path) throws Exception {
        //add dirs' childs
        HashMap fileTypes = new HashMap();
        List<FileInfo> filesInfoList = getFilesList(fbModel, path, fileTypes);
        if (filesInfoList != null) {
            int size = filesInfoList.size();
            boolean limitMaxFiles = false;
            if (this.getMaxFilesToShow() > 0 && size > this.getMaxFilesToShow()) {
                // The comparator's defaults put directories first, and setSortByTime then orders
                // entries newest first within each group.
                FilesInfoComparator comp = new FilesInfoComparator();
                if (MAX_FILES_TO_SHOW_SORTING_TYPE == FilesSortingType.TIME) {
                    //sort by time
                    comp.setSortByTime(true);
                    Collections.sort(filesInfoList, comp);
                }
                filesInfoList = filesInfoList.subList(0, this.getMaxFilesToShow());
                limitMaxFiles = true;
            }
            for (FileInfo info : filesInfoList) {
                //add files, directories rendered lazy
                TreeNodeDataModel child = this.createTreeNode(fbModel, info);
                if (child != null) {
                    node.addNode(child);
                }
            }
            if (limitMaxFiles) {
                node.setNodesCount(size);
            }
        }
    }

    /**
     * The array is treated as ordered from the outermost directory down. Its first entry becomes a
     * top-level node, each later entry hangs under the previous one, and the target node goes
     * under the last. An empty array puts the target at top level.
     */
    protected void buildNodesToRoot(FileBrowseModel fbModel, TreeDataModel treeModel, TreeNodeDataModel node, String path) throws Exception {
        FileInfo[] filesToRoot = this.createDiretoriesToRoot(fbModel, path);
        if (filesToRoot != null) {
            TreeNodeDataModel parentNode = null;
            for (FileInfo info : filesToRoot) {
                TreeNodeDataModel n = this.createTreeNode(fbModel, info);
                if (parentNode == null) {
                    treeModel.addNode(n);
                } else {
                    parentNode.addNode(n);
                    // Ancestors get a nodes count of -1, whereas buildNodeChilds stores the real
                    // total.
                    parentNode.setNodesCount(-1);
                }
                parentNode = n;
            }
            if (parentNode != null) {
                parentNode.addNode(node);
                parentNode.setNodesCount(-1);
            } else {
                treeModel.addNode(node);
            }

        }
    }

    /**
     * A path already present in visitedPathToInfo is selected and returned unchanged. Otherwise
     * the method looks for the last '{'. If that brace sits before the last '/' or '\\' separator,
     * it lies inside a directory name, and the whole path is used as the prefix instead.
     */
    protected String verifyPath(FileBrowseModel fbModel, String path) throws Exception {
        FileInfo info = fbModel.getVisitedPathToInfo().get(path);
        if (info != null) {
            this.addPathToSelectedIds(path);
            return path;
        }
        String result = path;
        try {
            String tmpPath;
            int index = path.lastIndexOf("{");
            boolean found = false;
            if (index > 0) {
                //check if is a single
                int dirIndex = path.lastIndexOf("/");
                int dirIndex1 = path.lastIndexOf("\\");
                if (dirIndex == -1 || dirIndex1 > dirIndex) {
                    dirIndex = dirIndex1;
                }
                if (dirIndex == -1) {
                    dirIndex = 0;
                }
                if (index < dirIndex) {
                    //is a single...
                    index = path.length();
                }
            }
            // For a path such as '/logs/app{x}.log', the prefix '/logs/app' plus 'test' is
            // resolved by the handler and its parent becomes the new path. The loop repeats while
            // that parent still contains '{'. Only the first pass selects the original path and
            // keeps the first parent as the result.
            while (index >= 0) {
                tmpPath = path.substring(0, index) + "test";
                File f = handler.getFileFromPath(tmpPath);
                path = f.getParent();
                path = handler.updatePath(path);
                index = path.lastIndexOf("{");
                if (!found) {
                    this.addPathToSelectedIds(result);
                    result = path;
                    found = true;
                }
            }
            // The handler's check runs here, and a MiddlewareNotDirectoryException from it or from
            // the calls above goes to the catch block.
            if (!handler.verifyPath(path, true)) {
            }
            // A path with no '{' skips the loop, so the directory itself is added to the selected
            // ids here.
            if (index == -1 && !found) {
                this.addPathToSelectedIds(path);
            }
            path = result;
        } catch (MiddlewareNotDirectoryException e) {
            //multi file group or a file
            if (!this.isDirectoryOnly()) {
                // Unless the view is directory-only, the file or group path is selected and its
                // parent directory is returned. Any failure in this block leaves the path as it
                // was.
                try {
                    File f = handler.getFileFromPath(path);
                    if (f != null) {
                        this.addPathToSelectedIds(path);
                        path = f.getParent();
                        path = handler.updatePath(path);
                    }
                } catch (Exception e1) {
                }
            }
        }
        return path;
    }

    /**
     * Info cached in visitedPathToInfo is preferred over asking the handler.
     */
    protected FileInfo createDiretoryInfo(FileBrowseModel fbModel, String path) throws Exception {
        FileInfo info = fbModel.getVisitedPathToInfo().get(path);
        if (info != null) {
            return info;
        }
        return handler.createDirectoryInfo(path);
    }

    protected FileInfo[] createDiretoriesToRoot(FileBrowseModel fbModel, String path) throws Exception {
        return handler.createDirectoriesToRoot(path);
    }

    /**
     * Both branches end in createFilesList, and the FileInfo overload lets subclasses change how a
     * cached entry is listed.
     */
    protected List<FileInfo> getFilesList(FileBrowseModel fbModel, String path, HashMap fileTypes) throws Exception {
        FileInfo info = fbModel.getVisitedPathToInfo().get(path);
        if (info != null) {
            return getFilesList(fbModel, info, fileTypes);
        }
        return createFilesList(fbModel, path, fileTypes);
    }

    protected List<FileInfo> createFilesList(FileBrowseModel fbModel, String path, HashMap fileTypes) throws Exception {
        List<FileInfo> result = handler.getFileList(path, fileTypes);
        if (result != null) {
            result = updateFilesInfoList(fbModel, result);
        }
        return result;
    }

    protected List<FileInfo> getFilesList(FileBrowseModel fbModel, FileInfo info, HashMap fileTypes) throws Exception {
        return createFilesList(fbModel, info.getPath(), fileTypes);
    }

    protected List<FileInfo> updateFilesInfoList(FileBrowseModel fbModel, List<FileInfo> filesInfoList) {
        return filesInfoList;
    }

    /**
     * Which roots are returned depends on the selected id passed to the handler, and the result is
     * kept on the model for initFileBrowseRoots.
     */
    private void initRootDirs(FileBrowseModel fbModel) throws Exception {
        fbModel.rootDirs = handler.getRootDirs(this.getSelectedId());
    }

    /**
     * Any selected id accepts the loaded model. Without one, the model is accepted only when it
     * has the same params instance, both params are null, or the params are equal. Anything that
     * is not a FileBrowseModel is rejected.
     */
    protected boolean isValidLoadedModel(Object model) {
        if (getSelectedId() != null && getSelectedId().length() > 0) {
            return true;
        }
        if (model instanceof FileBrowseModel) {
            FileBrowseModel fbModel = (FileBrowseModel) model;
            //check if has the same fileBrowseParams
            FileBrowseParams loadParams = fbModel.getParams();
            if (this.fileBrowseParams == loadParams) {
                return true;
            }
            if (this.fileBrowseParams != null && loadParams != null) {
                return this.fileBrowseParams.equals(loadParams);
            }
        }
        return false;
    }


    public String getAccountId() {
        return this.fileBrowseParams != null ? this.fileBrowseParams.getAccountId() : null;
    }

    /**
     * Environment variables are substituted first, and then any text from a '?' past the first
     * character is dropped, so '/data/in?x=1' becomes '/data/in'.
     */
    public String getBaseDir() {
        if (tmpBaseDir != null) {
            return tmpBaseDir;
        }
        String result = this.fileBrowseParams != null ? this.fileBrowseParams.getBaseDir() : null;
        if (result != null) {
            result = ZalmerioUtil.replaceWithEnvVariables(result);
        }
        if (result != null && result.length() > 0) {
            int index = result.indexOf("?");
            if (index > 0) {
                result = result.substring(0, index);
            }
        }
        return result;
    }

    public FileBrowseParams getFileBrowseParams() {
        return fileBrowseParams;
    }

    public void setFileBrowseParams(FileBrowseParams fileBrowseParams) {
        this.fileBrowseParams = fileBrowseParams;
    }

    public Set<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(Set<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }


    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public boolean isBuildPathToRoot() {
        return buildPathToRoot;
    }

    public void setBuildPathToRoot(boolean buildPathToRoot) {
        this.buildPathToRoot = buildPathToRoot;
        this.buildToPathInit = true;
    }

    public boolean isDirectoryOnly() {
        return isDirectoryOnly;
    }

    public void setDirectoryOnly(boolean directoryOnly) {
        isDirectoryOnly = directoryOnly;
    }

    public int getMaxFilesToShow() {
        return maxFilesToShow;
    }

    public void setMaxFilesToShow(int maxFilesToShow) {
        this.maxFilesToShow = maxFilesToShow;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }
}
