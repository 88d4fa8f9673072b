/*
 * Sets the caller's language through GET /language?lang=..., passing the value and the raw servlet
 * request to SetLanguageBEExecuter, which runs through the base class. Because of @Secured,
 * AuthenticationFilter runs first.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.popup.SetLanguageBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("language")
public class DictionaryResource extends ZalmeRioRestResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response setLanguage(@Context HttpServletRequest request,@QueryParam("lang")String lang) {

		SetLanguageBEExecuter executer = new SetLanguageBEExecuter();
		executer.setLanguage(lang);
		executer.setRequest(request);

		// The label embeds lang as given, so with no lang parameter it reads "set user language to
		// null".
		BERequest req = createRequest(request, "set user language to " + lang, null);

		return proccessRequest(executer, req);

		
	}

}
