/*
 * Names a data item's place in the store by block id, inner block id and data id, with a data
 * version carried alongside but left out of equals and hashCode.
 */
package zalmerio.eye.data.store.file;

public class FileDataPosition 
{
	protected long blockId;
	protected int  innerBlockId;
	protected int  dataId;
	protected int dataVersion;
	
	public FileDataPosition(long blockId, int innerBlockId, int dataId)
	{
		super();
		
		this.blockId = blockId;
		this.innerBlockId = innerBlockId;
		this.dataId = dataId;
	}
	
	public int hashCode()
	{
		// Hashes the dotted string of the three ids: block 5, inner block 2 and data 7 give
		// "5.2.7". Positions that are equal under equals therefore always hash alike.
		return (blockId + "." + innerBlockId + "." + dataId).hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof FileDataPosition)
		{
			FileDataPosition fdp = (FileDataPosition)obj;
			
			return ((blockId == fdp.blockId) && (innerBlockId == fdp.innerBlockId) && (dataId == fdp.dataId));
		}
		else
		{
			return false;
		}
	}
	
	public long getBlockId() {
		return blockId;
	}
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}
	public int getInnerBlockId() {
		return innerBlockId;
	}
	public void setInnerBlockId(int innerBlockId) {
		this.innerBlockId = innerBlockId;
	}
	public int getDataId() {
		return dataId;
	}
	public void setDataId(int dataId) {
		this.dataId = dataId;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}
}
