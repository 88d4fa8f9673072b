/*
 * Authenticates REST API calls before they reach resources, but only while the security manager is
 * enabled and not in the middle of enabling security. Credentials come from the username and
 * password query parameters and are checked against a username pattern. They are then passed to a
 * web login through a callback handler built with the injected servlet request. Each failure goes
 * through abort, which logs the message and ends the request with a ZalmeRioResponse body and a
 * 401 or 403 status. On success the filter returns without touching the context, so the request
 * proceeds.
 */
package zalmerio.middleware.restapi.resources.filters;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.common.ZalmeRioResponse;

@RestApiSecured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
    private static final Logger log = Logger.getLogger(AuthenticationFilter.class);
    /**
     * Read once when the class loads; it defaults to false when the property is absent.
     */
    protected static final boolean DEVELOPMENT_MODE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false);
    @Context private HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        ZalmeRioResponse response = new ZalmeRioResponse();
        if (ZalmerioSecurityManager.getInstance().isEnabled() && (!ZalmerioSecurityManager.getInstance().isEnablingSecurity())) {
            MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();

            Iterator<String> it = queryParameters.keySet().iterator();
            String key;
            String username = null;
            String password = null;
            // getFirst keeps only the first value of a repeated parameter, and all other query
            // keys are ignored.
            while (it.hasNext()) {
                key = it.next();
                if ("username".equals(key)) {
                    username = queryParameters.getFirst(key);
                } else if ("password".equals(key)) {
                    password = queryParameters.getFirst(key);
                }
            }

            // A missing parameter gives 401, while a malformed name, a rejected login or a login
            // exception gives 403.
            if ((username == null) || (password == null)) {
                abort(requestContext, response, "username or password were not supplied", 401);
                return;
            }

            if (!WebUtil.isUserNamePattern(username)) {
                abort(requestContext, response, "Invalid username or password, please try again", 403);
                return;
            }

            WebCallbackHandler callbackHandler = new WebCallbackHandler(username, password, request);
            try {
                boolean jaasEntry = WebSecurityManager.getInstance().login(request, callbackHandler);
                //if the login was rejected
                if (jaasEntry==false) {
                    abort(requestContext, response, SimpleCallbackHandler.getErrorDescription(callbackHandler), 403);
                    return;
                }
            } catch (Exception e) {
                abort(requestContext, response, "An error occurred during authentication", 403);
                return;
            }
        }
    }

    private void abort(ContainerRequestContext requestContext, ZalmeRioResponse response, String errorMessage, int httpStatus){
        response.setSuccess(false);
        response.setErrorMessage(errorMessage);
        log.error(errorMessage);
        requestContext.abortWith(Response.status(httpStatus).entity(response).build());
    }

}
