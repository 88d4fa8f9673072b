/*
 * Undoes the connect step for one object and app tag. It stores the same three values, and
 * executeProcess passes type, object id and tag id to the metadata manager's remove call with a
 * single true flag, where the connect call passes two.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class DisconnectAppTagsBEExecuter extends BEExecuter {
    protected String appTagId;
    protected String objId;
    protected String type;
    
    public DisconnectAppTagsBEExecuter(String appTagId, String objId, String type){
        this.appTagId = appTagId;
        this.objId = objId;
        this.type = type;
    }
    
    @Override
    protected Object executeProcess() throws Exception {
        try {
            SiteManagment.getInstance().getMetaDataMgr().removeXplgObjectMetaData(this.type, this.objId, this.appTagId, true);
        } catch (Exception e) {
            // Failures are rethrown as MiddlewareException carrying the tag id and the original
            // cause; otherwise true is returned.
            throw new MiddlewareException("error happened during disconnect apptag" + this.appTagId, e);
        }
        return true;
    }
}
