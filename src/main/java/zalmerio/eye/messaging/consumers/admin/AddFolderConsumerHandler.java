/*
 * Resolves or creates a folder for an admin message and optionally renames it and links
 * application metadata to it. The folder comes from folderId, or from folderPath, which is looked
 * up and created when absent. The user's edit permission is then checked. Without overwriteFolder
 * the handler only reports the folder id and whether it was created. With it, the folder may be
 * renamed through its parent and tagged with one metadata entry per application name, and
 * saveMetaData creates missing metadata using ids from nextMetaDataId.
 */
package zalmerio.eye.messaging.consumers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class AddFolderConsumerHandler extends ZalmerioMessageConsumerHandler {
  
  public void messageArrived(ZalmeRioMessage message) {
    if(!verify(message,"editModule")) return;
    
    String folderId   = message.getProperties().getProperty("folderId");
    String folderPath = message.getProperties().getProperty("folderPath");
    
    try {
      SiteManagment mgmt = SiteManagment.getInstance();
      UserSecurity   user = getUser(message);
      UserContext userContext = getUserContext(user);
      boolean isNew = false;
      // A supplied folderId skips path resolution entirely, so isNew becomes true only when
      // createPath makes a new folder here.
      if(folderId == null || folderId.length() == 0) {
        if(folderPath == null || folderPath.length() == 0) {
          responseMessage.setError("No folder id or folder path was supplied");
          return;
        } else {
          ModuleMember mem = SiteManagment.getInstance().getPathMember(userContext, folderPath);
          if(mem == null) {
            folderId = SiteManagment.getAdminInstance().createPath(userContext, folderPath);
            
            if(folderId == null || folderId.length() == 0) {
              responseMessage.setError("Unable to create folder "+folderPath);
              return;
            }
            isNew = true;
          } else {
            folderId = mem.getId();
          }
        }
      }
      
      // Both a supplied id and a resolved one must map to a module, or the message fails with an
      // error.
      zalmerio.eye.Module member = mgmt.getModuleFromId(folderId);
      if(member == null) {
        responseMessage.setError("Unable to get parent folder for folder "+folderId);
        return;
      }
      
      // The edit permission check runs only when a user is found, so with no user the folder is
      // used without this check.
      if(member != null && user != null) {
        if(!user.isModuleMemberEditable(member.getId())) {
          responseMessage.setError("No pemission for user "+user.getUser().getName()+" to edit folder "+member.getName()+"("+member.getId()+")");
          return;
        }
      }
      
      boolean overwriteFolder = message.getProperty("overwriteFolder",false);
      // Renaming and metadata tagging happen only when overwriteFolder is true; otherwise the
      // existing or new id is returned now.
      if(!overwriteFolder) {
        responseMessage.setProperty("new", String.valueOf(isNew));
        responseMessage.setData(member.getId());
        return;
      }
      
      boolean doSave = false;
      String folderName = message.getProperties().getProperty("folderName");
      if(folderName != null && folderName.length() > 0) {
        member.setName(folderName);
        doSave = true;
      }
      
      // The rename is persisted only through the parent module, so a module without a parent is
      // not passed to updateModule.
      if(doSave) {
        SiteAdministrator admin = SiteManagment.getAdminInstance();
        zalmerio.eye.Module pa = SiteManagment.getInstance().getParentModule(member.getId());
        if(pa != null) {
          admin.updateModule(member, pa, userContext);
        }
      }
        
      String appId   = message.getPropertyStr("appId", null);
      String appName = message.getPropertyStr("appName", null);
      String appTag  = message.getPropertyStr("appTags", null);
      // A non-empty appTags value replaces appName as the source of application names.
      if(appTag != null && appTag.length() > 0) {
        appName = appTag;
      }
      String appTagTimeZoneId = message.getPropertyStr("appTagTimeZoneId", null);
      if((appId != null && appId.length() > 0 || appName != null && appName.length() > 0)  && isHavePermission(userContext == null ? null : userContext.getUser(),"metadata")) {
        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
        MetaData meta = appId != null && appId.length() > 0 ? metaMgr.getMetaData(appId) : null;
        // Names are split on commas without trimming, so "a, b" yields "a" and " b". With no name,
        // a one-element array holding null still gives one call, which works from appId alone.
        String[] appNames = appName != null && appName.length() > 0 ? appName.split(",") : new String[1];
        for(int i=0; i<appNames.length; i++) {
          saveMetaData(metaMgr, meta, userContext, member.getId() , appNames[i], appId, appTagTimeZoneId);
        }
      }
      
      responseMessage.setProperty("new", String.valueOf(isNew));
      responseMessage.setData(member.getId());
    } catch (Exception e) {
      log.error("Failed to add folder for message "+getErrorProperties(message), e);
      responseMessage.setError("Failed to add folder for message "+getErrorProperties(message), e);
    }
  }
  
  /**
   * The last id handed out, shared by all instances of this handler and guarded by the
   * synchronized method below.
   */
  private static long lastGeneratedId = 0;

  /**
   * Uses the current time in milliseconds but keeps ids strictly rising. For example, if the clock
   * reads 1000 on two calls in a row, the second call returns 1001.
   */
  private static synchronized String nextMetaDataId() {
    long id = System.currentTimeMillis();
    if(id <= lastGeneratedId) {
      id = lastGeneratedId + 1;
    }
    lastGeneratedId = id;
    return String.valueOf(id);
  }

  protected void saveMetaData(MetaDataManager metaMgr,                           
                              MetaData meta, 
                              UserContext userContext, 
                              String folderId,
                              String appName,
                              String appId,
                              String appTagTimeZoneId) throws Exception {
    // A lookup by name happens only when no metadata was found by id, and a match replaces appId
    // with the found entry's id.
    if(meta == null && appName != null && appName.length() > 0) {
      meta = metaMgr.getMetaDataByName(appName);
      if(meta != null) {
        appId = meta.getId();
      }
    }

    // Create the application metadata when no existing one matches
    if(meta == null) {
      meta = new MetaData();
      // With no usable appId a time-based id is generated, and the name falls back to that id when
      // appName is empty.
      if(appId == null || appId.length() == 0) {
        appId = nextMetaDataId();
      }
      meta.setId(appId);
      if(appName != null && appName.length() > 0) {
        meta.setName(appName);
      } else {
        meta.setName(appId);
      }
      if(appTagTimeZoneId != null && appTagTimeZoneId.length() > 0) {
        meta.setTimeZoneId(appTagTimeZoneId);
      }
      metaMgr.saveMetaData(meta, userContext);  
    }
    
    // The folder is linked to the metadata when there is no user context or the user may edit that
    // metadata. Otherwise the link is skipped quietly, even if the metadata was just created.
    if(userContext == null || userContext.isMetaDataEditable(appId)) {
      metaMgr.addXplgObjMetaData("Module", folderId, appId, true, true);
    }
  }
}
