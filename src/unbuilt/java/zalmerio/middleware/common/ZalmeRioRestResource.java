/*
 * Provides shared REST resource support. It resolves the caller's user data from the servlet
 * request, runs a business executer under a permission check, and turns a ZalmeRioResponse into a
 * JAX-RS Response. The main path is proccessRequest: init the executer, verify the permission
 * through RestUtils, execute, record the result or error in the instance response field, then
 * build the reply with createResponse. Because that field belongs to the instance and processing
 * mutates it, createResponse() and createErrorResponse return whatever earlier calls wrote there.
 * Configuration flags decide static resource use, development-mode sessions and result printing.
 */
package zalmerio.middleware.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.exception.PluginException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.messaging.server.ZalmeRioServerSessionManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class ZalmeRioRestResource
{
	// Must be initialized before the HTTP response that uses it as entity
	protected final static ZalmeRioResponse UNAUTHORIZED_XPLG_ACCESS_RESPONSE = getUnauthorizedXplgAccessResponse();
	protected final static Response UNAUTHORIZED_HTTP_ACCESS_RESPONSE = getUnauthorizedHttpAccessResponse();

	/**
	 * One shared instance backs every unauthorized reply, so any change to it would show in every
	 * later one.
	 */
	private static ZalmeRioResponse getUnauthorizedXplgAccessResponse()
	{
		ZalmeRioResponse zalmeRioResponse = new ZalmeRioResponse();
		zalmeRioResponse.setHttpStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
		zalmeRioResponse.setSuccess(false);
		zalmeRioResponse.setResponse("Unauthorized access");
		zalmeRioResponse.setErrorMessage("Unauthorized access");
		return zalmeRioResponse;
	}

	private static Response getUnauthorizedHttpAccessResponse()
	{
		// The claims header is sent as an empty JSON object rather than omitted.
		return Response.status(HttpServletResponse.SC_UNAUTHORIZED)
				.header(ResponseInfo.ZALMERIO_CLAIM_KEY, new JSONObject())
				.entity(UNAUTHORIZED_XPLG_ACCESS_RESPONSE)
				.build();
	}

	protected ZalmeRioResponse response;
	protected Logger log = Logger.getLogger(getClass());
	protected final static String STATIC_RESOURCES_PATH = "staticResources/";
	protected final static boolean USE_STATIC_RESOURCES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("rest.resources.useStaticResource",false);
	protected final static boolean DEVELOPMENT_MODE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode",false);
	/**
	 * Unlike the two static flags, which are read once when the class loads, this flag is read
	 * again for each new instance.
	 */
	protected boolean printResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("rest.resources.printResults",false);
	protected List<ModelFilter> filters;

	public ZalmeRioRestResource()
	{
		super();
		// Each instance starts with one empty response that later processing fills. Reusing an
		// instance keeps earlier values, such as a 500 status.
		response = new ZalmeRioResponse();
		filters = new ArrayList<ModelFilter>();
	}

	protected String readJsonStringFromFile(String resourceName)
	{
		// The path is relative, so it resolves against the process's working directory.
		File jsonFile = new File(STATIC_RESOURCES_PATH+resourceName);
		if(jsonFile.exists())
		{
			JSONParser parser = new JSONParser();
			
			try (FileInputStream fis = new FileInputStream(jsonFile);
					InputStreamReader isr = new InputStreamReader(fis))
			{
				// The file must hold a JSON array at top level. Any other top-level value fails
				// the cast with a ClassCastException, which none of the handlers below catch.
				JSONArray jsonObj = (JSONArray) parser.parse(isr);
				return jsonObj.toJSONString();
				
			} catch (FileNotFoundException e)
			{
				log.error("Static resource file was not found. [file name: "+resourceName+"]",e);
			} catch (IOException e)
			{
				log.error("Static resource file could not be read. [file name: "+resourceName+"]",e);
			} catch (ParseException e)
			{
				log.error("Error occur while trying to parse static resource. [file name: "+resourceName+"]",e);
			}
		}
		// An empty string is returned when the file is missing or when a read or parse error has
		// been logged.
		return "";
	}
	
	protected UserEnvironment getUserEnvironment(HttpServletRequest request)
	{
		return UserEnvironment.getUserEnvironment(request);
	}

	protected Response createResponse()
	{
		return createResponse(response);
	}

	protected Response createResponse(ZalmeRioResponse response)
	{
		ResponseInfo info = new ResponseInfo();
		// A status already set, for example 500 from proccessRequest, is kept. Otherwise 200 is
		// written back into the response itself as well as into the info.
		if (response.getHttpStatusCode() > 0)
		{
			info.setStatus(response.getHttpStatusCode());
			info.setResponse(response);
		} else
		{
			response.setHttpStatusCode(HttpServletResponse.SC_OK);
			info.setResponse(response);
			info.setStatus(HttpServletResponse.SC_OK);
		}
		return createResponse(info);
	}

	/**
	 * The body is the instance response field, so it holds whatever earlier processing put there,
	 * paired with the given status.
	 */
	protected Response createErrorResponse(int status)
	{
		ResponseInfo info = new ResponseInfo();
		info.setStatus(status);
		info.setResponse(response);
		return createResponse(info);

	}

	protected Response createResponse(ResponseInfo responseInfo)
	{
		// This 500 default is returned only when the redirect URL fails to parse.
		Response result = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
		String directURL = responseInfo.getDirectURL();
		JSONObject headers = responseInfo.getHeadersClaims();
		ZalmeRioResponse response = responseInfo.getResponse();
		int status = responseInfo.getStatus();
		if (directURL == null || directURL.length() == 0)
		{
			result = Response.status(status).header(ResponseInfo.ZALMERIO_CLAIM_KEY, headers).entity(response).build();
		} else
		{
			try
			{
				if (headers == null)
				{
					// temporaryRedirect sets 307 and a Location header, but the following status
					// call replaces the code. For example, an info status of 200 yields 200 with a
					// Location header, and 307 survives only if the info carries 307.
					result = Response.temporaryRedirect(new URI(directURL)).status(status).entity(response).build();
				} else
				{
					result = Response.temporaryRedirect(new URI(directURL)).header("zalmerio-claims", headers).status(status).entity(response).build();
				}
			} catch (URISyntaxException e)
			{
				log.error("Redirect URL has syntax errors", e);
			}
		}

		return result;
	}

	/**
	 * Returns false as soon as any argument is null. Calling it with no arguments returns true.
	 */
	protected boolean checkParameters(String... params)
	{
		for (String param : params)
		{
			if (param == null)
			{
				return false;
			}
		}
		return true;
	}

	public UserData getUserData(HttpServletRequest request)
	{
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserData userData = env.getUserData();
		// In development mode the user data may be bound to a session named by the postman_session header
		if (DEVELOPMENT_MODE)
		{
			String header = request.getHeader("postman_session");
			if (header != null && header.length() > 0)
			{
				ZalmeRioServerSessionManager sessMgr = ZalmeRioServerSessionManager.getInstance();
				// An unknown session id creates and registers a new session, so repeated requests
				// with the same header share one UserData.
				ZalmeRioMessageSession sess = sessMgr.getSession(header);
				if (sess == null)
				{
					sess = new ZalmeRioMessageSession();
					sess.setId(header);
					sessMgr.registerSession(sess);
				}
				userData = (UserData) sess.getObject("userData");
				if (userData == null)
				{
					userData = new UserData();
					sess.registerObject("userData", userData);
				}
				// The session's user data is installed in the environment only when the
				// environment had none. If it already had one, that one stays, although the
				// session's is returned.
				if (env.getUserData() == null)
				{
					env.setUserData(userData);
				}
			}
		}
		if (userData == null)
		{
			userData = new UserData();
			env.setUserData(userData);
		}
		// Whichever user data was chosen, a missing user context is filled from the request, so
		// callers can rely on getUserContext.
		if (userData.getUserContext() == null)
		{
			UserContext userContext = UserEnvironment.getUserContext(request);
			userData.setUserContext(userContext);
		}
		return userData;
	}

	/**
	 * Exceptions from init or execute are caught and turned into fields of the instance response,
	 * and the reply is always built from that response.
	 */
	public Response proccessRequest(BEExecuter executer, BERequest request)
	{
		try
		{
			executer.init(request);

			// A null permission list skips the check. A request without user data makes verify
			// throw, which ends in the generic 500 branch below.
			if (request.getActionPermission() != null && !RestUtils.getInstance().verify(request, request.getActionPermission(), response))
			{
				// A fresh Throwable gives the log the stack at the point of denial. The denial
				// text was already written by RestUtils, and unless a status was set earlier the
				// reply goes out as 200 with success false.
				log.error(response.getErrorMessage(), new Throwable());
			} else
			{

				Object result = executer.execute();

				if (executer.isError())
				{
					response.setErrorMessage(executer.getError());
					response.setSuccess(false);
				} else
				{
					response.setResponse(result);
					response.setSuccess(true);
				}
			}

		} catch (MiddlewareException e)
		{
			// Logged only when the info level is enabled. No status is set here, so these errors
			// reply with 200 and success false unless a status was set earlier.
			if (log.isInfoEnabled())
			{
				log.error(e.getDetailedMsg(), e);
			}
			response.setErrorMessage(e.getMessage());
			response.setSuccess(false);

		} catch (PluginException e)
		{
			if (log.isInfoEnabled())
			{
				log.error(e.getDetailedMsg(), e);
			}
			response.setErrorMessage(e.getMessage());
			response.setSuccess(false);

		} catch (ZalmerioBuilderException e)
		{
			log.error(e.getMessage(), e);
			// Builder failures and unexpected errors set 500 explicitly, unlike the two cases
			// above.
			response.setHttpStatusCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			response.setErrorMessage(e.getMessage() != null ? e.getMessage() : "Problem in reading the log, itr either not exist or the account not connected");
			response.setSuccess(false);
		} catch (Throwable e)
		{
			log.error(e.getMessage(), e);
			response.setHttpStatusCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			// The real message goes only to the log, and the client sees this generic text.
			response.setErrorMessage("General Error");
			response.setSuccess(false);

		}
		Response result = createResponse(response);

		if (printResults)
		{
			printObjectAsJson(response);
		}

		return result;
	}

	/**
	 * Only a null array skips checking. A call with no arguments gives an empty list, which passes
	 * once the user check does. A throwaway response collects any denial text, so callers get only
	 * the boolean.
	 */
	public boolean verifyPermissions(HttpServletRequest request, String... actionPermission)
	{
		if (actionPermission == null)
		{
			return true;
		}
		UserData data = getUserData(request);
		BERequest beRequest = new BERequest();
		beRequest.setUserData(data);
		beRequest.setActionPermission(Arrays.asList(actionPermission));
		ZalmeRioResponse response = new ZalmeRioResponse();

		return RestUtils.getInstance().verify(beRequest, beRequest.getActionPermission(), response);
	}

	protected BERequest createRequest(HttpServletRequest request, String restName, List<String> actionPermission)
	{
		BERequest result = new BERequest();
		result.setRestName(restName);
		UserData data = getUserData(request);
		result.setUserData(data);
		// The permission list is stored as given, and proccessRequest later checks it against the
		// user resolved here.
		result.setActionPermission(actionPermission);
		return result;
	}

	protected ViewRepresentation getViewRepresentation(String viewType, String confKey)
	{
		return ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest(confKey));
	}

	/**
	 * Serialization failures are swallowed, so printing never affects the reply that was already
	 * built.
	 */
	protected void printObjectAsJson(Object obj)
	{
		ObjectMapper mapper = new ObjectMapper();
		String json;
		try
		{
			json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
			System.out.println("Result = " + json);
		} catch (Exception e)
		{
		}
	}

}
