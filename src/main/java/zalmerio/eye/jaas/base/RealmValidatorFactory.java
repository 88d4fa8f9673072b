package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;

public class RealmValidatorFactory extends ZalmerioValidatorFactory 
{
    /**
     * Delegates validator creation to the realm carried by the security info. Returns null when
     * there is no realm, which MultiValdiatorsFactory drops.
     */
    public Validator createValidator(SecurityInfo info) throws Exception 
    {
        Realm realm = info.getRealm();
        
        if(realm!=null)
        {
        	return realm.createValidator();
        }

        return null; 
    }

}
