/*
 * Runs before each JAX-RS resource marked @Secured and rejects the call with a 401 JSON body
 * unless its bearer token matches the token stored in the caller's session and verifies against
 * the signing key. Token checks happen only when token use is switched on in configuration, the
 * security manager is enabled, and security is not currently being enabled; otherwise every
 * request passes. In development mode, a non-empty postman_session header lets a request through
 * before any of this.
 */
package zalmerio.middleware.rest.resources.filters;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.impl.DefaultJwtParser;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.rest.security.ZalmerioJwtCreator;

@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

	protected static final String JWT_KEY = "jwt-key";

	private static final Logger log = Logger.getLogger(AuthenticationFilter.class);
	public static final String PROP_USE_TOKEN = "rest.jwt.useToken";
	
	/**
	 * Read once when the class loads, defaulting to false, so a change to developmentMode takes
	 * effect only after a restart. The token switch in filter is read on every request instead.
	 */
	protected final static boolean DEVELOPMENT_MODE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false);

	/**
	 * Injected by the container for each request; it supplies the development header and the
	 * session-bound UserEnvironment.
	 */
	@Context
	private HttpServletRequest request;

	@Override
	public void filter(final ContainerRequestContext requestContext) throws IOException {

		ZalmeRioResponse response = new ZalmeRioResponse();
		
		boolean auth = false;
		boolean useToken = Configuration.propertiesManager.getPropertyAsBoolean(PROP_USE_TOKEN);
		
		if (DEVELOPMENT_MODE) {
			String header = request.getHeader("postman_session");
			if (header != null && header.length() > 0) {
				return;
			}
		}

		if (useToken && ZalmerioSecurityManager.getInstance().isEnabled() && !ZalmerioSecurityManager.getInstance().isEnablingSecurity()) {
			// Get the HTTP Authorization header from the request
			String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

			// Check if the HTTP Authorization header is present
			if ( authHeader == null || authHeader.length() == 0) {
				response.setSuccess(false);
				response.setErrorMessage("Token was not found");
				log.error("Token was not found");
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build());			    	
				return;
			}

			// Extract the token from the HTTP Authorization header
			String token = authHeader.substring("Bearer".length()).trim();    
			 
			 
			UserEnvironment user = UserEnvironment.getUserEnvironment(request);
			// The token must be exactly the one stored on this session, so a token that verifies
			// but belongs to another session still fails here.
			if ( user.getJwtToken() != null && user.getJwtToken().equals(token)) {	
				JwtParser parser = new DefaultJwtParser();
				try {
					parser.setSigningKey(ZalmerioJwtCreator.getInstance().getSigningKey());
					// parse throws when the token cannot be read or its signature does not verify
					// against the key; that lands in the catch and leaves auth false.
					parser.parse(token);
					response.setSuccess(true);
					auth = true;
				} catch (Exception e) {
					response.setSuccess(false);
					response.setErrorMessage("Token is not valid");
					log.error("Login attempt with invalid token");
				}
			} else {
				response.setSuccess(false);
				response.setErrorMessage("Token is not valid");
				log.error("Login attempt with invalid token");
			}
				 
			// A session mismatch and a parse failure both reach this single abort, carrying the
			// message set above.
			if ( auth == false) {
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build());
			}
		}		
		
	}
	
	/**
	 * Maps a response object to 200 when it reports success and to 401 otherwise, without setting
	 * a media type.
	 */
	public Response buildResponse(ZalmeRioResponse response) {

		Response result = null;
		if (response.isSuccess()) {
			result = Response.status(Response.Status.OK).entity(response).build();
		} else {
			result = Response.status(Response.Status.UNAUTHORIZED).entity(response).build();
		}

		return result;
	}
	
}
