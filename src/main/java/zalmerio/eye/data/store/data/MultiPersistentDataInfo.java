/*
 * Describes a stored group as a list of per-child PersistentDataInfo objects. createBlockHeader
 * turns it into one MultiBlockHeader with a child header per info, and createDataCommit falls back
 * from the inherited commit to the children's commits. setInfos adopts the last child's commit
 * data info when none is set. Subclasses can swap the header type, adjust the finished header, and
 * choose whether commits come from all children.
 */
package zalmerio.eye.data.store.data;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.MultiBlockHeader;

public class MultiPersistentDataInfo extends PersistentDataInfo
{
    private static final long serialVersionUID = 3655109727736784710L;
    
    /**
     * Raw list whose elements are cast to PersistentDataInfo wherever they are read.
     */
    protected List infos = new ArrayList();
    
    public MultiPersistentDataInfo()
    {
        
    }
    
    public MultiPersistentDataInfo(List infos)
    {
        this.infos = infos;
    }
    
    public MultiPersistentDataInfo(long dataLength)
    {
    	super(dataLength);
    }

    public MultiPersistentDataInfo(byte[] data)
    {
    	super(data);
    }

    public MultiPersistentDataInfo(long lastReadTime, byte[] data, long dataLength, long dataStartTime, long dataEndTime)
    {
    	super(lastReadTime, data, dataLength, dataStartTime, dataEndTime);
    }

    public MultiPersistentDataInfo(long lastReadTime, byte[] data, long dataLength, long dataStartTime, long dataEndTime, CommitDataInfo commitDataInfo)
    {
    	super(lastReadTime, data, dataLength, dataStartTime, dataEndTime, commitDataInfo);
    }

    @Override
    public BlockHeader createBlockHeader(long blockId) 
    {
	    // Built through the factory hook so subclasses choose the header type.
	    MultiBlockHeader multiHeader = createMultiBlockHeader(blockId);
	    
	    multiHeader.setDataStartTime(this.dataStartTime);
	    multiHeader.setDataEndTime(this.dataEndTime);
	    multiHeader.setTimeZone(this.timeZone);

	    // The total starts from this info's own bytes length and adds every child's; own 100 with
	    // children of 40 and 60 gives 200.
	    int totalDataLength = getBytesLength();
	    long lastModified = 0;
	    ArrayList headers = null;
	    BlockHeader header = null;
	    
	    // With null infos the header gets null headers and only this info's own length.
	    if(this.infos != null)
	    {
	    	headers = new ArrayList();

	    	PersistentDataInfo info;
	    	for(int i=0; i<this.infos.size(); i++)
	    	{
	    		info = (PersistentDataInfo)this.infos.get(i);
	    		
	    		// Each child header gets the child's list position as its block id.
	    		header = info.createBlockHeader(i);
	    		
	    		// Ends as the largest child value, or 0 when there are no children.
	    		if(header.getLastModified() > lastModified)
	    		{
	    			lastModified = header.getLastModified();
	    		}
	    		
	    		headers.add(header);
		    	
	    		totalDataLength += info.getBytesLength();
	    	}
	    }
	    
	    multiHeader.setDataLength(totalDataLength);
	    multiHeader.setHeaders(headers);
	    
	    multiHeader.setLastModified(lastModified);
	    
	    // Subclass hook run after every field above is set; empty here.
	    updateBlockHeader(multiHeader);
	    
	    return multiHeader;
    }
    
    protected MultiBlockHeader createMultiBlockHeader(long blockId)
    {
        return new MultiBlockHeader(blockId);
    }
    
    protected void updateBlockHeader(BlockHeader blockHeader)
    {
        
    }
    
    public DataCommit createDataCommit(DataCommit lastDataCommit) 
    {
        // A commit from the inherited logic wins over anything the children produce.
        DataCommit dataCommit = super.createDataCommit(lastDataCommit);
        
        if (dataCommit != null)
        {
        	return dataCommit;
        }

        if(this.infos != null && this.infos.size() > 0)
        {
        	PersistentDataInfo info;
        	DataCommit currDataCommit;
        	
        	// By default only the last child's commit is used; a null last child or null commit
        	// gives null.
        	if(!createCommitFromAllPersistentDataInfos())
        	{
	            info = (PersistentDataInfo)this.infos.get(this.infos.size()-1);
	            
	            if (info != null)
	            {
		            dataCommit = info.createDataCommit(lastDataCommit);
	                
	                if (dataCommit != null)
	    			{
	                    return dataCommit;
	    			}
	            }
        	}
        	else
        	{
	        	// Merges commits in list order into the first non-null one, passing true to
	        	// mergeWithDataCommit; if every child yields null the result is null.
	        	for(int i=0; i<this.infos.size(); i++)
	        	{
		            info = (PersistentDataInfo)this.infos.get(i);
		            
		            if (info != null)
		            {
			            currDataCommit = info.createDataCommit(lastDataCommit);
			            
		                if (currDataCommit != null)
		    			{
		                	if(dataCommit == null)
		                	{
		                		dataCommit = currDataCommit;
		                	}
		                	else
		                	{
		                		dataCommit.mergeWithDataCommit(currDataCommit, true);
		                	}
		    			}
		            }
		        }
	        	
	        	return dataCommit;
        	}
        }
        
        return null;
    }
    
    /**
     * Subclasses return true to build the commit from every child rather than only the last.
     */
    protected boolean createCommitFromAllPersistentDataInfos()
    {
        return false;
    }

	public List getInfos()
    {
    	return this.infos;
    }

	public void setInfos(List infos)
    {
    	this.infos = infos;
    	
    	// An existing commit data info is kept; otherwise the last child's is adopted, which may
    	// itself be null.
    	if(this.commitDataInfo == null)
    	{
	        if(infos != null && infos.size() > 0)
	        {
	        	PersistentDataInfo info;
	        	
	            info = (PersistentDataInfo)infos.get(infos.size()-1);
	            
	            if (info != null)
	            {
	            	this.commitDataInfo = info.getCommitDataInfo();
	            }
	        }
    	}
    }
    
    
    
    
    
}
