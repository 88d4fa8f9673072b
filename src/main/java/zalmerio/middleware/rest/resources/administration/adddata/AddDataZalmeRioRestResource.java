/*
 * Serves the add-data administration endpoints under admin/add-data. Each handler creates a fresh
 * executer and copies onto it only the query or body values that pass its checks. It then builds a
 * BERequest with the inherited createRequest from the servlet request, an action name and a
 * one-element permission list holding "addLog". The configured executer and that request go to the
 * inherited proccessRequest, whose Response is returned unchanged. No state is kept between calls,
 * so the only order that matters is inside a handler: the executer must be fully configured before
 * proccessRequest is called.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.addata.executers.AddLogPluginFormBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogViewBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.CreateFromTemplateDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.DBColumnsNamesBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.DBTablesNamesBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.DuplicateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.ResetAddLogDataBExecuter;
import zalmerio.middleware.bl.manager.addata.executers.SaveLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.SelectLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.UpdateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.LogSampleResetBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.LogSampleUpdateBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternEventsView;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternUpdateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternViewLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternsTypesBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternsViewUpdater;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.plugins.AddLogPluginFormLogTypesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * Every handler below sits under the admin/add-data base path and builds its own "addLog"
 * permission list rather than sharing one.
 */
@Secured
@Path("admin/add-data")
public class AddDataZalmeRioRestResource extends ZalmeRioRestResource {
	
