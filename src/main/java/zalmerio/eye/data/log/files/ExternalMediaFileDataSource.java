/*
 * Per-file data source that reads through an external-media reader. It keeps only a reader of the
 * LinearExternalFileReader type from the parent's factory, passes the media to and from that
 * reader, and asks the media whether the file is dynamic. Line updates and change detection are
 * switched off here, so this source never reports itself as changed.
 */
package zalmerio.eye.data.log.files;

import java.io.File;

import zalmerio.eye.data.inputs.io.LinearExternalFileReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.media.ext.AbstractExternalMedia;

public class ExternalMediaFileDataSource extends FileDataSource {

	private static final long serialVersionUID = -5956884624032419158L;

	
	public ExternalMediaFileDataSource()
	{
		super();
	}
	
	@Override
	protected String getInstanceKey() {
		return "zalmerio.eye.data.log.files.ExternalMediaFileDataSource";
	}
	
	@Override
	protected String getDefaultInputClassKey() {
		return "zalmerio.eye.data.inputs.io.LinearExternalFileReader";
	}
	
	@Override
	protected LinearFileReader createLinearFileReader(File f) {
		LinearFileReader result = super.createLinearFileReader(f);
		// Any other reader type is dropped, so the caller gets null rather than a reader that
		// cannot carry media.
		if (!(result instanceof LinearExternalFileReader)) {
			result = null;
		}
		return result;
	}
	
	@Override
	public boolean isUpdateLines() {
		return false;
	}
	
	@Override
	public void setUpdateLines(boolean updateLines) {
	}
	
	@Override
	public boolean dsChanged() {
		return false;
	}
	
	@Override
	public boolean isDynamicFile() {
		boolean result = false;
		AbstractExternalMedia media = getMedia();
		if (media != null) {
			result = media.isDynamicFile();
		}
		return result;
	}
	
	public AbstractExternalMedia getMedia() {
		AbstractExternalMedia media = null;
		// With no reader yet, or a reader of another type, null is returned, and isDynamicFile
		// then reports false.
		if (reader instanceof LinearExternalFileReader) {
			media = ((LinearExternalFileReader)reader).getMedia();
		}
		return media;
	}
	
	public void setMedia(AbstractExternalMedia media) {
		if (reader instanceof LinearExternalFileReader) {
			((LinearExternalFileReader)reader).setMedia(media);
		} else {
			log.error("Cannot set media to reader when it is null or not instanceof LinearExternalFileReader", new Throwable());
		}
	}
}
