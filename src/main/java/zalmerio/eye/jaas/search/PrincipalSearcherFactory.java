/*
 * Contract for configurable factories that give a PrincipalSearcher for a callback handler and
 * expose an id, name and description.
 */
package zalmerio.eye.jaas.search;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.SecurityFactoryConfiguration;

public interface PrincipalSearcherFactory extends SecurityFactoryConfiguration
{
    public static final String PRINCIPAL_SEARCHER_FACTORY_TAG = "PrincipalSearcherFactory";
    public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler);    
    public String getId();
    public String getName();
    public String getDesc();
}
