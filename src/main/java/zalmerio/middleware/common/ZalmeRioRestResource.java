/*
 * Base for REST endpoints. It builds a BERequest from the servlet request, runs a BEExecuter
 * against it and wraps the outcome in a JAX-RS Response. proccessRequest goes in order: init, an
 * optional permission check through RestUtils, execute, then mapping of exceptions to statuses.
 * All of these write into the instance's single response field, which createResponse turns into
 * the HTTP reply. Nothing clears that field, so a reused instance carries earlier results, such as
 * an old error message, into the next call.
 */
package zalmerio.middleware.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.exception.PluginException;

import jakarta.servlet.http.HttpServletRequest;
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

public class ZalmeRioRestResource {
	protected static final Response UNAUTHORIZED_HTTP_ACCESS_RESPONSE = getUnauthorizedHttpAccessResponse();
	protected static final ZalmeRioResponse UNAUTHORIZED_XPLG_ACCESS_RESPONSE = getUnauthorizedXplgAccessResponse();

	private static ZalmeRioResponse getUnauthorizedXplgAccessResponse() {
		ZalmeRioResponse zalmeRioResponse = new ZalmeRioResponse();

		zalmeRioResponse.setHttpStatusCode(401);
		zalmeRioResponse.setSuccess(false);
		zalmeRioResponse.setResponse("Unauthorized access");
		zalmeRioResponse.setErrorMessage("Unauthorized access");

		return zalmeRioResponse;
	}

	private static Response getUnauthorizedHttpAccessResponse() {
		return Response
				.status(401)
				.header("zalmerio-claims", new JSONObject())
				.entity(UNAUTHORIZED_XPLG_ACCESS_RESPONSE)
				.build();
	}

	protected Logger log = Logger.getLogger(getClass());

	protected static final String STATIC_RESOURCES_PATH = "staticResources/";
	/**
	 * Both flags are read once from configuration when the class loads, with false as the fallback
	 * value.
	 */
	protected static final boolean USE_STATIC_RESOURCES = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("rest.resources.useStaticResource", false);
	protected static final boolean DEVELOPMENT_MODE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("developmentMode", false);

	/**
	 * Read per instance, unlike the static flags above. When true, proccessRequest prints each
	 * envelope as pretty JSON to standard output.
	 */
	protected boolean printResults = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("rest.resources.printResults", false);

	protected ZalmeRioResponse response = new ZalmeRioResponse();

	protected List<ModelFilter> filters = new ArrayList<ModelFilter>();

	/**
	 * Reads staticResources/<name> relative to the working directory and expects a top-level JSON
	 * array, which it returns re-serialized. A missing file, a read error or a parse error gives
	 * an empty string.
	 */
	protected String readJsonStringFromFile(String resourceName) {
		File jsonFile = new File(STATIC_RESOURCES_PATH + resourceName);

		if (jsonFile.exists()) {
			JSONParser parser = new JSONParser();
			try (FileInputStream fis = new FileInputStream(jsonFile);
					InputStreamReader isr = new InputStreamReader(fis)) {
				JSONArray jsonObj = (JSONArray) parser.parse(isr);

				return jsonObj.toJSONString();
			} catch (FileNotFoundException e) {
				log.error("Static resource file was not found. [file name: " + resourceName + "]", e);
			} catch (IOException e) {
				log.error("Static resource file could not be read. [file name: " + resourceName + "]", e);
			} catch (ParseException e) {
				log.error("Error occur while trying to parse static resource. [file name: " + resourceName + "]", e);
			}
		}

		return "";
	}

	protected UserEnvironment getUserEnvironment(HttpServletRequest request) {
		return UserEnvironment.getUserEnvironment(request);
	}

	protected Response createResponse() {
		return createResponse(response);
	}

