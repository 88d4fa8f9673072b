/*
 * Adapts the file data source to HDFS: it supplies its own keys, keeps only an HDFS reader from
 * the parent's factory, disables line updates, and attaches HDFS media to that reader.
 */
package zalmerio.eye.data.log.files;

import java.io.File;

import zalmerio.eye.data.inputs.io.LinearFileHdfsMediaReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;

public class HdfsMediaFileDataSource extends FileDataSource {
	private static final long serialVersionUID = 2313061481467360180L;

	@Override
	protected String getInstanceKey() {
		return "zalmerio.eye.data.log.files.HdfsMediaFileDataSource";
	}

	@Override
	protected String getDefaultInputClassKey() {
		return "zalmerio.eye.data.inputs.io.LinearFileHdfsMediaReader";
	}
	
	@Override
	protected LinearFileReader createLinearFileReader(File f) {
		LinearFileReader reader = super.createLinearFileReader(f);
		// Any other reader type becomes null, so a later setMedia only logs an error.
		if (!(reader instanceof LinearFileHdfsMediaReader)) {
			reader = null;
		}
		return reader;
	}
	
	@Override
	public boolean isUpdateLines() {
		return false;
	}
	
	@Override
	public void setUpdateLines(boolean updateLines) {
		// updates are not supported for this source
	}
	
	public void setMedia(HDFSMedia media) {
		if (reader == null || !(reader instanceof LinearFileHdfsMediaReader)) {
			log.error("Cannot set media to reader when it is null or not instanceof LinearFileSshMediaReader", new Throwable());
		} else {
			((LinearFileHdfsMediaReader)reader).setMedia(media);
			// Null media is still passed on, but the file system is set only from non-null media.
			if (media!= null) {
				((LinearFileHdfsMediaReader)reader).setFs(media.getFs());
			}
		}
	}
}
