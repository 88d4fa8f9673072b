/*
 * Base for media that connect through an AuthenticationAccount: connect(Account) stores the
 * account, runs the subclass's connect() and keeps its result in isConnected. close only clears
 * that flag. Path, id and a JobStatus created at construction are held for subclasses, and the
 * file operations do nothing here.
 */
package zalmerio.eye.media.auth;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;

public abstract class AuthenticationMedia extends AbstractMedia
{
	protected AuthenticationAccount account;
	protected String path;
	protected String id = null;
	protected JobStatus authStatus;
	protected boolean isConnected = false;


	public AuthenticationMedia()
	{
		authStatus = new JobStatus();
	}

	/**
	 * Returns null while getStatus returns the JobStatus made in the constructor.
	 */
	public JobStatus getJobStatus()
	{
		return null;
	}
	
	public XFileInfo[] getFileList(String source)
	{
		return null;
	}

	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch)
	{
		return false;
	}

	public boolean close()
	{
		isConnected = false;
		return true;
	}


	public void setAccount(AuthenticationAccount account)
	{
		// A null account is ignored, so any earlier account stays in place.
		if (account == null)
			return;
		else
			this.account = account;
	}

	public boolean connect(Account account)
	{
		 // The cast throws ClassCastException if the account is not an AuthenticationAccount.
		 setAccount((AuthenticationAccount)account);
		isConnected = connect();
		return isConnected;
	}

	public abstract boolean connect();

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
	
	public JobStatus getStatus()
	{
		return authStatus;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean connected)
    {
    
        isConnected = connected;
    }
}
