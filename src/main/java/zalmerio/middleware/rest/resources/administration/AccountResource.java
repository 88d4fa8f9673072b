/*
 * Exposes account administration over REST under the accounts path, and every endpoint here
 * requires the addressBook permission. Each handler builds one backend executer and copies query,
 * path and body values into it. It then wraps the servlet request in a BERequest named after the
 * operation and returns whatever the inherited proccessRequest produces. Form endpoints that get
 * an account ID but no source type first resolve the type through updateSourceType, so both the
 * executer and the request name see the account's stored type. List and save endpoints choose a
 * view builder for the Accounts model by viewType.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountEnableBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormVerifyBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountTypesBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountVerifyBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.DBTypesAccountsBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.UploadDBDriverBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("accounts")
public class AccountResource extends ZalmeRioRestResource {

	/**
	 * Model name passed with the view type to getViewRepresentation, so every view built here
	 * comes from the Accounts model configuration.
	 */
	public static final String CONF_MODEL_NAME = "Accounts";
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccounts(@Context HttpServletRequest request,@QueryParam("viewType") String viewType,@QueryParam("filterType") String filterType,@QueryParam("selectorType") String selectorType) {

		// A missing viewType falls back to table. Only the table view also excludes listeners and
		// asks for detailed rows, so viewType=list gets neither setting.
		if (viewType == null)
			viewType = "table";
		AccountsViewBEExecuter executer = new AccountsViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		if ("table".equals(viewType)) {
			executer.setExcludeListeners(true);
			executer.setDetailed(true);
		}
		executer.setFilterTypes(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		// The request name carries the view type; for example, viewType=card gives
		// accountsByView-card.
		BERequest req = createRequest(request,"accountsByView-"+viewType,permissions);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("apptag/{appTagId}")
	public Response getAccountsByAppTag(@Context HttpServletRequest request,@PathParam("appTagId") String apptagId) {
		// Reuses the list handler with no view or filter type, so the result is the default table
		// view narrowed by a selector; for example, appTagId 42 gives apptag-42.
		return getAccounts(request,null, null, "apptag-"+apptagId);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("type/{sourceType}/new")
	public Response getAccountFormByType(@Context HttpServletRequest request,@PathParam("sourceType") String sourceType) {
		// Guards the file path built below. sourceType must name a single JSON file directly under
		// administration/accounts/type, so a value such as ../x or a/b ends at 400 before any
		// executer is made.
		if (!isPlainFileName(sourceType)) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		FormBEExecuter executer = new FormBEExecuter();
		// For example, sourceType db reads administration/accounts/type/db.json.
		executer.setPath("administration/accounts/type/"+sourceType+".json");
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"getAccountFormByType-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("form")
	public Response getAccountForm(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId,
			@QueryParam("groupType") String groupType) {
		// The constructor receives the raw sourceType. When an account ID is present, the type is
		// resolved below and then set again through the setter.
		AccountFormBEExecuter executer = new AccountFormBEExecuter(sourceType, groupType);

		// With a non-empty account ID, an AccountBEExecuter loads that account in detail as the
		// form's data, and a null sourceType is replaced by the account's stored type. Without an
		// ID, no data executer is attached.
		if (StringUtil.isNotEmpty(accountId)) {
			AccountBEExecuter exe = new AccountBEExecuter();
			exe.setAccountId(accountId);
			exe.setDetailed(true);
			executer.setDataExecuter(exe);
			executer.setAccountId(accountId);
			sourceType = updateSourceType(sourceType, accountId);
		}
		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		// The request name uses the resolved type, so string concatenation gives accountForm-null
		// when no type was given and none could be found.
		BERequest req = createRequest(request,"accountForm-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addAccountForm(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("viewType") String viewType,
			@QueryParam("groupType") String groupType, MapValues mapValues) {

		AccountFormSaveBEExecuter executer = new AccountFormSaveBEExecuter();

		// Saves default to the list view, unlike the table default of the listing endpoint; an
		// empty string counts as missing here.
		if (viewType == null || viewType.length() == 0)
			viewType = "list";

		// Resolve the type before the executer or the request name reads it. Without an accountId,
		// the given sourceType is kept as is.
		sourceType = updateSourceType(sourceType, accountId);
		executer.setGroupType(groupType);
		executer.setSourceType(sourceType);
		executer.setValues(mapValues.getValues());
		executer.setDetailed(true);
		executer.setAccountId(accountId);
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"saveAccountform-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	/**
	 * Same steps, executer and request name as the POST form save; only the HTTP method differs.
	 */
	@PUT
	@Path("form")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response editAccountForm(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType,
			@QueryParam("viewType") String viewType, MapValues mapValues) {
		AccountFormSaveBEExecuter executer = new AccountFormSaveBEExecuter();

		if (viewType == null || viewType.length() == 0)
			viewType = "list";
		sourceType = updateSourceType(sourceType, accountId);
		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		executer.setValues(mapValues.getValues());
		executer.setDetailed(true);
		executer.setAccountId(accountId);
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"saveAccountform-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addAccount(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, Account account) {
		// Unlike the form endpoints, the type comes only from the query and no lookup by account
		// is done. The Account body is passed to the executer whole.
		AccountSaveBEExecuter executer = new AccountSaveBEExecuter();
		executer.setAccountType(sourceType);
		executer.setDetailed(true);
		executer.setAccount(account);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"saveAccountform-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("form/verify")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response formVerify(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType,
			@QueryParam("isOnSave") boolean isOnSave, MapValues mapValues) throws MiddlewareMissingResourceException {
		
		// isOnSave is a primitive query flag, so JAX-RS supplies false when it is absent.
		AccountFormVerifyBEExecuter executer = new AccountFormVerifyBEExecuter();
		sourceType = updateSourceType(sourceType, accountId);
		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		executer.setOnSave(isOnSave);
		executer.setValues(mapValues.getValues());
		executer.setAccountId(accountId);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"verifyAccountform-" + sourceType,permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("verify")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response verify(@Context HttpServletRequest request,@QueryParam("accountId") String accountId, @QueryParam("isDebug") boolean isDebug) {
		// Verifies a stored account by its ID alone. isDebug is also a primitive flag and defaults
		// to false.
		AccountVerifyBEExecuter executer = new AccountVerifyBEExecuter();
		executer.setAccountId(accountId);
		executer.setDebug(isDebug);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/verify",permissions);
		return proccessRequest(executer,req);		
	}

	/**
	 * Shares the Java name of the list handler but is routed by its own path account/{accountId}.
	 * The request name embeds the ID; for example, ID 17 gives accounts/17.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("account/{accountId}")
	public Response getAccounts(@Context HttpServletRequest request,@PathParam("accountId") String accountId) {
		AccountBEExecuter executer = new AccountBEExecuter();
		executer.setAccountId(accountId);
		executer.setDetailed(true);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/"+accountId,permissions);
		return proccessRequest(executer,req);		
	}

	@POST
	@Path("form-update")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDbAccountForm(@Context HttpServletRequest request,@QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType,
			MapValues mapValues) {

		// A null sourceType becomes db here, while an empty string is passed on unchanged. Unlike
		// the other form endpoints, no type lookup by account ID is made.
		AccountUpdateBEExecuter executer = new AccountUpdateBEExecuter(sourceType == null ? "db" : sourceType, groupType);
		executer.setValues(mapValues.getValues());

		// The stored account is attached as data only for a non-null, non-empty ID.
		if (accountId != null && accountId.length() > 0) {
			AccountBEExecuter exe = new AccountBEExecuter();
			exe.setAccountId(accountId);
			exe.setDetailed(true);
			executer.setDataExecuter(exe);
		}
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/update-form",permissions);
		return proccessRequest(executer,req);		
	}

	@GET
	@Path("db-types")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getDbTypes(@Context HttpServletRequest request) {
		DBTypesAccountsBEExecuter exe = new DBTypesAccountsBEExecuter();
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/db-types",permissions);
		return proccessRequest(exe,req);		
	}

	@POST
	@Path("upload-driver")
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadDBDriver(@Context HttpServletRequest request, @QueryParam("fileName") String fileName, @QueryParam("groupType") String groupType) {
		// No body parameter is declared, so the servlet request itself goes to the executer along
		// with the file name and group type.
		UploadDBDriverBEExecuter exe = new UploadDBDriverBEExecuter(request, fileName, groupType);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"uploadDBDriver",permissions);
		return proccessRequest(exe,req);		
	}

    @GET
    @Path("account-types")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAccountTypes(@Context HttpServletRequest request) {
    	AccountTypesBEExecuter exe = new AccountTypesBEExecuter();
    	List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/account-types",permissions);
		return proccessRequest(exe,req);		    	
	}
	
	@POST
	@Path("enable")
    @Produces(MediaType.APPLICATION_JSON)
	public Response enableAccount(@Context HttpServletRequest request, EnableAccountDetails enableAccountDetails) {
    	AccountEnableBEExecuter exe = new AccountEnableBEExecuter();
    	exe.setEnableAccountDetails(enableAccountDetails);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/enable",permissions);
		return proccessRequest(exe,req);		    	
	}
	
	@POST
	@Path("delete")
    @Produces(MediaType.APPLICATION_JSON)
	public Response deleteAccount(@Context HttpServletRequest request, @QueryParam("removeCollectionUnits") boolean removeCollectionUnits, @QueryParam("removeStorageLbms") boolean removeStorageLbms, 
													@QueryParam("removeListenerLbms") boolean removeListenerLbms, @QueryParam("removeCollectedData") boolean removeCollectedData, 
														MultipleAccountIdsDetails multipleAccountIdsDetails) {
		// All four removal flags are primitive query flags and default to false when absent. The
		// account IDs come from the body.
		AccountDeleteBEExecuter exe = new AccountDeleteBEExecuter();
		exe.setRemoveCollectionUnits(removeCollectionUnits);
		exe.setRemoveStorageLbms(removeStorageLbms);
		exe.setRemoveListenerLbms(removeListenerLbms);
		exe.setRemoveCollectedData(removeCollectedData);
		exe.setMultipleAccountIdsDetails(multipleAccountIdsDetails);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = createRequest(request,"accounts/remove",permissions);
		return proccessRequest(exe,req);		    	
	}

	/**
	 * True only for a non-null, non-empty name that has no /, no \, no '..' and no NUL character.
	 * For example, db passes, while a/b and ..db fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.contains("..") && name.indexOf('\0') < 0;
	}

	/**
	 * Looks up the account's source type only when none was given and accountId is non-empty, so a
	 * given type always wins even if it differs from the stored one. Any exception from the lookup
	 * is logged and null is returned, so callers carry on with a null type instead of failing.
	 */
	private String updateSourceType(String sourceType, String accountId) {
		if (sourceType == null && StringUtil.isNotEmpty(accountId)) {
			AccountsHandler accountsHandler = new AccountsHandler();
			try {
				sourceType = accountsHandler.getSourceTypeFromAccountID(accountId);
			} catch (Exception e) {
				log.error("Source type wasn't found for the supplied account ID.");
			}
		}
		return sourceType;
	}
}
