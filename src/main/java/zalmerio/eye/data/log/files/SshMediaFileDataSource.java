/*
 * A file data source that reads through an ssh media reader. The reader it creates is discarded
 * when it is not an ssh media reader. The media, file ref and offline handler setters pass their
 * value to the reader that already exists. When no such reader exists, they log an error carrying
 * the call's stack trace and do nothing else. Updating lines is always off, and the setter for it
 * has no effect.
 */
package zalmerio.eye.data.log.files;

import java.io.File;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;

public class SshMediaFileDataSource extends FileDataSource
{
	private static final long serialVersionUID= 4903828531656967745L;

	protected String getInstanceKey() 
	{
		return "zalmerio.eye.data.log.files.SshMediaFileDataSource";
	}	

	protected String getDefaultInputClassKey()
	{
		return "zalmerio.eye.data.inputs.io.LinearFileSshMediaReader";
	}
	
	protected LinearFileReader createLinearFileReader(File f)
	{
		LinearFileReader reader = super.createLinearFileReader(f);
			
		// Any other reader type gives null rather than a reader this class cannot configure.
		if (!(reader instanceof LinearFileSshMediaReader))
		{
			reader = null;
		}
			
			return reader;	
	}
	
	/**
	 * Always false; setUpdateLines below ignores its argument.
	 */
	public boolean isUpdateLines() 
	{
		return false;
	}

	public void setUpdateLines(boolean updateLines) 
	{
		//do nothing
	}
	
	/**
	 * method to set the media to the file data source
	 * @param media 
	 */
	public void setMedia(TelShManager media)
	{
		// The inherited reader must already be created when this is called; otherwise the value is
		// dropped and only logged.
		if ((reader != null) && (reader instanceof LinearFileSshMediaReader))
		{
			((LinearFileSshMediaReader)reader).setMedia(media);
		}
		else	
		{
			// The new Throwable is logged only so the error shows the caller's stack.
			log.error("Cannot set media to reader when it is null or not instanceof LinearFileSshMediaReader",new Throwable());
		}
	}
	
	public void setFileRef(File ref)
	{
		if ((reader != null) && (reader instanceof LinearFileSshMediaReader))
		{
			((LinearFileSshMediaReader)reader).setFileRef(ref);
		}
		else	
		{
			log.error("Cannot set file ref to reader when it is null or not instanceof LinearFileSshMediaReader",new Throwable());
		}	
	}
	
	public void setOfflineHandler(SshFileHandler handler)
	{
		if ((reader != null) && (reader instanceof LinearFileSshMediaReader))
		{
			((LinearFileSshMediaReader)reader).setOfflineHandler(handler);
		}
		else	
		{
			log.error("Cannot set offline handler to reader when it is null or not instanceof LinearFileSshMediaReader",new Throwable());
		}	
	}
}
