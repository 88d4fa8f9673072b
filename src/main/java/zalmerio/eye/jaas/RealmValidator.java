/*
 * Validator that can resolve its ZalmerioUser from a given Realm.
 */
package zalmerio.eye.jaas;

import zalmerio.eye.entities.ZalmerioUser;

public interface RealmValidator extends Validator {
	ZalmerioUser getUser(Realm realm);
}