	/**
	 * A status of zero or less becomes 200, and it is written back into the envelope too, so the
	 * JSON body reports the same code as the HTTP status.
	 */
	protected Response createResponse(ZalmeRioResponse response) {
		ResponseInfo responseInfo = new ResponseInfo();

		if (response.getHttpStatusCode() > 0) {
			responseInfo.setStatus(response.getHttpStatusCode());
			responseInfo.setResponse(response);

		} else {
			response.setHttpStatusCode(200);

			responseInfo.setResponse(response);
			responseInfo.setStatus(200);
		}

		return createResponse(responseInfo);
	}

	/**
	 * Sends the instance's envelope with the given HTTP status and leaves the envelope's own
	 * status code unchanged.
	 */
	protected Response createErrorResponse(int status) {
		ResponseInfo responseInfo = new ResponseInfo();

		responseInfo.setStatus(status);
		responseInfo.setResponse(response);

		return createResponse(responseInfo);
	}

	/**
	 * Starts from a bare 500, which is returned only when the redirect URL fails to parse. A
	 * non-empty directURL gives a temporary redirect carrying the envelope and the given status,
	 * with the claims header added only when claims exist. Otherwise a plain response is built.
	 * There a null claims value drops the header, since JAX-RS removes a header set to null.
	 */
	protected Response createResponse(ResponseInfo responseInfo) {
		Response result = Response.status(500).build();

		String directURL = responseInfo.getDirectURL();
		JSONObject headers = responseInfo.getHeadersClaims();
		ZalmeRioResponse response = responseInfo.getResponse();
		int status = responseInfo.getStatus();

		if (directURL != null && directURL.length() != 0) {
			try {
				if (headers == null) {
					result = Response.temporaryRedirect(new URI(directURL)).status(status).entity(response).build();
				} else {
					result = Response.temporaryRedirect(new URI(directURL))
							.header("zalmerio-claims", headers).status(status).entity(response).build();
				}
			} catch (URISyntaxException e) {
				log.error("Redirect URL has syntax errors", e);
			}
		} else {
			result = Response.status(status)
					.header("zalmerio-claims", headers)
					.entity(response).build();
		}

		return result;
	}

