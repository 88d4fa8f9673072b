/*
 * Admin-side helpers that turn servlet request parameters or input objects into app, dashboard and
 * export-task configuration, and that answer lookup and validation queries for the admin screens.
 * The create, update, duplicate and import methods read from UserEnvironment and AppsManager,
 * parse JSON parameters with json-simple, and fill AppConfig, AppTasks, WidgetsView and
 * WidgetsViewTasks objects. Duplicates copy a source by writing its configuration to an XML
 * element and loading that into a fresh object, then clearing ids and rebuilding scheduled export
 * operations. Problems are reported by adding messages to the caller's ErrorModel rather than by
 * throwing, and several methods return a result only when that model holds no errors. Two nested
 * wrapper classes carry a built config or dashboard together with the image files the caller still
 * has to copy.
 */
package zalmerio.eye.apps.util;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.DashboardsGroup;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ext.ExtComplexQueryParser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.dashboards.DashboardUIPrefs;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.ExportAppJobBuilder;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJobBuilder;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewBuilder;
import zalmerio.eye.site.widgets.view.common.WidgetsViewExportInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListEnvironmentVariablesBased;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListPredefinedManager;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.ImportDashboardInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.SavePredifinedListInput;

public class AppsAdminHelper
{
	protected static final Logger log = Logger.getLogger(AppsAdminHelper.class);
	/**
	 * Matches a full dashboard id of the form word_13digits_word_13digits; group 1 is the whole id
	 * and group 2 is the leading word_13digits part, which getDashboardParentApp returns as the
	 * app id. For example "a_1111111111111_b_2222222222222" gives group 2 "a_1111111111111". Since
	 * \w also matches underscores, names that contain underscores still match.
	 */
	public static final Pattern PATTERN_DASHBOARD_ID = Pattern.compile("((\\w+_\\d{13})_\\w+_\\d{13})");
	/**
	 * Matches a gadget id, which is a dashboard id followed by one more underscore and thirteen
	 * digits; group 1 is the dashboard id and group 2 the app id part. For
	 * "a_1111111111111_b_2222222222222_3333333333333", group 1 is
	 * "a_1111111111111_b_2222222222222" and group 2 is "a_1111111111111".
	 */
	public static final Pattern PATTERN_GADGET_ID = Pattern.compile("((\\w+_\\d{13})_\\w+_\\d{13})_\\d{13}");
	
	/**
	 * Builds a new AppConfig from the request with no gadget-supplied name, so the name comes from
	 * the request parameter.
	 */
	public static AppConfig createAppConfig(HttpServletRequest request, ErrorModel errorModel)
	{
		return AppsAdminHelper.createAppConfig(request, errorModel, null);
	}
	
	/**
	 * Creates a new, unsaved AppConfig owned by the current user, with the name, an optional
	 * description and a single "default" predefined time frame. Returns null and records "Name was
	 * not specified" when no usable name is found.
	 */
	@Deprecated
	public static AppConfig createAppConfig(HttpServletRequest request, ErrorModel errorModel, String gadgetAppName)
	{
		AppConfig appConfig = null;
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		// The request may choose which parameter carries the name: if appNameParameterName=title
		// is sent, the name is read from the "title" parameter instead of "name".
		String nameParameterName = "name";
		String appNameParameterName = request.getParameter("appNameParameterName");
		if (appNameParameterName != null)
		{
			nameParameterName = appNameParameterName;
		}
		// A non-empty gadgetAppName takes precedence over any request parameter; an empty string
		// counts as absent and falls back to the request.
		String name = StringUtil.isEmpty(gadgetAppName) ? request.getParameter(nameParameterName) : gadgetAppName;
		// A name made only of whitespace counts as missing, but a name that passes is stored
		// untrimmed.
		if (name != null && name.trim().length() > 0)
		{
			appConfig = new AppConfig();
			appConfig.setName(name);
			String desc = request.getParameter("desc");
			if (desc != null && desc.trim().length() > 0)
			{
				appConfig.setDesc(desc);
			}
			String owner = userContext.getUserName();
			if (owner != null)
			{
				appConfig.setOwner(owner);
			}
			// New apps always start with exactly one predefined time frame, the "default" key.
			appConfig.setPredefinedTimeFrames(new String[]{"default"});
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		return appConfig;
	}
	
	/**
	 * Applies the edit-app form to the existing deployed app whose id is in the "id" parameter,
	 * editing the AppConfig returned by getConfig() and building a fresh AppTasks from the export
	 * settings. Always returns an AppDeploy; its config is null when there is no user apps manager
	 * or no app with that id, and its tasks are null when no export settings were sent. Each JSON
	 * section that fails to parse adds its own error and leaves the other sections applied.
	 */
	@Deprecated
	public static AppDeploy updateApp(HttpServletRequest request, ErrorModel errorModel)
	{
		AppConfig appConfig = null;
		AppTasks appTasks = null;
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
		String id = request.getParameter("id");
		// When the user environment has no UserAppsManager, or the id is unknown, the method skips
		// every edit and records no error; the caller sees a null config in the returned
		// AppDeploy.
		if (userAppsManager != null)
		{
			AppDeploy currAppDeploy = userAppsManager.getAppDeploy(id);
			if (currAppDeploy != null)
			{
				appConfig = currAppDeploy.getConfig();
				UserContext userContext = env.getUserContext();
				String name = request.getParameter("name");
				// The whole edit hangs on a non-blank name; without one nothing else in the
				// request is applied.
				if (name != null && name.trim().length() > 0)
				{
					appConfig.setName(name);
					String desc = request.getParameter("desc");
					// Only a missing parameter leaves the description unchanged; an empty string
					// clears it.
					if (desc != null)
					{
						appConfig.setDesc(desc);
					}
					String defaultDashboard = request.getParameter("defaultDashboard");
					if (defaultDashboard != null)
					{
						appConfig.setDefaultDashboard(defaultDashboard);
					}
					String predefinedTimeFrames = request.getParameter("predefinedTimeFrames");
					// predefinedTimeFrames is a JSON array of strings, e.g. ["default","last24h"]
					// becomes a two-element String array. A non-string entry fails the cast and is
					// reported through the catch below.
					if (predefinedTimeFrames != null && predefinedTimeFrames.length() > 0)
					{
						JSONParser jsonParser = new JSONParser();
						try
						{
	    	    			JSONArray uiObj = (JSONArray) jsonParser.parse(predefinedTimeFrames);
	    	    			Object[] arr = uiObj.toArray();
	    	    			String[] timeFrames = new String[arr.length]; 
	    	    			for (int i = 0; i < arr.length; i++)
	    	    			{
	    	    				timeFrames[i] = (String) arr[i];
	    	    			}
	    	    			appConfig.setPredefinedTimeFrames(timeFrames);
	   	    			}
	   		    		catch (Exception e) 
	   		    		{
	   		    			errorModel.addError("Failed to parse general json string");
	   		    			log.error("Failed to parse ui json string " + predefinedTimeFrames, e);
	   		    		}
					}
					else 
					{
						// An absent or empty predefinedTimeFrames parameter removes all predefined
						// time frames from the app rather than keeping the old ones.
						appConfig.setPredefinedTimeFrames(null);
					}
					String editByAdminOnlyStr = request.getParameter("editByAdminOnly");
					// Only the exact string "true" turns the flag on; a missing parameter or any
					// other value, including "TRUE", turns it off.
					boolean editByAdminOnly = editByAdminOnlyStr != null && editByAdminOnlyStr.equals("true");
					appConfig.setEditByAdminOnly(editByAdminOnly);
					// The "ui" JSON object carries the app box look: its color, whether it shows
					// an image or a text abbreviation, and an optional uploaded image path.
					String uiJsonStr = request.getParameter("ui");
    	    		if (uiJsonStr != null)
    	    		{
    	    			try 
    	    			{
    	    				JSONParser jsonParser = new JSONParser();
    	    				JSONObject uiObj = (JSONObject) jsonParser.parse(uiJsonStr);
    	    				if (uiObj != null)
    	    				{
    	    					String appBoxColor = (String) uiObj.get("appBoxColor");
    	    					if (appBoxColor != null && appBoxColor.length() > 0)
    	    					{
    	    						appConfig.setAppBoxColor(appBoxColor);
    	    					}
    	    					String appBoxIdentifierType = (String) uiObj.get("appBoxIdentifierType");
    	    					String appBoxAbbreviation = (String) uiObj.get("appBoxAbbreviation");
    	    					String editAppImageFilePath = (String) uiObj.get("editAppImageFilePath");
    	    					if (appBoxIdentifierType != null)
    	    					{
    	    						// Choosing "image" without a new upload keeps the image
    	    						// already stored on the app; if the app has none, the type
    	    						// falls back to "text" so the box is never left pointing at a
    	    						// missing image.
    	    						if (appBoxIdentifierType.equals("image"))
    	    						{
    	    							if (editAppImageFilePath == null)
    	    							{
    	    								if (appConfig.getAppBoxImageName() == null)
    	    								{
    	    									appBoxIdentifierType = "text";
    	    								}
    	    							}
    	    							else 
    	    							{
    	    								// The uploaded path is relative to the site root and
    	    								// is accepted only if it names an existing regular
    	    								// file whose canonical location is inside that root;
    	    								// otherwise the type falls back to "text".
    	    								File imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + editAppImageFilePath);
    	    								if (imageFile.exists() && imageFile.isFile() && isInsideFolder(new File(String.valueOf(Configuration.ZALMERIO_SITE_ROOT)), imageFile))
    	    								{
    	    									// The image is moved into the app's parent folder
    	    									// under its own file name. Only a successful move
    	    									// stores the new image name and drops the
    	    									// abbreviation; if the move fails the type stays
    	    									// "image" with the previous image name.
    	    									if (FileUtil.rename(imageFile, new File(appConfig.getParentFolder(), imageFile.getName())))
    	    									{
	    	    									appConfig.setAppBoxImageName(imageFile.getName());
	    	    									appConfig.setAppBoxAbbreviation(null);
    	    									}
    	    								}
    	    								else 
    	    								{
    	    									appBoxIdentifierType = "text";
    	    								}
    	    							}
    	    						}
    	    						appConfig.setAppBoxIdentifierType(appBoxIdentifierType);
    	    						// Text mode replaces the abbreviation only when one was sent,
    	    						// and always clears the stored image name so the two modes
    	    						// never both hold data.
    	    						if (appBoxIdentifierType.equals("text"))
    	    						{
    	    							if (appBoxAbbreviation != null)
    	    							{
    	    								appConfig.setAppBoxAbbreviation(appBoxAbbreviation);
    	    							}
    	    							appConfig.setAppBoxImageName(null);
    	    						}
    	    					}
    	    				}
    	    			}
    		    		catch (Exception e) 
    		    		{
    		    			errorModel.addError("Failed to parse general json string");
    		    			log.error("Failed to parse ui json string " + uiJsonStr, e);
    		    		}
    	    		}
					// The time frame arrives as {"state":{...}}; only the inner state object is
					// converted to a time frame key, and any other JSON shape is ignored without
					// an error.
					String timeFrameState = request.getParameter("timeFrame");
					if (timeFrameState != null)
					{
						JSONParser jsonParser = new JSONParser();
						try
						{
							Object obj = jsonParser.parse(timeFrameState);
							if (obj instanceof JSONObject)
							{
								JSONObject timeFrameStateObj = (JSONObject) obj;
								obj = timeFrameStateObj.get("state");
								if (obj instanceof JSONObject)
								{
									String timeFrame = DateUtil.getTimeFrameKeyFromJson((JSONObject) obj);
									appConfig.setTimeFrame(timeFrame);
								}
							}
						}
						catch (ParseException e) 
						{
							errorModel.addError("Illegal time frame");
							log.error("Failed to parser time frame string " + timeFrameState, e);
						}
					}
					String dataGenerationInterval = request.getParameter("dataGenerationInterval");
					// The interval is assigned even when the parameter is missing, which sets it
					// to null.
					appConfig.setDataGenerationInterval(dataGenerationInterval);
					// Cache retention is only editable when the
					// complexQuery.globalCache.allowEditCacheRetentionPeriod property is true; by
					// default the cacheInfo parameter is ignored.
					boolean allowEditCacheRetentionPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.allowEditCacheRetentionPeriod", false);
					if (allowEditCacheRetentionPeriod)
					{
						String cacheInfoJsonStr = request.getParameter("cacheInfo");
						if (cacheInfoJsonStr != null)
						{
							JSONParser jsonParser = new JSONParser();
							try
							{
								Object cacheInfoJsonObj = jsonParser.parse(cacheInfoJsonStr);
	    						if (cacheInfoJsonObj instanceof JSONObject)
	    						{
	    							String timeRange = (String) ((JSONObject) cacheInfoJsonObj).get("timeRange");
	    							if (timeRange != null && timeRange.length() > 0)
	    							{
	    								// A "custom" range needs a positive whole number and a
	    								// unit, which are folded into a range string; otherwise an
	    								// error is recorded and no cache setting is changed.
	    								if (timeRange.equals("custom"))
	    								{
	    									String customTimeAmount = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeAmount");
	    									String customTimeUnit = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeUnit");
	    									if (customTimeAmount != null && customTimeAmount.trim().length() > 0 && customTimeUnit != null)
	    									{
	    										int customTimeAmountInt = -1;
	    										try
	    										{
	    											customTimeAmountInt = Integer.parseInt(customTimeAmount.trim());
	    											if (customTimeAmountInt <= 0)
	    											{
	    												errorModel.addError("Custom Cache Retention Period is not valid");
	    											}
	    											else 
	    											{
	    												// For example customTimeAmount " 7 " and
	    												// customTimeUnit "days" give the range
	    												// "last#last7days".
	    												timeRange = "last#last" + customTimeAmountInt + customTimeUnit;
	    											}
	    										}
	    										catch (Exception e)
	    										{
	    											errorModel.addError("Custom Cache Retention Period is not valid");
	    										}
	    										
	    									}
	    									else 
	    									{
	    										errorModel.addError("Custom Cache Retention Period was not specified");
	    									}
	    								}
	    								// The check counts every error already in the model, so an
	    								// earlier failure in this request, such as a bad time
	    								// frame, also stops the cache setting from being changed.
	    								if (errorModel.getErrorCount() == 0)
	    								{
		    								// "default" removes a cache setting that holds a
		    								// non-default range, and leaves the config alone when
		    								// there is none; every other range replaces the cache
		    								// info with a new object holding just that range.
		    								if (timeRange.equals("default"))
		    								{
		    									if (appConfig.getGlobalCacheInfo() != null)
			    								{
			    									String existingTimeRange = appConfig.getGlobalCacheInfo().getTimeRange();
			    									if (existingTimeRange != null && !existingTimeRange.equals("default"))
			    									{
			    										appConfig.setGlobalCacheInfo(null);
			    									}
			    								}
		    								}
		    								else 
		    								{
		    									WidgetDataGlobalCacheInfo globalCacheInfo = new WidgetDataGlobalCacheInfo();
			    								globalCacheInfo.setTimeRange(timeRange);
			    								appConfig.setGlobalCacheInfo(globalCacheInfo);
		    								}
	    								}
	    							}
	    						}
							}
							catch (ParseException e)
							{
								errorModel.addError("Illegal time frame");
								log.error("Failed to parser cache retention string " + cacheInfoJsonStr, e);
							}
						}
					}
					// An owner is only filled in for apps that have none; an existing owner is
					// never replaced by the editing user.
					String owner = userContext != null ? userContext.getUserName() : null;
					String currOwner = appConfig.getOwner();
					if (currOwner == null && owner != null)
					{
						appConfig.setOwner(owner);
					}
					// exportSettings is a JSON array with one object per export task; a new
					// AppTasks is built from it and replaces the app's tasks in the returned
					// AppDeploy, so an empty array yields an empty task set rather than null.
					String exportSettingsJsonStr = request.getParameter("exportSettings");
					if (exportSettingsJsonStr != null)
					{
						try 
						{
							JSONParser jsonParser = new JSONParser();
	    	    			JSONArray exportSettingsArr = (JSONArray) jsonParser.parse(exportSettingsJsonStr);
	    	    			if (exportSettingsArr != null)
	    	    			{
	    	    				appTasks = new AppTasks(appConfig);
	    	    				for (int i = 0; i < exportSettingsArr.size(); i++)
	    	    				{
	    	    					AppTask task = new AppTask();
	    	    					task.setIndex(i);
	    	    					JSONObject exportSettingObj = (JSONObject) exportSettingsArr.get(i);
	    	    					String exportName = (String) exportSettingObj.get("name");
	    	    					if (exportName == null || exportName.trim().length() == 0)
	    	    					{
	    	    						// Blank names are numbered from one, so the first unnamed
	    	    						// entry becomes "Export Setting 1".
	    	    						exportName = "Export Setting " + (i + 1);//default name
	    	    					}
	    	    					exportName = exportName.trim();
	    	    					task.setName(exportName);
	    	    					String exportDesc = (String) exportSettingObj.get("desc");
	    	    					if (exportDesc != null)
	    	    					{
	    	    						task.setDesc(exportDesc.trim());
	    	    					}
	    	    					JSONObject timeFrameObj = (JSONObject) exportSettingObj.get("timeFrame");
	    	    					if (timeFrameObj != null)
	    	    					{
	    	    						JSONObject timeFrameStateObj = (JSONObject) timeFrameObj.get("state");
	    	    						if (timeFrameStateObj != null)
	    	    						{
	    	    							String timeFrame = DateUtil.getTimeFrameKeyFromJson(timeFrameStateObj);
	    	    							// A task-level "default" time frame is not stored,
	    	    							// leaving the task with no time frame of its own.
	    	    							if (timeFrame != null && !timeFrame.equals("default"))
	    	    							{
	    	    								task.setTimeFrame(timeFrame);
	    	    							}
	    	    						}
	    	    					}
	    	    					JSONObject exportOptionsObj = (JSONObject) exportSettingObj.get("exportOptions");
	    	    					if (exportOptionsObj != null)
	    	    					{
	    	    						updateAppTaskFromJson(task, exportOptionsObj, errorModel);
	    	    					}
	    	    					JSONObject jsonSchedulerObj = (JSONObject) exportSettingObj.get("exportScheduler");
	    	    					if (jsonSchedulerObj != null)
	    	    					{
	    	    						// The scheduler JSON is forced to actionId "0" and State 1
	    	    						// before it is converted, whatever the client sent in
	    	    						// those fields.
	    	    						jsonSchedulerObj.put("actionId", "0");
	    	    						jsonSchedulerObj.put("State", 1);
	    	    						try
	    	    						{
	    	    							// Waits 10 ms before each schedule is built; an
	    	    							// interrupt during the wait is swallowed and
	    	    							// processing continues.
	    	    							Thread.sleep(10);
	    	    						}
	    	    			    		catch(InterruptedException e){}
	    	    						// The task's index is passed so the built operation is
	    	    						// tied to this task's position in the list.
	    	    						XpoScheduledOperation xpoSchedOp = SchedulerHelper.getExportAppScheduledOperation(jsonSchedulerObj, task.getIndex(), errorModel);
	    	    						if (xpoSchedOp != null)
	    	    						{
	    	    							task.setSchedOp(xpoSchedOp);
	    	    						}
	    	    					}
	    	    					else 
	    	    					{
	    	    						// A setting without an exportScheduler object is dropped
	    	    						// entirely, even if its export options were already parsed
	    	    						// and validated above.
	    	    						task = null;
	    	    					}
	    	    					if (task != null)
	    	    					{
	    	    						appTasks.addAppTask(task);
	    	    					}
	    	    				}
	    	    			}
	   	    			}
	   		    		catch (Exception e) 
	   		    		{
	   		    			errorModel.addError("Failed to parse export settings json string");
	   		    			log.error("Failed to parse export options json string " + exportSettingsJsonStr, e);
	   		    		}
					}
					// dataSources is an object with a "required" array of {type, value} entries;
					// the resulting set replaces the app's data sources.
					ZalmerioDataSources dataSources = null;
					String dataSourcesJsonStr = request.getParameter("dataSources");
					if (dataSourcesJsonStr != null && dataSourcesJsonStr.length() > 0)
					{
						try 
						{
							JSONParser jsonParser = new JSONParser();
							JSONObject jsonDataSourcesObj = (JSONObject) jsonParser.parse(dataSourcesJsonStr);
							if (jsonDataSourcesObj != null)
							{
								dataSources = new ZalmerioDataSources();
								JSONArray required = (JSONArray) jsonDataSourcesObj.get("required");
								if (required != null)
								{
									dataSources = new ZalmerioDataSources();
									for (int i = 0; i < required.size(); i++)
		    	    				{
		    	    					JSONObject dataSourceObj = (JSONObject) required.get(i);
		    	    					String sourceType = (String) dataSourceObj.get("type");
		    	    					String sourceName = (String) dataSourceObj.get("value");
		    	    					// Entries with a missing or empty value are skipped, so a
		    	    					// list of only blank rows yields an empty data source set.
		    	    					if (sourceName != null && sourceName.length() > 0)
		    	    					{
		    	    						ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource(sourceType, sourceName);
		    	    						dataSources.addDataSource(zalmerioDataSource, false);
		    	    					}
		    	    				}
								}
							}
	   	    			}
	   		    		catch (Exception e) 
	   		    		{
	   		    			errorModel.addError("Failed to parse data sources json string");
	   		    		}
					}
					// When the parameter is absent, empty or unparseable, null is assigned and the
					// app's data sources are cleared.
					appConfig.setDataSources(dataSources);
					
					// The groups array replaces the app's dashboard groups only when the parameter
					// is present and parses; otherwise the existing groups stay.
					String groupsStr = request.getParameter("dashboardsGroups");
					if (groupsStr != null && groupsStr.length() > 0)
					{
						try 
						{
							JSONParser jsonParser = new JSONParser();
							JSONArray jsonGroupsArr = (JSONArray) jsonParser.parse(groupsStr);
							if (jsonGroupsArr != null)
							{
								appConfig.setDashboardsGroups(getDashboardsGroupsFromJson(jsonGroupsArr));
							}
	   	    			}
	   		    		catch (Exception e) 
	   		    		{
	   		    			errorModel.addError("Failed to parse dashboards groups json string");
	   		    		}
					}
				}
				else 
				{
					errorModel.addError("Name was not specified");
				}
				
			}
		}
		// The result is built on every path, including the ones where nothing was found or edited.
		AppDeploy result = new AppDeploy();
		result.setConfig(appConfig);
		result.setAppTasks(appTasks);
		return result;
	}
	