	/**
	 * Loads a log definition. logId and the source pair are optional, while changeSourceType,
	 * systemId and parentId are always passed through; changeSourceType is false when the query
	 * omits it, and the two ids may be null.
	 */
	@GET
	@Path("select-log")
	@Produces("application/json")
	public Response selectLog(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, @QueryParam("changeSourceType") boolean changeSourceType, @QueryParam("systemId") String systemId, @QueryParam("parentId") String parentId){
		SelectLogDataBEExecuter executer = new SelectLogDataBEExecuter();
		// Source type and key are set together, and only when sourceType is non-empty and is not
		// the literal text "null" in any letter case. For example, sourceType=NULL leaves the
		// executer's source unset, just as an absent sourceType does.
		if(sourceType!=null && sourceType.length()>0 && !sourceType.equalsIgnoreCase("null")){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
			executer.setSourceKey(sourceKey);
		}
		
		// An absent or empty logId leaves the executer's log id unset instead of passing an empty
		// string.
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}		
		executer.setChangeSourceType(changeSourceType);
		executer.setSystemId(systemId);
		executer.setParentId(parentId);
		// A new list is built on every call, so no permission list is shared between requests.
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "select-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Duplicates the log named by logId. When logId is missing or empty, the executer goes to
	 * proccessRequest with no id set.
	 */
	@GET
	@Path("duplicate-log")
	@Produces("application/json")
	public Response duplicateLog(@Context HttpServletRequest request, @QueryParam("logId") String logId){
		DuplicateLogDataBEExecuter executer = new DuplicateLogDataBEExecuter();
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "duplicate-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("create-from-template")
	@Produces("application/json")
	public Response createFromTemplate(@Context HttpServletRequest request, @QueryParam("templateId") String templateId){
		CreateFromTemplateDataBEExecuter executer = new CreateFromTemplateDataBEExecuter();
		
		if(templateId!=null && templateId.length()>0){
			// The template id is handed over through the same setLogId setter that other handlers
			// use for a log id. The action name "create-from-template-log" differs from the path.
			executer.setLogId(templateId);
		}		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "create-from-template-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Updates a log from a JSON AddLogParams body. Unlike selectLog, a sourceType whose text is
	 * "null" is not filtered here and is passed through as a source type.
	 */
	@PUT
	@Consumes("application/json")
	@Path("update-log")
	@Produces("application/json")
	public Response updateLog(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, AddLogParams logParams){
		UpdateLogDataBEExecuter executer = new UpdateLogDataBEExecuter();
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		
		// A null body leaves the executer's update params unset.
		if(logParams!=null){
			executer.setUpdateParams(logParams);
		}
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Saves a log. Source, id and body are copied under the same rules as updateLog.
	 */
	@POST
	@Consumes("application/json")
	@Path("save-log")
	@Produces("application/json")
	public Response saveLog(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, AddLogParams logParams){
		SaveLogDataBEExecuter executer = new SaveLogDataBEExecuter();
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		
		if(logParams!=null) {
			executer.setUpdateParams(logParams);
		}

		// Only the save path seeds the executer with the caller's UserEnvironment, read from the
		// servlet request before the BERequest is built.
		executer.initWithEnv(UserEnvironment.getUserEnvironment(request));
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "save-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * PUT on save-log delegates straight to the POST handler, so both verbs take the same inputs
	 * and return the same Response.
	 */
	@PUT
	@Consumes("application/json")
	@Path("save-log")
	@Produces("application/json")
	public Response saveLogPut(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, AddLogParams logParams){
		return saveLog(request, sourceType, sourceKey, logId, logParams);
	}
	
	/**
	 * Mapped to reset despite its Java name, which it shares with the patterns-view handler. It
	 * takes only the servlet request and configures nothing on the executer.
	 */
	@GET
	@Path("reset")
	@Produces("application/json")
	public Response patternsView(@Context HttpServletRequest request){
		ResetAddLogDataBExecuter executer = new ResetAddLogDataBExecuter();

		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "reset", permissions);		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Builds the pattern view for a log, with verifyUnfit false when absent. This handler and the
	 * next two reuse the action name "update-log" from updateLog.
	 */
	@GET
	@Path("patterns-view")
	@Produces("application/json")
	public Response patternsView(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, @QueryParam("verifyUnfit") boolean verifyUnfit){
		PatternViewLogDataBEExecuter executer = new PatternViewLogDataBEExecuter();
		
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		
		executer.setVerifyUnfitPattern(verifyUnfit);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("patterns")
	@Produces("application/json")
	public Response patterns(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, @QueryParam("verifyUnfit") boolean verifyUnfit){
		PatternViewLogDataBEExecuter executer = new PatternViewLogDataBEExecuter();
		
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		// Differs from patterns-view only by turning on the patterns section.
		executer.setShowPatternsSection(true);
		executer.setVerifyUnfitPattern(verifyUnfit);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Turns on the suggestions section and turns builder updating off. verifyUnfit is neither read
	 * nor set here.
	 */
	@GET
	@Path("patterns-suggestions")
	@Produces("application/json")
	public Response patternsSuggestions(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId){
		PatternViewLogDataBEExecuter executer = new PatternViewLogDataBEExecuter();
		
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		executer.setShowPatternsSuggestionsSection(true);
		executer.setUpdateBuilder(false);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Only the sample is taken from the posted PatternEventsView and no other field of the body is
	 * read; a null body leaves the sample unset.
	 */
	@PUT
	@Path("update-log-sample")
	@Produces("application/json")
	@Consumes("application/json")
	public Response updateLogSample(@Context HttpServletRequest request, PatternEventsView eventsView){
		LogSampleUpdateBEExecuter executer = new LogSampleUpdateBEExecuter();
		
		if(eventsView!=null){
			executer.setSample(eventsView.getSample());
		}
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log-sample", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Takes no parameters and reuses the action name "update-log-sample" of the update endpoint.
	 */
	@GET
	@Path("reset-log-sample")
	@Produces("application/json")
	public Response resetLogSample(@Context HttpServletRequest request){
		LogSampleResetBEExecuter executer = new LogSampleResetBEExecuter();
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log-sample", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Takes only the servlet request. The action name "admin-log-view" does not match the path.
	 */
	@GET
	@Path("log-view")
	@Produces("application/json")
	public Response logView(@Context HttpServletRequest request){
		AddLogViewBEExecuter executer = new AddLogViewBEExecuter();
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "admin-log-view", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@PUT
	@Path("update-patterns")
	@Produces("application/json")
	@Consumes("application/json")
	public Response updatePatterns(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, PatternsViewUpdater patternsUpdater, @QueryParam("verifyUnfit") boolean verifyUnfit){
		PatternUpdateLogDataBEExecuter executer = new PatternUpdateLogDataBEExecuter();
		
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		
		// The updater is set even when the body is null, unlike the guarded ids, so the executer
		// receives whatever the body deserialized to.
		executer.setUpdater(patternsUpdater);
		executer.setVerifyUnfitPattern(verifyUnfit);
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-patterns", permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * Takes no parameters beyond the servlet request.
	 */
	@GET
	@Path("patterns-types")
	@Produces("application/json")
	public Response patternsTypes(@Context HttpServletRequest request){
		PatternsTypesBEExecuter executer = new PatternsTypesBEExecuter();
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "patterns-types", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("database-columns")
	@Produces("application/json")
	public Response getDBColumns(@Context HttpServletRequest request,@QueryParam("viewType") String viewType){
		// Only a missing viewType falls back to Multitable, and an empty string is kept. The view
		// type also becomes part of the action name: viewType=Grid gives "dbcolumns-Grid", while
		// an absent one gives "dbcolumns-" followed by ViewType.Multitable.toString().
		if(viewType==null)
			viewType = ViewType.Multitable.toString();
		DBColumnsNamesBEExecuter executer = new DBColumnsNamesBEExecuter();
		// The inherited getViewRepresentation receives the view type and the key
		// "AddDataDBColumns", and its result becomes the executer's view builder.
		executer.setViewBuilder(getViewRepresentation(viewType, "AddDataDBColumns"));
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "dbcolumns-" +viewType, permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("database-tables")
	@Produces("application/json")
	public Response getDBTables(@Context HttpServletRequest request,@QueryParam("viewType") String viewType, @QueryParam("accountId") String accountId){
		// Same pattern as getDBColumns but defaults to ViewType.List and uses the key
		// "AddDataDBTables". accountId is set even when null.
		if(viewType==null)
			viewType = ViewType.List.toString();
		DBTablesNamesBEExecuter executer = new DBTablesNamesBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, "AddDataDBTables"));
		executer.setAccountId(accountId);
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "dbtables-" +viewType, permissions);
		
		return proccessRequest(executer,req);
	}
	
	/**
	 * plugins/allowed is served by the same executer type, the same configuration and the same
	 * action name "update-log" as the PUT update-log handler, only reached by GET.
	 */
	@GET
	@Path("plugins/allowed")
	@Produces("application/json")
	public Response getCredentialedLogTypes(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("sourceKey") String sourceKey, @QueryParam("logId") String logId, AddLogParams logParams){
		UpdateLogDataBEExecuter executer = new UpdateLogDataBEExecuter();
		if(sourceType!=null && sourceType.length()>0){
			executer.setSourceType(sourceType);
			executer.setSourceKey(sourceKey);
		}
		
		if(logId!=null && logId.length()>0){
			executer.setLogId(logId);
		}
		
		if(logParams!=null){
			executer.setUpdateParams(logParams);
		}
		
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "update-log", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("plugins/form")
	@Produces("application/json")
	public Response getPluginsForm(@Context HttpServletRequest request,@QueryParam("accountId") String accountId) {
		// accountId reaches this executer through its constructor rather than a setter, and may be
		// null.
		AddLogPluginFormBEExecuter executer = new AddLogPluginFormBEExecuter(accountId);
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "add-data-plugins-form", permissions);
		
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("plugins/form/log-types")
	@Produces("application/json")
	public Response getPluginsFormLogTypes(@Context HttpServletRequest request, @QueryParam("logTypesPath") String logTypesPath, @QueryParam("accountId") String accountId) {
		AddLogPluginFormLogTypesBEExecuter executer = new AddLogPluginFormLogTypesBEExecuter(accountId);
		// StringUtil.isNotEmpty guards the path, so an absent or empty logTypesPath leaves it
		// unset on the executer.
		if(StringUtil.isNotEmpty(logTypesPath)) {
			executer.setLogTypesPath(logTypesPath);
		}
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "add-data-plugins-form-log-types", permissions);
		
		return proccessRequest(executer,req);
	}

}
