/*
 * Singleton that checks whether a request's user may perform named actions, writing any denial
 * reason into a ZalmeRioResponse. Each verify first rejects a missing user when the security
 * manager is enabled. It then tests permissions through checkPermission, which asks the user
 * object itself. A static helper also turns a processed REST call into an octet-stream reply.
 */
package zalmerio.middleware.common;

import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;

public class RestUtils {
	protected Logger log = Logger.getLogger(this.getClass());

	static RestUtils current;

	private RestUtils() {
		
	}
	/**
	 * Creates the single instance lazily. The second null check inside the lock stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static RestUtils getInstance() {
		if (current == null) {
			synchronized (RestUtils.class) {
				if (current == null) {
					current = new RestUtils();
				}
			}
		}
		return current;
	}
	/**
	 * Checks each permission in the list and stops at the first one denied. A null list skips the
	 * permission step, so only the user check applies. Unlike the UserSecurity overload, this one
	 * needs a non-null response.
	 */
	public boolean verify (BERequest request, List<String> actionPermissions, ZalmeRioResponse response) {
		UserSecurity user = request.getUserData().getUserContext().getUser();

		try {
			if(ZalmerioSecurityManager.getInstance().isEnabled()) {
				if(user == null) {
					response.setErrorMessage("Access is denied.");
					response.setSuccess(false);

					return false;
				}
			}
		} catch (Exception e) {
			log.error("Failed to get user", e);
			response.setErrorMessage("Failed to get user" + e.getStackTrace());
			response.setSuccess(false);

			return false;
		}
		
		if (actionPermissions != null) {
			for (String op : actionPermissions) {
				if (!checkPermission(user, op, response)) return false;
			}
		}
		return true;
	}

	public boolean verify (BERequest request, String actionPermission, ZalmeRioResponse response) {
		UserSecurity user = request.getUserData().getUserContext().getUser();
		return verify(user, actionPermission, response);
	}

	/**
	 * The response may be null here, in which case only the boolean result reports the outcome.
	 */
	public boolean verify(UserSecurity user, String actionPermission, ZalmeRioResponse response) {
		try {
			if(ZalmerioSecurityManager.getInstance().isEnabled()) {
				if(user == null) {
					if(response != null) {
						response.setErrorMessage("Access is denied.");
						response.setSuccess(false);
					}

					return false;
				}
			}
		} catch (Exception e) {
			log.error("Failed to get user", e);

			if(response != null) {
				response.setErrorMessage("Failed to get user" + e.getStackTrace());
				response.setSuccess(false);
			}

			return false;
		}

		return checkPermission(user, actionPermission, response);
	}

	private boolean checkPermission(UserSecurity user, String actionPermission, ZalmeRioResponse response) {
		if (actionPermission != null) {
			if (actionPermission != null && !isHavePermission(user, actionPermission)) {
				if(response != null) {
					response.setErrorMessage("Operation is denied.");
					response.setSuccess(false);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * A null user counts as holding every permission, so when security is disabled a request
	 * without a user passes all checks.
	 */
	protected boolean isHavePermission(UserSecurity security, String permission) {
		return security == null ? true : security.isHavePermission(permission);
	}

	/**
	 * Runs the executer through a fresh ZalmeRioRestResource, then rebuilds the reply around the
	 * payload alone. Response.ok gives status 200 and an octet-stream type whatever the processed
	 * status was. The original headers are copied over.
	 */
	public static Response loadResourceAsOctetStream(BERequest req, BEExecuter executer) {
		ZalmeRioRestResource zalmeRioRestResource = new ZalmeRioRestResource();
		Response response = zalmeRioRestResource.proccessRequest(executer, req);

		Response.ResponseBuilder builder = Response.ok(((ZalmeRioResponse)response.getEntity()).getResponse(), "application/octet-stream");

		response.getHeaders().forEach(builder::header);

		return builder.build();
	}
}
