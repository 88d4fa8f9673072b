/*
 * Base type for media backed by the Hadoop file system. A static factory creates the concrete
 * class reflectively, and only when Hadoop is enabled. The abstract members declare connecting,
 * listing, type checks and directory operations, which the concrete media carries out against a
 * file system. getType reports one fixed media type for every subclass.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.IOException;
import java.util.HashMap;

import zalmerio.eye.data.util.AbstractKnowledgeHdfsFileFilter;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.tools.ZalmerioSystemInfo;

public abstract class AbstractHDFSMedia extends AbstractMedia{

	public static final String	HDFS_MEDIA_CLASS	= "zalmerio.eye.media.dfs.hdfs.HDFSMedia";
	public static final String	HDFS_MEDIA_TYPE		= "HdfsMedia";

	/**
	 * Returns null when Hadoop is disabled. Otherwise the class named by HDFS_MEDIA_CLASS is
	 * created by name through Configurator and cast to this type.
	 */
	public static AbstractHDFSMedia getHDFSMedia() {
		AbstractHDFSMedia media = null;
		if (ZalmerioSystemInfo.isHadoopEnabled()) {
			media = (AbstractHDFSMedia) Configurator.createInstance(HDFS_MEDIA_CLASS);
		}
		return media;
	}

	/** Returns the media type. */
	@Override
	public String getType() {
		return HDFS_MEDIA_TYPE;
	}

	public abstract boolean isBinaryFile(String file, int maxReadSize, int maxBinaryChars) throws IOException;

	/**
	 * In HDFSMedia, mode 0 is used for file listings and mode 1 for directory listings.
	 */
	public abstract XFileInfo[] getList(String expandDirectory, int mode);

	public abstract void updateKnowledgeHdfsFileFilter(AbstractKnowledgeHdfsFileFilter filter);

	public abstract int getFileType(String file, HashMap pathCache);

	public abstract XFileInfo[] getList(String expandDirectory, int mode, AbstractKnowledgeHdfsFileFilter filter);

	public abstract boolean connect();

	public abstract boolean mkDirs(String targetPath);

	public abstract boolean hasWritePermissions(String targetPath);

	public abstract boolean isConnected();

	public abstract boolean exists(String location);

	public abstract XFileInfo[] getDirList(String string);

	public abstract String getHomeDir();

	/**
	 * In HDFSMedia the result is 0 for a directory, 1 for a file and -1 when the path is not
	 * found.
	 */
	public abstract int getFileType(String value);

	public abstract HDFSAccount getAccount();

	public abstract void setAccount(HDFSAccount acc);
}
