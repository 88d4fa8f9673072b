/*
 * Exposes the folders-and-logs administration area as JAX-RS endpoints: each method builds one
 * executer object from query, path and body values, then hands it to the inherited proccessRequest
 * together with a BERequest from the inherited createRequest, and returns the resulting Response.
 * The tree and table read endpoints share one rule set, in which the comp-key segment picks a
 * configuration model name derived from CONF_MODEL_NAME, the only-folders and detailed flags, and
 * a view builder from getViewRepresentation. The in-context reads for app tags, collection
 * policies and data forwarders all go through one private helper, which also attaches a selection
 * logic chosen by getSelectionLogic. Form reads pair a form executer with a data executer that is
 * set on it before processing. Every endpoint except get passes a list of permission names to
 * createRequest; get passes null.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.RunCollectionBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.ILogsSelectedLogic;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.DeleteFolderBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.DropFolderBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.ExportLogFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.ExportLogPopupBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.FolderBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.FolderFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.FolderSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.FoldersAndLogsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.ImportFolderBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.ImportLogBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogCustomizationBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogCustomizationFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogCustomizationSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogExportBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogPermissionsBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogPermissionsFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogsColumnsBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.LogsIndexColumnBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.SaveFolderBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.SelectModulesToExportBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.UpdateLogPermissionsFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers.ZalmeRioExportModulesBEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.DropState;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.LogExportOption;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

                                /**
                                 * Every method here is reachable under the folders-and-logs path
                                 * segment and carries the Secured binding at class level.
                                 * Instances hold no fields of their own, so each call works only
                                 * with values it builds locally.
                                 */
                                @Secured
                                @Path("folders-and-logs")
                                public class FoldersAndLogsResource extends ZalmeRioRestResource {

                                                /**
                                                 * Base configuration model name for view lookups.
                                                 * The read endpoints append a suffix to it, giving
                                                 * names such as FoldersAndLogsDetailed,
                                                 * FoldersAndLogsIndex or FoldersAndLogsActions,
                                                 * while saveFolder uses it unchanged.
                                                 */
                                                public static final String CONF_MODEL_NAME = "FoldersAndLogs";
                                                
                                                /**
                                                 * Read once, when the class is initialised, from the
                                                 * properties manager, with detailed as the fallback.
                                                 * Changing the property therefore only takes effect
                                                 * after the class is loaded again, and the path
                                                 * segment a client must send to get the detailed
                                                 * table changes with it.
                                                 */
                                                private static final String DETAILED_COMP_KEY = Configuration.getInstance().getPropertiesManager().getProperty("fnl.detailed.table.key", "detailed");
                                                /**
                                                 * Also resolved once at class load, with
                                                 * only-folders as the fallback. The comp-key checks
                                                 * test this key before DETAILED_COMP_KEY, so if both
                                                 * properties were set to the same text, the
                                                 * only-folders branch would win.
                                                 */
                                                private static final String ONLY_FOLDERS_COMP_KEY = Configuration.getInstance().getPropertiesManager().getProperty("fnl.only.folders.key", "only-folders");
                                                /**
                                                 * Unlike the two keys above, this one is fixed and
                                                 * is used both as the comp-key to match and as the
                                                 * suffix appended to the model name. It is tested
                                                 * only in get; the in-context helper has no Index
                                                 * branch.
                                                 */
                                                private static final String INDEX_COMP_KEY = "Index";
                                                /**
                                                 * Also doubles as the model-name suffix. A request
                                                 * reaches the actions model either with this exact
                                                 * comp-key or with includeActions=true, but only
                                                 * when no earlier branch matched.
                                                 */
                                                private static final String ACTIONS_COMP_KEY = "Actions";
                                                
                                                /**
                                                 * Because JAX-RS ranks literal paths above
                                                 * templates, a comp-key equal to a sibling literal
                                                 * segment such as form, permissions, delete or drop
                                                 * is routed to that method, or rejected if the HTTP
                                                 * method differs. It never reaches this one. Absent
                                                 * includeActions and showRoot decode as false, and
                                                 * the other query values as null.
                                                 */
                                                @GET
                                                @Path("{comp-key}")
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response get (@Context HttpServletRequest request, 
                                                                @QueryParam("viewType") String viewType, 
                                                                @QueryParam("filter") String filter, 
                                                                @QueryParam("idAndType") String idAndType, 
                                                                @QueryParam("remoteAccountId") String remoteAccountId,
                                                                @QueryParam("logSourceFilter") String logSourceFilter,
                                                                @QueryParam("rootId") String rootId,
                                                                @PathParam("comp-key") String compKey,
                                                                @DefaultValue("false") @QueryParam("includeActions") boolean includeActions,
                                                                @DefaultValue("false") @QueryParam("showRoot") boolean showRoot,
                                                                @QueryParam("childId") String childId) {

                                                                // The executer is filled in before the comp-key
                                                                // rules run. Both the cache key and the comp key
                                                                // take the raw path segment, so each distinct
                                                                // segment, including the only-folders and detailed
                                                                // ones, gets its own cache key.
                                                                FoldersAndLogsViewBEExecuter executer = new FoldersAndLogsViewBEExecuter();
                                                                executer.setRootId(rootId);
                                                                executer.setLogTypeFilter(logSourceFilter);
                                                                executer.setFilter(filter);
                                                                executer.setRequest(request);
                                                                executer.setCacheKey(compKey);
                                                                executer.setCompKey(compKey);
                                                                executer.setChildId(childId);
                                                                executer.setShowRoot(showRoot);

                                                                // The three locals start at the plain model with no
                                                                // flags, which is what any comp-key outside the
                                                                // recognised set keeps unless includeActions is
                                                                // true.
                                                                String confModel = CONF_MODEL_NAME;
                                                                boolean getOnlyFolders = false;
                                                                boolean detailed = false;
                                                                
                                                                // First match wins, and includeActions is only
                                                                // consulted in the last branch. For example,
                                                                // comp-key detailed with includeActions=true yields
                                                                // model FoldersAndLogsDetailed and detailed=true,
                                                                // with no actions suffix; only-folders keeps the
                                                                // plain model name and just sets getOnlyFolders.
                                                                if (compKey.equals(ONLY_FOLDERS_COMP_KEY)) {
                                                                                getOnlyFolders = true;
                                                                                
                                                                } else if (compKey.equals(DETAILED_COMP_KEY)) {
                                                                                detailed = true;
                                                                                confModel = confModel + "Detailed";
                                                                                
                                                                }  else if (compKey.equals(INDEX_COMP_KEY)) {
                                                                                // With comp-key Index the model name becomes
                                                                                // FoldersAndLogsIndex. This is the only path in get
                                                                                // that installs a selection logic on the executer.
                                                                                confModel = confModel + INDEX_COMP_KEY;
                                                                                // A fresh handler is created per request, and unlike
                                                                                // the in-context helper, no context object id is set
                                                                                // on it here.
                                                                                executer.setSelectionLogic(new SavedSearchesHandler());
                                                                
                                                                } else if (includeActions || compKey.equals(ACTIONS_COMP_KEY)) {
                                                                                // For example, comp-key Actions, or any unrecognised
                                                                                // comp-key such as custom sent with
                                                                                // includeActions=true, gives model
                                                                                // FoldersAndLogsActions while both flags stay false.
                                                                                confModel = confModel + ACTIONS_COMP_KEY;
                                                                }
                                                                
                                                                // Both flags are written unconditionally after the
                                                                // branch, so the executer always receives an
                                                                // explicit false as well as a true.
                                                                executer.setDetailed(detailed);
                                                                executer.setGetOnlyFolders(getOnlyFolders);
                                                                
                                                                // When idAndType is absent or empty, setAppendType
                                                                // is never called and the executer keeps whatever
                                                                // default it has.
                                                                if (idAndType != null && !idAndType.isEmpty()) {
                                                                                // Boolean.valueOf is true only for the text true, in
                                                                                // any letter case. So idAndType=TRUE appends the
                                                                                // type, while yes, 1 or any other non-empty text
                                                                                // explicitly sets it to false.
                                                                                Boolean bool = Boolean.valueOf(idAndType);
                                                                                executer.setAppendType(bool);
                                                                }

                                                                // An empty remoteAccountId is treated the same as a
                                                                // missing one, so the executer keeps its own default
                                                                // rather than receiving an empty string.
                                                                if (remoteAccountId != null && remoteAccountId.length() > 0) {
                                                                                executer.setRemoteAccountId(remoteAccountId);
                                                                }

                                                                // The default view depends on the only-folders
                                                                // decision made above: a folders-only request gets a
                                                                // Tree, and every other comp-key gets a TableTree.
                                                                // An explicitly supplied viewType is passed through
                                                                // untouched.
                                                                if (viewType == null || viewType.isEmpty()) {
                                                                                viewType = getOnlyFolders ? ViewType.Tree.toString() : ViewType.TableTree.toString();
                                                                }
                                                                
                                                                // Uses the view type after the default has been
                                                                // filled in, together with the model name chosen by
                                                                // the comp-key rules, so both decisions must already
                                                                // be made at this point.
                                                                executer.setViewBuilder(getViewRepresentation(viewType, confModel));

                                                                // The request description embeds the final view
                                                                // type, so requests that differ only in viewType
                                                                // carry different descriptions. Passing null instead
                                                                // of a permission list is what separates this
                                                                // endpoint from the in-context variants.
                                                                BERequest req = createRequest(request, "foldersAndLogsByView-" + viewType, null);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * This is the app-tag context: the id segment
                                                 * becomes the context object id of an
                                                 * AppTagsHandler. All other parameters mean the same
                                                 * as in get, except that there is no childId.
                                                 */
                                                @GET
                                                @Path("apptag/{id}/{comp-key}")
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getApptagInContext (@Context HttpServletRequest request, 
                                                                @QueryParam("viewType") String viewType, 
                                                                @QueryParam("filter") String filter, 
                                                                @QueryParam("idAndType") String idAndType, 
                                                                @QueryParam("remoteAccountId") String remoteAccountId,
                                                                @QueryParam("logSourceFilter") String logSourceFilter,
                                                                @QueryParam("rootId") String rootId,
                                                                @PathParam("comp-key") String compKey,
                                                                @PathParam("id") String contextId,
                                                                @DefaultValue("false") @QueryParam("includeActions") boolean includeActions,
                                                                @DefaultValue("false") @QueryParam("showRoot") boolean showRoot) {

                                                                // This list, built fresh on every call, is handed
                                                                // through the helper to createRequest. The same
                                                                // three names are used by the collection-policy and
                                                                // data-forwarder endpoints.
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("logCollectionSettings");
                                                                permissions.add("addLog");
                                                                permissions.add("metadata");
                                                                
                                                                // The literal apptag must match a case label in
                                                                // getSelectionLogic exactly, otherwise that method
                                                                // throws IllegalArgumentException.
                                                                return runGetFoldersAndLogsInContext(request, viewType, filter, idAndType, remoteAccountId, logSourceFilter, rootId, "apptag", compKey, contextId, includeActions, showRoot, permissions);
                                                }

                                                /**
                                                 * Same query and path contract as
                                                 * getApptagInContext, but the id is read as a
                                                 * collection policy id, and the handler chosen for
                                                 * it is built with the caller's user data.
                                                 */
                                                @GET
                                                @Path("collection-policy/{id}/{comp-key}")
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getPolicyInContext (@Context HttpServletRequest request, 
                                                                @QueryParam("viewType") String viewType, 
                                                                @QueryParam("filter") String filter, 
                                                                @QueryParam("idAndType") String idAndType, 
                                                                @QueryParam("remoteAccountId") String remoteAccountId,
                                                                @QueryParam("logSourceFilter") String logSourceFilter,
                                                                @QueryParam("rootId") String rootId,
                                                                @PathParam("comp-key") String compKey,
                                                                @PathParam("id") String contextId,
                                                                @DefaultValue("false") @QueryParam("includeActions") boolean includeActions,
                                                                @DefaultValue("false") @QueryParam("showRoot") boolean showRoot) {
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("logCollectionSettings");
                                                                permissions.add("addLog");
                                                                permissions.add("metadata");

                                                                // The literal collectionPolicy is the switch key in
                                                                // getSelectionLogic that selects
                                                                // CollectionPoliciesHandler.
                                                                return runGetFoldersAndLogsInContext(request, viewType, filter, idAndType, remoteAccountId, logSourceFilter, rootId, "collectionPolicy", compKey, contextId, includeActions, showRoot, permissions);
                                                }

                                                /**
                                                 * Same contract as the other in-context reads, with
                                                 * the id taken as a data forwarder id.
                                                 */
                                                @GET
                                                @Path("data-forwarder/{id}/{comp-key}")
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getForwardersInContext (@Context HttpServletRequest request, 
                                                                @QueryParam("viewType") String viewType, 
                                                                @QueryParam("filter") String filter, 
                                                                @QueryParam("idAndType") String idAndType, 
                                                                @QueryParam("remoteAccountId") String remoteAccountId,
                                                                @QueryParam("logSourceFilter") String logSourceFilter,
                                                                @QueryParam("rootId") String rootId,
                                                                @PathParam("comp-key") String compKey,
                                                                @PathParam("id") String contextId,
                                                                @DefaultValue("false") @QueryParam("includeActions") boolean includeActions,
                                                                @DefaultValue("false") @QueryParam("showRoot") boolean showRoot) {

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("logCollectionSettings");
                                                                permissions.add("addLog");
                                                                permissions.add("metadata");

                                                                // The literal dataForwarder selects
                                                                // DataForwarderHandler, which, like the
                                                                // collection-policy handler, is given the caller's
                                                                // user data.
                                                                return runGetFoldersAndLogsInContext(request, viewType, filter, idAndType, remoteAccountId, logSourceFilter, rootId, "dataForwarder", compKey, contextId, includeActions, showRoot, permissions);
                                                }
                                                
                                                /**
                                                 * Mirrors get, with three differences: there is no
                                                 * Index branch, childId is never set, and a
                                                 * selection logic derived from context and contextId
                                                 * is always attached. For example, comp-key Index
                                                 * with includeActions=false leaves the model as
                                                 * plain FoldersAndLogs here, whereas get would use
                                                 * FoldersAndLogsIndex.
                                                 */
                                                private Response runGetFoldersAndLogsInContext (HttpServletRequest request, 
                                                                String viewType, 
                                                                String filter, 
                                                                String idAndType, 
                                                                String remoteAccountId,
                                                                String logSourceFilter,
                                                                String rootId,
                                                                String context,
                                                                String compKey,
                                                                String contextId,
                                                                boolean includeActions,
                                                                boolean showRoot,
                                                                List<String> actionPermission) {
                                                                
                                                                // The executer is populated in the same order as in
                                                                // get, except that the cache and comp keys are set
                                                                // slightly later; both are still in place before any
                                                                // processing happens.
                                                                FoldersAndLogsViewBEExecuter executer = new FoldersAndLogsViewBEExecuter();
                                                                executer.setRootId(rootId);
                                                                executer.setLogTypeFilter(logSourceFilter);
                                                                executer.setFilter(filter);
                                                                executer.setRequest(request);
                                                                executer.setShowRoot(showRoot);
                                                                
                                                                String confModel = CONF_MODEL_NAME;
                                                                boolean getOnlyFolders = false;
                                                                boolean detailed = false;
                                                                
                                                                executer.setCacheKey(compKey);
                                                                executer.setCompKey(compKey);
                                                                
                                                                // Only three checks remain, so the comp-key Index
                                                                // falls through to the includeActions test.
                                                                if (compKey.equals(ONLY_FOLDERS_COMP_KEY)) {
                                                                                getOnlyFolders = true;
                                                                                
                                                                } else if (compKey.equals(DETAILED_COMP_KEY)) {
                                                                                detailed = true;
                                                                                confModel = confModel + "Detailed";
                                                                                
                                                                } else if (includeActions || compKey.equals(ACTIONS_COMP_KEY)) {
                                                                                // Reached either with the Actions comp-key or with
                                                                                // includeActions=true on any comp-key that is
                                                                                // neither only-folders nor detailed, giving model
                                                                                // FoldersAndLogsActions.
                                                                                confModel = confModel + ACTIONS_COMP_KEY;
                                                                }
                                                                
                                                                executer.setDetailed(detailed);
                                                                executer.setGetOnlyFolders(getOnlyFolders);
                                                                
                                                                // Same rule as in get: only a case-insensitive true
                                                                // enables appending the type, and an absent or empty
                                                                // value leaves the executer default.
                                                                if (idAndType != null && !idAndType.isEmpty()) {
                                                                                Boolean bool = Boolean.valueOf(idAndType);
                                                                                executer.setAppendType(bool);
                                                                }

                                                                if (remoteAccountId != null && remoteAccountId.length() > 0) {
                                                                                executer.setRemoteAccountId(remoteAccountId);
                                                                }

                                                                // The default view follows the same rule as in get:
                                                                // Tree for only-folders, TableTree for everything
                                                                // else.
                                                                if (viewType == null || viewType.isEmpty()) {
                                                                                viewType = getOnlyFolders ? ViewType.Tree.toString() : ViewType.TableTree.toString();
                                                                }
                                                                
                                                                // An unknown context would throw
                                                                // IllegalArgumentException here, before the view
                                                                // builder or the request is created. The three
                                                                // public callers only pass values that
                                                                // getSelectionLogic accepts.
                                                                ILogsSelectedLogic selection = getSelectionLogic(context, request, contextId);
                                                                executer.setSelectionLogic(selection);
                                                                // The view builder is set after the selection logic,
                                                                // but both are on the executer before
                                                                // proccessRequest runs.
                                                                executer.setViewBuilder(getViewRepresentation(viewType, confModel));

                                                                // Unlike get, the caller's permission list is
                                                                // forwarded to createRequest. The description uses
                                                                // the same foldersAndLogsByView prefix, so it does
                                                                // not show which context was used.
                                                                BERequest req = createRequest(request, "foldersAndLogsByView-" + viewType, actionPermission);
                                                                return proccessRequest(executer, req);
                                                }
                                                
                                                /**
                                                 * Maps a context keyword to a new handler instance
                                                 * and then stamps it with the id from the URL. Each
                                                 * call builds a new object, so no handler state is
                                                 * shared between requests.
                                                 */
                                                private ILogsSelectedLogic getSelectionLogic(String logicContext, HttpServletRequest request, String contextId) {
                                                                // Stays null only on the default branch, and that
                                                                // branch throws before retVal is used, so
                                                                // setContextObjectId below is never reached with
                                                                // null.
                                                                ILogsSelectedLogic retVal = null;
                                                                
                                                                // A switch on a String throws NullPointerException
                                                                // for a null context. All three callers pass
                                                                // non-null literals.
                                                                switch (logicContext) {
                                                                // The app-tag handler is the only one built without
                                                                // the caller's user data.
                                                                case "apptag": {
                                                                                retVal = new AppTagsHandler();
                                                                                break;
                                                                }
                                                                case "collectionPolicy": {
                                                                                // The user data is looked up from the servlet
                                                                                // request through the inherited getUserData, at the
                                                                                // moment the handler is built.
                                                                                retVal = new CollectionPoliciesHandler(getUserData(request));
                                                                                break;
                                                                }
                                                                
                                                                case "dataForwarder": {
                                                                                retVal = new DataForwarderHandler(getUserData(request));
                                                                                break;
                                                                }
                                                                
                                                                // Any keyword other than the three case labels,
                                                                // including a difference in letter case, ends up
                                                                // here.
                                                                default: throw new IllegalArgumentException("Invalid selection logic context: " + logicContext);
                                                                }
                                                                
                                                                // The same contextId is stored whichever handler was
                                                                // chosen; a missing path id cannot occur because the
                                                                // route requires that segment.
                                                                retVal.setContextObjectId(contextId);
                                                                
                                                                return retVal;
                                                }
                                                
                                                /**
                                                 * Builds a folder form: FolderFormBEExecuter is
                                                 * given a FolderBEExecuter that carries the folder,
                                                 * parent and detail settings. An absent detailed
                                                 * parameter decodes as false, and absent ids arrive
                                                 * as null.
                                                 */
                                                @GET
                                                @Path("form")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getFolderForm (@Context HttpServletRequest request, 
                                                                @QueryParam("folderId") String folderId, 
                                                                @QueryParam("detailed") boolean detailed,
                                                                @QueryParam("parentId") String parentId) {

                                                                FolderFormBEExecuter executer = new FolderFormBEExecuter();

                                                                // The data executer is fully configured before it is
                                                                // attached to the form executer, and it always asks
                                                                // for permissions, whatever detailed is.
                                                                FolderBEExecuter dataExecuter = new FolderBEExecuter();
                                                                dataExecuter.setFolderId(folderId);
                                                                dataExecuter.setParentId(parentId);
                                                                dataExecuter.setDetailed(detailed);
                                                                dataExecuter.setGetPermissions(true);
                                                                dataExecuter.setRequest(request);

                                                                executer.setDataExecuter(dataExecuter);
                                                                // The audit flag follows the detailed parameter, so
                                                                // only detailed form loads request an audit event.
                                                                executer.setAuditEvent(detailed);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");

                                                                // Permission addLog is passed to createRequest for
                                                                // this read as well as for the folder writes below.
                                                                BERequest req = createRequest(request, "get folder form", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Has no Path of its own, so it answers POST on the
                                                 * folders-and-logs root, with the folder taken from
                                                 * the request body. viewType and parentId come from
                                                 * the query.
                                                 */
                                                @POST
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response saveFolder (@Context HttpServletRequest request, 
                                                                @QueryParam("viewType") String viewType,
                                                                @QueryParam("parentId") String parentId, 
                                                                FoldersAndLogs folder) {

                                                                // Here the default is the lowercase literal tree,
                                                                // not ViewType.Tree.toString() as in the read
                                                                // endpoints, and it is handed as-is to
                                                                // getViewRepresentation.
                                                                if (viewType == null || viewType.isEmpty()) {
                                                                                viewType = "tree";
                                                                }

                                                                SaveFolderBEExecuter exe = new SaveFolderBEExecuter();
                                                                exe.setFolder(folder);
                                                                exe.setParentId(parentId);
                                                                exe.setRequest(request);
                                                                // Always uses the base model name; no comp-key
                                                                // suffix applies to saves.
                                                                exe.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");

                                                                // The description is fixed and contains neither the
                                                                // folder nor the parent id.
                                                                BERequest req = createRequest(request, "save folder name", permissions);

                                                                return proccessRequest(exe, req);
                                                }

                                                /**
                                                 * Saves a submitted folder form. The JSON body is
                                                 * bound to MapValues and only its values are
                                                 * forwarded.
                                                 */
                                                @POST
                                                @Path("form")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                public Response saveFolderForm (@Context HttpServletRequest request, 
                                                                @QueryParam("parentId") String parentId, 
                                                                @QueryParam("folderId") String folderId,
                                                                MapValues mapValues) {

                                                                FolderSaveFormBEExecuter executer = new FolderSaveFormBEExecuter();

                                                                executer.setParentId(parentId);
                                                                executer.setFolderId(folderId);
                                                                // An empty body gives a null mapValues, so this
                                                                // dereference throws before any BERequest is
                                                                // created. Callers must always send a body.
                                                                executer.setValues(mapValues.getValues());

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");

                                                                BERequest req = createRequest(request, "save folder's form", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                @POST
                                                @Path("delete")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response deleteFolder (@Context HttpServletRequest request, ModelMultiSelection folderIds) {

                                                                // Deletes the folders whose ids are in the body. A
                                                                // missing body is tolerated here and becomes a null
                                                                // id list on the executer.
                                                                DeleteFolderBEExecuter exe = new DeleteFolderBEExecuter();
                                                                exe.setFolderIds(folderIds != null ? folderIds.getIds() : null);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");

                                                                BERequest req = createRequest(request, "delete folder", permissions);
                                                                // The response is computed and held before the
                                                                // follow-up step below, so nothing that happens
                                                                // afterwards can change what the client receives.
                                                                Response res = proccessRequest(exe, req);
                                                                
                                                                // This block runs after the delete, whether or not
                                                                // it succeeded. Any exception it raises, including
                                                                // one from a missing environment or model, is caught
                                                                // and dropped, so the step never turns a delete
                                                                // response into an error.
                                                                try {
                                                                                UserEnvironment env = UserEnvironment.getUserEnvironment(request);
                                                                                MainViewModel model = env.getMainViewModel();
                                                                                model.verify();
                                                                } 
                                                                catch (Exception e) {
                                                                }
                                                                
                                                                // This is the executer's response, returned exactly
                                                                // as proccessRequest produced it.
                                                                return res;
                                                }

                                                /**
                                                 * Reads the permissions of one log: a form executer
                                                 * wraps a data executer keyed by the logId query
                                                 * value. A missing logId is passed on as null.
                                                 */
                                                @GET
                                                @Path("permissions")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getLogPermissions(@Context HttpServletRequest request, @QueryParam("logId") String logId) {
                                                                LogPermissionsFormBEExecuter executer = new LogPermissionsFormBEExecuter();
                                                                LogPermissionsBEExecuter dataExecuter = new LogPermissionsBEExecuter();
                                                                dataExecuter.setLogId(logId);
                                                                executer.setDataExecuter(dataExecuter);
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                // The logId is concatenated into the description, so
                                                                // a missing id reads as (id: null).
                                                                BERequest req = createRequest(request, "get log permissions (id: " + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }
                                                
                                                /**
                                                 * Writes a log's permissions from a JSON form body.
                                                 * As with the other form saves, a missing body
                                                 * throws before any processing begins.
                                                 */
                                                @POST
                                                @Path("permissions")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                public Response setLogPermissions(@Context HttpServletRequest request, @QueryParam("logId") String logId, MapValues mapValues) {
                                                                UpdateLogPermissionsFormBEExecuter executer = new UpdateLogPermissionsFormBEExecuter();
                                                                executer.setLogId(logId);
                                                                // Only the values map is forwarded; the log id was
                                                                // set just before it, and the executer receives both
                                                                // before proccessRequest.
                                                                executer.setValues(mapValues.getValues());
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                BERequest req = createRequest(request, "update log model permissions (id: " + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Imports a folder from a file named in the query,
                                                 * placing it under parentId. The third constructor
                                                 * argument is the literal module, whereas importLog
                                                 * passes log.
                                                 */
                                                @POST
                                                @Path("import-folder")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response importFolder (@Context HttpServletRequest request, 
                                                                @QueryParam("fileName") String fileName, 
                                                                @QueryParam("parentId") String parentId) {

                                                                // The executer receives the servlet request itself,
                                                                // together with the file name, at construction time,
                                                                // and only the parent id is set afterwards.
                                                                ImportFolderBEExecuter executer = new ImportFolderBEExecuter(fileName, request, "module");
                                                                executer.setParentId(parentId);

                                                                // Four names are passed, the widest list of any
                                                                // endpoint here, covering both the log and the
                                                                // module add and import actions.
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                permissions.add("addModule");
                                                                permissions.add("importLog");
                                                                permissions.add("importModule");

                                                                // The file name is embedded in the description, so a
                                                                // missing one shows as import folder (null).
                                                                BERequest req = createRequest(request, "import folder (" + fileName + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Imports a single log from the named file under
                                                 * parentId. It needs a narrower permission list than
                                                 * importFolder.
                                                 */
                                                @POST
                                                @Path("import-log")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response importLog (@Context HttpServletRequest request, 
                                                                @QueryParam("fileName") String fileName, 
                                                                @QueryParam("parentId") String parentId) {

                                                                // Same constructor shape as the folder import, with
                                                                // the literal log as the third argument.
                                                                ImportLogBEExecuter executer = new ImportLogBEExecuter(fileName, request, "log");
                                                                executer.setParentId(parentId);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                permissions.add("importLog");

                                                                // The description starts with POST: and records the
                                                                // file name as a path.
                                                                BERequest req = createRequest(request, "POST: import log (path: " + fileName + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Exports the modules selected in the JSON body. The
                                                 * whole selection object, not just its ids, is
                                                 * passed on, so a missing body reaches the executer
                                                 * as null.
                                                 */
                                                @POST
                                                @Path("zalmerio-export")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                public Response exportZalmeRio (@Context HttpServletRequest request, ModelMultiSelection modulesIds) {
                                                                ZalmeRioExportModulesBEExecuter executer = new ZalmeRioExportModulesBEExecuter();
                                                                executer.setModelMultiSelection(modulesIds);

                                                                // Both export steps, this one and the selection
                                                                // popup, are gated by the same exportLog name.
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("exportLog");

                                                                BERequest req = createRequest(request, "ZalmeRio export modules", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Takes the same body type as exportZalmeRio, but
                                                 * feeds it to the executer that builds the export
                                                 * popup, so a client can use this endpoint before
                                                 * calling the export itself.
                                                 */
                                                @POST
                                                @Path("zalmerio-export/select")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                public Response selectExportedModules (@Context HttpServletRequest request, ModelMultiSelection modulesIds) {
                                                                SelectModulesToExportBEExecuter executer = new SelectModulesToExportBEExecuter();
                                                                executer.setModelMultiSelection(modulesIds);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("exportLog");

                                                                BERequest req = createRequest(request, "Get popup for export", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Starts a single-log export from the log id in the
                                                 * path. The route cannot match without that segment,
                                                 * so logId is never null here.
                                                 */
                                                @GET
                                                @Path("export-log/select-log/{logId}")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response selectLogToExport (@Context HttpServletRequest request, @PathParam("logId") String logId) {
                                                                ExportLogPopupBEExecuter executer = new ExportLogPopupBEExecuter();
                                                                executer.setLogId(logId);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("exportLog");

                                                                BERequest req = createRequest(request, "Select log to export", permissions);
                                                                return proccessRequest(executer, req);
                                                }
                                                
                                                /**
                                                 * Returns the export form without any input; the
                                                 * executer is sent to processing as soon as it is
                                                 * constructed.
                                                 */
                                                @GET
                                                @Path("export-log/form")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getExportLogForm(@Context HttpServletRequest request) {
                                                                ExportLogFormBEExecuter executer = new ExportLogFormBEExecuter();
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("exportLog");
                                                                
                                                                BERequest req = createRequest(request, "GET: export log form", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Performs the export of one log. exportOption is
                                                 * converted from its query text by JAX-RS parameter
                                                 * conversion, and is null when the parameter is
                                                 * absent.
                                                 */
                                                @GET
                                                @Path("export-log")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response exportTrasnformation(@Context HttpServletRequest request,
                                                                @QueryParam("exportOption") LogExportOption exportOption,
                                                                @QueryParam("logId") String logId) {

                                                                // Both values are set before processing; neither is
                                                                // checked here for null.
                                                                LogExportBEExecuter executer = new LogExportBEExecuter();
                                                                executer.setLogExportOption(exportOption);
                                                                executer.setLogId(logId);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("exportLog");

                                                                // The description holds only the log id, not the
                                                                // chosen export option.
                                                                BERequest req = createRequest(request,
                                                                                "export log: " + logId, permissions);
                                                                return proccessRequest(executer,
                                                                                req);
                                                }
                                                
                                                /**
                                                 * Loads one log's customization form: the form
                                                 * executer wraps a data executer keyed by the path
                                                 * logId, following the same pattern as
                                                 * getLogPermissions.
                                                 */
                                                @GET
                                                @Path("log-customization/{logId}")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getLogCustomization(@Context HttpServletRequest request, @PathParam("logId") String logId) {
                                                                LogCustomizationFormBEExecuter executer = new LogCustomizationFormBEExecuter();
                                                                LogCustomizationBEExecuter dataExecuter = new LogCustomizationBEExecuter();
                                                                dataExecuter.setLogId(logId);
                                                                executer.setDataExecuter(dataExecuter);
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                // Unlike the export endpoints, customization reads
                                                                // and writes are gated by addLog.
                                                                BERequest req = createRequest(request, "load log customization (id: " + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Saves the customization. Here the log id comes
                                                 * from the query, not from the path as in the
                                                 * matching GET, and the JSON body is required.
                                                 */
                                                @POST
                                                @Path("log-customization")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                @Consumes(MediaType.APPLICATION_JSON)
                                                public Response setLogCustomization(@Context HttpServletRequest request, @QueryParam("logId") String logId, MapValues mapValues) {
                                                                // The values are set before the log id, but the
                                                                // order does not matter, since both are set before
                                                                // proccessRequest runs.
                                                                LogCustomizationSaveFormBEExecuter executer = new LogCustomizationSaveFormBEExecuter();
                                                                executer.setValues(mapValues.getValues());
                                                                executer.setLogId(logId);
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                BERequest req = createRequest(request, "set log customization (id: " + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }
                                                
                                                /**
                                                 * The literal columns-table segment sits under
                                                 * log-customization, so JAX-RS prefers it to the
                                                 * log-customization/{logId} template. A log id of
                                                 * columns-table therefore never reaches
                                                 * getLogCustomization.
                                                 */
                                                @GET
                                                @Path("log-customization/columns-table")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getColumnsMultiTable(@Context HttpServletRequest request, @QueryParam("logId") String logId) {
                                                                LogsColumnsBEExecuter executer = new LogsColumnsBEExecuter();
                                                                executer.setLogId(logId);
                                                                // A fixed Multitable view with the
                                                                // FoldersAndLogsColumns model; no query value can
                                                                // change it.
                                                                executer.setViewBuilder(getViewRepresentation(ViewType.Multitable.toString(), "FoldersAndLogsColumns"));
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                BERequest req = createRequest(request, "GET log's columns (" + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }
                                                
                                                /**
                                                 * The index-column counterpart of
                                                 * getColumnsMultiTable, with the same routing
                                                 * precedence over the log-customization/{logId}
                                                 * template.
                                                 */
                                                @GET
                                                @Path("log-customization/index-columns-table")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response getIndexColumnsMultiTable(@Context HttpServletRequest request, @QueryParam("logId") String logId) {
                                                                LogsIndexColumnBEExecuter executer = new LogsIndexColumnBEExecuter();
                                                                executer.setLogId(logId);
                                                                // Differs from the columns table only in its model
                                                                // name, FoldersAndLogsIndexColumns.
                                                                executer.setViewBuilder(getViewRepresentation(ViewType.Multitable.toString(), "FoldersAndLogsIndexColumns"));
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");
                                                                
                                                                // The description text is identical to the one in
                                                                // getColumnsMultiTable, so the two requests look the
                                                                // same in anything that only shows the description.
                                                                BERequest req = createRequest(request, "GET log's columns (" + logId + ")", permissions);
                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Moves the items whose ids are in the body onto
                                                 * targetId. dropState is converted from its query
                                                 * text by JAX-RS and is null when absent.
                                                 */
                                                @POST
                                                @Path("drop")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response drop(@Context HttpServletRequest request, @QueryParam("targetId") String targetId,
                                                                @QueryParam("dropState") DropState dropState, ModelMultiSelection ids) {

                                                                DropFolderBEExecuter executer = new DropFolderBEExecuter();
                                                                executer.setTargetId(targetId);
                                                                // The body is required: a missing one makes ids null
                                                                // and throws here, before the BERequest is created.
                                                                executer.setSourceIds(ids.getIds());
                                                                executer.setDropState(dropState);

                                                                List<String> permissions = new ArrayList<String>();
                                                                permissions.add("addLog");

                                                                // The description records only the target, not which
                                                                // source ids were dropped.
                                                                BERequest req = createRequest(request, "POST: Drag folder (target: " + targetId + ")", permissions);

                                                                return proccessRequest(executer, req);
                                                }

                                                /**
                                                 * Starts collection for the selected ids. An absent
                                                 * isFolder decodes as false, so the ids are then
                                                 * treated as non-folder items.
                                                 */
                                                @POST
                                                @Path("run-collection")
                                                @Produces(MediaType.APPLICATION_JSON)
                                                public Response runCollection(@Context HttpServletRequest request, ModelMultiSelection modelMultiSelection, @QueryParam("isFolder") boolean isFolder) {
                                                                RunCollectionBEExecuter executer = new RunCollectionBEExecuter();
                                                                // As in drop, a missing body throws here, before the
                                                                // executer is configured any further.
                                                                executer.setIds(modelMultiSelection.getIds());
                                                                executer.setFolder(isFolder);
                                                                
                                                                List<String> permissions = new ArrayList<String>();
                                                                // This endpoint is gated only by the
                                                                // collection-settings permission, not by addLog, and
                                                                // it is the only write here with that single name.
                                                                permissions.add("logCollectionSettings");

                                                                BERequest req = createRequest(request, "run collection policies", permissions);
                                                                return proccessRequest(executer, req);
                                                }
                                }
