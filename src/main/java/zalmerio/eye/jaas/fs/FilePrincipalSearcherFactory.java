/*
 * Builds file principal searchers. The superclass supplies the searcher instance, defaulting to
 * the one created here, and the configuration path. This factory loads that configuration and
 * attaches it, returning null if either the searcher or the configuration is missing.
 */
package zalmerio.eye.jaas.fs;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.base.ZalmerioPrincipalSearcherFactory;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class FilePrincipalSearcherFactory extends ZalmerioPrincipalSearcherFactory
{
    public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler)
    {
        // The cast requires any searcher class chosen by the superclass to be a
        // FilePrincipalSearcher or a subclass of it.
        FilePrincipalSearcher result = (FilePrincipalSearcher)createPrincipalSearcherInstance();
        FilePrincipalSearcherConfiguration conf = FilePrincipalSearcherConfiguration.createFileConf(getConfPath());
        if (result == null || conf == null)
            return null;
        result.setConf(conf);
    
        return result;
    }

    protected PrincipalSearcher createDefaultPrincipalSearcherIndtance()
    {
        return new FilePrincipalSearcher();
    }
}
