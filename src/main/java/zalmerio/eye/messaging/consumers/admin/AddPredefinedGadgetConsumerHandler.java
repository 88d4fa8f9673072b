/*
 * Installs predefined portal gadgets from the specifications attached to an admin message, after
 * checking the dashboard editing permission. Each file is loaded as a gadget spec, and files that
 * fail to load are skipped. Specs whose id is new, or that arrive with overwrite set, are saved.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;

public class AddPredefinedGadgetConsumerHandler extends ZalmerioMessageConsumerHandler {
  
  public void messageArrived(ZalmeRioMessage message) {
    if(!verify(message,"editDashboard")) return;
    
    File[] files = message.getAttachedFiles();
    boolean overwrite = message.getProperty("overwrite",false);
    // isUser defaults to true and is passed on when each spec is loaded.
    boolean isUser    = message.getProperty("isUser",true);
    
    File file = null;
    if(files != null) {
      ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
        
      for(int i=0; i<files.length; i++) {
        file = files[i];
        GadgetSpecData gadgetSpecData = mgr.loadGadgetSpecData(file, isUser);
        if(gadgetSpecData != null) {
          String id = gadgetSpecData.getId();
      
          GadgetSpecData currGadgetSpecData = mgr.getGadgetSpecData(id);
          // An existing id without overwrite returns from the whole method, so later attached
          // files are not processed.
          if(currGadgetSpecData != null && !overwrite) return;
          
          UserAppsManagerHelper.savePredifinedPortalGadget(gadgetSpecData);
        }
      }
    }
  }
}
