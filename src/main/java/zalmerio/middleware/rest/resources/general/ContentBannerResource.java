/*
 * Serves the content banner for the current user under /contentBanner, with endpoints to read
 * banner data, to record that the user does not want it shown, and to turn showing back on. Each
 * endpoint builds its executer from the user's session-bound properties. It then puts a one-item
 * permission list of editDashboard and a label into the BERequest, and lets the base class's
 * proccessRequest run it. Because of @Secured, AuthenticationFilter checks every call first.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.general.banner.executers.ContentBannerBEExecuter;
import zalmerio.middleware.bl.general.banner.executers.ContentBannerNotShowBEExecuter;
import zalmerio.middleware.bl.general.banner.executers.ContentBannerShowBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/contentBanner")
public class ContentBannerResource extends ZalmeRioRestResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBannerData(@Context HttpServletRequest request, @DefaultValue("false") @QueryParam("templatesOnly")boolean templatesOnly) {

		ContentBannerBEExecuter executer = new ContentBannerBEExecuter();
		// Only this endpoint also gives the executer the full user environment in addition to the
		// properties.
		executer.setUserEnv(UserEnvironment.getUserEnvironment(request));
		executer.setUserProp(UserEnvironment.getUserProp(request));
		executer.setShowTemplatesOnly(templatesOnly);

		List<String> permissions = new ArrayList<String>();
		permissions.add("editDashboard");

		BERequest req = createRequest(request, "homepage-banner", permissions);

		return proccessRequest(executer, req);
	}

	/**
	 * dontShow takes POST, while the reverse action, show, is mapped to GET.
	 */
	@POST
	@Path("dontShow")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setDontShowTimestamp(@Context HttpServletRequest request) {

		ContentBannerNotShowBEExecuter executer = new ContentBannerNotShowBEExecuter();
		executer.setUserProp(UserEnvironment.getUserProp(request));

		List<String> permissions = new ArrayList<String>();
		permissions.add("editDashboard");

		BERequest req = createRequest(request, "homepage-banner-dontShow", permissions);

		return proccessRequest(executer, req);
	}

	@GET
	@Path("show")
	@Produces(MediaType.APPLICATION_JSON)
	public Response resetBannerShow(@Context HttpServletRequest request) {

		ContentBannerShowBEExecuter executer = new ContentBannerShowBEExecuter();
		executer.setUserProp(UserEnvironment.getUserProp(request));

		List<String> permissions = new ArrayList<String>();
		permissions.add("editDashboard");

		BERequest req = createRequest(request, "homepage-banner-show", permissions);

		return proccessRequest(executer, req);
	}
}
