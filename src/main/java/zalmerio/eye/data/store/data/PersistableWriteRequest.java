/*
 * Holds one write option, writeExtraData, off by default; Persistable.createWriteRequest returns a
 * fresh default instance.
 */
package zalmerio.eye.data.store.data;

public class PersistableWriteRequest
{
	protected boolean writeExtraData = false;

	public boolean isWriteExtraData()
    {
    	return this.writeExtraData;
    }

	public void setWriteExtraData(boolean writeExtraData)
    {
    	this.writeExtraData = writeExtraData;
	    
    }
	
}
