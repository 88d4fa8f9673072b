package zalmerio.eye.media.dfs.hdfs;

import java.util.Properties;

/**
 * Connects to HDFS through the Hadoop libraries loaded by the HDFS class loader: the
 * configuration properties (fs.defaultFS and the account's parameters) are collected
 * here, and the implementation loaded with the Hadoop classes opens the file system
 * from them.
 */
public abstract class ZalmerioHdfsWrapper {

	/**
	 * the Hadoop configuration properties
	 */
	protected Properties prop = new Properties();

	public void setProperty(String name, String value) {
		if (name == null || value == null) {
			return;
		}
		prop.setProperty(name, value);
	}

	public Properties getProp() {
		return prop;
	}

	/**
	 * Opens the file system configured by the properties.
	 */
	public abstract ZalmerioHdfsFileSystem getFileSystem() throws Exception;
}
