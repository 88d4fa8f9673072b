/*
 * Bundles what a file-content lookup needs: a loader that runs on a cache miss and a retrieval
 * policy checked before the lookup. Either part may be null, which the files handler treats as no
 * loader or no policy.
 */
package zalmerio.eye.cache.handlers.files;

import java.util.function.Function;

import zalmerio.eye.cache.policies.RetrievePolicy;

public class GetContentRequest<K, V>
{
    protected Function<K, V> contentLoaderFunction;

    protected RetrievePolicy policy;


    public GetContentRequest(Function<K, V> contentLoaderFunction, RetrievePolicy policy)
    {
        this.contentLoaderFunction = contentLoaderFunction;
        this.policy = policy;
    }

    public Function<K, V> getContentLoaderFunction()
    {
        return contentLoaderFunction;
    }

    public void setContentLoaderFunction(Function<K, V> contentLoaderFunction)
    {
        this.contentLoaderFunction = contentLoaderFunction;
    }

    public RetrievePolicy getPolicy()
    {
        return policy;
    }

    public void setPolicy(RetrievePolicy policy)
    {
        this.policy = policy;
    }
}
