package zalmerio.eye.common.confmanager.files;

import java.util.List;

import zalmerio.eye.common.confmanager.InitConfManagerRequest;

/**
 * Init request of a conf manager that keeps several objects in each file: the file type (with its
 * dot, as ".json"), the directories of each handler, the class of the objects and how many objects
 * one file may hold.
 */
public class InitMultiFileConfManagerRequest<O> extends InitConfManagerRequest {

	protected String fileType;
	protected List<FilesHandlerConf> handlerConfs;
	protected Class<O> clazz;
	protected int maxItemsPerFile;

	public InitMultiFileConfManagerRequest(String fileType, List<FilesHandlerConf> handlerConfs, Class<O> clazz, int maxItemsPerFile) {
		this.fileType = fileType;
		this.handlerConfs = handlerConfs;
		this.clazz = clazz;
		this.maxItemsPerFile = maxItemsPerFile;
	}

	public String getFileType() {
		return fileType;
	}

	public List<FilesHandlerConf> getHandlerConfs() {
		return handlerConfs;
	}

	public Class<O> getClazz() {
		return clazz;
	}

	public int getMaxItemsPerFile() {
		return maxItemsPerFile;
	}
}
