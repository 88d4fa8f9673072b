/*
 * Imports configuration files uploaded by an administrator. It runs only when the enable property
 * is true and the "license" check passes. The jsonConfiguration property is parsed into sections
 * keyed by the type constants. Attached files are matched to section entries by file name. The
 * Scripts, Functions, PredefinedGadgets, UICustomization and License sections are copied to paths
 * under the product root, and the Templates section is imported through the template manager. The
 * other type constants are not read in messageArrived.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.FileUtil;

public class CommonAdminFileUploadConsumerHandler extends ZalmerioMessageConsumerHandler {
	public static final String SCRIPTS_TYPE = "Scripts";
	public static final String TEMPLATES_TYPE = "Templates";
	public static final String FUNCTIONS_TYPE = "Functions";
	public static final String PREDEFINED_GADGETS_TYPE = "PredefinedGadgets";
	public static final String UI_CUSTOMIZATION_TYPE = "UICustomization";	
	public static final String APPS_TYPE = "Apps";
	public static final String SAVED_SEARCHES_TYPE = "SavedSearches";
	public static final String CUSTOM_PROPERTIES_TYPE = "CustomProperties";
	public static final String ENVIRONMENT_TABLES_TYPE = "EnvironmentTables";
	public static final String COLLECTION_POLICIES_TYPE = "CollectionPolicies";
	public static final String SECURITY_TYPE = "Security";
	public static final String LICENSE_TYPE = "License";
	
	/**
	 * Read once when the instance is created, defaulting to false. While it is false,
	 * messageArrived does nothing and sets no response.
	 */
	protected boolean enableFileUploadConsumerHandler = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.enableFileUploadConsumerHandler",false);
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (enableFileUploadConsumerHandler && verify(message,"license") ) {
			try {
				UserSecurity security = getUser(message);
				UserContext userContext = getUserContext(security);
				
				
				// A non-admin user ends processing. The failure is logged, but no error is set in
				// the response.
				if (userContext != null && !userContext.isAdmin()) {
					log.error("User must be administrator to run consumer "+getClass());	
					return ;
				}
			}catch (Exception e) {
				log.error("Failed to get user from message "+getErrorProperties(message),e);
				return;
			}
			
			JSONObject jsonConfigurationObject = null;
			String jsonConfiguration = message.getPropertyStr("jsonConfiguration",null);
			if (jsonConfiguration!=null) {
				JSONParser jsonParser = new JSONParser();
				try {
					// If parsing fails, an error is recorded but execution continues. The
					// configuration object stays null, so no section is processed and the "new"
					// property is still set.
					jsonConfigurationObject = (JSONObject)jsonParser.parse(jsonConfiguration);
				} catch (ParseException e) {
					log.error("Failed to parser json configuration "+ jsonConfiguration,e);
					responseMessage.setError("Failed to update configuration for message "+getErrorProperties(message),e);
				}	
			}
			
			File[] configurationFiles = message.getAttachedFiles();	
			
			JSONObject configurationUnitJsonObject = null;
			// Each section name is looked up separately. A missing section yields null, which the
			// called method ignores.
			if (jsonConfigurationObject!=null){
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(SCRIPTS_TYPE);
				copyConfigurationFiles(configurationUnitJsonObject,configurationFiles);
				
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(TEMPLATES_TYPE);
				saveTemplates(configurationUnitJsonObject,configurationFiles);
				
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(FUNCTIONS_TYPE);
				copyConfigurationFiles(configurationUnitJsonObject,configurationFiles);
				
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(PREDEFINED_GADGETS_TYPE);
				copyConfigurationFiles(configurationUnitJsonObject,configurationFiles);
				
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(UI_CUSTOMIZATION_TYPE);
				copyConfigurationFiles(configurationUnitJsonObject,configurationFiles);
				
				configurationUnitJsonObject =(JSONObject) jsonConfigurationObject.get(LICENSE_TYPE);
				copyConfigurationFiles(configurationUnitJsonObject,configurationFiles);
			}
			
			try {
				// "new" is set to true whether or not the individual copies or imports succeeded,
				// because those failures are only logged.
				responseMessage.setProperty("new",String.valueOf(true));
			} catch (Exception e) {
				log.error("Failed to create log collection policy for message " +getErrorProperties(message),e);
				responseMessage.setError("Failed to create log collection policy for message "+getErrorProperties(message),e);
			}
		}
	}
	
	/**
	 * Expects a section shaped like {"overwrite": bool, "configurationObjects": [{"fileName",
	 * "relativePath"}]}, with overwrite defaulting to true. Entries that lack either field, or
	 * whose file name matches no attachment, are skipped.
	 */
	protected void copyConfigurationFiles(JSONObject configurationUnitJsonObject,File[] configurationFiles) {
		if (configurationUnitJsonObject!=null) {
			Boolean overwriteBoolean = (Boolean)configurationUnitJsonObject.get("overwrite");
			boolean overwrite = overwriteBoolean!=null ? overwriteBoolean.booleanValue(): true;
			JSONArray scriptsJsonArray = (JSONArray)configurationUnitJsonObject.get("configurationObjects");			
			if (scriptsJsonArray!=null) {
				for (int i=0;i< scriptsJsonArray.size();i++) {
					JSONObject scriptObj =(JSONObject)scriptsJsonArray.get(i);
					String fileName = (String)scriptObj.get("fileName");
					String relativePath = (String)scriptObj.get("relativePath");
					if (fileName!=null && relativePath!=null) {
						File file = getFile(fileName,configurationFiles);
						if (file!=null) {
							// relativePath is resolved against the root, so "scripts/a.js" becomes
							// ROOT/scripts/a.js.
							File target = new File(Configuration.ZALMERIO_ROOT_PATH, relativePath);					
							
							try {
								// After canonicalisation, a target that leaves the root, such as
								// "../x", is logged and skipped. So is the root itself. The other
								// entries are still processed.
								if (!isUnderRootPath(target)) {
									log.error("Failed to copy file " +file+ " to "+ target,new Exception("Target is outside of " + Configuration.ZALMERIO_ROOT_PATH));
									continue;
								}
							} catch (IOException e) {
								log.error("Failed to copy file " +file+ " to "+ target,e);
								continue;
							}
							
							File parent = target.getParentFile();
							
							// If the parent directory cannot be created, the method returns, and
							// the remaining entries of this section are not copied.
							if (!parent.exists() && !parent.mkdirs()) {
								log.error("Failed to copy file " +file+ " to "+ target,new Exception());
								return;
							}
							
							try {
								FileUtil.copy(file, target,overwrite);
							} catch (IOException e) {
								log.error("Failed to copy file " +file+ " to "+ target,e);
							}	
						}
					}
				}
			}
		}
	}
	
	private boolean isUnderRootPath(File target) throws IOException {
		// Resolving "." and canonicalising gives a normalised root. Path.startsWith compares whole
		// name elements, so ROOT2/a does not count as being under ROOT.
		File root = new File(Configuration.ZALMERIO_ROOT_PATH, ".").getCanonicalFile();
		File canonicalTarget = target.getCanonicalFile();
		return !canonicalTarget.equals(root) && canonicalTarget.toPath().startsWith(root.toPath());
	}
	
	/**
	 * Imports each matched attachment as a template with the section's overwrite flag.
	 * relativePath must be present for an entry to be processed, but the file is found by fileName
	 * alone. An import failure is logged, and the loop moves to the next entry.
	 */
	protected void saveTemplates(JSONObject configurationUnitJsonObject,File[] configurationFiles) {
		if (configurationUnitJsonObject!=null) {
			Boolean overwriteBoolean = (Boolean)configurationUnitJsonObject.get("overwrite");
			boolean overwrite = overwriteBoolean!=null ? overwriteBoolean.booleanValue(): true;
			
			TemplateManager templateManager = SiteManagment.getInstance().getTemplateManager();
			
			JSONArray scriptsJsonArray = (JSONArray)configurationUnitJsonObject.get("configurationObjects");			
			if (scriptsJsonArray!=null) {
				
				for (int i=0;i< scriptsJsonArray.size();i++) {
					JSONObject scriptObj =(JSONObject)scriptsJsonArray.get(i);
					String fileName = (String)scriptObj.get("fileName");
					String relativePath = (String)scriptObj.get("relativePath");
					if (fileName!=null && relativePath!=null) {
						File file = getFile(fileName,configurationFiles);
						if (file!=null) {
							try {
								templateManager.importTemplate(file,overwrite);
							} catch (Exception e) {
								log.error("Failed to import template "+file,e);
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses an exact, case-sensitive comparison with File.getName. With duplicate names, the first
	 * attachment wins. A null name or null array returns null.
	 */
	protected File getFile(String fileName,File[] configurationFiles) {
		if (fileName!=null && configurationFiles!=null) {
			for (int i=0;i< configurationFiles.length;i++) {
				if (fileName.equals(configurationFiles[i].getName())) {
					return configurationFiles[i];
				}
			}
		}
		return null;
	}
}
