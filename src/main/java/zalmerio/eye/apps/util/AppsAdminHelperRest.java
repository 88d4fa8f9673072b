/*
 * Applies REST edits to a dashboard or an app configuration, and prepares deploy requests for
 * importing or duplicating an app. Each update method looks up the current object and writes the
 * input's plain fields onto its info or config. It parses the JSON string fields with json-simple,
 * collects problems in the shared ErrorModel instead of throwing, and returns a result object
 * built from the updated state. Import unpacks an uploaded archive inside the temp folder and
 * loads its app.xml, while duplicate reuses an already deployed app. Both path checks go through
 * isInsideFolder, and shared state is reached only through the AppsManager and Configuration
 * singletons.
 */
package zalmerio.eye.apps.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.dashboards.DashboardUIPrefs;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewExportInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.DuplicateAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.ImportAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.UpdateAppDeployInput;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.UpdateDashboardInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.LayoutInputObject;

/**
 * Only static helpers; log, updateWidgetsViewTaskFromJson, updateAppTaskFromJson and
 * getDashboardsGroupsFromJson are called unqualified and resolve through AppsAdminHelper.
 */
public class AppsAdminHelperRest extends AppsAdminHelper   {

	/**
	 * Finds dashboard id in the deployed app appDeployId and applies the input onto that
	 * dashboard's WidgetsViewInfo, then wraps it in a new WidgetsView. It returns null when an id
	 * or the name is blank, the app or its config is missing, or the dashboard is not found. Parse
	 * problems go to errorModel, but the view is still returned, so callers must check the error
	 * count.
	 */
	public static WidgetsView updateWidgetsView   (UpdateDashboardInput input, UserContext context, ErrorModel errorModel) {
		
		WidgetsView dashboard = null;
		
		WidgetsViewInfo info = null;
		WidgetsViewTasks widgetsViewTasks = null;
		
		UserContext userContext = context;
		String appDeployId = input.getAppId();
		String id = input.getId();

		String name = input.getName();
		String visibleTo = input.getVisibleTo();
		// Only the exact value "currentUser" makes the dashboard private; null or any other value
		// sets it public at the setPrivate call below.
		boolean isPrivate = visibleTo != null && visibleTo.equals("currentUser");
		
		if (name == null || name.length() <= 0) {
			errorModel.addError("Name was not specified");
		}
		
		// Only a missing name is reported; blank ids or an unknown app or dashboard fall through
		// to return null with no error added.
		if (appDeployId == null || appDeployId.trim().length() <= 0 ||
			id == null || id.trim().length() <= 0 ||	
			name == null || name.trim().length() <= 0) {
		}
		else {

			AppsManager appsManager = AppsManager.getInstance();

			AppDeploy appDeploy = appsManager.getAppDeploy(appDeployId);
			if (appDeploy == null || appDeploy.getConfig() == null) {
			}
			else {
				WidgetsView currentDashboard = appDeploy.getDashboard(id);
				if (currentDashboard != null) {
					
					info = currentDashboard.getWidgetsInfo();
						
					if (name != null && name.trim().length() > 0) {
						info.setName(name);
					}

					String desc = input.getDesc();
					if (desc != null) {
						info.setDesc(desc);
					}
					
					info.setPrivate(isPrivate);

					// The expected shape is an object whose "state" member is itself an object,
					// e.g. {"state":{...}}. Any other shape is ignored silently, and only
					// unparsable text adds "Illegal time frame".
					String timeFrameState = input.getTimeFrame();
					if (timeFrameState != null) {
						JSONParser jsonParser = new JSONParser();
						try {
							Object obj = jsonParser.parse(timeFrameState); 
							if (obj instanceof JSONObject) {
								JSONObject timeFrameStateObj = (JSONObject) obj;
								obj = timeFrameStateObj.get("state");
								if (obj instanceof JSONObject) {
									JSONObject json = (JSONObject) obj;
									String timeFrame = DateUtil.getTimeFrameKeyFromJson(json);
									info.setTimeFrame(timeFrame);
								}
							}
						}
						catch (ParseException e) {
							errorModel.addError("Illegal time frame");
							log.error("Failed to parser time frame string " + timeFrameState, e);
						}
					}
					
					String dataGenerationInterval = input.getDataGenerationInterval();
					// Set even when null, so omitting the interval clears any stored value.
					info.setDataGenerationInterval(dataGenerationInterval);
					
					// Cache retention edits apply only when this property is true; it defaults to
					// false, so the cacheInfo input is otherwise ignored.
					boolean allowEditCacheRetentionPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.allowEditCacheRetentionPeriod", false);
					if (allowEditCacheRetentionPeriod) {
						String cacheInfoJsonStr = input.getCacheInfo();
						if (cacheInfoJsonStr != null) {
							JSONParser jsonParser = new JSONParser();
							try {
								Object cacheInfoJsonObj = jsonParser.parse(cacheInfoJsonStr); 
								if (cacheInfoJsonObj instanceof JSONObject) {
									String timeRange = (String) ((JSONObject) cacheInfoJsonObj).get("timeRange");
									if (timeRange != null && timeRange.length() > 0) {
										// For "custom", the amount must parse as a positive
										// integer and a unit must be given; otherwise an error is
										// added and timeRange stays "custom".
										if (timeRange.equals("custom")) {
											String customTimeAmount = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeAmount");
											String customTimeUnit = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeUnit");
											if (customTimeAmount == null || customTimeAmount.trim().length() <= 0 || customTimeUnit == null) {
												errorModel.addError("Custom Cache Retention Period was not specified");
											}
											else {
												int customTimeAmountInt = -1;
												try {
													customTimeAmountInt = Integer.parseInt(customTimeAmount.trim());
													if (customTimeAmountInt <= 0) {
														errorModel.addError("Custom Cache Retention Period is not valid");
													}
													else {
														// Example: amount " 15 " and unit "d" trim and parse
														// to 15, giving "last#last15d".
														timeRange = "last#last" + customTimeAmountInt + customTimeUnit;
													}
												}
												catch (Exception e) {
													errorModel.addError("Custom Cache Retention Period is not valid");
												}
											}
										}
										// Counts every error added so far in this call, including
										// an earlier name or time frame error, so any earlier
										// failure leaves the cache settings untouched.
										if (errorModel.getErrorCount() == 0) {
											// "default" drops stored cache info only when its
											// range is something other than "default". Any other
											// value, including a built custom range, replaces the
											// cache info with a fresh object.
											if (timeRange.equals("default")) {
												if (info.getGlobalCacheInfo() != null) {
													String existingTimeRange = info.getGlobalCacheInfo().getTimeRange();
													if (existingTimeRange != null && !existingTimeRange.equals("default")) {
														info.setGlobalCacheInfo(null);
													}
												}
											}
											else {
												WidgetDataGlobalCacheInfo globalCacheInfo = new WidgetDataGlobalCacheInfo();
												globalCacheInfo.setTimeRange(timeRange);
												info.setGlobalCacheInfo(globalCacheInfo);
											}
										}
									}
								}
							}
							catch (ParseException e) {
								errorModel.addError("Illegal time frame");
								log.error("Failed to parser cache retention string " + cacheInfoJsonStr, e);
							}
						}
					}
					
					String owner = userContext.getUserName();
					String currOwner = info.getOwner();
					// The owner is only filled in when none is recorded yet, so an edit by another
					// user never changes an existing owner.
					if (currOwner == null && owner != null) {
						info.setOwner(owner);
					}
					
					String exportSettingsJsonStr = input.getExportSettings();
					if (exportSettingsJsonStr != null) {
						try {
							JSONParser jsonParser = new JSONParser();
							// The value must be a JSON array of objects, since a wrong type throws
							// a cast exception caught below. An exception partway through keeps
							// the tasks already added, because widgetsViewTasks is created before
							// the loop and attached at the end.
							JSONArray exportSettingsArr = (JSONArray) jsonParser.parse(exportSettingsJsonStr);
							if (exportSettingsArr != null) {
								widgetsViewTasks = new WidgetsViewTasks(info);
								for (int i=0; i<exportSettingsArr.size(); i++) {
									WidgetsViewTask task = new WidgetsViewTask();
									task.setIndex(i);
									JSONObject exportSettingObj = (JSONObject) exportSettingsArr.get(i);
									String exportName = (String) exportSettingObj.get("name");
									// A blank name gets a 1-based default; the entry at i=0
									// becomes "Export Setting 1".
									if (exportName == null || exportName.trim().length() == 0) {
										exportName = "Export Setting " + (i+1);
									}
									exportName = exportName.trim();
									task.setName(exportName);
									String exportDesc = (String) exportSettingObj.get("desc");
									if (exportDesc != null) {
										task.setDesc(exportDesc.trim());
									}
									JSONObject timeFrameObj = (JSONObject) exportSettingObj.get("timeFrame");
									if (timeFrameObj != null) {
										JSONObject timeFrameStateObj = (JSONObject) timeFrameObj.get("state");
										if (timeFrameStateObj != null) {
											String timeFrame = DateUtil.getTimeFrameKeyFromJson(timeFrameStateObj);
											// A "default" key is not stored, leaving the task
											// without its own time frame.
											if (timeFrame != null && !timeFrame.equals("default")) {
												task.setTimeFrame(timeFrame);
											}
										}
									}
									JSONObject exportOptionsObj = (JSONObject) exportSettingObj.get("exportOptions");
									if (exportOptionsObj != null) {
										updateWidgetsViewTaskFromJson(task, exportOptionsObj, errorModel);
									}
									// Keeps only inputs that have a key, a data object with
									// uiType, and a non-null value after parsing. Each is kept in
									// the basic JSON form from toJsonBasicObject.
									JSONArray inputsArr = (JSONArray) exportSettingObj.get("inputs");
									if (inputsArr != null) {
										JSONArray shalowInputsArr = new JSONArray();
										for (int j=0; j<inputsArr.size(); j++) {
											JSONObject inputObj = (JSONObject) inputsArr.get(j);
											String key = (String) inputObj.get("key");
											JSONObject dataObj = (JSONObject) inputObj.get("data");
											if (key != null && dataObj != null) {
												String uiType = (String) dataObj.get("uiType");
												if (uiType != null) {
													WidgetsViewUIInput uiInput = new WidgetsViewUIInput();
													uiInput.updateFromJsonObject(inputObj, false);
													Object value = uiInput.getValue();
													if (value != null) {
														JSONObject obj = uiInput.toJsonBasicObject();
														if (obj != null) {
															shalowInputsArr.add(obj);
														}
													}
												}
											}
										}
										task.setInputsArr(shalowInputsArr);
									}
									JSONObject jsonSchedulerObj = (JSONObject) exportSettingObj.get("exportScheduler");
									if (jsonSchedulerObj != null) {
										// These two members are overwritten in the parsed
										// scheduler object before it is converted into an
										// operation.
										jsonSchedulerObj.put("actionId", "0");
										jsonSchedulerObj.put("State", 1);
										// Pauses 10 ms before building each operation, and an
										// interrupt during the pause is ignored.
										try {Thread.sleep(10);}catch(InterruptedException e){}
										XpoScheduledOperation xpoSchedOp = SchedulerHelper.getExportWidgetsViewScheduledOperation(jsonSchedulerObj, task.getIndex(), errorModel);
										if (xpoSchedOp != null) {
											task.setSchedOp(xpoSchedOp);
										}
									}
									else {
										// An entry without exportScheduler is dropped entirely, so
										// only scheduled export settings become tasks. Indexes
										// still follow array positions, so they may skip numbers.
										task = null;
									}
									if (task != null) {
										widgetsViewTasks.addWidgetsViewTask(task);
									}
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse export settings json string");
							log.error("Failed to parse export options json string " + exportSettingsJsonStr, e);
						}
					}

					ZalmerioDataSources dataSources = null;
					
					String dataSourcesJsonStr = input.getDataSources();
					if (dataSourcesJsonStr != null && dataSourcesJsonStr.length() > 0) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonDataSourcesObj = (JSONObject) jsonParser.parse(dataSourcesJsonStr);
							if (jsonDataSourcesObj != null) {
								dataSources = new ZalmerioDataSources();
								// Each entry in "required" supplies type and value. Here entries
								// are added without checking that value is non-empty, unlike
								// updateApp.
								JSONArray required = (JSONArray) jsonDataSourcesObj.get("required");
								if (required != null) {
									dataSources = new ZalmerioDataSources();
									for (int i=0; i<required.size(); i++) {
										JSONObject dataSourceObj = (JSONObject) required.get(i);
										String sourceType = (String) dataSourceObj.get("type");
										String sourceName = (String) dataSourceObj.get("value");
										ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource(sourceType, sourceName);
										dataSources.addDataSource(zalmerioDataSource, false);
									}
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse data sources json string");
						}
					}
					// Assigned even when no data sources string was sent, which replaces the
					// existing list with null.
					info.setDataSources(dataSources);
					
					String overrideDataSourcesStr = input.getOverrideDataSources();
					if (overrideDataSourcesStr != null && overrideDataSourcesStr.length() > 0) {
						// The flag changes only when a value is sent; "true" in any letter case
						// sets it, and any other text clears it.
						info.setOverrideDataSources(overrideDataSourcesStr.equalsIgnoreCase("true"));
					}
					
					WidgetsViewUIInputs uiInputs = null;
					String uiInputsJsonStr = input.getUiInputs();
					// Without a uiInputs string, the inputs fall back to the layout widget stored
					// under "DEFAULT_INPUTS_WIDGET_ID". That widget is serialized with Jackson and
					// re-parsed below with json-simple.
					if (uiInputsJsonStr == null) {
						LayoutInputObject layout = input.getLayout();
						ObjectNode widgets = layout.getWidgets();
						if (widgets != null) {
							JsonNode jsonNode = widgets.get("DEFAULT_INPUTS_WIDGET_ID");
							if (jsonNode != null) {
								uiInputsJsonStr = jsonNode.toString();
							}
						}
					}
					if (uiInputsJsonStr != null && uiInputsJsonStr.length() > 0) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonUiInputsObj = (JSONObject) jsonParser.parse(uiInputsJsonStr);
							if (jsonUiInputsObj != null) {
								JSONArray inputs = (JSONArray) jsonUiInputsObj.get("inputs");
								if (inputs != null) {
									uiInputs = new WidgetsViewUIInputs();
									// Both flags must be present as JSON booleans. A missing flag
									// fails when unboxed, and the catch below reports it as a
									// parse failure, leaving uiInputs as an empty or partly filled
									// object.
									boolean displayInputLabel = (boolean) jsonUiInputsObj.get("displayInputLabel");
									uiInputs.setDisplayInputLabel(displayInputLabel);
									boolean saveAppliedInputs = (boolean) jsonUiInputsObj.get("saveAppliedInputs");
									uiInputs.setSaveAppliedInputs(saveAppliedInputs);
									for (int i=0; i<inputs.size(); i++) {
										JSONObject inputObj = (JSONObject) inputs.get(i);
										WidgetsViewUIInput uiInput = new WidgetsViewUIInput();
										uiInput.updateFromJsonObject(inputObj, true);
										uiInput.setTemporary(false);
										// The position follows array order, so the first input
										// gets position 0.
										uiInput.setPosition(i);
										uiInputs.addUIInput(uiInput);
									}
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse user inputs json string");
						}
					}
					// Null when nothing was sent or the JSON has no "inputs" array, which clears
					// the dashboard's inputs.
					info.setUiInputs(uiInputs);
					
					// A fresh object is always set, so omitting exportInfo resets export info to
					// the WidgetsViewExportInfo defaults. The UI prefs below follow the same rule.
					WidgetsViewExportInfo exportInfo = new WidgetsViewExportInfo();
					
					String exportInfoJsonStr = input.getExportInfo();
					if (exportInfoJsonStr != null && exportInfoJsonStr.length() > 0) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonExportInfoObj = (JSONObject) jsonParser.parse(exportInfoJsonStr);
							if (jsonExportInfoObj != null) {
								exportInfo.updateFromJsonObject(jsonExportInfoObj);
							}
						}
						catch (Exception e) {									
							errorModel.addError("Failed to parse export info json string");
						}
					}
					info.setExportInfo(exportInfo);					
					
					DashboardUIPrefs uiPrefs = new DashboardUIPrefs();
					String uiPrefsJsonStr = input.getUiPrefs();
					if (StringUtil.isNotEmpty(uiPrefsJsonStr)) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonUiPrefsObj = (JSONObject) jsonParser.parse(uiPrefsJsonStr);
							uiPrefs.updateFromJson(jsonUiPrefsObj);
						}
						catch (Exception e) {									
							errorModel.addError("Failed to parse ui prefs json string");
						}					
					}
					info.setDashboardUIPrefs(uiPrefs);
					
					// The new view takes container, file, permissions and user context from the
					// current dashboard, with the edited info and the tasks, which stay null if no
					// export settings were sent. No save call is made here.
					dashboard = new WidgetsView();
					dashboard.setContainer(currentDashboard.getContainer());
					dashboard.setFile(currentDashboard.getFile());
					dashboard.setPermissions(currentDashboard.getPermissions());
					dashboard.setUserContext(currentDashboard.getUserContext());
					dashboard.setWidgetsInfo(info);
					dashboard.setWidgetsViewTasks(widgetsViewTasks);
					
				}
			}
		}
		return dashboard;		
	}
	
	/**
	 * Edits the config of app id as seen by userAppsManager and returns a new AppDeploy holding
	 * that config and any rebuilt tasks. It never returns null; if the manager is null or the app
	 * is unknown, the result has null config and tasks. A blank name adds an error and skips every
	 * other change.
	 */
	public static AppDeploy 	updateApp (UpdateAppDeployInput input, ErrorModel errorModel, UserAppsManager userAppsManager, 
			UserContext userContext) {
		
		AppConfig appConfig = null;
		AppTasks appTasks = null;
		
		String id = input.getId();
		
		if (userAppsManager != null) {
			AppDeploy currAppDeploy = userAppsManager.getAppDeploy(id);
			if (currAppDeploy != null) {
				
				appConfig = currAppDeploy.getConfig();
				
				String name = input.getName();
				if (name == null || name.trim().length() <= 0) {
					errorModel.addError("Name was not specified");
				}
				else {
					appConfig.setName(name);
					String desc = input.getDesc();
					if (desc != null) {
						appConfig.setDesc(desc);
					}
					String defaultDashboard = input.getDefaultDashboard();
					if (defaultDashboard != null) {
						appConfig.setDefaultDashboard(defaultDashboard);
					}
					String predefinedTimeFrames = input.getPredefinedTimeFrames();
					// A missing or empty value clears the predefined time frames. Array elements
					// must be strings, or a cast exception adds "Failed to parse general json
					// string".
					if (predefinedTimeFrames != null && predefinedTimeFrames.length() > 0) {
						JSONParser jsonParser = new JSONParser();
						try {
							JSONArray uiObj = (JSONArray) jsonParser.parse(predefinedTimeFrames);
							Object[] arr = uiObj.toArray();
							String[] timeFrames = new String[arr.length];
							for (int i=0; i<arr.length; i++) {
								timeFrames[i] = (String) arr[i]; 
							}
							appConfig.setPredefinedTimeFrames(timeFrames);
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse general json string");
							log.error("Failed to parse ui json string " + predefinedTimeFrames, e);
						}
					}
					else {
						appConfig.setPredefinedTimeFrames(null);
					}
					String editByAdminOnlyStr = input.getEditByAdminOnly();
					// Only the exact lowercase "true" enables admin-only editing; anything else,
					// including null, disables it.
					boolean editByAdminOnly = editByAdminOnlyStr != null && editByAdminOnlyStr.equals("true");
					
					appConfig.setEditByAdminOnly(editByAdminOnly);
					String uiJsonStr = input.getUi();
					if (uiJsonStr != null) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject uiObj = (JSONObject) jsonParser.parse(uiJsonStr);
							if (uiObj != null) {
								String appBoxColor = (String) uiObj.get("appBoxColor");
								if (appBoxColor != null && appBoxColor.length() > 0) {
									appConfig.setAppBoxColor(appBoxColor);
								}
								String appBoxIdentifierType = (String) uiObj.get("appBoxIdentifierType");
								String appBoxAbbreviation = (String) uiObj.get("appBoxAbbreviation");
								String editAppImageFilePath = (String) uiObj.get("editAppImageFilePath");								
								// An "image" type needs either an uploaded file path or an already
								// stored image. Otherwise it is downgraded to "text" before being
								// saved.
								if (appBoxIdentifierType != null) {
									if (appBoxIdentifierType.equals("image")) {
										if (editAppImageFilePath == null) {
											if (appConfig.getAppBoxImageName() == null) {
												appBoxIdentifierType = "text";
											}
										}
										else {
											// The relative path is appended to the site root and
											// must resolve inside it as an existing regular file.
											// The file is then moved into the app's parent folder,
											// and its name becomes the image name.
											File file = new File(Configuration.ZALMERIO_SITE_ROOT + editAppImageFilePath);
											File siteRoot = new File(String.valueOf(Configuration.ZALMERIO_SITE_ROOT));
											if (isInsideFolder(file, siteRoot) && file.exists() && file.isFile()) {
												// If the move fails, the type stays "image" and the
												// previous image name and abbreviation are kept.
												if (FileUtil.rename(file, new File(appConfig.getParentFolder(), file.getName()))) {
													appConfig.setAppBoxImageName(file.getName());
													appConfig.setAppBoxAbbreviation(null);
												}
											}
											else {
												appBoxIdentifierType = "text";
											}
										}
									}
									appConfig.setAppBoxIdentifierType(appBoxIdentifierType);
									// For "text", a supplied abbreviation is applied and any
									// stored image name is cleared. A missing abbreviation keeps
									// the old one.
									if (appBoxIdentifierType.equals("text")) {
										if (appBoxAbbreviation != null) {
											appConfig.setAppBoxAbbreviation(appBoxAbbreviation);
										}
										appConfig.setAppBoxImageName(null);
									}
									
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse general json string");
							log.error("Failed to parse ui json string " + uiJsonStr, e);
						}
					}
					String timeFrameState = input.getTimeFrame();
					if (timeFrameState != null) {
						JSONParser jsonParser = new JSONParser();
						try {
							Object obj = jsonParser.parse(timeFrameState); 
							if (obj instanceof JSONObject) {
								JSONObject timeFrameStateObj = (JSONObject) obj;
								obj = timeFrameStateObj.get("state");
								if (obj instanceof JSONObject) {
									JSONObject json = (JSONObject) obj;
									String timeFrame = DateUtil.getTimeFrameKeyFromJson(json);
									appConfig.setTimeFrame(timeFrame);
								}
							}
						}
						catch (ParseException e) {
							errorModel.addError("Illegal time frame");
							log.error("Failed to parser time frame string " + timeFrameState, e);
						}
					}
					
					String dataGenerationInterval = input.getDataGenerationInterval();
					appConfig.setDataGenerationInterval(dataGenerationInterval);	
					
					boolean allowEditCacheRetentionPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.allowEditCacheRetentionPeriod", false);
					if (allowEditCacheRetentionPeriod) {
						String cacheInfoJsonStr = input.getCacheInfo();
						if (cacheInfoJsonStr != null) {
							JSONParser jsonParser = new JSONParser();
							try {
								Object cacheInfoJsonObj = jsonParser.parse(cacheInfoJsonStr); 
								if (cacheInfoJsonObj instanceof JSONObject) {
									String timeRange = (String) ((JSONObject) cacheInfoJsonObj).get("timeRange");
									if (timeRange != null && timeRange.length() > 0) {
										if (timeRange.equals("custom")) {
											String customTimeAmount = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeAmount");
											String customTimeUnit = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeUnit");
											if (customTimeAmount == null || customTimeAmount.trim().length() <= 0 || customTimeUnit == null) {
												errorModel.addError("Custom Cache Retention Period was not specified");
											}
											else {
												int customTimeAmountInt = -1;
												try {
													customTimeAmountInt = Integer.parseInt(customTimeAmount.trim());
													if (customTimeAmountInt <= 0) {
														errorModel.addError("Custom Cache Retention Period is not valid");
													}
													else {
														timeRange = "last#last" + customTimeAmountInt + customTimeUnit;
													}
												}
												catch (Exception e) {
													errorModel.addError("Custom Cache Retention Period is not valid");
												}
											}
										}
										if (errorModel.getErrorCount() == 0) {
											if (timeRange.equals("default")) {
												if (appConfig.getGlobalCacheInfo() != null) {
													String existingTimeRange = appConfig.getGlobalCacheInfo().getTimeRange();
													if (existingTimeRange != null && !existingTimeRange.equals("default")) {
														appConfig.setGlobalCacheInfo(null);
													}
												}
											}
											else {
												WidgetDataGlobalCacheInfo globalCacheInfo = new WidgetDataGlobalCacheInfo();
												globalCacheInfo.setTimeRange(timeRange);
												appConfig.setGlobalCacheInfo(globalCacheInfo);
											}
										}
									}
								}
							}
							catch (ParseException e) {
								errorModel.addError("Illegal time frame");
								log.error("Failed to parser cache retention string " + cacheInfoJsonStr, e);
							}
						}
					}					
					
					// Unlike updateWidgetsView, a null userContext is allowed here and simply
					// leaves the owner unchanged.
					String owner = userContext != null ? userContext.getUserName() : null;
					String currOwner = appConfig.getOwner();
					if (currOwner == null && owner != null) {
						appConfig.setOwner(owner);
					}
					String exportSettingsJsonStr = input.getExportSettings();
					if (exportSettingsJsonStr != null) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONArray exportSettingsArr = (JSONArray) jsonParser.parse(exportSettingsJsonStr);
							if (exportSettingsArr != null) {
								// Same task rules as the dashboard version: default names,
								// "default" time frames skipped, and entries without
								// exportScheduler dropped. Inputs are not read for app tasks.
								appTasks = new AppTasks(appConfig);
								for (int i=0; i<exportSettingsArr.size(); i++) {
									AppTask task = new AppTask();
									task.setIndex(i);
									JSONObject exportSettingObj = (JSONObject) exportSettingsArr.get(i);
									String exportName = (String) exportSettingObj.get("name");
									if (exportName == null || exportName.trim().length() == 0) {
										exportName = "Export Setting " + (i+1);
									}
									exportName = exportName.trim();
									task.setName(exportName);
									String exportDesc = (String) exportSettingObj.get("desc");
									if (exportDesc != null) {
										task.setDesc(exportDesc.trim());
									}
									JSONObject timeFrameObj = (JSONObject) exportSettingObj.get("timeFrame");
									if (timeFrameObj != null) {
										JSONObject timeFrameStateObj = (JSONObject) timeFrameObj.get("state");
										if (timeFrameStateObj != null) {
											String timeFrame = DateUtil.getTimeFrameKeyFromJson(timeFrameStateObj);
											if (timeFrame != null && !timeFrame.equals("default")) {
												task.setTimeFrame(timeFrame);
											}
										}
									}
									JSONObject exportOptionsObj = (JSONObject) exportSettingObj.get("exportOptions");
									if (exportOptionsObj != null) {
										updateAppTaskFromJson(task, exportOptionsObj, errorModel);
									}
									JSONObject jsonSchedulerObj = (JSONObject) exportSettingObj.get("exportScheduler");
									if (jsonSchedulerObj != null) {
										jsonSchedulerObj.put("actionId", "0");
										jsonSchedulerObj.put("State", 1);
										try {Thread.sleep(10);}catch(InterruptedException e){}
										XpoScheduledOperation xpoSchedOp = SchedulerHelper.getExportAppScheduledOperation(jsonSchedulerObj, task.getIndex(), errorModel);
										if (xpoSchedOp != null) {
											task.setSchedOp(xpoSchedOp);
										}
									}
									else {
										task = null;
									}
									if (task != null) {
										appTasks.addAppTask(task);
									}
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse export settings json string");
							log.error("Failed to parse export options json string " + exportSettingsJsonStr, e);
						}
					}					
					
					ZalmerioDataSources dataSources = null;
					
					String dataSourcesJsonStr = input.getDataSources();
					if (dataSourcesJsonStr != null && dataSourcesJsonStr.length() > 0) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonDataSourcesObj = (JSONObject) jsonParser.parse(dataSourcesJsonStr);
							if (jsonDataSourcesObj != null) {
								dataSources = new ZalmerioDataSources();
								JSONArray required = (JSONArray) jsonDataSourcesObj.get("required");
								if (required != null) {
									dataSources = new ZalmerioDataSources();
									for (int i=0; i<required.size(); i++) {
										JSONObject dataSourceObj = (JSONObject) required.get(i);
										String sourceType = (String) dataSourceObj.get("type");
										String sourceName = (String) dataSourceObj.get("value");
										// Entries with an empty or missing value are skipped, so
										// they never become data sources.
										if (sourceName != null && sourceName.length() > 0) {										
											ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource(sourceType, sourceName);
											dataSources.addDataSource(zalmerioDataSource, false);
										}
									}
								}
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse data sources json string");
						}
					}
					appConfig.setDataSources(dataSources);
					
					String groupsStr = input.getDashboardsGroups();
					// The dashboard groups are replaced only when a non-empty array string is
					// sent; otherwise the existing groups stay as they are.
					if (groupsStr != null && groupsStr.length() > 0) {
						try {
							JSONParser jsonParser = new JSONParser();
							JSONArray jsonGroupsArr = (JSONArray) jsonParser.parse(groupsStr);
							if (jsonGroupsArr != null) {
								appConfig.setDashboardsGroups(getDashboardsGroupsFromJson(jsonGroupsArr));
							}
						}
						catch (Exception e) {
							errorModel.addError("Failed to parse dashboards groups json string");
						}
					}
				}
			}
		}
		AppDeploy result = new AppDeploy();
		result.setConfig(appConfig);
		result.setAppTasks(appTasks);
		
		return result;
	}
	
	/**
	 * Resolves both paths canonically, which removes ".." parts and symbolic links, then requires
	 * the file path to start with the folder path plus a separator. For example, with folder
	 * /data/site, /data/site/a.png passes, while /data/site2/a.png and /data/site/../x fail, and
	 * so does the folder itself. Any IOException while resolving returns false.
	 */
	static boolean isInsideFolder(File file, File folder) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns a new config with the given name and predefined time frames set to just {"default"}.
	 * The owner is set only when the user context has a user name, and userContext itself must not
	 * be null.
	 */
	public static AppConfig		createAppConfig (String name, UserContext userContext) {
		AppConfig result = new AppConfig();
		result.setName(name);
		String owner = userContext.getUserName();
		if (owner != null) {
			result.setOwner(owner);
		}
		result.setPredefinedTimeFrames(new String[] {"default"});
		return result;		
	}
	
	/**
	 * Builds a deploy request from an uploaded archive at input.getFilePath(). The file must exist
	 * inside the temp folder, and the archive must unpack to one folder containing app.xml. Every
	 * failure path returns null, and most of them add the same generic error.
	 */
	public static DeployAppRequest    createImportAppRequest (ImportAppDeployInput input, ErrorModel errorModel, UserContext userContext) {
		
		AppsManager appsManager = AppsManager.getInstance();
		File file = new File(input.getFilePath());
		File uploadFolder = new File(Configuration.ZALMERIO_TEMP_PATH);
		if (isInsideFolder(file, uploadFolder) && file.exists()) {
			// Extraction goes into a new folder named with the current milliseconds, next to the
			// upload. If mkdir fails, for example because that name already exists, the import
			// stops with an error.
			File fileFolder = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
			if (fileFolder.mkdir()) {
				try {
					
					ArchiveService archive = new ArchiveService(file);
					archive.extractAllToLocation(fileFolder);
					File[] extractedFiles = fileFolder.listFiles();
					// Exactly one top-level entry is accepted, and app.xml is looked up inside it.
					// A missing app.xml or an unloadable config reaches the final return null
					// without adding an error.
					if (extractedFiles == null || extractedFiles.length != 1) {
						errorModel.addError("An error occurred while importing app, please try again");
					}
					else {
						File configFileFolder = extractedFiles[0];
						File configFile = new File(configFileFolder, "app.xml");
						if (configFile.exists()) {
							
							AppDeploy sourceAppDeploy = appsManager.loadAppDeployFromFile(configFile.getAbsolutePath());
							
							if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null) {
								DeployAppRequest req = new DeployAppRequest();
								req.setSource(sourceAppDeploy);
								req.setName(input.getName());
								req.setCreateMetaData(true);
								req.setUserContext(userContext);								
								
								ZalmerioDataSources dataSources = sourceAppDeploy.getConfig() == null ? null : sourceAppDeploy.getConfig().getDataSources();
								// The current sources are saved and restored after
								// updateDeployDataLimit. A query built from the app's data sources
								// is therefore in place only while the limit is computed, and only
								// when it is non-empty and not plain "*".
								String sources = req.getSources();
								if (dataSources != null) {
									String query = dataSources.updateSearchQuery("*"); 
									if (query != null && query.length() > 0 && !query.equals("*")) {
										req.setSources(query);
									}								
								}
								
								AppsManagerHelper.updateDeployDataLimit(req, sourceAppDeploy);
								req.setSources(sources);
																											
								return req;
							}
						}
					}
				}
				catch (Exception e) {
					log.error("An error occured while importing app, filePath=" + input.getFilePath() + ", name=" + input.getName(), e);
					errorModel.addError("An error occurred while importing app, please try again");
				}
			}
			else {
				errorModel.addError("An error occurred while importing app, please try again");					
			}
		}
		else {
			errorModel.addError("An error occurred while importing app, please try again");
		}
		return null;
	}
	
	/**
	 * Builds a deploy request that copies an app already known to the global AppsManager, using
	 * the new name and the caller's context. It returns null, without adding to errorModel, when
	 * the source app or its config is missing.
	 */
	public static DeployAppRequest    createDuplicateAppRequest (DuplicateAppDeployInput input, ErrorModel errorModel, UserContext userContext) {
		
		AppsManager appsManager = AppsManager.getInstance();

		AppDeploy sourceAppDeploy = appsManager.getAppDeploy(input.getSourceId());
		if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null) {
			DeployAppRequest req = new DeployAppRequest();
			req.setSource(sourceAppDeploy);
			req.setName(input.getName());
			req.setUserContext(userContext);
			return req;
		}
		return null;
	}	

}
