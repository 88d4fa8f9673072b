/*
 * Provides two secured POST endpoints under /account/v1.0/ that hand account data to back-end
 * executers, both requiring the "addressBook" permission. The create endpoint copies the
 * sourceType query parameter into an AccountFormSaveBEExecuter along with the values map from the
 * JSON body. It also sets detailed output. The createListener endpoint passes accountType,
 * accountName and port query strings to a RestApiAccountBEExecuter. Both build a BERequest from
 * the servlet request and return the inherited proccessRequest result.
 */
package zalmerio.middleware.restapi.resources.accounts;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.RestApiAccountBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.restapi.resources.filters.RestApiSecured;

@RestApiSecured
@Path("/account/v1.0/")
public class RestAPIAccountsResource extends ZalmeRioRestResource {

	public static final String CONF_MODEL_NAME = "Accounts";

	@POST
	@Path("create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addAccountForm(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, MapValues mapValues) {
		AccountFormSaveBEExecuter executer = new AccountFormSaveBEExecuter();
		executer.setSourceType(sourceType);
		// If the body binds to null, getValues throws here, before any BERequest is built.
		executer.setValues(mapValues.getValues());
		executer.setDetailed(true);
		executer.setDetailed(true);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		// The label embeds sourceType: sourceType=csv gives "RestApiSaveAccount form-csv", and a
		// missing parameter gives "RestApiSaveAccount form-null".
		BERequest req = this.createRequest(request, "RestApiSaveAccount form-" + sourceType, permissions);
		return this.proccessRequest(executer, req);
	}

	@POST
	@Path("createListener")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createListenerAccount(@Context HttpServletRequest request,@QueryParam("accountType") String accountType,@QueryParam("accountName") String accountName,@QueryParam("port") String port) {
		RestApiAccountBEExecuter executer = new RestApiAccountBEExecuter();
		executer.setAccountName(accountName);
		executer.setAccountType(accountType);
		// The port is forwarded as the raw query string; nothing in this method parses it or
		// checks its range.
		executer.setPort(port);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		// The label is fixed, whatever accountType was requested.
		BERequest req = this.createRequest(request, "createSyslogUdpAccount", permissions);
		return this.proccessRequest(executer, req);
	}
	

}
