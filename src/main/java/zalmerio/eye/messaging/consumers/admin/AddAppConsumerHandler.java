/*
 * Installs an app from either one uploaded archive or a named template archive, after checking the
 * editDashboard permission. The archive is unpacked into a fresh temp folder and its app.xml is
 * loaded as the source deployment. A DeployAppRequest is built from that source, the requested
 * data sources and the caller's context, and handed to AppsManager. A name that matches an
 * existing app is answered with that app's id unless overwrite is set. The uploaded archive is
 * deleted afterwards, while a template file is kept.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;

public class AddAppConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        if (!verify(message, "editDashboard")) {
            return;
        }

        AppConfig appConfig = null;
        AppTasks appTasks = null;

        File[] files = message.getAttachedFiles();
        String appName = message.getProperties().getProperty("appName");
        String dataSources = message.getProperties().getProperty("dataSources");

        String appTemplateName = message.getProperties().getProperty("appTemplateName");

        // The request needs exactly one attached file or a non-empty template name. When both are
        // given, the attachment is used.
        if ((files == null || files.length != 1) && (appTemplateName == null || appTemplateName.length() == 0)) {
            responseMessage.setError("No App config file or template name supplied for App " + appName);
            return;
        }

        boolean useTemplate = false;
        File file = null;

        if (files != null && files.length == 1) {
            file = files[0];
        } else {
            // A template name is resolved under the templates directory and rejected unless the
            // result stays inside that directory.
            file = new File(AppsManager.TEMPLATES_APP_DIR, appTemplateName);
            // Marks the file as shared so the finally block does not delete it.
            useTemplate = true;
            try {
                if (!isInsideDir(new File(String.valueOf(AppsManager.TEMPLATES_APP_DIR)), file)) {
                    responseMessage.setError("Illegal template name " + appTemplateName);
                    return;
                }
            } catch (IOException e) {
                log.error("Failed to resolve app template " + appTemplateName, e);
                responseMessage.setError("Illegal template name " + appTemplateName);
                return;
            }
        }

        AppsManager appsManager = AppsManager.getInstance();
        // overwrite defaults to false when the property is absent.
        boolean overwriteApp = message.getProperty("overwrite", false);

        AppDeploy currAppDeploy = null;

        try {
            // An explicit name is checked before unpacking. Without one, the name check waits
            // until the name is read from app.xml.
            if (appName != null && appName.length() > 0) {
                currAppDeploy = appsManager.getAppDeployByName(appName);
                if (currAppDeploy != null && !overwriteApp) {
                    //already exist
                    responseMessage.setProperty("new", String.valueOf(true));
                    responseMessage.setData(currAppDeploy.getId());
                    return;
                }
            }

            UserSecurity user = getUser(message);
            UserContext userContext = getUserContext(user);

            HashMap<String, String> dashboardsMap = null;
            String appImagePath = null;

            String targetDir = Configuration.ZALMERIO_TEMP_PATH;
            // A millisecond timestamp gives each request its own extraction folder under sdk/.
            String dirStr = targetDir + "sdk/" + System.currentTimeMillis();
            File dir = new File(dirStr);
            dir.mkdirs();

            String fileName = file.getName();
            // Strips only the last extension: "sales.v2.zip" gives "sales.v2", and a name without
            // a dot is used as is.
            String fileNameNoExtension = (fileName.lastIndexOf(".") == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf(".")));
            ArchiveService archive = new ArchiveService(file);
            archive.extractAllToLocation(dir);

            File[] list = dir.listFiles();
            File configFileFolder = new File(dir, fileNameNoExtension);

            // An archive holding a single top-level entry is taken as the app folder whatever that
            // entry is named. Otherwise a folder named after the archive is expected.
            if (list != null && list.length == 1) {
                configFileFolder = list[0];
            }

            File configFile = new File(configFileFolder, "app.xml");

            if (configFile.exists()) {
                // have the file now convert to app deploy object
                AppDeploy sourceAppDeploy = appsManager.loadAppDeployFromFile(configFile.getAbsolutePath());
                if (sourceAppDeploy == null || sourceAppDeploy.getConfig() == null) {
                    responseMessage.setError("Source App was not specified");
                    return;
                }

                //now we create a new app deploy with the right sources name etc..
                DeployAppRequest req = new DeployAppRequest();
                req.setSource(sourceAppDeploy);
                req.setSources(dataSources);
                req.setUserContext(userContext);

                // A caller-supplied name renames the copy. Without one, the source app's own name
                // is kept. An existing app with that name is either returned, or, when
                // overwriting, reused by passing its id into the request.
                if (appName != null && appName.length() > 0) {
                    req.setName(appName);
                } else {
                    //verify app name
                    appName = sourceAppDeploy.getName();
                    if (appName != null && appName.length() > 0) {
                        currAppDeploy = appsManager.getAppDeployByName(appName);
                        if (currAppDeploy != null && !overwriteApp) {
                            //already exist
                            responseMessage.setProperty("new", String.valueOf(true));
                            responseMessage.setData(currAppDeploy.getId());
                            return;
                        }
                        if (currAppDeploy != null) {
                            req.setId(currAppDeploy.getId());
                        }
                    }
                }

                try {
                    AppDeploy deploy = AppsManager.getInstance().deployNewApp(req);
                    // A null deploy is audited as a failed setup.
                    if (deploy != null) {
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "sdk setup new app " + req.getSource().getName() + " [id:" + deploy.getId() + "] from template " + sourceAppDeploy.getName());

                        System.out.println("deploy app " + deploy.getName() + " , " + deploy.getId());
                    } else {
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "sdk failed to setup new app " + req.getSource().getName() + " from template " + sourceAppDeploy.getName());
                    }
                } catch (Exception e) {
                    log.error("Failed to import app " + fileName, e);
                    responseMessage.setError("Failed to import App");
                    return;
                }
            } else {
                // Reached when app.xml is not found in the chosen folder.
                responseMessage.setError("An error occurred while importing app, please try again");
            }
        } catch (Exception e) {
            log.error("Failed to add App for message " + getErrorProperties(message), e);
            responseMessage.setError("Failed to add App for message " + getErrorProperties(message), e);
        } finally {
            // Runs on every exit from the try block above, including its early returns.
            if (!useTemplate) {
                try {
                    FileUtil.deleteFile(file);
                } catch (IOException e) {
                    log.error("Failed to delete app configuration file " + file, e);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The appended
     * separator stops a sibling such as "templates2" from matching the base "templates". For
     * example, "../x.zip" resolves outside the base and returns false. The base itself also
     * returns false, because its own path lacks the trailing separator.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * When no metadata is passed, it looks one up by app name and takes that record's id. If none
     * is found, it creates and saves a new record: the id is appId, or the current time in
     * milliseconds when appId is empty, and the name falls back to that id. The Module link for
     * folderId is added when there is no user context, or when the user may edit that id.
     */
    protected void saveMetaData(MetaDataManager metaMgr, MetaData meta, UserContext userContext, String folderId, String appName, String appId) throws Exception {
        if (meta == null) {
            if (appName != null && appName.length() > 0) {
                meta = metaMgr.getMetaDataByName(appName);
                if (meta != null) {
                    appId = meta.getId();
                }
            }
        }

        if (meta == null) {
            meta = new MetaData();
            if (appId == null || appId.length() == 0) {
                appId = String.valueOf(System.currentTimeMillis());
            }

            meta.setId(appId);

            if (appName != null && appName.length() > 0) {
                meta.setName(appName);
            } else {
                meta.setName(appId);
            }

            metaMgr.saveMetaData(meta, userContext);
        }
        if (userContext == null || userContext.isMetaDataEditable(appId)) {
            metaMgr.addXplgObjMetaData("Module", folderId, appId, true, true);
        }
    }
}
