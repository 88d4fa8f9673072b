/*
 * Configurable factory that creates an Authenticator from the given security info; the tag
 * constant names this factory kind.
 */
package zalmerio.eye.jaas;

public interface AuthenticatorFactory extends SecurityFactoryConfiguration {
	String AUTHENTICATOR_FACTORY_TAG = "AuthenticatorFactory";
	Authenticator createLogin(SecurityInfo info)throws Exception;
}