	/**
	 * Tells whether a file lies strictly within a folder by comparing canonical paths, which
	 * resolves "..", "." and symbolic links before the comparison.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops sibling folders with a shared prefix from matching:
			// with base "/site", prefix "/site/" accepts "/site/img/a.png" but rejects
			// "/site2/a.png" and "/site" itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		}
		catch (IOException e)
		{
			// If either path cannot be resolved, the file is treated as outside the folder.
			return false;
		}
	}
	
	/**
	 * Converts a JSON array of group objects into DashboardsGroup instances, returning an empty
	 * list for a null array.
	 */
	protected static List<DashboardsGroup> getDashboardsGroupsFromJson(JSONArray groupsArr)
	{
		List<DashboardsGroup> retVal = new ArrayList<DashboardsGroup>();
		if (groupsArr != null)
		{
			for (int i = 0; i < groupsArr.size(); i++)
			{
				JSONObject groupObj = (JSONObject) groupsArr.get(i);
				// The "DASHBOARDS" and "OTHERS" groups are left out of the stored list. Each entry
				// must have a "name"; a missing name throws, and the caller's catch reports it as
				// a parse failure.
				if (!groupObj.get("name").equals("DASHBOARDS") && !groupObj.get("name").equals("OTHERS"))
				{
					DashboardsGroup group = new DashboardsGroup(groupObj);
					retVal.add(group);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Builds a deploy request that uses an existing app, found by the "sourceId" parameter, as its
	 * source under the new name. Returns null when the source id or name is blank or the source
	 * app or its config is missing; no error is recorded in those cases.
	 */
	@Deprecated
	public static DeployAppRequest createDuplicateAppRequest(HttpServletRequest request, ErrorModel errorModel)
	{
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		String sourceId = request.getParameter("sourceId");
		String name = request.getParameter("name");
		if (sourceId != null && sourceId.trim().length() > 0 && name != null && name.trim().length() > 0)
		{
			AppsManager appsManager = AppsManager.getInstance();
			AppDeploy sourceAppDeploy = appsManager.getAppDeploy(sourceId);
			if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null)
			{
				DeployAppRequest req = new DeployAppRequest();
				req.setSource(sourceAppDeploy);
				if (name != null && name.length() > 0)
				{
					req.setName(name);
				}
				req.setUserContext(userContext);
				return req;
			}
		}
		return null;
	}
	
	/**
	 * Makes an independent copy of an existing app's configuration and export tasks under a new
	 * name, owned by the current user. The returned wrapper also carries the map from resetIds and
	 * the absolute path of the source app image when there is one, so the caller can finish
	 * copying files. The wrapper is returned on every path; its config is null when the copy
	 * failed.
	 */
	public static AppDeployWrapper duplicateAppConfig(HttpServletRequest request, ErrorModel errorModel)
	{
		AppConfig appConfig = null;
		AppTasks appTasks = null;
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		HashMap<String, String> dashboards = null;
		String appImagePath = null;
		String sourceId = request.getParameter("sourceId");
		String name = request.getParameter("name");
		if (sourceId != null && sourceId.trim().length() > 0 && name != null && name.trim().length() > 0)
		{
			AppsManager appsManager = AppsManager.getInstance();
			AppDeploy sourceAppDeploy = appsManager.getAppDeploy(sourceId);
			if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null)
			{
				AppConfig sourceAppConfig = sourceAppDeploy.getConfig();
				try 
				{
					// The copy is made by writing the source config to an XML element and loading
					// that element into a new AppConfig, so the two objects share no mutable
					// state.
					Document doc = XMLUtil.buildXml();
					Element sourceAppConfigElem = sourceAppConfig.getConfiguration(doc);
					if (sourceAppConfigElem != null)
					{
						appConfig = new AppConfig();
						appConfig.setParentFolder(sourceAppConfig.getParentFolder());
						appConfig.setConfiguration(sourceAppConfigElem);
						// resetIds gives the copy new ids and returns a map that is handed back to
						// the caller in the wrapper; the new name is set after this call.
						dashboards = appConfig.resetIds();
						appConfig.setName(name);
						// A duplicate is never restricted to admin-only editing, whatever the
						// source was set to.
						appConfig.setEditByAdminOnly(false);
						String owner = userContext.getUserName();
						if (owner != null)
						{
							appConfig.setOwner(owner);
						}
						// When the source shows an image that is still on disk, its path is
						// returned for copying; if the file is gone the copy switches to text
						// mode.
						if (appConfig.getAppBoxIdentifierType() != null && appConfig.getAppBoxIdentifierType().equals("image"))
						{
							File appImageFile = new File(appConfig.getParentFolder(), appConfig.getAppBoxImageName());
							if (appImageFile.exists())
	    					{
								appImagePath = appImageFile.getAbsolutePath();
	    					}
							else 
							{
								appConfig.setAppBoxIdentifierType("text");
							}
						}
					}
					else 
					{
						errorModel.addError("Failed to duplicate App");
					}
				}
	    		catch (Exception e) 
	    		{
	    			log.error("Failed to duplicate app " + sourceId, e);
	    			errorModel.addError("Failed to duplicate App");
	    		}
			}
			else 
			{
				errorModel.addError("Source App was not specified");
			}
			// Runs even when copying the config failed above; the tasks are attached to whatever
			// appConfig holds at this point.
			if (sourceAppDeploy != null && sourceAppDeploy.getAppTasks() != null)
			{
				AppTasks sourceAppTasks = sourceAppDeploy.getAppTasks();
				try 
				{
					Document doc = XMLUtil.buildXml();
					Element sourceAppTasksElem = sourceAppTasks.getConfiguration(doc);
					if (sourceAppTasksElem != null)
					{
						appTasks = new AppTasks();
	    				appTasks.setConfig(appConfig);
						appTasks.setConfiguration(sourceAppTasksElem);
						List<AppTask> appTasksList = appTasks.getAppTasksList();
						if (appTasksList != null)
						{
							for (int i = 0; i < appTasksList.size(); i++)
							{
								AppTask task = appTasksList.get(i);
								XpoScheduledOperation op = task.getSchedOp();
								if (op != null)
								{
									// A multi-operation is rebuilt child by child, and every child
									// gets the same index as its parent task. A null child list
									// leaves the original multi-operation on the task.
									if (op instanceof MultiScheduledOperation)
									{
										MultiScheduledOperation multi = (MultiScheduledOperation) op;
										List schedOps = multi.getSchedOps();
										if (schedOps != null)
										{
											multi = new MultiScheduledOperation();
											for (int j = 0; j < schedOps.size(); j++)
											{
												op = (XpoScheduledOperation) schedOps.get(j);
												ExportAppJobBuilder jobBuilder = new ExportAppJobBuilder(op);
												jobBuilder.updateFromOp();
												// Clearing the id makes the builder produce a new
												// scheduled operation instead of one sharing the
												// source's id, and the index binds it to this task's
												// position.
												jobBuilder.setId(null);
												jobBuilder.setIndex(i);
												op = jobBuilder.buildXpoSchedOp(true);
												multi.addXpoSchedOp(op);
											}
											task.setSchedOp(multi);
										}
									}
									else 
									{
										ExportAppJobBuilder jobBuilder = new ExportAppJobBuilder(op);
										jobBuilder.updateFromOp();
										jobBuilder.setId(null);
										jobBuilder.setIndex(i);
										op = jobBuilder.buildXpoSchedOp(true);
										task.setSchedOp(op);
									}
								}
							}
						}
					}
				}
	    		catch (Exception e) 
	    		{
	    			log.error("Failed to duplicate app " + sourceId, e);
	    			errorModel.addError("Failed to duplicate App");
	    		}
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		// The wrapper is returned even when errors were recorded, so callers must check the error
		// model before using it.
		AppDeployWrapper appDeployWrapper = new AppDeployWrapper();
		appDeployWrapper.setAppConfig(appConfig);
		appDeployWrapper.setAppTasks(appTasks);
		appDeployWrapper.setDashboards(dashboards);
		appDeployWrapper.setAppImagePath(appImagePath);
		return appDeployWrapper;
	}
	
	/**
	 * Builds a deploy request that installs a template, either over an existing app or as a new
	 * one. Returns null when the template or its config is missing.
	 */
	public static DeployAppRequest createUpdateAppRequest(UserEnvironment env, AppTemplate template, AppDeploy currApp, boolean useTemplateIds)
	{
		AppsManager.getInstance();
		if (template != null && template.getConfig() != null)
		{
			DeployAppRequest req = new DeployAppRequest();
			req.setSource(template);
			req.setFromTemplate(true);
			// Updating an existing app keeps that app's name and id. For a new install the
			// template's name and id are used only when useTemplateIds is true; otherwise the
			// request keeps its own defaults for name and id.
			if (currApp != null)
			{
				req.setName(currApp.getName());
				req.setId(currApp.getId());
				req.setUseOriginalIds(useTemplateIds);
			}
			else 
			{
				if (useTemplateIds)
				{
					req.setName(template.getName());
					req.setId(template.getId());
					req.setUseOriginalIds(useTemplateIds);
				}
			}
			if (env != null)
			{
				req.setUserContext(env.getUserContext());
			}
			// When the template declares data sources, they rewrite the wildcard query "*", and
			// the result is put on the request if it differs from "*".
			ZalmerioDataSources dataSources = template.getConfig() == null ? null : template.getConfig().getDataSources();
			String sources = req.getSources();
			if (dataSources != null)
			{
				String query = dataSources.updateSearchQuery("*");
				if (query != null && query.length() > 0 && !query.equals("*"))
				{
					req.setSources(query);
				}
			}
			if (currApp != null)
			{
				// An existing app keeps its own data limit time; only new installs have it
				// computed from the template by updateDeployDataLimit.
				req.setDataLimitTime(currApp.getDataLimitTime());
			}
			else 
			{
				AppsManagerHelper.updateDeployDataLimit(req, template);
			}
			// Restores the sources value read before the data source step, so the query from the
			// template's data sources is on the request only during updateDeployDataLimit.
			req.setSources(sources);
			return req;
		}
		return null;
	}
	
	/**
	 * Builds a deploy request from an uploaded app archive in the temp folder under the name given
	 * in the request. Returns null on every failure path, adding an error for most of them.
	 */
	@Deprecated
	public static DeployAppRequest createImportAppRequest(HttpServletRequest request, ErrorModel errorModel)
	{
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		String filePath = request.getParameter("filePath");
		String name = request.getParameter("name");
		if (filePath != null && filePath.trim().length() > 0 && name != null && name.trim().length() > 0)
		{
			AppsManager appsManager = AppsManager.getInstance();
			File file = new File(filePath);
			// Work starts only if AppsAdminHelperRest.isInsideFolder accepts the path against the
			// temp folder and the file exists.
			if (AppsAdminHelperRest.isInsideFolder(file, new File(Configuration.ZALMERIO_TEMP_PATH)) && file.exists())
    		{
				// The archive is unpacked into a new sibling folder named after the current time
				// in milliseconds; if that folder cannot be created, for example because it
				// already exists, the import fails.
				File fileFolder = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
				if (fileFolder.mkdir())
				{
					try
					{
						ArchiveService archive = new ArchiveService(file);
						archive.extractAllToLocation(fileFolder);
						File[] extractedFiles = fileFolder.listFiles();
						// The archive must unpack to exactly one top-level entry; that entry is
						// the app folder holding app.xml.
						if (extractedFiles == null || extractedFiles.length != 1)
						{
							errorModel.addError("An error occurred while importing app, please try again");
							return null;
						}
						File configFileFolder = extractedFiles[0];
						File configFile = new File(configFileFolder, "app.xml");
						if (!configFile.exists())
    					{
							return null;
    					}
						// The extracted app.xml is loaded as a full AppDeploy; if that yields
						// nothing or no config, the method falls through to return null.
						AppDeploy sourceAppDeploy = appsManager.loadAppDeployFromFile(configFile.getAbsolutePath());
						
						if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null)
						{
							DeployAppRequest req = new DeployAppRequest();
							req.setSource(sourceAppDeploy);
							if (name != null && name.length() > 0)
							{
								req.setName(name);
							}
							req.setUserContext(userContext);
							ZalmerioDataSources dataSources = sourceAppDeploy.getConfig() == null ? null : sourceAppDeploy.getConfig().getDataSources();
							String sources = req.getSources();
							if (dataSources != null)
							{
								String query = dataSources.updateSearchQuery("*");
								if (query != null && query.length() > 0 && !query.equals("*"))
								{
									req.setSources(query);
								}
							}
							// The data limit is computed with the data-source query in place; the
							// original sources are restored right after.
							AppsManagerHelper.updateDeployDataLimit(req, sourceAppDeploy);
							req.setSources(sources);
							return req;
						}
					}
					catch(Exception e)
    				{
    					log.error("An error occured while importing app, filePath=" + filePath + ", name=" + name, e);
						errorModel.addError("An error occurred while importing app, please try again");
						return null;
    				}
				}
				else 
				{
					errorModel.addError("An error occurred while importing app, please try again");
				}
    		}
			else 
			{
				errorModel.addError("An error occurred while importing app, please try again");
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		return null;
	}
	
	/**
	 * Imports an uploaded app archive from the temp folder as a new app configuration under the
	 * requested name and owned by the current user. The archive is unpacked beside the upload,
	 * app.xml is loaded, and its config is copied through XML with fresh ids. Returns a wrapper
	 * only when the error model holds no errors, otherwise null.
	 */
	public static AppDeployWrapper importAppConfig(HttpServletRequest request, ErrorModel errorModel)
	{
		AppConfig appConfig = null;
		AppTasks appTasks = null;
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		HashMap<String, String> dashboards = null;
		String appImagePath = null;
		String filePath = request.getParameter("filePath");
		String name = request.getParameter("name");
		if (filePath != null && filePath.trim().length() > 0 && name != null && name.trim().length() > 0)
		{
			AppsManager appsManager = AppsManager.getInstance();
			File file = new File(filePath);
			if (AppsAdminHelperRest.isInsideFolder(file, new File(Configuration.ZALMERIO_TEMP_PATH)) && file.exists())
    		{
				File fileFolder = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
				if (fileFolder.mkdir())
				{
					String fileName = file.getName();
					try
					{
						ArchiveService archive = new ArchiveService(file);
						archive.extractAllToLocation(fileFolder);
						File[] extractedFiles = fileFolder.listFiles();
						if (extractedFiles == null || extractedFiles.length != 1)
						{
							errorModel.addError("An error occurred while importing app, please try again");
							return null;
						}
						File configFileFolder = extractedFiles[0];
						File configFile = new File(configFileFolder, "app.xml");
						if (!configFile.exists())
    					{
							errorModel.addError("An error occurred while importing app, please try again");
							return null;
    					}
						AppDeploy sourceAppDeploy = appsManager.loadAppDeployFromFile(configFile.getAbsolutePath());
						
						if (sourceAppDeploy != null && sourceAppDeploy.getConfig() != null)
						{
							AppConfig sourceAppConfig = sourceAppDeploy.getConfig();
							try 
							{
								Document doc = XMLUtil.buildXml();
								Element sourceAppConfigElem = sourceAppConfig.getConfiguration(doc);
								if (sourceAppConfigElem != null)
								{
									appConfig = new AppConfig();
									// The parent folder is the extracted app folder, so the image
									// check below looks for the app box image among the unpacked
									// files.
									appConfig.setParentFolder(configFileFolder);
									appConfig.setConfiguration(sourceAppConfigElem);
									dashboards = appConfig.resetIds();
									appConfig.setName(name);
									String owner = userContext.getUserName();
									if (owner != null)
									{
										appConfig.setOwner(owner);
									}
									if (appConfig.getAppBoxIdentifierType() != null && appConfig.getAppBoxIdentifierType().equals("image"))
									{
										File appImageFile = new File(configFileFolder, appConfig.getAppBoxImageName());
										if (appImageFile.exists())
				    					{
											appImagePath = appImageFile.getAbsolutePath();
				    					}
										else 
										{
											appConfig.setAppBoxIdentifierType("text");
										}
									}
								}
								else 
								{
									errorModel.addError("Failed to import App");
								}
								// Unlike duplicateAppConfig, the imported tasks are handed on as
								// loaded, without rebuilding their scheduled operations.
								appTasks = sourceAppDeploy.getAppTasks();
							}
				    		catch (Exception e) 
				    		{
				    			log.error("Failed to import app " + fileName, e);
				    			errorModel.addError("Failed to import App");
				    		}
						}
						else 
						{
							errorModel.addError("Source App was not specified");
						}
						
					}
					catch(Exception e)
    				{
    					log.error("An error occured while importing app, filePath=" + filePath + ", name=" + name, e);
						errorModel.addError("An error occurred while importing app, please try again");
    				}
				}
				else 
				{
					errorModel.addError("An error occurred while importing app, please try again");
				}
    		}
			else 
			{
				errorModel.addError("An error occurred while importing app, please try again");
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		// Errors already in the model before the call also make this return null.
		if (errorModel == null || errorModel.getErrorCount() == 0)
		{
			AppDeployWrapper appDeployWrapper = new AppDeployWrapper();
			appDeployWrapper.setAppConfig(appConfig);
			appDeployWrapper.setAppTasks(appTasks);
			appDeployWrapper.setDashboards(dashboards);
			appDeployWrapper.setAppImagePath(appImagePath);
			return appDeployWrapper;
		}
		return null;
	}
	
	/**
	 * True when any deployed app has exactly this name, as resolved by getAppDeployByName.
	 */
	public static boolean isAppDeployExists(String name)
	{
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeployByName(name);
		return appDeploy != null;
	}
	
	/**
	 * Result holder for app duplication and import: the new config and tasks, the map from
	 * resetIds and the path of an app box image still to be copied.
	 */
	public static class AppDeployWrapper 
	{
		protected AppConfig appConfig;
		protected AppTasks appTasks;
		/**
		 * The map returned by AppConfig.resetIds on the copied config.
		 */
		protected HashMap<String, String> dashboards;
		/**
		 * Absolute path of the source app box image; null when there is no image or the file was
		 * missing.
		 */
		protected String appImagePath;
		public AppConfig getAppConfig()
		{
			return appConfig;
		}
		public void setAppConfig(AppConfig appConfig)
		{
			this.appConfig = appConfig;
		}
		public AppTasks getAppTasks()
		{
			return appTasks;
		}
		public void setAppTasks(AppTasks appTasks)
		{
			this.appTasks = appTasks;
		}
		public HashMap<String, String> getDashboards()
		{
			return dashboards;
		}
		public void setDashboards(HashMap<String, String> dashboards)
		{
			this.dashboards = dashboards;
		}
		public String getAppImagePath()
		{
			return appImagePath;
		}
		public void setAppImagePath(String appImagePath)
		{
			this.appImagePath = appImagePath;
		}
	}

	/**
	 * Reads filePath and name from the request and delegates to the input-based import.
	 */
	@Deprecated
	public static WidgetsViewWrapper importDashboard(HttpServletRequest request, ErrorModel errorModel)
	{
		ImportDashboardInput input = new ImportDashboardInput();
		input.setFilePath(request.getParameter("filePath"));
		input.setName(request.getParameter("name"));
		return importDashboard(input, errorModel);
	}
	
	/**
	 * Imports a dashboard archive from the temp folder. Every extracted ".xml" file is loaded as
	 * the dashboard, and every other file is collected as a gadget image. Returns a wrapper only
	 * when the error model holds no errors.
	 */
	public static WidgetsViewWrapper importDashboard(ImportDashboardInput input, ErrorModel errorModel)
	{
		WidgetsView dashboard = null;
		List<File> gadgetImageSourceFiles = null;
		String filePath = input.getFilePath();
		String name = input.getName();
		if (filePath != null && filePath.trim().length() > 0 && name != null && name.trim().length() > 0)
		{
			File file = new File(filePath);
			if (AppsAdminHelperRest.isInsideFolder(file, new File(Configuration.ZALMERIO_TEMP_PATH)) && file.exists())
    		{
				// Extraction goes into a new sibling folder named after the current time in
				// milliseconds; failure to create it aborts the import with an error.
				File fileFolder = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
				if (fileFolder.mkdir())
				{
					try
					{
						ArchiveService archive = new ArchiveService(file);
						archive.extractAllToLocation(fileFolder);
						File[] extractedFiles = fileFolder.listFiles();
						// Unlike the app import, any number of top-level entries is accepted as
						// long as there is at least one.
						if (extractedFiles == null || extractedFiles.length < 1)
						{
							errorModel.addError("An error occurred while importing dashboard, please try again");
							return null;
						}
						for (int i = 0; i < extractedFiles.length; i++)
						{
							String fileName = extractedFiles[i].getName();
							file = new File(fileFolder, fileName);
							if (file.exists())
    						{
								// If the archive holds several XML files, each one builds a new
								// dashboard and the last one processed is the one returned.
								if (fileName.endsWith(".xml"))
								{
									Document doc = XMLUtil.parseXML(file.getAbsolutePath());
									if (doc != null)
									{
										Element dashboardElem = doc.getDocumentElement();
										if (dashboardElem != null)
										{
											dashboard = new WidgetsView();
											dashboard.setConfiguration(dashboardElem);
											dashboard.setFile(file);
											dashboard.setName(name);
											// The id is cleared so the imported dashboard gets a
											// new one when it is saved, and the requested name
											// replaces the stored one.
											dashboard.setId(null);
										}
										else 
										{
											errorModel.addError("Failed to import dashboard");
										}
									}										
								}
								else //gadget image file
								{
									// Every non-XML entry, including folders, is treated as a
									// gadget image file to copy.
									if (gadgetImageSourceFiles == null)
		    						{
										gadgetImageSourceFiles = new ArrayList<File>();
		    						}
									gadgetImageSourceFiles.add(file);
								}
    						}
							else 
							{
								errorModel.addError("Failed to import dashboard");
							}
						}
						
					}
					catch(Exception e)
    				{
    					log.error("An error occured while importing dashboard, filePath=" + filePath + ", name=" + name, e);
						errorModel.addError("An error occurred while importing dashboard, please try again");
    				}
				}
				else 
				{
					errorModel.addError("An error occurred while importing dashboard, please try again");
				}
    		}
			else 
			{
				errorModel.addError("An error occurred while importing dashboard, please try again");
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		// With no XML file in the archive and no errors, the wrapper is still returned but its
		// dashboard is null.
		if (errorModel == null || errorModel.getErrorCount() == 0)
		{
			WidgetsViewWrapper wrapper = new WidgetsViewWrapper();
			wrapper.setDashboard(dashboard);
			wrapper.setGadgetImageSourceFiles(gadgetImageSourceFiles);
			return wrapper;
		}
		return null;
	}
	
	/**
	 * True when the deployed app exists, has a config and holds a dashboard with this name; an
	 * unknown app gives false.
	 */
	public static boolean isDashboardExists(String appId, String name)
	{
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
		boolean dashboardExists = false;
		if (appDeploy != null && appDeploy.getConfig() != null)
		{
			WidgetsView dashboard = appDeploy.getConfig().getDashboardByName(name);
			dashboardExists = dashboard != null;
		}
		return dashboardExists;
	}
	
	/**
	 * Builds the path of an app's app.xml under the deploys user folder, e.g. for id "x" it is
	 * DEPLOYS_APP_USER_DIR/x/app.xml made absolute; the file is not checked for existence.
	 */
	public static String getAppConfigPath(String appId)
	{
		File configDir = new File(AppsManager.DEPLOYS_APP_USER_DIR, appId);
		File configFile = new File(configDir, "app.xml");
		return configFile.getAbsolutePath();
	}
	
	/**
	 * Result holder for dashboard import and duplication: the new dashboard, the gadget image
	 * files to copy with it, and a target folder the caller can set.
	 */
	public static class WidgetsViewWrapper 
	{
		protected WidgetsView dashboard;
		protected List<File> gadgetImageSourceFiles;
		protected File targetParentFolder;
		
		public WidgetsView getDashboard()
		{
			return dashboard;
		}
		public void setDashboard(WidgetsView dashboard)
		{
			this.dashboard = dashboard;
		}
		/**
		 * "NA" stands in for the id and name when no dashboard is held, so logging calls never see
		 * null from a missing dashboard.
		 */
		public String getId()
		{
			return dashboard == null ? "NA" : dashboard.getId();
		}
		public String getName()
		{
			return dashboard == null ? "NA" : dashboard.getName();
		}
		public List<File> getGadgetImageSourceFiles()
		{
			return gadgetImageSourceFiles;
		}
		public void setGadgetImageSourceFiles(List<File> gadgetImageSourceFiles)
		{
			this.gadgetImageSourceFiles = gadgetImageSourceFiles;
		}
		/**
		 * Creates the list on first use, so the getter returns null until a file is added or a
		 * list is set.
		 */
		public void addGadgetImageSourceFiles(File gadgetImageSourceFile)
		{
			if (gadgetImageSourceFiles == null)
			{
				gadgetImageSourceFiles = new ArrayList<File>();
			}
			gadgetImageSourceFiles.add(gadgetImageSourceFile);
		}
		public File getTargetParentFolder()
		{
			return targetParentFolder;
		}
		public void setTargetParentFolder(File targetParentFolder)
		{
			this.targetParentFolder = targetParentFolder;
		}
	}
	
	/**
	 * Same as the three-argument form with no gadget name, so the name comes from the "name"
	 * parameter.
	 */
	@Deprecated
	public static WidgetsView createWidgetsView(HttpServletRequest request, ErrorModel errorModel)
	{
		return AppsAdminHelper.createWidgetsView(request, errorModel, null);
	}
	
	/**
	 * Copies the dashboard-related request parameters into a DashboardActionInput, with gadgetName
	 * taking precedence over the "name" parameter, and builds with the requester's user context.
	 */
	public static WidgetsView createWidgetsView(HttpServletRequest request, ErrorModel errorModel, String gadgetName)
	{
		DashboardActionInput input = new DashboardActionInput();
		input.setName(gadgetName == null ? request.getParameter("name") : gadgetName);
		input.setAppTemplateId(request.getParameter("appTemplateId"));
		input.setAppDeployId(request.getParameter("appDeployId"));
		input.setSourceId(request.getParameter("sourceId"));
		input.setTargetAppDeployId(request.getParameter("targetAppDeployId"));
		input.setVisibleTo(request.getParameter("visibleTo"));
		
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();

		return createWidgetsView(input, errorModel, userContext);
	}
	
	/**
	 * Creates a dashboard either by copying one from an app template or, without a template id,
	 * from the built-in portal structure template. A blank name records an error and returns null.
	 */
	public static WidgetsView createWidgetsView(DashboardActionInput input, ErrorModel errorModel, UserContext userContext)
	{
		WidgetsView dashboard = null;
		String name = input.getName();
		if (name != null && name.trim().length() > 0)
		{
			String appTemplateId = input.getAppTemplateId();
			// A non-empty template id switches to the copy path, where the source dashboard is
			// looked up in the template by sourceId.
			if (appTemplateId != null && appTemplateId.length() > 0)
			{
				WidgetsViewWrapper dashboardWrapper = duplicateWidgetsView(input, errorModel, userContext);
				String targetAppDeployId = null;
				if (dashboardWrapper != null)
				{
					targetAppDeployId = input.getTargetAppDeployId();
					String sourceId = input.getSourceId();
					// Without a target app id, the copy is built but discarded and the method
					// returns null without recording an error.
					if (targetAppDeployId != null)
					{
						UserAppsManager userAppsManager = UserAppsManager.createUserAppsManager(userContext);
						dashboard = userAppsManager.duplicateDashboard(targetAppDeployId, dashboardWrapper, "copy", ", target app=" + targetAppDeployId + ", new dashboard name=" + dashboardWrapper.getName(), sourceId);
						dashboard.setUserContext(userContext);
					}
				}
			}
			else 
			{
				// A new blank dashboard is built from the "structureTemplate1" portal template
				// with an empty id and the given name.
				String templateId = "structureTemplate1";
				WidgetsViewBuilder builder = new WidgetsViewBuilder(ZalmeRioWidgetsManager.getIntsance().getWidgetsTemplateView(userContext, "portal", templateId));
				builder.setTemplateKey(templateId);
				builder.setId("");
				builder.setName(name);
				builder.setUserContext(userContext);
				dashboard = builder.buildWidgetsView();
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		return dashboard;
	}
	
	/**
	 * Applies the edit-dashboard form to an existing dashboard in a deployed app, editing the info
	 * object returned by the current dashboard's getWidgetsInfo. Returns a new WidgetsView that
	 * reuses the current container, file, permissions and user context, and carries the edited
	 * info plus export tasks rebuilt from the request. Returns null when the name, app id or
	 * dashboard id is missing or either one cannot be found.
	 */
	public static WidgetsView updateWidgetsView(HttpServletRequest request, ErrorModel errorModel)
	{
		WidgetsView dashboard = null;
		WidgetsViewInfo info = null;
		WidgetsViewTasks widgetsViewTasks = null;
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		String appDeployId = request.getParameter("appId");
		String id = request.getParameter("id");
		String name = request.getParameter("name");
		String visibleTo = request.getParameter("visibleTo");
		// Only "currentUser" makes the dashboard private; any other value, or none, makes it
		// public.
		boolean isPrivate = visibleTo != null && visibleTo.equals("currentUser");

		// A missing or empty name fails with an error; a whitespace-only name fails the checks
		// below silently and returns null.
		if (name == null || name.length() <= 0)
		{
			errorModel.addError("Name was not specified");
		}
		else 
		{
			if (appDeployId != null && appDeployId.trim().length() > 0 && id != null && id.trim().length() > 0)
			{
				if (name != null && name.trim().length() > 0)
				{
					AppsManager appsManager = AppsManager.getInstance();
					AppDeploy appDeploy = appsManager.getAppDeploy(appDeployId);
					if (appDeploy != null && appDeploy.getConfig() != null)
					{
						// An unknown dashboard id ends the method with a null result and no error.
						WidgetsView currentDashboard = appDeploy.getDashboard(id);
						if (currentDashboard != null)
						{
							info = currentDashboard.getWidgetsInfo();
							if (name != null && name.trim().length() > 0)
				    		{
				    			info.setName(name);
				    			String desc = request.getParameter("desc");
				    			if (desc != null)
				    			{
				    				info.setDesc(desc);
				    			}
								// Privacy is reset on every update, so omitting visibleTo makes a
								// private dashboard public.
								info.setPrivate(isPrivate);
								String timeFrameState = request.getParameter("timeFrame");
								if (timeFrameState != null)
								{
									JSONParser jsonParser = new JSONParser();
									try
									{
										Object obj = jsonParser.parse(timeFrameState);
										if (obj instanceof JSONObject)
										{
											JSONObject timeFrameStateObj = (JSONObject) obj;
											obj = timeFrameStateObj.get("state");
											if (obj instanceof JSONObject)
											{
												String timeFrame = DateUtil.getTimeFrameKeyFromJson((JSONObject) obj);
												info.setTimeFrame(timeFrame);
											}
										}
									}
									catch (ParseException e) 
									{
										errorModel.addError("Illegal time frame");
										log.error("Failed to parser time frame string " + timeFrameState, e);
									}
								}
								// Assigned even when the parameter is missing, which clears the
								// interval.
								String dataGenerationInterval = request.getParameter("dataGenerationInterval");
								info.setDataGenerationInterval(dataGenerationInterval);
								// Uses the same property gate and custom-range rules as updateApp,
								// applied to the dashboard info instead of the app config.
								boolean allowEditCacheRetentionPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.allowEditCacheRetentionPeriod", false);
								if (allowEditCacheRetentionPeriod)
								{
									String cacheInfoJsonStr = request.getParameter("cacheInfo");
									if (cacheInfoJsonStr != null)
									{
										JSONParser jsonParser = new JSONParser();
										try
										{
											Object cacheInfoJsonObj = jsonParser.parse(cacheInfoJsonStr);
		    								if (cacheInfoJsonObj instanceof JSONObject)
		    								{
		    									String timeRange = (String) ((JSONObject) cacheInfoJsonObj).get("timeRange");
		    									if (timeRange != null && timeRange.length() > 0)
		    									{
		    										if (timeRange.equals("custom"))
		    										{
		    											String customTimeAmount = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeAmount");
		    											String customTimeUnit = (String) ((JSONObject) cacheInfoJsonObj).get("customTimeUnit");
		    											if (customTimeAmount != null && customTimeAmount.trim().length() > 0 && customTimeUnit != null)
		    											{
		    												int customTimeAmountInt = -1;
		    												try 
		    												{
		    													customTimeAmountInt = Integer.parseInt(customTimeAmount.trim());
		    													if (customTimeAmountInt <= 0)
		    													{
		    														errorModel.addError("Custom Cache Retention Period is not valid");
		    													}
		    													else 
			    												{
		    														timeRange = "last#last" + customTimeAmountInt + customTimeUnit;
				    											}
		    												}
		    												catch (Exception e)
		    												{
		    													errorModel.addError("Custom Cache Retention Period is not valid");
		    												}
		    											}
		    											else 
		    											{
		    												errorModel.addError("Custom Cache Retention Period was not specified");
		    											}
		    										}
		    										if (errorModel.getErrorCount() == 0)
		    										{
			    										if (timeRange.equals("default"))
			    										{
			    											if (info.getGlobalCacheInfo() != null)
				    										{
				    											String existingTimeRange = info.getGlobalCacheInfo().getTimeRange();
				    											if (existingTimeRange != null && !existingTimeRange.equals("default"))
				    											{
				    												info.setGlobalCacheInfo(null);
				    											}
				    										}
			    										}
			    										else 
			    										{
			    											WidgetDataGlobalCacheInfo globalCacheInfo = new WidgetDataGlobalCacheInfo();
				    										globalCacheInfo.setTimeRange(timeRange);
				    										info.setGlobalCacheInfo(globalCacheInfo);
			    										}
		    										}
		    									}
		    								}
										}
										catch (ParseException e)
										{
											errorModel.addError("Illegal time frame");
											log.error("Failed to parser cache retention string " + cacheInfoJsonStr, e);
										}
									}
								}
				    			// Unlike updateApp, userContext is used without a null check here.
				    			String owner = userContext.getUserName();
				    			String currOwner = info.getOwner();
				    			if (currOwner == null && owner != null)
				    			{
				    				info.setOwner(owner);
				    			}
				    			// Each entry becomes a WidgetsViewTask with the same naming, time
				    			// frame and scheduler rules as the app export tasks, plus the
				    			// input values to apply when exporting.
				    			String exportSettingsJsonStr = request.getParameter("exportSettings");
				    			if (exportSettingsJsonStr != null)
				    			{
				    				try 
		    						{
		    	    					JSONParser jsonParser = new JSONParser();
		    	    	    			JSONArray exportSettingsArr = (JSONArray) jsonParser.parse(exportSettingsJsonStr);
			    	    				if (exportSettingsArr != null)
			    	    				{
			    	    					widgetsViewTasks = new WidgetsViewTasks(info);
			    	    					for (int i = 0; i < exportSettingsArr.size(); i++)
			    	    					{
			    	    						WidgetsViewTask task = new WidgetsViewTask();
			    	    						task.setIndex(i);
			    	    						JSONObject exportSettingObj = (JSONObject) exportSettingsArr.get(i);
			    	    						String exportName = (String) exportSettingObj.get("name");
			    	    						if (exportName == null || exportName.trim().length() == 0)
			    	    	    				{
			    	    	    					exportName = "Export Setting " + (i + 1);//default name
			    	    	    				}
			    	    						exportName = exportName.trim();
			    	    						task.setName(exportName);
			    	    						String exportDesc = (String) exportSettingObj.get("desc");
			    	    						if (exportDesc != null)
			    	    						{
			    	    							task.setDesc(exportDesc.trim());
			    	    						}
			    	    						JSONObject timeFrameObj = (JSONObject) exportSettingObj.get("timeFrame");
			    	    						if (timeFrameObj != null)
			    	    						{
			    	    							JSONObject timeFrameStateObj = (JSONObject) timeFrameObj.get("state");
			    	    	    					if (timeFrameStateObj != null)
			    	    	    					{
			    	    	    						String timeFrame = DateUtil.getTimeFrameKeyFromJson(timeFrameStateObj);
			    	    							
			    	    								if (timeFrame != null && !timeFrame.equals("default"))
			    	    								{
			    	    									task.setTimeFrame(timeFrame);
			    	    								}
			    	    	    					}
			    	    						}
			    	    						JSONObject exportOptionsObj = (JSONObject) exportSettingObj.get("exportOptions");
			    	    						if (exportOptionsObj != null)
			    	    						{
			    	    							updateWidgetsViewTaskFromJson(task, exportOptionsObj, errorModel);
			    	    						}
			    	    						// Only inputs with a key, a data object with a
			    	    						// uiType and a non-null value are kept, and each is
			    	    						// stored in its basic JSON form. An inputs array
			    	    						// with none of these sets an empty array on the
			    	    						// task.
			    	    						JSONArray inputsArr = (JSONArray) exportSettingObj.get("inputs");
			    	    						if (inputsArr != null)
			    	    						{
			    	    							JSONArray shalowInputsArr = new JSONArray();
			    	    							for (int j = 0; j < inputsArr.size(); j++)
				    	    						{
			    	    								JSONObject inputObj = (JSONObject) inputsArr.get(j);
			    	    								String key = (String) inputObj.get("key");
			    	    								JSONObject dataObj = (JSONObject) inputObj.get("data");
			    	    								if (key != null && dataObj != null)
				    	    							{
			    	    									String uiType = (String) dataObj.get("uiType");
			    	    									if (uiType != null)
			    	    									{
			    	    										WidgetsViewUIInput uiInput = new WidgetsViewUIInput();
			    	    										// The false argument selects how this input is read
			    	    										// from JSON; the dashboard's own inputs further
			    	    										// below are read with true.
			    	    										uiInput.updateFromJsonObject(inputObj, false);
					    										Object value = uiInput.getValue();
				    	    									if (value != null)
				    	    									{
				    	    										JSONObject obj = uiInput.toJsonBasicObject();
				    	    										if (obj != null)
					    	    									{
				    	    											shalowInputsArr.add(obj);
					    	    									}
				    	    									}
		    	    										}
				    	    							}
				    	    						}
			    	    							task.setInputsArr(shalowInputsArr);
			    	    						}
			    	    						// A setting without exportScheduler is dropped, as
			    	    						// in the app version.
			    	    						JSONObject jsonSchedulerObj = (JSONObject) exportSettingObj.get("exportScheduler");
			    	    						if (jsonSchedulerObj != null)
			    	    						{
			    	    							jsonSchedulerObj.put("actionId", "0");
			    	    							jsonSchedulerObj.put("State", 1);
			    	    							try
				    	    						{
				    	    							Thread.sleep(10);
				    	    						}
				    	    			    		catch(InterruptedException e){}
			    	    							XpoScheduledOperation xpoSchedOp = SchedulerHelper.getExportWidgetsViewScheduledOperation(jsonSchedulerObj, task.getIndex(), errorModel);
				    	    						if (xpoSchedOp != null)
				    	    						{
				    	    							task.setSchedOp(xpoSchedOp);
				    	    						}
			    	    						}
			    	    						else 
			    	    						{
			    	    							task = null;
			    	    						}
			    	    						if (task != null)
			    	    						{
			    	    							widgetsViewTasks.addWidgetsViewTask(task);
			    	    						}
			    	    					}
			    	    				}
			    	    			}
		    	    				catch (Exception e) 
		    	    				{
		    	    					errorModel.addError("Failed to parse export settings json string");
		    	    					log.error("Failed to parse export options json string " + exportSettingsJsonStr, e);
		    	    				}
				    			}
				    			// Unlike updateApp, required entries are added even with an empty
				    			// value. An absent or unparseable parameter clears the dashboard's
				    			// data sources.
				    			ZalmerioDataSources dataSources = null;
								String dataSourcesJsonStr = request.getParameter("dataSources");
								if (dataSourcesJsonStr != null && dataSourcesJsonStr.length() > 0)
								{
									try 
									{
										JSONParser jsonParser = new JSONParser();
										JSONObject jsonDataSourcesObj = (JSONObject) jsonParser.parse(dataSourcesJsonStr);
										if (jsonDataSourcesObj != null)
										{
											dataSources = new ZalmerioDataSources();
											JSONArray required = (JSONArray) jsonDataSourcesObj.get("required");
											if (required != null)
											{
												dataSources = new ZalmerioDataSources();
												for (int i = 0; i < required.size(); i++)
					    	    				{
					    	    					JSONObject dataSourceObj = (JSONObject) required.get(i);
					    	    					String sourceType = (String) dataSourceObj.get("type");
					    	    					String sourceName = (String) dataSourceObj.get("value");
					    	    					ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource(sourceType, sourceName);
					    	    					dataSources.addDataSource(zalmerioDataSource, false);
					    	    				}
											}
										}
				   	    			}
				   		    		catch (Exception e) 
				   		    		{
				   		    			errorModel.addError("Failed to parse data sources json string");
				   		    		}
								}
								info.setDataSources(dataSources);
								
								// The override flag changes only when the parameter is non-empty;
								// "true" in any case sets it and any other text clears it.
								String overrideDataSourcesStr = request.getParameter("overrideDataSources");
								if (overrideDataSourcesStr != null && overrideDataSourcesStr.length() > 0)
								{
									info.setOverrideDataSources(overrideDataSourcesStr.equalsIgnoreCase("true")); 
								}
		    	    		}
							//User post inputs
							WidgetsViewUIInputs uiInputs = null;
							// These inputs are saved even when the name check above fails; a
							// missing parameter clears the dashboard's inputs.
							String uiInputsJsonStr = request.getParameter("uiInputs");
							if (uiInputsJsonStr != null && uiInputsJsonStr.length() > 0)
							{
								try 
								{
									JSONParser jsonParser = new JSONParser();
									JSONObject jsonUiInputsObj = (JSONObject) jsonParser.parse(uiInputsJsonStr);
									if (jsonUiInputsObj != null)
									{
										JSONArray inputs = (JSONArray) jsonUiInputsObj.get("inputs");
										if (inputs != null)
										{
											uiInputs = new WidgetsViewUIInputs();
											// Both flags are unboxed directly, so a missing
											// displayInputLabel or saveAppliedInputs throws and is
											// reported as a parse failure of the inputs.
											boolean displayInputLabel = (Boolean) jsonUiInputsObj.get("displayInputLabel"); 
											uiInputs.setDisplayInputLabel(displayInputLabel);		
											boolean saveAppliedInputs = (Boolean) jsonUiInputsObj.get("saveAppliedInputs"); 
											uiInputs.setSaveAppliedInputs(saveAppliedInputs);											
											for (int i = 0; i < inputs.size(); i++)
				    	    				{
				    	    					JSONObject inputObj = (JSONObject) inputs.get(i);
				    	    					WidgetsViewUIInput uiInput = new WidgetsViewUIInput();
												uiInput.updateFromJsonObject(inputObj, true);
												uiInput.setTemporary(false);
												// Each input is stored as permanent and takes its
												// array position as its display position.
												uiInput.setPosition(i);
												uiInputs.addUIInput(uiInput);
				    	    				}
										}
									}
								}
								catch (Exception e) 
								{
									errorModel.addError("Failed to parse user inputs json string");
								}
							}
							info.setUiInputs(uiInputs);
							// A fresh export info is always assigned, so leaving out exportInfo
							// resets it to the defaults of a new object.
							WidgetsViewExportInfo exportInfo = new WidgetsViewExportInfo();
							String exportInfoJsonStr = request.getParameter("exportInfo");
							if (exportInfoJsonStr != null && exportInfoJsonStr.length() > 0)
							{
								try 
								{
									JSONParser jsonParser = new JSONParser();
									JSONObject jsonExportInfoObj = (JSONObject) jsonParser.parse(exportInfoJsonStr);
									if (jsonExportInfoObj != null)
									{
										exportInfo.updateFromJsonObject(jsonExportInfoObj);
									}
								}
								catch (Exception e)
								{
									errorModel.addError("Failed to parse export info json string");
								}
							}
							info.setExportInfo(exportInfo);
							// The UI preferences are likewise rebuilt from scratch on every
							// update.
							DashboardUIPrefs uiPrefs = new DashboardUIPrefs();
							String uiPrefsJsonStr = request.getParameter("uiPrefs");
							if (StringUtil.isNotEmpty(uiPrefsJsonStr))
							{
								try 
								{
									JSONParser jsonParser = new JSONParser();
									JSONObject jsonUiPrefsObj = (JSONObject) jsonParser.parse(uiPrefsJsonStr);
									uiPrefs.updateFromJson(jsonUiPrefsObj);
								}
								catch (Exception e) 
								{
									errorModel.addError("Failed to parse ui prefs json string");
								}
							}
							info.setDashboardUIPrefs(uiPrefs);
							
			    			// The changes are returned on a new WidgetsView; the current one is
			    			// only read from, apart from the info object the edits were made on.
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
			}
		}
		return dashboard;
	}
	
	/**
	 * Converts the request to a DashboardActionInput and duplicates with the requester's user
	 * context.
	 */
	@Deprecated
	public static WidgetsViewWrapper duplicateWidgetsView(HttpServletRequest request, ErrorModel errorModel)
	{
		log.error("");
		DashboardActionInput input = convertRequestToDashboardInput(request);
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		return duplicateWidgetsView(input, errorModel, userContext);
	}

	/**
	 * Copies the six dashboard action parameters from the request as they are, without trimming or
	 * validation.
	 */
	public static DashboardActionInput convertRequestToDashboardInput(HttpServletRequest request)
	{
		DashboardActionInput input = new DashboardActionInput();
		input.setAppTemplateId(request.getParameter("appTemplateId"));
		input.setAppDeployId(request.getParameter("appDeployId"));
		input.setSourceId(request.getParameter("sourceId"));
		input.setTargetAppDeployId(request.getParameter("targetAppDeployId"));
		input.setVisibleTo(request.getParameter("visibleTo"));
		input.setName(request.getParameter("name"));
		return input;
	}
	
	/**
	 * Copies a dashboard from a deployed app or, when a template id is given, from an app
	 * template, under a new name and with a cleared id. The wrapper also lists the gadget title
	 * images that exist on disk, and the copy's scheduled export operations are rebuilt with fresh
	 * ids. Returns null when anything is missing or fails.
	 */
	public static WidgetsViewWrapper duplicateWidgetsView(DashboardActionInput input, ErrorModel errorModel, UserContext userContext)
	{
		WidgetsView dashboard = null;
		File parentFolder = null;
		String appDeployId = input.getAppDeployId();
		String appTemplateId = input.getAppTemplateId();
		String appId = appDeployId;
		boolean isAppTemplate = false;
		// A template id, when present, takes priority over the deploy id, and the source is then
		// looked up among templates.
		if (appTemplateId != null && appTemplateId.trim().length() > 0)
		{
			appId = appTemplateId;
			isAppTemplate = true;
		}
		String sourceId = input.getSourceId();
		String name = input.getName();
		
		String visibleTo = input.getVisibleTo();
		boolean isPrivate = visibleTo != null && visibleTo.equals("currentUser");

		if (appId != null && appId.trim().length() > 0 && sourceId != null && sourceId.trim().length() > 0
				&& name != null && name.trim().length() > 0)
		{
			AppsManager appsManager = AppsManager.getInstance();
			AppContainer appContainer = isAppTemplate ? appsManager.getAppTemplate(appId) : appsManager.getAppDeploy(appId);
			if (appContainer != null && appContainer.getConfig() != null)
			{
				WidgetsView sourceDashboard = appContainer.getDashboard(sourceId);
				if (sourceDashboard != null)
				{
					try
					{
						Document doc = XMLUtil.buildXml();
						// The copy is made by writing the source dashboard to XML and loading it
						// into a new WidgetsView.
						Element sourceDashboardElem = sourceDashboard.getConfiguration(doc);
						if (sourceDashboardElem != null)
						{
							dashboard = new WidgetsView();
							dashboard.setConfiguration(sourceDashboardElem);
							dashboard.setId(null);
							dashboard.setName(name);
							if (isAppTemplate)
							{
								// A copy taken from a template remembers the source dashboard id
								// as its template id.
								dashboard.setTemplateId(sourceId);
							}
							dashboard.setUserContext(userContext);
							dashboard.getWidgetsInfo().setPrivate(isPrivate);
							// The source app's folder is kept so gadget title image paths can be
							// resolved against it below.
							parentFolder = appContainer.getConfig().getParentFolder();
						}
						else 
						{
							errorModel.addError("Failed to duplicate Dashboard");
						}
					}
					catch(Exception e)
					{
						log.error("Failed to duplicate dashboard " + sourceId, e);
		    			errorModel.addError("Failed to duplicate dashboard");
					}
				}
			}
			else 
			{
				// This error covers a missing app or template; a dashboard id not found in an
				// existing app returns null with no error.
				errorModel.addError("Source Dashboard was not specified");
			}
		}
		else 
		{
			errorModel.addError("Name was not specified");
		}
		WidgetsViewWrapper dashboardWrapper = null;
		if (dashboard != null)
		{
			dashboardWrapper = new WidgetsViewWrapper();
			dashboardWrapper.setDashboard(dashboard);
			PortalGadget[] gadgets = dashboard.getAllGadgets();
			for (int i = 0; i < gadgets.length; i++)
			{
				// Only gadget title images that resolve to an existing file are collected for
				// copying.
				String titleImagePath = gadgets[i].getTitleImagePath(parentFolder, null);
				if (titleImagePath != null && titleImagePath.length() > 0)
				{
					File titleImageFile = new File(titleImagePath);
					if (titleImageFile.exists())
					{
						dashboardWrapper.addGadgetImageSourceFiles(titleImageFile);
					}
				}
			}
			// Scheduled operations are rebuilt as in duplicateAppConfig: each gets a null id and
			// its task's position as index, and every child of a multi-operation gets the same
			// index.
			WidgetsViewTasks tasks = dashboard.getWidgetsViewTasks();
			if (tasks != null)
			{
				List<WidgetsViewTask> widgetsViewTasksList = tasks.getWidgetsViewTasksList();
				if (widgetsViewTasksList != null)
				{
					for (int i = 0; i < widgetsViewTasksList.size(); i++)
					{ 
						WidgetsViewTask task = widgetsViewTasksList.get(i);
						XpoScheduledOperation op = task.getSchedOp();
						if (op != null)
						{
							if (op instanceof MultiScheduledOperation)
							{
								MultiScheduledOperation multi = (MultiScheduledOperation) op;
								List schedOps = multi.getSchedOps();
								if (schedOps != null)
								{
									multi = new MultiScheduledOperation();
									for (int j = 0; j < schedOps.size(); j++)
									{
										op = (XpoScheduledOperation) schedOps.get(j);
										ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
										jobBuilder.updateFromOp();
										jobBuilder.setId(null);
										jobBuilder.setIndex(i);
										op = jobBuilder.buildXpoSchedOp(true);
										multi.addXpoSchedOp(op);
									}
									task.setSchedOp(multi);
								}
							}
							else 
							{
								ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
								jobBuilder.updateFromOp();
								jobBuilder.setId(null);
								jobBuilder.setIndex(i);
								op = jobBuilder.buildXpoSchedOp(true);
								task.setSchedOp(op);
							}
						}
					}
				}
			}
		}
		
		return dashboardWrapper;
	}
	
	/**
	 * Validates one app export task's options JSON and writes them onto the task: which dashboards
	 * to export, PDF, CSV and Excel file output with locations and deletion intervals, and email
	 * delivery. Validation problems are added to the error model, but the values parsed so far are
	 * still written to the task.
	 */
	public static void updateAppTaskFromJson(AppTask appTask, JSONObject exportOptions, ErrorModel errorModel)
	{
		Boolean exportAllDashboardsBoolean = (Boolean) exportOptions.get("exportAllDashboards"); 
		boolean exportAllDashboards = exportAllDashboardsBoolean != null && exportAllDashboardsBoolean;
		HashSet<String> dashboards = null;
		// With exportAllDashboards true the dashboard set stays null. Otherwise the set holds the
		// ids flagged with export true, and an empty or missing list also gives null.
		if (!exportAllDashboards)
		{
			JSONArray dashboardsArr = (JSONArray) exportOptions.get("dashboardsToExport"); 
			if (dashboardsArr != null && dashboardsArr.size() > 0)
			{
				dashboards = new HashSet<String>();
				for (int i = 0; i < dashboardsArr.size(); i++)
				{
					JSONObject dashboardObj = (JSONObject) dashboardsArr.get(i);
					String dashboardId = (String) dashboardObj.get("id");
					Boolean exportBoolean = (Boolean) dashboardObj.get("export");
					boolean export = exportBoolean != null && exportBoolean;
					if (export)
					{
						dashboards.add(dashboardId);
					}
				}
			}
		}
		
		Boolean exportToFileBoolean = (Boolean) exportOptions.get("exportToFile"); 
		boolean exportToFile = exportToFileBoolean != null && exportToFileBoolean;
		Boolean exportToPDFBoolean = (Boolean) exportOptions.get("exportToPDF"); 
		boolean exportToPDF = exportToPDFBoolean != null && exportToPDFBoolean;
		String exportToPdfPathType = (String) exportOptions.get("exportToPDFPathType");
		String exportToPdfPath = null;
		// A path is set only when file export and PDF export are both on. The
		// "[APPS_EXPORT_PATH_DEFAULT]" type keeps the placeholder; any other type reads a custom
		// path.
		if (exportToFile && exportToPDF && exportToPdfPathType != null)
		{
			if (exportToPdfPathType.equals("[APPS_EXPORT_PATH_DEFAULT]"))
			{
				exportToPdfPath = "[APPS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToPdfPath = (String) exportOptions.get("exportToPDFPath");
				if (exportToPdfPath == null || exportToPdfPath.length() == 0)
				{
					errorModel.addError("The Export to PDF custom location was not specified");
				}
				else 
				{
					File exportToPdfPathFile = new File(exportToPdfPath);
					// A custom location is accepted if it exists or its parent folder exists;
					// "/exports/new" passes when only "/exports" exists, and a bare name with no
					// parent passes only if it exists itself.
					if (!exportToPdfPathFile.exists() && (exportToPdfPathFile.getParentFile() == null || !exportToPdfPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to PDF custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToPDFDeletionInterval = (String) exportOptions.get("exportToPDFDeletionInterval");
		int exportToPDFDeletionIntervalUnit = -1;
		// The interval must parse as an int greater than zero; "0", "-3" and "abc" all add the
		// same error. The string itself, not the parsed number, is what gets stored.
		if (exportToFile && exportToPDF && exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0)
		{
			String exportToPDFDeletionIntervalUnitStr = (String) exportOptions.get("exportToPDFDeletionIntervalUnit");
			if (exportToPDFDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToPDFDeletionIntervalInt = Integer.parseInt(exportToPDFDeletionInterval);
					if (exportToPDFDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported PDFs deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported PDFs deletion value should be a number greater than 0");
				}
				try 
				{
					// An unparseable unit adds an error and leaves the unit at -1, which is still
					// stored together with the interval below.
					exportToPDFDeletionIntervalUnit = Integer.parseInt(exportToPDFDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported PDFs deletion unit should be a number greater than 0");
				}
			}
		}
		
		Boolean exportToCSVBoolean = (Boolean) exportOptions.get("exportToCSV"); 
		boolean exportToCSV = exportToCSVBoolean != null && exportToCSVBoolean;
		String exportToCsvPathType = (String) exportOptions.get("exportToCSVPathType");
		String exportToCsvPath = null;
		if (exportToFile && exportToCSV && exportToCsvPathType != null)
		{
			if (exportToCsvPathType.equals("[APPS_EXPORT_PATH_DEFAULT]"))
			{
				exportToCsvPath = "[APPS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToCsvPath = (String) exportOptions.get("exportToCSVPath");
				if (exportToCsvPath == null || exportToCsvPath.length() == 0)
				{
					errorModel.addError("The Export to CSV custom location was not specified");
				}
				else 
				{
					File exportToCsvPathFile = new File(exportToCsvPath);
					if (!exportToCsvPathFile.exists() && (exportToCsvPathFile.getParentFile() == null || !exportToCsvPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to CSV custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToCSVDeletionInterval = (String) exportOptions.get("exportToCSVDeletionInterval");
		int exportToCSVDeletionIntervalUnit = -1;
		if (exportToFile && exportToCSV && exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0)
		{
			String exportToCSVDeletionIntervalUnitStr = (String) exportOptions.get("exportToCSVDeletionIntervalUnit");
			if (exportToCSVDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToCSVDeletionIntervalInt = Integer.parseInt(exportToCSVDeletionInterval);
					if (exportToCSVDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported ZIPs (with inner CSV files) deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner CSV files) deletion value should be a number greater than 0");
				}
				try 
				{
					exportToCSVDeletionIntervalUnit = Integer.parseInt(exportToCSVDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner CSV files) deletion unit should be a number greater than 0");
				}
			}
		}
		
		Boolean exportToExcelBoolean = (Boolean) exportOptions.get("exportToExcel"); 
		boolean exportToExcel = exportToExcelBoolean != null && exportToExcelBoolean;
		String exportToExcelPathType = (String) exportOptions.get("exportToExcelPathType");
		String exportToExcelPath = null;
		if (exportToFile && exportToExcel && exportToExcelPathType != null)
		{
			if (exportToExcelPathType.equals("[APPS_EXPORT_PATH_DEFAULT]"))
			{
				exportToExcelPath = "[APPS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToExcelPath = (String) exportOptions.get("exportToExcelPath");
				if (exportToExcelPath == null || exportToExcelPath.length() == 0)
				{
					errorModel.addError("The Export to Excel custom location was not specified");
				}
				else 
				{
					File exportToExcelPathFile = new File(exportToExcelPath);
					if (!exportToExcelPathFile.exists() && (exportToExcelPathFile.getParentFile() == null || !exportToExcelPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to Excel custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToExcelDeletionInterval = (String) exportOptions.get("exportToExcelDeletionInterval");
		int exportToExcelDeletionIntervalUnit = -1;
		if (exportToFile && exportToExcel && exportToExcelDeletionInterval != null && exportToExcelDeletionInterval.length() > 0)
		{
			String exportToExcelDeletionIntervalUnitStr = (String) exportOptions.get("exportToExcelDeletionIntervalUnit");
			if (exportToExcelDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToExcelDeletionIntervalInt = Integer.parseInt(exportToExcelDeletionInterval);
					if (exportToExcelDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported ZIPs (with inner Excel files) deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner Excel files) deletion value should be a number greater than 0");
				}
				try 
				{
					exportToExcelDeletionIntervalUnit = Integer.parseInt(exportToExcelDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner Excel files) deletion unit should be a number greater than 0");
				}
			}
		}
		
		// Collects the email delivery task; it stays empty when email export is off, the recipient
		// is blank or an address is invalid.
		ArrayList tasks = new ArrayList();
		Boolean exportToEmailBoolean = (Boolean) exportOptions.get("exportToEmail");
		boolean exportToEmail = exportToEmailBoolean != null && exportToEmailBoolean;
		if (exportToEmail)
		{
			String mailFrom = (String) exportOptions.get("mailFrom");
			// "CUSTOM" means the sender is in customFrom; other values are used as they are.
			if (mailFrom != null && mailFrom.equals("CUSTOM"))
			{
				mailFrom = (String) exportOptions.get("customFrom");
			}
			String mailTo = (String) exportOptions.get("mailTo");
			String mailSubject = (String) exportOptions.get("mailSubject");
			// A blank recipient disables email delivery without any error.
			if (mailTo != null && mailTo.length() > 0)
			{
				boolean mailToIsValid = ZalmerioUtil.isEmailAddressValid(mailTo);
				boolean mailFromIsValid = true;
				if (mailFrom != null && mailFrom.trim().length() > 0)
				{
					// A blank sender is valid and becomes "systemAddress" below; "systemAddress"
					// itself skips the address check.
					mailFromIsValid = mailFrom.equals("systemAddress") || ZalmerioUtil.isEmailAddressValid(mailFrom);
				}
				if (mailToIsValid && mailFromIsValid)
				{
					MailTask task = new MailTask();
					if (mailFrom == null || mailFrom.length() == 0)
					{
						mailFrom = "systemAddress";
					}
					task.setFromId(mailFrom);
					task.setToId(mailTo);
					if (mailSubject != null && mailSubject.equals("CUSTOM"))
					{
						mailSubject = (String) exportOptions.get("subjectCustom");
					}
					if (mailSubject == null || mailSubject.length() == 0)
					{
						// Without a usable subject, the "[APP_NAME]" placeholder is used.
						mailSubject = "[APP_NAME]";
					}
					task.setSubject(mailSubject);
					tasks.add(task);
					
					//attach pdf, csv, excel
					Boolean attachPDFToEmailBoolean = (Boolean) exportOptions.get("attachPDFToEmail");
					boolean attachPDFToEmail = attachPDFToEmailBoolean != null && attachPDFToEmailBoolean;
					Boolean attachCSVToEmailBoolean = (Boolean) exportOptions.get("attachCSVToEmail");
					boolean attachCSVToEmail = attachCSVToEmailBoolean != null && attachCSVToEmailBoolean;
					Boolean attachExcelToEmailBoolean = (Boolean) exportOptions.get("attachExcelToEmail");
					boolean attachExcelToEmail = attachExcelToEmailBoolean != null && attachExcelToEmailBoolean;
					// The mail task is already in the list at this point; a missing attachment
					// choice records an error but does not remove it, and leaves the task's
					// attachment flags unchanged.
					if (!attachPDFToEmail && !attachCSVToEmail && !attachExcelToEmail)
					{
						errorModel.addError("At least one attachment type should be selected (PDF, ZIP with inner CSV files or ZIP with inner Excel files)");
					}
					else 
					{
						appTask.setAttachPDFToEmail(attachPDFToEmail);
						appTask.setAttachCSVToEmail(attachCSVToEmail);
						appTask.setAttachExcelToEmail(attachExcelToEmail);
					}
				}
				else 
				{
					// Both address errors can be reported together when sender and recipient are
					// both invalid.
					if (!mailFromIsValid)
					{
						errorModel.addError("Send from is not valid");
					}
					if (!mailToIsValid)
					{
						errorModel.addError("Send to is not valid");
					}
				}
			}
		}
		
		appTask.setTasks(tasks);
		appTask.setDashboards(dashboards);
		// With file export on, the three format flags are taken from the JSON, while paths and
		// intervals are written only when present, so earlier values stay otherwise.
		if (exportToFile)
		{
			appTask.setExportToPDF(exportToPDF);
			if (exportToPdfPath != null)
			{
				appTask.setExportToPdfPath(exportToPdfPath);
			}
			if (exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0)
			{
				appTask.setExportToPDFDeletionInterval(exportToPDFDeletionInterval);
				appTask.setExportToPDFDeletionIntervalUnit(exportToPDFDeletionIntervalUnit);
			}
			
			appTask.setExportToCSV(exportToCSV);
			if (exportToCsvPath != null)
			{
				appTask.setExportToCsvPath(exportToCsvPath);
			}
			if (exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0)
			{
				appTask.setExportToCSVDeletionInterval(exportToCSVDeletionInterval);
				appTask.setExportToCSVDeletionIntervalUnit(exportToCSVDeletionIntervalUnit);
			}
			
			appTask.setExportToExcel(exportToExcel);
			if (exportToExcelPath != null)
			{
				appTask.setExportToExcelPath(exportToExcelPath);
			}
			if (exportToExcelDeletionInterval != null && exportToExcelDeletionInterval.length() > 0)
			{
				appTask.setExportToExcelDeletionInterval(exportToExcelDeletionInterval);
				appTask.setExportToExcelDeletionIntervalUnit(exportToExcelDeletionIntervalUnit);
			}
		}
		else 
		{
			// With file export off every format flag and path is cleared; the deletion intervals
			// are left as they were.
			appTask.setExportToPDF(false);
			appTask.setExportToPdfPath(null);
			appTask.setExportToCSV(false);
			appTask.setExportToCsvPath(null);
			appTask.setExportToExcel(false);
			appTask.setExportToExcelPath(null);
		}
		
		
	}
	
	/**
	 * Validates one dashboard export task's options JSON and writes them onto the task, with the
	 * same file, deletion interval and email rules as updateAppTaskFromJson. It has no dashboard
	 * selection, uses the "[GADGETS_EXPORT_PATH_DEFAULT]" placeholder for default locations and
	 * "[WIDGETS_VIEW_NAME]" as the default subject.
	 */
	public static void updateWidgetsViewTaskFromJson(WidgetsViewTask widgetsViewTask, JSONObject exportOptions, ErrorModel errorModel)
	{
		Boolean exportToFileBoolean = (Boolean) exportOptions.get("exportToFile"); 
		boolean exportToFile = exportToFileBoolean != null && exportToFileBoolean;
		Boolean exportToPDFBoolean = (Boolean) exportOptions.get("exportToPDF"); 
		boolean exportToPDF = exportToPDFBoolean != null && exportToPDFBoolean;
		String exportToPdfPathType = (String) exportOptions.get("exportToPDFPathType");
		String exportToPdfPath = null;
		if (exportToFile && exportToPDF && exportToPdfPathType != null)
		{
			if (exportToPdfPathType.equals("[GADGETS_EXPORT_PATH_DEFAULT]"))
			{
				exportToPdfPath = "[GADGETS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToPdfPath = (String) exportOptions.get("exportToPDFPath");
				if (exportToPdfPath == null || exportToPdfPath.length() == 0)
				{
					errorModel.addError("The Export to PDF custom location was not specified");
				}
				else 
				{
					File exportToPdfPathFile = new File(exportToPdfPath);
					if (!exportToPdfPathFile.exists() && (exportToPdfPathFile.getParentFile() == null || !exportToPdfPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to PDF custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToPDFDeletionInterval = (String) exportOptions.get("exportToPDFDeletionInterval");
		int exportToPDFDeletionIntervalUnit = -1;
		if (exportToFile && exportToPDF && exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0)
		{
			String exportToPDFDeletionIntervalUnitStr = (String) exportOptions.get("exportToPDFDeletionIntervalUnit");
			if (exportToPDFDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToPDFDeletionIntervalInt = Integer.parseInt(exportToPDFDeletionInterval);
					if (exportToPDFDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported PDFs deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported PDFs deletion value should be a number greater than 0");
				}
				try 
				{
					exportToPDFDeletionIntervalUnit = Integer.parseInt(exportToPDFDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported PDFs deletion unit should be a number greater than 0");
				}
			}
		}
		
		Boolean exportToCSVBoolean = (Boolean) exportOptions.get("exportToCSV"); 
		boolean exportToCSV = exportToCSVBoolean != null && exportToCSVBoolean;
		String exportToCsvPathType = (String) exportOptions.get("exportToCSVPathType");
		String exportToCsvPath = null;
		if (exportToFile && exportToCSV && exportToCsvPathType != null)
		{
			if (exportToCsvPathType.equals("[GADGETS_EXPORT_PATH_DEFAULT]"))
			{
				exportToCsvPath = "[GADGETS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToCsvPath = (String) exportOptions.get("exportToCSVPath");
				if (exportToCsvPath == null || exportToCsvPath.length() == 0)
				{
					errorModel.addError("The Export to CSV custom location was not specified");
				}
				else 
				{
					File exportToCsvPathFile = new File(exportToCsvPath);
					if (!exportToCsvPathFile.exists() && (exportToCsvPathFile.getParentFile() == null || !exportToCsvPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to CSV custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToCSVDeletionInterval = (String) exportOptions.get("exportToCSVDeletionInterval");
		int exportToCSVDeletionIntervalUnit = -1;
		if (exportToFile && exportToCSV && exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0)
		{
			String exportToCSVDeletionIntervalUnitStr = (String) exportOptions.get("exportToCSVDeletionIntervalUnit");
			if (exportToCSVDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToCSVDeletionIntervalInt = Integer.parseInt(exportToCSVDeletionInterval);
					if (exportToCSVDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported ZIPs (with inner CSV files) deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner CSV files) deletion value should be a number greater than 0");
				}
				try 
				{
					exportToCSVDeletionIntervalUnit = Integer.parseInt(exportToCSVDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner CSV files) deletion unit should be a number greater than 0");
				}
			}
		}
		
		Boolean exportToExcelBoolean = (Boolean) exportOptions.get("exportToExcel"); 
		boolean exportToExcel = exportToExcelBoolean != null && exportToExcelBoolean;
		String exportToExcelPathType = (String) exportOptions.get("exportToExcelPathType");
		String exportToExcelPath = null;
		if (exportToFile && exportToExcel && exportToExcelPathType != null)
		{
			if (exportToExcelPathType.equals("[GADGETS_EXPORT_PATH_DEFAULT]"))
			{
				exportToExcelPath = "[GADGETS_EXPORT_PATH_DEFAULT]";
			}
			else 
			{
				exportToExcelPath = (String) exportOptions.get("exportToExcelPath");
				if (exportToExcelPath == null || exportToExcelPath.length() == 0)
				{
					errorModel.addError("The Export to Excel custom location was not specified");
				}
				else 
				{
					File exportToExcelPathFile = new File(exportToExcelPath);
					if (!exportToExcelPathFile.exists() && (exportToExcelPathFile.getParentFile() == null || !exportToExcelPathFile.getParentFile().exists()))
					{
						errorModel.addError("The Export to Excel custom location does not exist or cannot be accessed");
					}
				}
			}
		}
		String exportToExcelDeletionInterval = (String) exportOptions.get("exportToExcelDeletionInterval");
		int exportToExcelDeletionIntervalUnit = -1;
		if (exportToFile && exportToExcel && exportToExcelDeletionInterval != null && exportToExcelDeletionInterval.length() > 0)
		{
			String exportToExcelDeletionIntervalUnitStr = (String) exportOptions.get("exportToExcelDeletionIntervalUnit");
			if (exportToExcelDeletionInterval.length() > 0)
			{
				try 
				{
					int exportToExcelDeletionIntervalInt = Integer.parseInt(exportToExcelDeletionInterval);
					if (exportToExcelDeletionIntervalInt <= 0)
					{
						errorModel.addError("Exported ZIPs (with inner Excel files) deletion value should be a number greater than 0");
					}
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner Excel files) deletion value should be a number greater than 0");
				}
				try 
				{
					exportToExcelDeletionIntervalUnit = Integer.parseInt(exportToExcelDeletionIntervalUnitStr);
				}
				catch(Exception e)
				{
					errorModel.addError("Exported ZIPs (with inner Excel files) deletion unit should be a number greater than 0");
				}
			}
		}
		
		// Collects the email task under the same sender, recipient and attachment rules as the app
		// version.
		ArrayList tasks = new ArrayList();
		Boolean exportToEmailBoolean = (Boolean) exportOptions.get("exportToEmail");
		boolean exportToEmail = exportToEmailBoolean != null && exportToEmailBoolean;
		if (exportToEmail)
		{
			String mailFrom = (String) exportOptions.get("mailFrom");
			if (mailFrom != null && mailFrom.equals("CUSTOM"))
			{
				mailFrom = (String) exportOptions.get("customFrom");
			}
			String mailTo = (String) exportOptions.get("mailTo");
			String mailSubject = (String) exportOptions.get("mailSubject");
			if (mailTo != null && mailTo.length() > 0)
			{
				boolean mailToIsValid = ZalmerioUtil.isEmailAddressValid(mailTo);
				boolean mailFromIsValid = true;
				if (mailFrom != null && mailFrom.trim().length() > 0)
				{
					mailFromIsValid = mailFrom.equals("systemAddress") || ZalmerioUtil.isEmailAddressValid(mailFrom);
				}
				if (mailToIsValid && mailFromIsValid)
				{
					MailTask task = new MailTask();
					if (mailFrom == null || mailFrom.length() == 0)
					{
						mailFrom = "systemAddress";
					}
					task.setFromId(mailFrom);
					task.setToId(mailTo);
					if (mailSubject != null && mailSubject.equals("CUSTOM"))
					{
						mailSubject = (String) exportOptions.get("subjectCustom");
					}
					if (mailSubject == null || mailSubject.length() == 0)
					{
						mailSubject = "[WIDGETS_VIEW_NAME]";
					}
					task.setSubject(mailSubject);
					tasks.add(task);
					
					//attach pdf, csv, excel
					Boolean attachPDFToEmailBoolean = (Boolean) exportOptions.get("attachPDFToEmail");
					boolean attachPDFToEmail = attachPDFToEmailBoolean != null && attachPDFToEmailBoolean;
					Boolean attachCSVToEmailBoolean = (Boolean) exportOptions.get("attachCSVToEmail");
					boolean attachCSVToEmail = attachCSVToEmailBoolean != null && attachCSVToEmailBoolean;
					Boolean attachExcelToEmailBoolean = (Boolean) exportOptions.get("attachExcelToEmail");
					boolean attachExcelToEmail = attachExcelToEmailBoolean != null && attachExcelToEmailBoolean;
					if (!attachPDFToEmail && !attachCSVToEmail && !attachExcelToEmail)
					{
						errorModel.addError("At least one attachment type should be selected (PDF, ZIP with inner CSV files or ZIP with inner Excel files)");
					}
					else 
					{
						widgetsViewTask.setAttachPDFToEmail(attachPDFToEmail);
						widgetsViewTask.setAttachCSVToEmail(attachCSVToEmail);
						widgetsViewTask.setAttachExcelToEmail(attachExcelToEmail);
					}
				}
				else 
				{
					if (!mailFromIsValid)
					{
						errorModel.addError("Send from is not valid");
					}
					if (!mailToIsValid)
					{
						errorModel.addError("Send to is not valid");
					}
				}
			}
		}
		
		widgetsViewTask.setTasks(tasks);
		// With file export off the flags and paths are cleared and the deletion intervals are
		// kept, as in the app version.
		if (exportToFile)
		{
			widgetsViewTask.setExportToPDF(exportToPDF);
			if (exportToPdfPath != null)
			{
				widgetsViewTask.setExportToPdfPath(exportToPdfPath);
			}
			if (exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0)
			{
				widgetsViewTask.setExportToPDFDeletionInterval(exportToPDFDeletionInterval);
				widgetsViewTask.setExportToPDFDeletionIntervalUnit(exportToPDFDeletionIntervalUnit);
			}
			
			widgetsViewTask.setExportToCSV(exportToCSV);
			if (exportToCsvPath != null)
			{
				widgetsViewTask.setExportToCsvPath(exportToCsvPath);
			}
			if (exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0)
			{
				widgetsViewTask.setExportToCSVDeletionInterval(exportToCSVDeletionInterval);
				widgetsViewTask.setExportToCSVDeletionIntervalUnit(exportToCSVDeletionIntervalUnit);
			}
			
			widgetsViewTask.setExportToExcel(exportToExcel);
			if (exportToExcelPath != null)
			{
				widgetsViewTask.setExportToExcelPath(exportToExcelPath);
			}
			if (exportToExcelDeletionInterval != null && exportToExcelDeletionInterval.length() > 0)
			{
				widgetsViewTask.setExportToExcelDeletionInterval(exportToExcelDeletionInterval);
				widgetsViewTask.setExportToExcelDeletionIntervalUnit(exportToExcelDeletionIntervalUnit);
			}
		}
		else 
		{
			widgetsViewTask.setExportToPDF(false);
			widgetsViewTask.setExportToPdfPath(null);
			widgetsViewTask.setExportToCSV(false);
			widgetsViewTask.setExportToCsvPath(null);
			widgetsViewTask.setExportToExcel(false);
			widgetsViewTask.setExportToExcelPath(null);
		}
	}
	
	/**
	 * Finds the id of the deployed app that holds a dashboard. Ids that match PATTERN_DASHBOARD_ID
	 * are answered from the id alone, without checking that the app exists; other ids fall back to
	 * scanning every deployed app. Returns null when nothing matches.
	 */
	public static String getDashboardParentApp(String dashboardId)
	{
		Matcher m = PATTERN_DASHBOARD_ID.matcher(dashboardId);
		if (m.matches())
		{
			return m.group(2);
		}
		else 
		{
			//search for parent through all apps
			List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys();
			if (appDeploys != null)
			{
				// The first app whose getDashboard returns a hit wins.
				for (int i = 0; i < appDeploys.size(); i++)
				{
					AppDeploy appDeploy = appDeploys.get(i);
					WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
					if (dashboard != null)
					{
						return appDeploy.getId();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first dashboard with this name in the order getAllAppDeploys lists the apps, or
	 * null; dashboards with the same name in later apps are never returned.
	 */
	public static WidgetsView getDashboardByName(String dashboardName)
	{
		List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys();
		if (appDeploys != null)
		{
			for (int i = 0; i < appDeploys.size(); i++)
			{
				AppDeploy appDeploy = appDeploys.get(i);
				WidgetsView dashboard = appDeploy.getDashboardByName(dashboardName);
				if (dashboard != null)
				{
					return dashboard;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns {appId, dashboardId} for a gadget id, or null. Ids that match PATTERN_GADGET_ID are
	 * split by the pattern alone; other ids are looked up by scanning every dashboard of every
	 * deployed app.
	 */
	public static String[] getPortalGadgetParentAppAndDashboard(String gadgetId)
	{
		Matcher m = PATTERN_GADGET_ID.matcher(gadgetId);
		if (m.matches())
		{
			// Group order differs from the returned array: group 1 is the dashboard id but goes
			// second, group 2 is the app id and goes first.
			String dashboardId = m.group(1);
			String appId = m.group(2);
			return new String[]{appId, dashboardId};
		}
		else 
		{
			//search for parent through all apps
			List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys();
			if (appDeploys != null)
			{
				for (int i = 0; i < appDeploys.size(); i++)
				{
					AppDeploy appDeploy = appDeploys.get(i);
					AppConfig appConfig = appDeploy.getConfig();
					if (appConfig != null)
					{
						List<WidgetsView> dashboards = appConfig.getDashboardsList();
						if (dashboards != null)
						{
							for (int j = 0; j < dashboards.size(); j++)
							{
								WidgetsView dashboard = dashboards.get(j);
								PortalGadget gadget = dashboard.getGadgetById(gadgetId);
								if (gadget != null)
								{
									return new String[]{appDeploy.getId(), dashboard.getId()};
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks a data source name by parsing the search "* in " plus the name, e.g. "web" gives "*
	 * in web". Returns JSON with isSimple, isComplex, columns, isError, errorMessage and, when app
	 * data sources rewrote the query, resolvedSearchQuery; an empty object when no dataSource is
	 * given.
	 */
	@Deprecated
	public static JSONObject getDataSourceResponse(HttpServletRequest request)
	{
		JSONObject jsonObject = new JSONObject();
		boolean isComplex = false;
		boolean isError = false;
		String errorMessage = "";
		String dataSource = request.getParameter("dataSource");
		String searchQuery = null;
		if (dataSource != null && dataSource.length() > 0)
		{
			searchQuery = "* in " + dataSource;
			String appId = request.getParameter("appId");
			UserEnvironment env = UserEnvironment.getUserEnvironment(request);
			UserContext userContext = env.getUserContext();
			String resolvedSearchQuery = null;
			JSONArray columnInfosJsonArr = new JSONArray();
			if (searchQuery != null)
			{
				String overrideStr = request.getParameter("overrideDataSources");
				boolean override = overrideStr != null && overrideStr.equalsIgnoreCase("true");
				// App-level data sources rewrite the query unless the request asks to override
				// them.
				if (appId != null && appId.length() > 0 && !override)
				{
					ZalmerioDataSources zalmerioDataSources = WidgetsDataHelper.getAppDataSources(appId);
					if (zalmerioDataSources != null && !zalmerioDataSources.isEmpty())
					{
						searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
						resolvedSearchQuery = searchQuery;
					}
				}
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				if (response != null)
				{
					if (response.getErrorMessage() != null)
					{
						isError = true;
						errorMessage = response.getErrorDescriptionString();
					}
				}
				// isComplex is never set to true here, so the response always reports a simple
				// query with an empty column list.
				jsonObject.put("isSimple", !isComplex);
				jsonObject.put("isComplex", isComplex);
				jsonObject.put("columns", columnInfosJsonArr);
				jsonObject.put("isError", isError);
				jsonObject.put("errorMessage", errorMessage);
				if (resolvedSearchQuery != null)
				{
					// The "* in " prefix is removed so the client sees only the resolved source
					// part.
					if (resolvedSearchQuery.startsWith("* in "))
					{
						resolvedSearchQuery = resolvedSearchQuery.substring("* in ".length());
					}
					jsonObject.put("resolvedSearchQuery", resolvedSearchQuery);
				}
			}
		}
		return jsonObject;
	}
	
	
	/**
	 * Reads appId, dashboardId and sourcesQuery from the request and validates with the
	 * requester's user context.
	 */
	public static JSONObject getSourcesBasedListInputResponse(HttpServletRequest request)
	{
		String appId = request.getParameter("appId");
		String dashboardId = request.getParameter("dashboardId");
		String sourcesQuery = request.getParameter("sourcesQuery");
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserContext userContext = env.getUserContext();
		return getSourcesBasedListInputResponse(appId, dashboardId, sourcesQuery, userContext);
	}
	
	/**
	 * Validates a list input's sources query, optionally followed by a display query after the
	 * first "|". Returns isError, errorMessage and, when data sources rewrote the search,
	 * resolvedSearchQuery; an empty object for a blank query.
	 */
	public static JSONObject getSourcesBasedListInputResponse(String appId, String dashboardId, String sourcesQuery, UserContext userContext)
	{
		JSONObject jsonObject = new JSONObject();
		boolean isError = false;
		String errorMessage = "";
		String searchQuery = null;
		if (sourcesQuery != null && sourcesQuery.trim().length() > 0)
		{
			String complexQuery = null;
			// The split happens only when "|" is not the first character: "src1 | count by x"
			// gives sources "src1" and display query "count by x", while "|count" is treated
			// entirely as sources.
			int index = sourcesQuery.indexOf("|");
			if (index > 0)
			{
				complexQuery = sourcesQuery.substring(index + 1).trim();
				sourcesQuery = sourcesQuery.substring(0, index);
			}
			searchQuery = "* in " + sourcesQuery.trim();
			String resolvedSearchQuery = null;
			if (appId != null && appId.length() > 0)
			{
				// App data sources are applied first and dashboard data sources then rewrite the
				// result, so the dashboard-level rewrite sees the app-level one.
				ZalmerioDataSources zalmerioDataSources = WidgetsDataHelper.getAppDataSources(appId);
				if (zalmerioDataSources != null && !zalmerioDataSources.isEmpty())
				{
					searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
					resolvedSearchQuery = searchQuery;
				}
				zalmerioDataSources = WidgetsDataHelper.getDashboardDataSources(appId, dashboardId);
				if (zalmerioDataSources != null && !zalmerioDataSources.isEmpty())
				{
					searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
					resolvedSearchQuery = searchQuery;
				}
			}
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
			if (response != null)
			{
				if (response.getErrorMessage() != null)
				{
					isError = true;
					errorMessage = response.getErrorDescriptionString();
				}
				else if (complexQuery != null && complexQuery.length() > 0)
				{
					// The display query is only checked when the search query parsed without
					// error; a null result or any exception gives "Invalid display query".
					ExtComplexQueryParser parser = new ExtComplexQueryParser();
					try
					{
						List result = parser.parseComputationsQueries(complexQuery);
						if (result == null)
						{
							isError = true;
							errorMessage = "Invalid display query";
						}
					}
					catch(Exception e)
					{
						isError = true;
						errorMessage = "Invalid display query";
					}
				}
			}
			jsonObject.put("isError", isError);
			jsonObject.put("errorMessage", errorMessage);
			// resolvedSearchQuery reflects the last data source rewrite and is sent without its "*
			// in " prefix.
			if (resolvedSearchQuery != null)
			{
				if (resolvedSearchQuery.startsWith("* in "))
				{
					resolvedSearchQuery = resolvedSearchQuery.substring("* in ".length());
				}
				jsonObject.put("resolvedSearchQuery", resolvedSearchQuery);
			}
		}
		return jsonObject;
	}
	
	/**
	 * Copies name, filePath, listEntries and saveListType from the request and saves the
	 * predefined list.
	 */
	public static JSONObject savePredefinedList(HttpServletRequest request) throws Exception
	{
		SavePredifinedListInput input = new SavePredifinedListInput();
		input.setName(request.getParameter("name"));
		input.setFilePath(request.getParameter("filePath"));
		input.setListEntries(request.getParameter("listEntries"));
		input.setSaveListType(request.getParameter("saveListType"));
		
		return savePredefinedList(input);
	}
	
	/**
	 * Saves entries into the named predefined list, from a JSON array string or from an uploaded
	 * file in the temp folder. The "result" key is present only when at least one entry was found;
	 * otherwise an empty object is returned.
	 */
	public static JSONObject savePredefinedList(SavePredifinedListInput input) throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		if (input.getSaveListType() != null && input.getName() != null)
		{
			JSONArray listEntriesArr = null;
			// Inline entries take precedence; the file is read only when no entries string was
			// sent at all.
			if (input.getListEntries() != null)
			{
				try 
				{
					JSONParser jsonParser = new JSONParser();
					listEntriesArr = (JSONArray) jsonParser.parse(input.getListEntries());
				} 
				catch (ParseException e)
				{
					// A malformed entries string is only logged, and the method returns without a
					// result key.
					log.error("Failed to parse list entries JSON string: " + input.getListEntries(), e);
				}
			}
			else if (input.getFilePath() != null)
			{
				File file = new File(input.getFilePath());
				// The file is read only if AppsAdminHelperRest.isInsideFolder accepts it against
				// the temp folder and it exists.
				if (AppsAdminHelperRest.isInsideFolder(file, new File(Configuration.ZALMERIO_TEMP_PATH)) && file.exists())
				{
					listEntriesArr = WidgetsViewUIInputDataListPredefinedManager.getInstance().getPredefinedFileAsJSONArray(file);
				}
			}
			if (listEntriesArr != null && listEntriesArr.size() > 0 )
			{
				// Only a saveListType of "overwrite" passes true; any other value passes false.
				boolean result = WidgetsViewUIInputDataListPredefinedManager.getInstance().updatePredefinedListEntries(input.getName(), input.getSaveListType().equals("overwrite"), listEntriesArr);
				jsonObject.put("result", result);
			}
		}
		return jsonObject;
	}
	
	/**
	 * Lists environment variable table names as {value, display_value} pairs for a list input
	 * picker, or an empty array when there are none.
	 */
	public static JSONArray getUiInputListEnvironmentVariablesTableNames(UserContext userContext)
	{
		JSONArray tableNamesJsonArr = new JSONArray();
		String[] tableNames = ZalmerioEnvironmentManager.getInstance().getAllEnvironmentVariablesTableNames(userContext);
		if (tableNames != null)
		{
			for (int i = 0; i < tableNames.length; i++)
			{
				String tableName = tableNames[i];
				JSONObject obj = new JSONObject();
				// The value is the lower-cased name, e.g. "Hosts" gives value "hosts" and
				// display_value "Hosts".
				obj.put("value", tableName.toLowerCase());
				obj.put("display_value", tableName);
				tableNamesJsonArr.add(obj);
			}
		}
		return tableNamesJsonArr;
	}
	
	/**
	 * Lists a table's column names as {value, display_value} pairs with lower-cased values, or an
	 * empty array when the table has none.
	 */
	public static JSONArray getUiInputListEnvironmentVariablesTableColumnNames(String tableName)
	{
		JSONArray columnNamesJsonArr = new JSONArray();
		String[] columnNames = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTableColumnNames(tableName);
		if (columnNames != null)
		{
			for (int i = 0; i < columnNames.length; i++)
			{
				String columnName = columnNames[i];
				JSONObject obj = new JSONObject();
				obj.put("value", columnName.toLowerCase());
				obj.put("display_value", columnName);
				columnNamesJsonArr.add(obj);
			}
		}
		return columnNamesJsonArr;
	}
	
	/**
	 * Previews up to five entries of an environment-variable-backed list as {value, displayValue}
	 * pairs; any null argument or empty table gives an empty array.
	 */
	public static JSONArray getUiInputListEnvironmentVariablesTableEntriesPreview(String tableName, String mappedColumnName, String keyColumnName)
	{
		JSONArray entriesPreviewJsonArr = new JSONArray();
		if (tableName != null && mappedColumnName != null && keyColumnName != null)
		{
			// The key column is requested first and the mapped column second, the order
			// getListEntriesFromTableData receives the rows in.
			String[] columnNames = new String[]{keyColumnName, mappedColumnName};
			String[][] tableData = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTableData(tableName, columnNames);
			if (tableData != null && tableData.length > 0)
			{
				List<WidgetsViewUIInputDataList.ListEntry> entries = WidgetsViewUIInputDataListEnvironmentVariablesBased.getListEntriesFromTableData(tableData);
				if (entries != null)
				{
					for (int i = 0; i < entries.size() && i < 5; i++)
					{
						WidgetsViewUIInputDataList.ListEntry predefined = entries.get(i);
						JSONObject obj = new JSONObject();
						obj.put("value", predefined.getValue());
						obj.put("displayValue", predefined.getDisplayValue());
						entriesPreviewJsonArr.add(obj);
					}
				}
			}
		}
		return entriesPreviewJsonArr;
	}
	
	/**
	 * Builds a site-relative image URL for a resource stored in an app folder, or returns "" when
	 * either argument is null or the file does not exist. The parent folder is expected to lie
	 * under AppsManager.APPS_DIR, since that prefix is cut off by length.
	 */
	public static String getImagePath(File parentFolder, String resourceName)
	{
		String path = "";
		if (parentFolder != null && resourceName != null)
		{   
			File appBoxImageFile = new File(parentFolder, resourceName);
			if (appBoxImageFile.exists())
			{
				String appsDir = new File(AppsManager.APPS_DIR).getAbsolutePath();
				// For example, with APPS_DIR resolving to "/opt/z/apps", a parent of
				// "/opt/z/apps/deploys/x" and the resource "logo.png", path0 is "/deploys/x" and
				// the result is "images/apps/images/deploys/x/logo.png".
				String path0 = parentFolder.getAbsolutePath().substring(appsDir.length());
				// Backslashes from Windows paths become forward slashes so the result is always a
				// URL path.
				path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
				path = "images/apps/images" + (path0.startsWith("/") ? "" : "/") + path0 + "/" + resourceName;
			}
		}
		return path;
	}
	
	/**
	 * Same as getImagePath but builds the URL under "resources/apps/resources", e.g.
	 * "resources/apps/resources/deploys/x/logo.png" for the same folder and file.
	 */
	public static String getResourcesPath(File parentFolder, String resourceName)
	{
		String path = "";
		if (parentFolder != null && resourceName != null)
		{   
			File appBoxImageFile = new File(parentFolder, resourceName);
			if (appBoxImageFile.exists())
			{
				String appsDir = new File(AppsManager.APPS_DIR).getAbsolutePath();
				String path0 = parentFolder.getAbsolutePath().substring(appsDir.length());
				path0 = ZalmerioUtil.replaceAll(path0, "\\", "/");
				path = "resources/apps/resources" + (path0.startsWith("/") ? "" : "/") + path0 + "/" + resourceName;
			}
		}
		return path;
	}
}
