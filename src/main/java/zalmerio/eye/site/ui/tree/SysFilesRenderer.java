/*
 * Builds the XML that a client tree widget loads to browse folders, either on the local file
 * system or on a remote source reached through the helper over SSH, HDFS or an external media.
 * getTreeXML is the entry point. From selectedId, currDir, isSubmitAction and treeNodeExists it
 * picks the path to start from. renderFiles then walks down recursively, turning each file into an
 * element and listing only directories recorded in visitedDir or the node being requested, so
 * other directories are sent closed with child="1" to be loaded later. A fileTypes map created per
 * request caches remote type lookups by path, and the instance keeps visitedDir, rootDirs and
 * treeNodeExists between calls, so callers set source, filter, user context and selection through
 * the setters before calling getTreeXML.
 */
package zalmerio.eye.site.ui.tree;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.ExternalFile;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class SysFilesRenderer {
	
	/**
	 * Tag and attribute names of the tree XML; im0, im1 and im2 receive the closed, open and
	 * closed image names in renderFiles.
	 */
	public  static final String XTREE_TAG = "tree";
	public  static final String XTREE_ITEM_TAG = "item";
	public  static final String ID_ATT = "id";
	public  static final String TEXT_ATT = "text";
	public  static final String IMAGE0_ATT = "im0";
	public  static final String IMAGE1_ATT = "im1";
	public  static final String IMAGE2_ATT = "im2";
	public  static final String STYLE_ATT = "style";
	public  static final String OPEN_ATT = "open";
	public  static final String CALL_ATT = "call";
	public  static final String CHILD_ATT = "child";
	public  static final String NAME_ATT = "name";
	public  static final String CHECKED_ATT = "checked";
	public  static final String NO_CHECKBOX_ATT = "nocheckbox";
	public  static final String DISABLED_ATT = "disabled";
	public  static final String IMAGE_WIDTH_ATT = "imwidth";
	public  static final String IMAGE_HEIGHT_ATT = "imheight";
	public  static final String SELECTED_ATT = "select";
	public  static final String IS_FOLDER_ATT = "isFolder";
	
	/**
	 * Keys are paths whose directories are listed with their children; a directory not found here
	 * is sent closed. Filled through updateVisitedDirAndFiles, the setter and initRootDirs.
	 */
	HashMap visitedDir = new HashMap();
	HashMap selectedDir = new HashMap();
	HashMap selectedFiles = new HashMap();
	/**
	 * Paths shown at the top level; filled by initRootDirs on a first request and read by
	 * createRootDirsTree.
	 */
	List rootDirs = new ArrayList();

	/**
	 * Set by getTreeXML when roots are initialised; while true the tree is built from rootDirs
	 * instead of from selectedId.
	 */
	protected boolean isDefaultPath = false;
	/**
	 * True when a request asks for one node's children: renderFiles then emits a tree element for
	 * that node instead of an item. renderFiles sets it back to false before rendering children,
	 * so it stays false after such a call.
	 */
	protected boolean treeNodeExists ;
	protected String currDir = null;
	protected String treeRootId = "0";
	/**
	 * Copied from the helper by verifyPath; when false getTreeXML answers with an error item only.
	 */
	protected boolean legalPath = true;
	
	protected String selectedId = null;
	protected boolean isSubmitAction = false;
	protected UserContext userContext;
	/**
	 * Last type looked up for a remote path: 0 is a directory, -1 drops the node, and getTreeXML
	 * treats 1 as a file. Overwritten on every lookup, so it only holds the most recent one.
	 */
	protected int fileType = -1;
	protected String message = "";
	protected FileFilter fileFilter = null;
	/**
	 * Filter actually used for local listings, built by getTreeXML from fileFilter and
	 * userContext; a null value lists everything and lets empty folders get the " (empty)" suffix.
	 */
	protected FileFilter internalFileFilter = null;
	protected String fileFilterStr="";
	protected FilenameFilter fileNameFilter = null;
	
	protected DirsFirstComparator comp = new DirsFirstComparator();
	protected DirsRootsFirstComparator rootsComp = new DirsRootsFirstComparator();
	
	protected static Logger log = Logger.getLogger(SysFilesRenderer.class);
	protected SysFilesRendererHelper helper = new SysFilesRendererHelper();

	public SysFilesRenderer(){
		super();
	}
	
	public void setAccountId(String accountId){
		helper.setAccountId(accountId);
	}
	
	/**
	 * Delegates the check to the helper and copies its message and legalPath here, so a later
	 * getTreeXML can answer with that message.
	 */
	public String verifyPath(String path, boolean openBrowser){
		String result = helper.verifyPath(path, openBrowser);
		message = helper.message;
		legalPath = helper.legalPath;
		return result;
		
	}
	
	/**
	 * Returns the whole answer as an XML string; an illegal path, an exception or a null element
	 * each become one red error item inside a tree with id 0 instead of being thrown.
	 */
	public String getTreeXML(){
		
		// Built once per instance: a filter set after the first call is not used while this field
		// is non-null.
		if(internalFileFilter ==null){
			internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(fileFilter, userContext);
		}
		String debugMsg = "Opening browser for path ";
		debugMsg += (currDir == null ? selectedId : currDir);
			
		
		if(log.isDebugEnabled()){
			if(helper.isUseSsh() && helper.getSshAccount() !=null){
				debugMsg +=" using " + helper.getSshAccount().getAccountName() + " account.";
			}
			log.debug(debugMsg);
		}
		
		if(legalPath == false){
			message = (message ==null || message.length()==0) ? "Failed to get files list. Please check your path." : message;
			return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"" + 
						message + "\"/></tree>";
		}

		// A first request with nothing visited and no node to expand starts from the list of
		// roots.
		if (visitedDir.isEmpty() && treeNodeExists == false) {
			initRootDirs();
			isDefaultPath = true;
			treeNodeExists = false;
		}
		
		Document doc = null;
		Element elem = null;
		Element e = null;
		
		
		HashMap fileTypes = new HashMap();
		
		try {
			
			
			doc = XMLUtil.buildXml();
			
			// A full tree is built: either all roots, or the branch from a root down to
			// selectedId.
			if (!treeNodeExists) {
				
				elem = doc.createElement(XTREE_TAG);
				elem.setAttribute(ID_ATT, treeRootId);
				
				if(isDefaultPath == true){
					createRootDirsTree(doc, elem);
				}
				else if(selectedId != null){
					
					File selected = new File(selectedId);
					String filePath = null;
					String rootPath = "";
					if(isSubmitAction)
					{
						
						if(helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal()){
												
							// On remote sources the type of the selection is looked up first.
							// When it is 1, the parent of the selection is opened.
							String selectedUnixPath = helper.getUnixStylePath(selected);
							fileType = (helper.isUseSsh() ? helper.getSshFileType(selectedUnixPath, fileTypes) :
								helper.isUseHdfs() ? helper.getHdfsFileType(selectedUnixPath, fileTypes) :
								helper.getExternalFileType(selectedUnixPath, fileTypes));
							filePath = (fileType == 1 ? selected.getParentFile().getPath() :selected.getPath());
						}
						else
						{
							// Locally the file system answers directly: the parent is opened for a
							// file and the path itself for a directory.
							filePath = (selected.isFile() ? selected.getParentFile().getAbsolutePath():selected.getAbsolutePath());
						}
					}
					else
					{
						// Without submit the tree is drawn from the root of the selected path and
						// visitedDir decides how far it opens; remote paths keep their form
						// instead of being resolved against the working directory.
						rootPath = (helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal() ? selected.getPath() : selected.getAbsolutePath());					
						filePath = getRoot(rootPath);
					}
					
					e = renderFiles(filePath, doc, fileTypes);

					if (e != null) {
						elem.appendChild(e);
					}
				}
			}
			else{
				// Node expansion: the answer is a tree element for currDir holding only that
				// directory's children.
				elem = renderFiles(currDir, doc, fileTypes);
				
			}
			
			return (elem !=null ? XMLUtil.getXml(elem, true) : 
					"<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"Failed to get files list. \"/></tree>");
		} 
		catch(Exception exce) {

			log.error("Failed to get tree xml" , exce);
			message = (message ==null || message.length()==0) ? "Failed to get files list. Please check your path." : message;
			return "<tree id=\"0\"><item id=\"error\" aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\" text=\"" + 
			message+ "\"/></tree>";

		}
		
	}
	
	/**
	 * Remote paths become plain File objects used for their path and name, while local ones are
	 * wrapped by the file system factory so listing goes through it.
	 */
	public Element renderFiles(String filePath, Document doc, HashMap fileTypes){
		
		File f = (helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal() ? new File(filePath):
			ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(filePath)));
		
		return renderFiles(f, filePath, doc, fileTypes);		
	}
	
	/**
	 * Overload used while recursing over remote listings; for external sources the listing entry
	 * is handed to helper.createFile together with the path.
	 */
	public Element renderFiles(XFileInfo xfileInfo, String filePath, Document doc, HashMap fileTypes){
		File f = null;
		
		if(helper.isUseSsh() || helper.isUseHdfs())
			f = new File(filePath);
		else if(helper.isUseExternal())
		  f = helper.createFile(filePath,  xfileInfo);
		else
		  f = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(filePath));
		
		return renderFiles(f, filePath, doc, fileTypes);		
	}
	
	/**
	 * Renders one path and, when it is an open directory, its children recursively, returning null
	 * for nodes to leave out. It emits an item element normally and a tree element when
	 * treeNodeExists is set. Exceptions are logged and whatever element was built so far is
	 * returned.
	 */
	public Element renderFiles(File f, String filePath, Document doc, HashMap fileTypes){
		
		Element elem = null;
		String fullPath="";
		try {
			boolean isDirectory = false;
			
			if(helper.isUseSsh() ){
				
				String unixStylePath = helper.getUnixStylePath(f);
				boolean foundFileType = false;
							
				// The cache is keyed by the Unix-style path and lives for one request, so each
				// path is typed here at most once per tree; a null map turns caching off.
				if(fileTypes != null){
					Integer fileTypeInteger = (Integer) fileTypes.get(unixStylePath);
					if(fileTypeInteger != null){
						fileType = fileTypeInteger.intValue();
						foundFileType = true;
					}
				}
				
				if(foundFileType == false){
					fileType = helper.getSshFileType(unixStylePath,  fileTypes);
					if(fileTypes != null){
						fileTypes.put(unixStylePath, new Integer(fileType));
					}		
				}
				
				// Type -1 drops the node from the tree.
				if(fileType==-1){
					return null;
				}
				isDirectory = (fileType ==0 ); 
				
			}
			else if(helper.isUseHdfs()){
				
				String unixStylePath = helper.getUnixStylePath(f);
				boolean foundFileType = false;
							
				if(fileTypes != null){
					Integer fileTypeInteger = (Integer) fileTypes.get(unixStylePath);
					if(fileTypeInteger != null){
						fileType = fileTypeInteger.intValue();
						foundFileType = true;
					}
				}
				
				if(foundFileType == false){
					fileType = helper.getHdfsFileType(unixStylePath,  fileTypes);
					if(fileTypes != null){
						fileTypes.put(unixStylePath, new Integer(fileType));
					}		
				}
				
				if(fileType==-1){
					return null;
				}
				isDirectory = (fileType ==0 ); 
				
			}
			else if(helper.isUseExternal()){
				
				// An ExternalFile answers isDirectory itself; any other File is typed through the
				// helper lookup and the cache as for SSH.
				if(f instanceof ExternalFile ){
					isDirectory = f.isDirectory();
				}
				else {
				
					String unixStylePath = helper.getUnixStylePath(f);
				
					boolean foundFileType = false;
							
					if(fileTypes != null){
						Integer fileTypeInteger = (Integer) fileTypes.get(unixStylePath);
						if(fileTypeInteger != null){
							fileType = fileTypeInteger.intValue();
							foundFileType = true;
						}
					}
				
					if(foundFileType == false){
						fileType = helper.getExternalFileType(unixStylePath,  fileTypes);
						if(fileTypes != null){
							fileTypes.put(unixStylePath, new Integer(fileType));
						}		
					}
				
					if(fileType==-1){
						return null;
					}
					isDirectory = (fileType ==0 ); 
				}
				
			
			}else{
			
				if (f==null)
					return null;
							
				// A missing local path still yields a folder node labelled with the path, so the
				// client gets a tree element rather than an error.
				if(!f.exists()){
				
					elem = doc.createElement(XTREE_TAG);
					elem.setAttribute(ID_ATT, filePath);
					
					String txtAtt = filePath + internalFileFilter == null ? " (empty)" : "";
					elem.setAttribute(TEXT_ATT, filePath + txtAtt);
					elem.setAttribute(OPEN_ATT, "true");
					elem.setAttribute(CHILD_ATT, "1");
					elem.setAttribute(IS_FOLDER_ATT, "1");
							
					return elem;
				}
				isDirectory = f.isDirectory();
			
			}
			String closeImg = (isDirectory ? "folderClosed.gif":"leaf.gif");
			String openImg = (isDirectory ? "folderOpen.gif":"leaf.gif");
		
			
			// Remote ids keep the path as given while local ones become absolute.
			fullPath = (helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal() ? f.getPath() : f.getAbsolutePath());
			// External paths lose a trailing slash, e.g. "/data/in/" becomes "/data/in".
			if (helper.isUseExternal()) {
				if (fullPath != null && fullPath.endsWith("/")) {
					fullPath = fullPath.substring(0, fullPath.length()-1);
				}
			}
			// Backslashes become slashes, e.g. "C:\temp\a.txt" becomes "C:/temp/a.txt", the form
			// that selectedId is compared in.
			fullPath = (fullPath == null ? "" : fullPath.replaceAll("\\\\", "/")); 
			String name = f.getName();
			
			if (!treeNodeExists) {
				elem = doc.createElement(XTREE_ITEM_TAG);
			
				// Remote names starting with a dot are hidden, except the selected path itself.
				if((helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal()) && name != null && name.startsWith(".") && (fullPath.equals(selectedId) == false)){
					return null;
				}
				elem.setAttribute(ID_ATT, fullPath);
				// Roots and other paths with an empty name show their full path instead.
				elem.setAttribute(TEXT_ATT, (name == null || name.equals("")?fullPath : name));
				elem.setAttribute(IMAGE0_ATT, closeImg);
				elem.setAttribute(IMAGE1_ATT, openImg);
				elem.setAttribute(IMAGE2_ATT, closeImg);
				elem.setAttribute(IS_FOLDER_ATT, isDirectory ? "1": "0");
			} 
			else {
				elem = doc.createElement(XTREE_TAG);
				elem.setAttribute(ID_ATT, fullPath);
				elem.setAttribute(IS_FOLDER_ATT, isDirectory ? "1": "0");
				// Without read permission the node is returned with child="1" and a note in its
				// text, and is not listed.
				if(helper.checkSelectedNodePermissiom(fullPath) == false){
					name = (name == null || name.equals("") ?fullPath : name);
					elem.setAttribute(TEXT_ATT, name + " (no read permissions)");
					elem.setAttribute(CHILD_ATT, "1");
					return elem;
				}
				elem.setAttribute(OPEN_ATT, "true");
			}
			// selectedId is normalized in place so a backslash selection matches the slash-form
			// fullPath and gets select="true".
			if(selectedId!=null)
				selectedId = selectedId.replaceAll("\\\\", "/");
			if(selectedId != null && selectedId.equals(fullPath)){
				elem.setAttribute(SELECTED_ATT, "true");
			}

			
			// Remote sources are checked in the order SSH, HDFS, external, so the first flag set
			// decides the branch.
			if(helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal()){

				
				// Lazy loading: an unvisited directory is sent closed with child="1" and not
				// listed, unless it is the node being requested.
				if (isDirectory && visitedDir.containsKey(fullPath) == false && treeNodeExists == false) {
					elem.setAttribute(CHILD_ATT, "1");
					return elem;
				}
				
				if(!isDirectory)
					return elem;
			
				XFileInfo[] filesInfoList = helper.getFileList(fullPath, fileTypes);
				
				// Listings over the helper's limit are cut by the helper and the label shows both
				// counts, e.g. "logs (showing 100 out of 250 files)" for a limit of 100.
				if((filesInfoList != null) && (filesInfoList.length > helper.MAX_FILES_TO_SHOW)){
					int filesCntr = filesInfoList.length;
					filesInfoList = helper.updateFileListSize(filesInfoList);
					elem.setAttribute(TEXT_ATT, name + " (showing " + helper.MAX_FILES_TO_SHOW +" out of " + filesCntr + " files)");
				}
				
				if((filesInfoList != null))
				{
					Arrays.sort(filesInfoList, helper.sshComp);
				}
				
				if (filesInfoList ==null || filesInfoList.length == 0) {
					
					// An empty SSH directory gets a permission check so the label can tell an
					// unreadable folder from an empty one; without a result the label stays
					// unchanged.
					if (isDirectory && helper.isUseSsh()) {
						SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(fullPath, true, true, false);
						SSHFilePermissionsResult result = helper.getSshMedia().checkDirectoryPermissions(request);

						if(result !=null)
						{
							if(result.canRead() ==false){
								name = (name == null || name.equals("") ?fullPath : name);
								name += " (no read permissions)";
								elem.setAttribute(TEXT_ATT, name);
								return elem;
							}
							else{
								name = (name == null || name.equals("") ?fullPath : name);
								name += (internalFileFilter == null ? " (empty)" : "");
								elem.setAttribute(TEXT_ATT, name);
								return elem;
							}
						}
					}
					
					return elem;
				}
				else
				{
					
				
					elem.setAttribute(CHILD_ATT, "1");
					
					if (visitedDir.containsKey(fullPath) == false && treeNodeExists == false) {
						return elem;
					}
					elem.setAttribute(OPEN_ATT, "true");
	
					
					// Cleared before recursing so every child renders as an item element; this
					// also leaves the shared flag false for later calls on this instance.
					treeNodeExists = false;

					for (int i = 0; i < filesInfoList.length; i++) {	
						
						// The child id joins the entry's directory and name; external directories
						// may lack the trailing slash, so one is added, e.g. "/data" and "a.csv"
						// give "/data/a.csv".
						String fileId = filesInfoList[i].getDirectory() + filesInfoList[i].getName();

						if(helper.isUseExternal()) {
							String directory = filesInfoList[i].getDirectory();
							if (!directory.endsWith("/")) {
								directory = directory + "/";
							}

							fileId = directory + filesInfoList[i].getName();
						}

						Element e = renderFiles(filesInfoList[i], fileId, doc, fileTypes);
						if (e != null) {
							elem.appendChild(e);
						}
					}
					

					return elem;
				}
			}
			else if(helper.isUseHdfs()){
			
				if (isDirectory && visitedDir.containsKey(fullPath) == false && treeNodeExists == false) {
					elem.setAttribute(CHILD_ATT, "1");
					return elem;
				}
				
				if(!isDirectory)
					return elem;
			
				XFileInfo[] filesInfoList = helper.getHdfsFileList(fullPath, fileTypes);
				if((filesInfoList != null) && (filesInfoList.length > helper.MAX_FILES_TO_SHOW)){
					int filesCntr = filesInfoList.length;
					filesInfoList = helper.updateFileListSize(filesInfoList);
					elem.setAttribute(TEXT_ATT, name + " (showing " + helper.MAX_FILES_TO_SHOW +" out of " + filesCntr + " files)");
				}
				
				if((filesInfoList != null))
				{
					Arrays.sort(filesInfoList, helper.sshComp);
				}
				
				if (filesInfoList ==null || filesInfoList.length == 0) {
					
					if (isDirectory ) {
						name = (name == null || name.equals("") ?fullPath : name);
						name += (internalFileFilter == null ? " (empty)" : "");
						elem.setAttribute(TEXT_ATT, name);
						
					}
					
					return elem;
				}
				else
				{
				
					elem.setAttribute(CHILD_ATT, "1");
					
					if (visitedDir.containsKey(fullPath) == false && treeNodeExists == false) {
						return elem;
					}
					elem.setAttribute(OPEN_ATT, "true");
	
					
					treeNodeExists = false;

					for (int i = 0; i < filesInfoList.length; i++) {	
						
						String fileId = filesInfoList[i].getDirectory() + filesInfoList[i].getName();
					
						Element e = renderFiles(fileId, doc, fileTypes);
						if (e != null) {
							elem.appendChild(e);
						}
					}
					

					return elem;
				}
			}
			else if(helper.isUseExternal()){
			
				if (isDirectory && !visitedDir.containsKey(fullPath) && !treeNodeExists) {
					elem.setAttribute(CHILD_ATT, "1");
					return elem;
				}
				
				if(!isDirectory) {
					return elem;
				}
			
				XFileInfo[] filesInfoList = helper.getExternalFileList(fullPath, fileTypes);
				
				if((filesInfoList != null) && (filesInfoList.length > helper.MAX_FILES_TO_SHOW)){
					int filesCntr = filesInfoList.length;
					filesInfoList = helper.updateFileListSize(filesInfoList);
					elem.setAttribute(TEXT_ATT, name + " (showing " + helper.MAX_FILES_TO_SHOW +" out of " + filesCntr + " files)");
				}
				
				if((filesInfoList != null))
				{
					Arrays.sort(filesInfoList, helper.sshComp);
				}
				
				if (filesInfoList ==null || filesInfoList.length == 0) {
					
					if (isDirectory ) {
						name = (name == null || name.equals("") ?fullPath : name);
						name += (internalFileFilter == null ? " (empty)" : "");
						elem.setAttribute(TEXT_ATT, name);
						
					}
					
					return elem;
				}
				else
				{
				
					elem.setAttribute(CHILD_ATT, "1");
					
					if (visitedDir.containsKey(fullPath) == false && treeNodeExists == false) {
						return elem;
					}
					elem.setAttribute(OPEN_ATT, "true");
	
					
					treeNodeExists = false;

					for (int i = 0; i < filesInfoList.length; i++) {	
						
						String fileId = filesInfoList[i].getDirectory() + filesInfoList[i].getName();
					
						Element e = renderFiles(fileId, doc, fileTypes);
						if (e != null) {
							elem.appendChild(e);
						}
					}
					

					return elem;
				}
			}
			else{
			
				// Local visited lookups use the absolute path as File returns it, without the
				// slash normalization applied to fullPath.
				if (isDirectory && visitedDir.containsKey(f.getAbsolutePath()) == false && treeNodeExists == false) {
					elem.setAttribute(CHILD_ATT, "1");
					return elem;
				}
				
				
				if(f.isDirectory()){
					
					// File.listFiles returns null when the directory cannot be read, which is then
					// handled like an empty folder.
					File[] filesList = (internalFileFilter == null ? f.listFiles() : f.listFiles(internalFileFilter));
					if((filesList != null) && (filesList.length > helper.MAX_FILES_TO_SHOW)){
						int filesCntr = filesList.length;
						// Local listings over the limit are trimmed by updateFileListSize before
						// sorting, keeping the total at the limit.
						filesList = updateFileListSize(filesList);
						elem.setAttribute(TEXT_ATT, name + " (showing " + helper.MAX_FILES_TO_SHOW +" out of " + filesCntr + " files)");
					}
					if(filesList != null)
					{
						// Directories first, then files, each group by lowercase name.
						Arrays.sort(filesList, comp);
					}
					
					if (filesList ==null || filesList.length == 0) {
						
						if (isDirectory ) {
							name = (name == null || name.equals("") ?fullPath : name);
							name += (internalFileFilter == null ? " (empty)" : "");
							elem.setAttribute(TEXT_ATT, name);
						}
						
						return elem;
					}
					else
					{
						
					
						elem.setAttribute(CHILD_ATT, "1");
			
						if (visitedDir.containsKey(f.getAbsolutePath()) == false && treeNodeExists == false) {
							return elem;
						}
						elem.setAttribute(OPEN_ATT, "true");
		
						
						treeNodeExists = false;
		
						for (int i = 0; i < filesList.length; i++) {

							// Each child is rendered from its own File taken from the listing,
							// with getPath as its id source.
							String fileId = filesList[i].getPath();

							Element e = renderFiles(filesList[i], fileId, doc, fileTypes);
							if (e != null) {
								elem.appendChild(e);
							}
						}
						return elem;
					}
				}
				else
				{
					return elem;
					
				}
			
			}
		
		} catch (Exception e) {
			log.error("Failed to render files" , e);
		}
		return elem;
	}
	
	
	/**
	 * Adds one folder item per root to the tree element. Remote roots are listed once and their
	 * entries rendered, each opening further only if visited. Local roots are listed only when
	 * there is a single root; with several, such as several drives, each stays closed with
	 * child="1".
	 */
	protected void createRootDirsTree(Document doc, Element e){
		
		if(rootDirs.isEmpty())
			return;
		
	
		String closeImg = "folderClosed.gif";
		String openImg = "folderOpen.gif";
		// One type cache shared by all roots of this call.
		HashMap fileTypes = new HashMap();
		
		for(int i=0; rootDirs != null && i<rootDirs.size(); i++){
		
			String driver = (String)rootDirs.get(i);
			
			Element elem = doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT, driver);
			elem.setAttribute(ID_ATT, driver);
			elem.setAttribute(IMAGE0_ATT, closeImg);
			elem.setAttribute(IMAGE1_ATT, openImg);
			elem.setAttribute(IMAGE2_ATT, closeImg);
			elem.setAttribute(IS_FOLDER_ATT,"1");
			
			
			if(helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal())
			{
				elem.setAttribute(CHILD_ATT, "1");
				XFileInfo[] filesInfoList = helper.getFileList(driver, fileTypes);
				
				if((filesInfoList != null))
				{
					Arrays.sort(filesInfoList, helper.sshComp);
				}
				
				if (filesInfoList ==null || filesInfoList.length == 0) {
					;
				}
				else{
					elem.setAttribute(OPEN_ATT, "true");
					
					for(int j=0; j<filesInfoList.length; j++){
						String fileId = filesInfoList[j].getDirectory() + filesInfoList[j].getName();
						Element el = renderFiles(fileId, doc, fileTypes);
						if (el != null) {
							elem.appendChild(el);
						}
					}
				}
			}
			else{
				elem.setAttribute(CHILD_ATT, "1");
				if(rootDirs.size()==1){
					File f = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(driver));
					File[] filesList = (internalFileFilter==null ? f.listFiles() : f.listFiles(internalFileFilter));
					if((filesList != null) && (filesList.length > helper.MAX_FILES_TO_SHOW)){
						int filesCntr = filesList.length;
						filesList = updateFileListSize(filesList);
						elem.setAttribute(TEXT_ATT, driver + " (showing " + helper.MAX_FILES_TO_SHOW +" out of " + filesCntr + " files)");
					}
					if(filesList != null)
					{
						Arrays.sort(filesList, comp);
					}
					
					if (filesList ==null || filesList.length == 0) {
						;
					}
					else{
						elem.setAttribute(OPEN_ATT, "true");
						
						for(int k=0; k<filesList.length; k++){
							Element ele = renderFiles(filesList[k].getPath(), doc, fileTypes);
							if (ele != null) {
								elem.appendChild(ele);
							}
						}
					}
				}			
			}
			
			e.appendChild(elem);
				
		}
	}
	
	
	/**
	 * An absolute remote selection (starting with / or \) becomes the single root. Otherwise the
	 * source's home directory becomes the selection, the helper updates visitedDir and selectedDir
	 * for it, and "/" is the root, so the tree can open down to the home directory.
	 */
	private void initRootDirs(){
		
		if(helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal()){
		if(selectedId!=null && (selectedId.indexOf("\\") ==0 || selectedId.indexOf("/") ==0)){
			selectedId = selectedId.replaceAll("\\\\", "/");
				rootDirs.add(selectedId);
			}
		else{
				selectedId =  (helper.isUseSsh() ? helper.getSshMedia().getHomeDir() : helper.isUseHdfs() ? helper.getHdfsMedia().getHomeDir() : helper.getExternalMedia().getHomeDir());
				helper.updateVisitedDirAndFiles(visitedDir, selectedDir, selectedId);
				rootDirs.add("/");
			}
		}
		else{
			// Locally every file system root is listed, sorted and stored with forward slashes,
			// e.g. "C:\" becomes "C:/".
			File[] rootDirList = File.listRoots();
			
			ArrayList list = new ArrayList();
			
			// floppy drives are skipped
			for(int j=0; j<rootDirList.length; j++){
				String driver = rootDirList[j].getAbsolutePath();
				if(driver.equals("A:\\") || driver.equals("B:\\"))
					continue;
				list.add(rootDirList[j]);
			}
			
			File[] sortedRoots = (File[])list.toArray(new File[list.size()]);
			// Root paths such as "C:\" have an empty name from File.getName, so roots compare
			// equal and the stable object sort keeps the order of File.listRoots.
			Arrays.sort(sortedRoots, rootsComp);
			
			if(sortedRoots != null)
			{
				for(int i=0; i<sortedRoots.length; i++){
					
					String driver = sortedRoots[i].getAbsolutePath();
					driver = (driver == null ? "" : driver.replaceAll("\\\\", "/")); 
					// Each root is inserted at position i, so the sorted roots come ahead of any
					// entries already in rootDirs.
					rootDirs.add(i, driver);
				}
			}
		}
	}

	/**
	 * Returns the top-level path to start the tree from: "/" for remote sources, the share for UNC
	 * paths, and otherwise the prefix through the first separator when it lies after index 1.
	 * Example: "C:\data\x" has no "/" and its first "\" is at index 2, giving "C:\"; "/home/a" has
	 * its separator at index 0 and is returned unchanged. Null or empty gives null.
	 */
	private String getRoot(String path){
		
		if(path == null || path.equals(""))
			return null;
		
		if(helper.isUseSsh() || helper.isUseHdfs() || helper.isUseExternal()){
			return "/";
		}
		
		if(path.startsWith("\\\\")){
			return getRemoteDir(path);
		}
		
		int indx = path.indexOf("/");
		if(indx < 0)
			indx = path.indexOf("\\");
		
		if(indx > 1){
			path = path.substring(0, indx+1);
			return path;
		}
		return path;
	}
	
	
	
	/**
	 * Cuts a UNC path down to host and share. Example: "\\host\share\dir" gives rest
	 * "host\share\dir" with a separator at 4, host "\\host", dir "share\dir" after the leading
	 * separator is removed, then "share", so the result is "\\host\share". A bare "\\host" gives
	 * "host".
	 */
	private String getRemoteDir(String path){
		
		if(path == null || path.equals(""))
			return null;
		
		String rest = path.substring(2 ,path.length());
		if(rest == null || rest.length()==0)
			return null;
		
		int indx = rest.indexOf("\\");
		if(indx < 0)
			indx = rest.indexOf("/");
		
		if(indx < 0)
			return rest;
		
		String host = path.substring(0, indx+2);
		String dir = path.substring(indx+2, path.length());
		if(dir == null || dir.length()==0)
			return host;
		if(dir.charAt(0)=='\\' ||dir.charAt(0)=='/'){
			dir = dir.substring(1	, dir.length());
		}
		indx = dir.indexOf("\\");	
		if(indx < 0)
			indx = dir.indexOf("/");	
		if(indx > 0){
			dir = dir.substring(0, indx);
		}
		return host+"\\"+dir;
	}
	
	
	public void updateVisitedDirAndFiles(HashMap visitedDir, HashMap selectedFiles, String path){
		helper.updateVisitedDirAndFiles(visitedDir, selectedFiles, path);
	}
	
	
	/**
	 * Every entry is replaced in place by an offline wrapper. The cast assumes that the factory
	 * returns ZalmeRioFileWrapper.
	 */
	protected File[] getListFiles(File[] list){
		if(list !=null){
			for(int i=0; i<list.length; i++){
				ZalmeRioFileWrapper wrapper = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(list[i]);
				list[i] = wrapper;
				wrapper.setOffline(true, false);
			}
		}
		return list;
	}
	
	
	/**
	 * Nulls first, then directories before files, each group by lowercase name; a file "b.txt", a
	 * folder "Zeta" and a file "A.txt" sort as Zeta, A.txt, b.txt.
	 */
	private class DirsFirstComparator implements Comparator {
		public DirsFirstComparator() {}

		public int compare(Object o1, Object o2) {
			if (o1 == o2) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			File h1 = (File)o1;
			File h2 = (File)o2;
			if (h1.isDirectory()){
				if (!h2.isDirectory()) return -1;
				return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
			}
			else{
				if (h2.isDirectory()) return 1;
				return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
			}
		}
	}
	
	/**
	 * Orders roots by lowercase name only, with nulls first.
	 */
	private class DirsRootsFirstComparator implements Comparator {
		public DirsRootsFirstComparator() {}

		public int compare(Object o1, Object o2) {
			if (o1 == o2) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			File h1 = (File)o1;
			File h2 = (File)o2;
			
			return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
		}
	}

	public HashMap getSelectedDir() {
		return selectedDir;
	}

	public void setSelectedDir(HashMap selectedDir) {
		this.selectedDir = selectedDir;
	}

	public HashMap getSelectedFiles() {
		return selectedFiles;
	}

	public void setSelectedFiles(HashMap selectedFiles) {
		this.selectedFiles = selectedFiles;
	}

	public HashMap getVisitedDir() {
		return visitedDir;
	}

	public void setVisitedDir(HashMap visitedDir) {
		this.visitedDir = visitedDir;
	}

	public List getRootDirs() {
		return rootDirs;
	}

	public void setRootDirs(List rootDirs) {
		this.rootDirs = rootDirs;
	}

	public boolean isTreeNodeExists() {
		return treeNodeExists;
	}

	public void setTreeNodeExists(boolean treeNodeExists) {
		this.treeNodeExists = treeNodeExists;
	}

	public String getCurrDir() {
		return currDir;
	}

	public void setCurrDir(String currDir) {
		this.currDir = currDir;
	}

	public String getTreeRootId() {
		return treeRootId;
	}

	public void setTreeRootId(String treeRootId) {
		this.treeRootId = treeRootId;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	public boolean isSubmitAction() {
		return isSubmitAction;
	}

	public void setSubmitAction(boolean isSubmitAction) {
		this.isSubmitAction = isSubmitAction;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	
	/**
	 * The source flags are held by the helper; every dispatch here checks SSH, then HDFS, then
	 * external, so with several flags set the first one wins.
	 */
	public void setUseSsh(boolean isUseSsh){
		helper.setUseSsh(isUseSsh);
	}
	
	public void setUseHdfs(boolean isUseHdfs){
		helper.setUseHdfs(isUseHdfs);
	}
	
	public void setUseExternal(boolean isUseExternal){
		helper.setUseExternal(isUseExternal);
	}
	
    public void closeConnection()
    {
    	helper.closeConnection();
    }

	/**
	 * Only "dirOnly" is recognised here, giving a directories-only filter; any other text clears
	 * the local filter, while the raw text still goes to the helper.
	 */
	public void setFileFilter(String fileFilterText) {
		fileFilterStr = fileFilterText;
		helper.setFileFilter(fileFilterStr);
		if(fileFilterText !=null && fileFilterText.equals("dirOnly")){
			FileFilter ff = new FileFilter() {
				  public boolean accept(File file) {
				    return file.isDirectory();
				  }
				};
				fileFilter = ff;
		}else{
			fileFilter = null;
		}
	}
	
	public void setFileNameFilter(String fileNameFilter){
	}	
	
	/**
	 * Cuts a local listing to MAX_FILES_TO_SHOW entries, each group ordered by
	 * helper.compFilesTime before cutting. With a limit of 100 (half 50): 80 folders and 300 files
	 * keep 50 and 50; 20 folders and 300 files keep 20 and 80; 300 folders and 20 files keep 80
	 * and 20.
	 */
	protected File[] updateFileListSize(File[] filesList){
		if(filesList == null)
			return filesList;
		List dirList = new ArrayList();
		List fList = new ArrayList();
		
		for(int i=0; i<filesList.length; i++){
			if(filesList[i].isDirectory()){
				dirList.add(filesList[i]);
			}
			else{
				fList.add(filesList[i]);
			}
		}
		
		Collections.sort(dirList, helper.compFilesTime);
		Collections.sort(fList, helper.compFilesTime);
		int midSize = helper.MAX_FILES_TO_SHOW/2;
		
		int dirSize;
		int fSize;
		if(fList.size() > midSize && dirList.size() > midSize){
			dirSize = midSize;
			fSize = midSize;
		}
		else if(fList.size() > midSize){
			fSize = helper.MAX_FILES_TO_SHOW - dirList.size();
			dirSize = dirList.size();
		}
		else{	
			dirSize = helper.MAX_FILES_TO_SHOW - fList.size();
			fSize = fList.size();
		}
		
		// The result holds the kept directories followed by the kept files; callers sort it again
		// afterwards.
		dirList = new ArrayList(dirList.subList(0, dirSize));
		dirList.addAll(fList.subList(0, fSize));
		
		return (File[])dirList.toArray(new File[dirList.size()]);
	}
}
