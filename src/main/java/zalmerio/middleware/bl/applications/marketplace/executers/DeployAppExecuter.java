/*
 * Deploys a new app from a stored app template. The template id and a JSON request body are set
 * first. Then executeProcess loads the template, copies the body's overrides onto a
 * DeployAppRequest (name, image, interval, time frame, sources, dashboards, monitors) and hands it
 * to the apps manager. appendSources gathers the typed source entries that become one query-like
 * sources string. On success the new app id goes into the returned JSON object and an audit entry
 * is written; the chosen name is kept in a field for the audit message.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.deploy.DeployAppMonitorsRequest;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.config.deploy.DeployDashboardRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.exceptions.MidlewareRuntimeException;
import zalmerio.middleware.rest.messages.DeployAppData;

public class DeployAppExecuter extends BEExecuter{
	
	/**
	 * Must be set before executeProcess runs; a null or empty id sets an error and returns an
	 * empty JSON object.
	 */
	protected String templateId; 
	/**
	 * JSON text mapped onto DeployAppData; each of its fields overrides the request only when it
	 * is non-null and non-empty.
	 */
	protected String reqBody;
	
	
	@Override
	protected Object executeProcess() throws Exception {
		// Holds appId only after a successful deploy, otherwise it is returned empty.
		JSONObject dataObj = new JSONObject();
		if (templateId != null && templateId.length() != 0) {
			try {
				UserContext userContext = getUserContext();
				if(templateId!= null && templateId.length() > 0){
					AppTemplate template = AppsManager.getInstance().getAppTemplate(templateId);
					// An unknown template id gives a null template, which falls through and
					// returns the empty object without setting an error.
					if(template != null){
						DeployAppRequest req  = new DeployAppRequest();
						req.setSource(template);
						req.setUserContext(userContext);


						ObjectMapper mapper = new ObjectMapper();
						// A parse failure here reaches the outer catch and is rethrown as
						// MiddlewareMissingResourceException.
						DeployAppData appData = mapper.readValue(getReqBody(), DeployAppData.class);

						if(appData.name != null && appData.name.length() > 0){
							req.setName(appData.name);
							newAppName = appData.name;
						}
						if(appData.desc != null && appData.desc.length() > 0){
							req.setDesc(appData.desc);
						}
						if(appData.editAppImageFilePath != null && appData.editAppImageFilePath.length() > 0){
							// The path is resolved under the site root, and the image is used only
							// if its canonical path stays within that root and names an existing
							// regular file; otherwise it is dropped without error.
							File imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + appData.editAppImageFilePath);
							if(isInsideSiteRoot(imageFile) && imageFile.exists() && imageFile.isFile())
								req.setAppImageFile(imageFile);
						}

						if(appData.interval != null && appData.interval.length() >0)
							req.setDataGenerationInterval(appData.interval);

						if(appData.timeFrame != null && appData.timeFrame.state != null && appData.timeFrame.state.key != null && appData.timeFrame.state.key.length() > 0){
							req.setTimeFrame(appData.timeFrame.state.key);
						}

						if(appData.defaultDashboard != null && appData.defaultDashboard.length() > 0){
							req.setDefaultDashboard(appData.defaultDashboard);
						}

						ZalmerioDataSources dataSources = null;
						if(appData.sources != null){
							StringBuilder buffer = new StringBuilder();						
							// Kept in a variable outside this block because the monitors request
							// below reuses the same data sources.
							dataSources = (template.getConfig() == null ? null : template.getConfig().getDataSources());
							String logTypes = (dataSources != null ? dataSources.getLogTypes() : null);
							if(logTypes != null && logTypes.length() > 0) buffer.append("logtype.").append(logTypes);

							// appendSources puts every entry into the first inner list, so tags,
							// servers and folders end up in one comma-separated group.
							ArrayList<List<String>> list = new ArrayList<List<String>>();

							//tags - - - - - - - - - - - - -
							appendSources(list, appData.sources.tags, "tags", "apptag", false);
							//servers - - - - - - - - - - - - -
							appendSources(list, appData.sources.servers, "servers", "server",false);
							//folder paths - - - - - - - - - -
							appendSources(list, appData.sources.folderPaths, "folderPaths", "folder",true);


							//create the string
							for(int i=0; i<list.size(); i++){
								List<String> list2 = list.get(i);
								if(list2 == null || list2.isEmpty()) continue;
								// Worked example: log types "x", tag "a" and server "s1" give
								// "logtype.x in apptag.a,server.s1"; with no log types the result
								// starts directly with "apptag.a".
								if(buffer.length() > 0) buffer.append(" in ");
								for(int j=0; j<list2.size(); j++){
									if(j>0) buffer.append(",");
									String string = list2.get(j);
									buffer.append(string);
								}
							}

							req.setSources(buffer.toString());
						}

						if(appData.dashboards != null && appData.dashboards.length > 0){
							// Dashboard requests must exist before getDashboardRequest can find
							// them by id; ids with no match are skipped.
							req.updateDashboardsRequestWithSource();//make sure there are Dashboard objects
							for(int i=0; i<appData.dashboards.length; i++){
								if(appData.dashboards[i].id != null && appData.dashboards[i].id.length() > 0){
									DeployDashboardRequest dashReq = req.getDashboardRequest(appData.dashboards[i].id);
									if(dashReq != null){
										if(appData.dashboards[i].active != null)
											dashReq.setEnable(appData.dashboards[i].active);
										
										if(appData.dashboards[i].name != null && appData.dashboards[i].name.length() > 0)
											dashReq.setName(appData.dashboards[i].name);
										
										if(appData.dashboards[i].desc != null && appData.dashboards[i].desc.length() > 0)
											dashReq.setDesc(appData.dashboards[i].desc);
									}									
								}
							}							
						}

						//add monitors
						File monitorsDir = template.getMonitorsDir();
						if(monitorsDir != null){
							DeployAppMonitorsRequest monitorsReq = new DeployAppMonitorsRequest();
							monitorsReq.setMonitorsDir(monitorsDir);
							// Read from req after the name override above, so a name given in the
							// body carries into the monitors request.
							monitorsReq.setAppName(req.getName());
							monitorsReq.setUserContext(req.getUserContext());
							monitorsReq.setToEmail(appData.toEmail);
							monitorsReq.setDataSources(dataSources);
							req.setDeployMonitorsReq(monitorsReq);
						}

						try {
							//apply data time limitation if any
							AppsManagerHelper.updateDeployDataLimit(req,template);
							req.setCreateMetaData(true);

							AppDeploy deploy = AppsManager.getInstance().deployNewApp(req);
							if(deploy != null && deploy.getId() != null){
								// The data limit set by updateDeployDataLimit is read back here; a
								// positive value is printed as a date in the audit text.
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "setup new app "+req.getSource().getName()+" [id:"+deploy.getId()+"] from template "+template.getName() + (req.getDataLimitTime() > 0 ? " with data time limitation from " + new Date(req.getDataLimitTime()) : "" ));

								dataObj.put("appId", deploy.getId());
							} else{
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "failed to setup new app "+req.getSource().getName()+" from template "+template.getName());

								// A null deploy or id is reported as an error without an
								// exception, and dataObj stays empty.
								setError("Failed to deploy app");
							}
						} 
						catch (Exception e) {
							log.error("Failed to deploy app from template "+templateId, e);
							// This exception is itself caught by the outer catch and wrapped again
							// as MiddlewareMissingResourceException.
							throw new MidlewareRuntimeException("Failed to deploy app from template "+templateId, e);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to get apps templates for message", e);
				throw new MiddlewareMissingResourceException("Failed to get apps templates for message",e);
			} 
		} else{
			setError("No template id was supplied.");
		}
		return dataObj;
	}

	/**
	 * Canonical paths resolve ".." segments and links, so a path that climbs out of the root fails
	 * the prefix test. The trailing separator keeps a sibling such as "/site2" from matching
	 * "/site". Any IO error counts as outside.
	 */
	private static boolean isInsideSiteRoot(File file){
		try {
			String base = new File(String.valueOf(Configuration.ZALMERIO_SITE_ROOT)).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	protected void appendSources(List<List<String>> list, String[] arr, String sourceKey, String type, boolean isPath){
		if(arr != null && arr.length > 0){
			for(int i=0; i<arr.length; i++){
				String arrName = arr[i];
				// Commas in folder paths are replaced so they cannot be confused with the
				// separator used when joining: "a,b" becomes "folder.a->b".
				if(isPath) arrName = arrName.replaceAll(",", "->");

				//use the first line
				if( list.size() == 0) list.add( new ArrayList<String>() );
				// The first call creates the single inner list; later calls append to it.
				List<String> cellList = list.get(0);

				cellList.add(type+"."+arrName);
			}
		}
	}

	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getReqBody() {
		return reqBody;
	}
	public void setReqBody(String reqBody) {
		this.reqBody = reqBody;
	}
	/**
	 * Filled only when the body supplies a name, so otherwise the audit message shows an empty
	 * name.
	 */
	String newAppName = "";
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Deploy application template: "+ templateId + "New application name: "+newAppName, AuditActionType.ADD, AuditActionContext.MARKETPLACE);
	}

}