	/**
	 * Returns false as soon as any argument is null. With no arguments it returns true.
	 */
	protected boolean checkParameters(String... params) {
		for (String param : params) {
			if (param == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Resolves the caller's UserData from the servlet-side UserEnvironment and creates and stores
	 * a new one when none exists. It then fills the UserContext from the request if it is missing.
	 */
	public UserData getUserData(HttpServletRequest request) {
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserData userData = env.getUserData();
		if (DEVELOPMENT_MODE) {
			// In development mode a "postman_session" header binds the request to a shared server session
			String header = request.getHeader("postman_session");
			// A non-empty header names a server session, which is created and registered on first
			// use. The session's "userData" object replaces the environment's, but it is stored
			// into the environment only if that had none. Requests sending the same header value
			// therefore share one UserData.
			if (header != null && !header.isEmpty()) {
				ZalmeRioServerSessionManager sessMgr = ZalmeRioServerSessionManager.getInstance();
				ZalmeRioMessageSession sess = sessMgr.getSession(header);
				if (sess == null) {
					sess = new ZalmeRioMessageSession();
					sess.setId(header);
					sessMgr.registerSession(sess);
				}
				userData = (UserData) sess.getObject("userData");
				if (userData == null) {
					userData = new UserData();
					sess.registerObject("userData", userData);
				}
				if (env.getUserData() == null) {
					env.setUserData(userData);
				}
			}
		}

		if (userData == null) {
			userData = new UserData();
			env.setUserData(userData);
		}

		if (userData.getUserContext() == null) {
			UserContext userContext = UserEnvironment.getUserContext(request);
			userData.setUserContext(userContext);
		}

		return userData;
	}

	/**
	 * Copies a non-empty subscriberId header onto the request. Otherwise the request keeps its
	 * existing subscriber id.
	 */
	public void prepareBeRequest(BERequest beRequest, HttpServletRequest request) {
		String header = request.getHeader("subscriberId");
		if (header != null && !header.isEmpty())
			beRequest.setSubscriberId(header);
	}

	/**
	 * Fills the shared envelope and returns it as a Response. With permissions set, a denied check
	 * logs the reason verify wrote and skips execution. Otherwise the executer's error flag
	 * decides between the error message and the payload. MiddlewareException keeps its own HTTP
	 * status, and PluginException leaves the status as it was. ZalmerioBuilderException and any
	 * other Throwable give 500, the last with the fixed text "General Error". A status still unset
	 * becomes 200 in createResponse, so a PluginException on a fresh instance is answered with 200
	 * and success false.
	 */
	public Response proccessRequest(BEExecuter executer, BERequest request) {
		try {
			executer.init(request);
			if (request.getActionPermission() != null) {
				if (!RestUtils.getInstance().verify(request, request.getActionPermission(), response)) {
					log.error(response.getErrorMessage(), new Throwable());
				} else {
					Object result = executer.execute();

					if (executer.isError()) {
						response.setErrorMessage(executer.getError());
						response.setSuccess(false);
					} else {
						response.setResponse(result);
						response.setSuccess(true);
					}
				}

			} else {
				Object result = executer.execute();
				if (executer.isError()) {
					response.setErrorMessage(executer.getError());
					response.setSuccess(false);
				} else {
					response.setResponse(result);
					response.setSuccess(true);
				}
			}
		} catch (MiddlewareException e) {
			response.setHttpStatusCode(e.getHttpStatus());
			if (log.isInfoEnabled()) {
				log.error(e.getDetailedMsg(), e);
			}

			response.setErrorMessage(e.getMessage());
			response.setSuccess(false);
		} catch (PluginException e) {
			if (log.isInfoEnabled()) {
				log.error(e.getDetailedMsg(), e);
			}
			response.setErrorMessage(e.getMessage());
			response.setSuccess(false);
		} catch (ZalmerioBuilderException e) {
			log.error(e.getMessage(), e);
			response.setHttpStatusCode(500);
			// A null exception message falls back to a fixed text.
			response.setErrorMessage(e.getMessage() != null ? e.getMessage()
					: "Problem in reading the log, itr either not exist or the account not connected");
			response.setSuccess(false);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			response.setHttpStatusCode(500);
			response.setErrorMessage("General Error");
			response.setSuccess(false);
		}

		Response result = createResponse(response);
		if (printResults) {
			printObjectAsJson(response);
		}

		return result;
	}

	/**
	 * Returns true when no permission array is passed at all. Otherwise it builds a throwaway
	 * request with the caller's user data and subscriber id and reports only the boolean from
	 * RestUtils, discarding the denial message.
	 */
	public boolean verifyPermissions(HttpServletRequest request, String... actionPermission) {
		if (actionPermission == null) {
			return true;
		}

		UserData data = getUserData(request);
		BERequest beRequest = new BERequest();
		beRequest.setUserData(data);
		beRequest.setActionPermission(Arrays.asList(actionPermission));
		prepareBeRequest(beRequest, request);
		ZalmeRioResponse response = new ZalmeRioResponse();

		return RestUtils.getInstance().verify(beRequest, beRequest.getActionPermission(), response);
	}

	/**
	 * Assembles a BERequest with the REST name, the caller's user data, the given permissions and
	 * any subscriberId header. proccessRequest later checks those permissions.
	 */
	protected BERequest createRequest(HttpServletRequest request, String restName, List<String> actionPermission) {
		BERequest result = new BERequest();
		result.setRestName(restName);

		UserData data = getUserData(request);
		result.setUserData(data);

		result.setActionPermission(actionPermission);
		prepareBeRequest(result, request);
		return result;
	}

	protected ViewRepresentation getViewRepresentation(String viewType, String confKey) {
		return ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest(confKey));
	}

	/**
	 * Pretty-prints the object as JSON to standard output with a new ObjectMapper. If
	 * serialization throws, nothing is printed.
	 */
	protected void printObjectAsJson(Object obj) {
		ObjectMapper mapper = new ObjectMapper();

		try {
			String str = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
			System.out.println("Result = " + str);
		} catch (Exception e) {
		}
	}
}
