/*
 * Links one object to an app tag. The constructor stores the tag id, the object id and the object
 * type, and executeProcess, run through the BEExecuter base, passes them to the site's metadata
 * manager with two true flags.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class ConnectAppTagsBEExecuter extends BEExecuter {
    protected String appTagId;
    protected String objId;
    protected String type;
    
    public ConnectAppTagsBEExecuter(String appTagId, String objId, String type){
        this.appTagId = appTagId;
        this.objId = objId;
        this.type = type;
    }
    
    @Override
    protected Object executeProcess() throws Exception {
        try {
            SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData(this.type, this.objId, this.appTagId, true, true);
        } catch (Exception e) {
            // Any failure is rethrown with the tag id attached and the cause kept. On success the
            // result is always true.
            throw new MiddlewareException("error happened during connect apptag" + this.appTagId, e);
        }
        
        return true;
    }
}
