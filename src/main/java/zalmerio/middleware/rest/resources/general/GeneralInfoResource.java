/*
 * Returns system general information at GET general-info and, for a live session, can hand the
 * session's JWT and CSRF token back to the client in response headers. The executer always runs
 * first, and afterwards the bearer token from the request is compared with the one stored on the
 * session user. If they differ or the request had none, the response is rebuilt with the same
 * entity plus those headers, unless enhanced security mode is on and the login URL is absent or
 * lacks root.jsp. That same path also fills in a missing localization service on the user data.
 * The class is not @Secured.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.general.executers.SystemGeneralInfoBEExecuter;
import zalmerio.middleware.bl.manager.general.handlers.SystemGeneralInfoHandler;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("general-info")
public class GeneralInfoResource extends ZalmeRioRestResource {

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getGeneralInfo(@Context HttpServletRequest request) {
		SystemGeneralInfoBEExecuter executer = new SystemGeneralInfoBEExecuter(request);

		BERequest beRequest = createRequest(request, "System General Info", null);
		
		SystemGeneralInfoHandler handler = new SystemGeneralInfoHandler();
		// Runs even for an expired session, and its result is what the caller gets unless the
		// header branch below replaces it.
		Response response = proccessRequest(executer, beRequest);
		
		if (!handler.isSessionExpired(request)) {
			UserEnvironment userEnv = UserEnvironment.getUserEnvironment(request);

			String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);

			String token = null;
			if (authHeader != null && authHeader.length() > 0) {
				// Same extraction as AuthenticationFilter: the first six characters are dropped
				// and the rest is trimmed.
				token = authHeader.substring("Bearer".length());
				token = token.trim();
			}
			// Hand the session's token to the client when the request did not carry it
			if (userEnv.getUserContext() !=null && userEnv.getUserContext().getUser() != null && userEnv.getUserContext().getUser().getJwtToken() != null && (token==null || !userEnv.getUserContext().getUser().getJwtToken().equals(token))) {
				ZalmerioSecurityManager manager = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
				
				String url = manager.getLoginURL();
				// Returning here skips both the header rebuild and the localization setup below.
				if ((url == null || url.contains("root.jsp") == false) && ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode()) {
					return response;
				} 
				
				// The status is forced to 200 and only the entity is carried over, so any other
				// header or non-200 status produced by proccessRequest is dropped.
				Response.ResponseBuilder builder = Response.status(Response.Status.OK).entity(response.getEntity())
						.header("Bearer", userEnv.getUserContext().getUser().getJwtToken());
				
				String csrfToken = userEnv.getCsrfToken();
				if (StringUtil.isNotEmpty(csrfToken)) {
					builder.header("token", csrfToken);
				} 
				response = builder.build();
				
				UserProperties userProperties = UserEnvironment.getUserProp(request);
				UserData userData = getUserData(request);
				LocalizationService localizationService = userData.getLocalizationService();
				// A service is created from the user's properties only when none is set, so an
				// existing one is kept.
				if (localizationService == null) {
					userData.setLocalizationService(LocalizationManager.getInstance().getLocalizationService(userProperties));
				}				
				
			}	
		}
		
		
		
		return response;

	}

}
