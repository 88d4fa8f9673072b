package zalmerio.eye.data.log.files;

import java.io.File;

/**
 * Wraps a file created by an external media. Like the HDFS wrapper, every query is answered by
 * the media's own File, which is kept as the wrapped file.
 */
public class ExternalMediaFileWrapper extends ZalmeRioHdfsFileWrapper {

	private static final long serialVersionUID = -2984305371207716528L;

	public ExternalMediaFileWrapper(File file) {
		super(file);
	}

	public ExternalMediaFileWrapper(File file, String preffixDir) {
		super(file, preffixDir);
	}

}
