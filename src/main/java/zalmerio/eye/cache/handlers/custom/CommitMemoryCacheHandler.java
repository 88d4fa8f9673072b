/*
 * Keeps the latest commit wrapper for each directory in an expiring local cache named "commits",
 * and returns it only when the caller's commit id matches the stored one. It stays off unless
 * configuration turns it on, because its updateEnabled default is false.
 */
package zalmerio.eye.cache.handlers.custom;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryExpireCache;

/**
 * This specific instance should be used for commits.
 * You can use it like: `getCommitCacheHandler().get(key)`
 */
public class CommitMemoryCacheHandler extends ZalmeRioMemoryCacheHandler<String, MemoryCommitWrapper>
{
    public CommitMemoryCacheHandler()
    {
        setCacheName("commits");

        // The expiry defaults to 300 seconds; the creator ignores the name it receives.
        setCacheCreatorFunction(cacheName -> new ZalmeRioLocalMemoryExpireCache<>(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("memory.cache.handler.commits.expiration.in.seconds", 300)));
    }

    public MemoryCommitWrapper get(String directory, String commitId)
    {
        final MemoryCommitWrapper memoryCommitWrapper = get(directory);

        if (memoryCommitWrapper != null)
        {
            //check for commitId
            if (commitId != null && commitId.equals(memoryCommitWrapper.getCommitId()))
            {
                return memoryCommitWrapper;
            }
        }

        return null;
    }

    public void putCommit(String directory, MemoryCommitWrapper commitWrapper)
    {
        put(directory, commitWrapper);
    }

    @Override
    protected void updateEnabled()
    {
        setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.commits.enabled", false));
    }
}
