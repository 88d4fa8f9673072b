/*
 * Holds the state of one browse session: the tree model, its parameters, the handler, root
 * directories, and maps of visited directories and of paths to their FileInfo. Each field has a
 * plain getter and setter. The getters return the live collections, so callers mutate them
 * directly. Replacing one through a setter swaps the reference without copying.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FileBrowseModel {
	protected TreeDataModel model = null;
	protected FileBrowseParams params = null;
	/**
	 * Starts empty per instance; keys and values are both strings.
	 */
	protected Map<String, String> visitedDir = new HashMap<String, String>();
	/**
	 * Starts empty per instance; maps a path string to its converted FileInfo.
	 */
	protected Map<String, FileInfo> visitedPathToInfo = new HashMap<String, FileInfo>();
	protected List<String> rootDirs = new ArrayList<String>();
	
	protected FileBrowseHandler handler;

	public TreeDataModel getModel() {
		return model;
	}

	public void setModel(TreeDataModel model) {
		this.model = model;
	}

	public FileBrowseParams getParams() {
		return params;
	}

	public void setParams(FileBrowseParams params) {
		this.params = params;
	}

	public Map<String, String> getVisitedDir() {
		return visitedDir;
	}

	public void setVisitedDir(Map<String, String> visitedDir) {
		this.visitedDir = visitedDir;
	}

	public List<String> getRootDirs() {
		return rootDirs;
	}

	public void setRootDirs(List<String> rootDirs) {
		this.rootDirs = rootDirs;
	}

	public Map<String, FileInfo> getVisitedPathToInfo() {
		return visitedPathToInfo;
	}

	public void setVisitedPathToInfo(Map<String, FileInfo> visitedPathToInfo) {
		this.visitedPathToInfo = visitedPathToInfo;
	}

	public FileBrowseHandler getHandler() {
		return handler;
	}

	public void setHandler(FileBrowseHandler handler) {
		this.handler = handler;
	}
}
