/*
 * Base for objects stored in files. Subclasses write and read themselves over object streams and
 * set their own version during construction, and the version is written as a single byte. The file
 * name and original block id that a write records live in a transient WriteInfo, which is created
 * only when a setter first needs it.
 */
package zalmerio.eye.data.store.file;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;

public abstract class FilePersistable extends Persistable
{
	static final long serialVersionUID = 6400057737966138861L;
	protected transient int id = -1;
	
	protected transient WriteInfo writeInfo;
	
	protected static final Logger log = Logger.getLogger( FilePersistable.class );
	
	public FilePersistable()
	{
		super();
		
		// Runs the subclass override before the subclass's own field initializers, so
		// setCurrentVersion must not rely on subclass instance fields.
		setCurrentVersion();
	}
	
	public abstract PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest writeRequest) throws Exception;
	
	public abstract PersistentDataInfo write() throws Exception;
	
	public abstract void read(ObjectInputStream in, PersistableReadRequest readRequest) throws Exception;
	
	protected abstract void setCurrentVersion();
	
	public void readVersion(ObjectInputStream in) throws Exception
	{
		setVersion(in.readByte());
	}
	
	public void writeVersion(ObjectOutputStream out) throws Exception
	{
		// writeByte keeps only the low 8 bits and readByte sign-extends, so a version outside -128
		// to 127 does not read back unchanged; for example, 200 returns as -56.
		out.writeByte(version);
	}
	
	public boolean canWriteToSameFile(PersistentDataInfo lastPersistableDataInfo)
	{
		return true;
	}
	
	protected class WriteInfo
	{
		protected transient String fileName;
		protected transient long orgBlockId = -1;
	}
	
	/**
	 * The check is repeated under the lock on this object, so each instance gets at most one
	 * WriteInfo. The getters below never call this method, so before any setter runs they return
	 * null and -1.
	 */
	protected WriteInfo getWriteInfo()
	{
		if(writeInfo == null)
		{
			synchronized(this)
			{
				if(writeInfo == null)
					writeInfo = createWriteInfo();
			}
		}
		
		return writeInfo;
	}
	
	protected WriteInfo createWriteInfo()
	{
		return new WriteInfo();
	}
	
	public String getFileName()
	{
		return writeInfo != null ? writeInfo.fileName : null;
	}
	public void setFileName(String fileName)
	{
		WriteInfo writeInfo = getWriteInfo();
		writeInfo.fileName = fileName;
	}
	
	public long getOrgBlockId()
	{
		return writeInfo != null ? writeInfo.orgBlockId : -1;
	}
	public void setOrgBlockId(long orgBlockId)
	{
		WriteInfo writeInfo = getWriteInfo();
		writeInfo.orgBlockId = orgBlockId;
	}
	
	/**
	 * Creates a PersistentDataInfo for this file persistable.
	 * Default is a null value
	 */
	public PersistentDataInfo createPersistentDataInfo()
	{
		return null;
	}
	
	/**
	 * Creates a PostCommitInfo object for this file persistable.
	 */
	public PostCommitInfo createPostCommitInfo()
	{
		return new PostCommitInfo();
	}
	
	/*
	 * Getters / Setters
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
