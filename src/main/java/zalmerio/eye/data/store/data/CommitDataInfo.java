/*
 * Abstract base whose subclasses build a DataCommit from the last one; merging does nothing here.
 */
package zalmerio.eye.data.store.data;

import zalmerio.eye.data.store.DataCommit;

public abstract class CommitDataInfo
{
    public abstract DataCommit createDataCommit(DataCommit lastDataCommit);
    
    public void mergeWithCommitDataInfo(CommitDataInfo commitDataInfo, boolean emptOnly)
    {
        
    }
}
