/*
 * Configurable factory that produces a Realm; creation may throw.
 */
package zalmerio.eye.jaas;

public interface RealmFactory extends SecurityFactoryConfiguration {
	String REALM_FACTORY_TAG = "RealmFactory";
	
	Realm createRealm()throws Exception;
}
