/*
 * Holds the Realm that is passed to factories creating authenticators and validators.
 */
package zalmerio.eye.jaas;

public class SecurityInfo {
	protected Realm realm;

	public void setRealm(Realm realm) {
		this.realm = realm;
	}
	
	public Realm getRealm(){
		return realm;
	}
}
