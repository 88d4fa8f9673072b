/*
 * Serves REST endpoints under admin/data/pattern-helper. Each call builds a new executer,
 * configures it from query parameters or a JSON body, wraps the servlet request in a BERequest,
 * and returns whatever proccessRequest produces. Every BERequest carries an operation name and a
 * permission list holding only "addLog". GET loads the wizard and POST /translate sends a pattern
 * with its line breaks removed. The two PUT endpoints URL-decode the pattern the same way before
 * passing it on, and GET /update-reset uses a separate reset executer. Executers are created per
 * call, so no request state is kept on the resource.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.AddLogPatternWizardBuilderBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogTranslatorBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.PatternWizardLogResetUpdateBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.PatternWizardLogUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/data/pattern-helper")
public class PatternWizardBuilderResource extends ZalmeRioRestResource
{
	public static final String CONF_MODEL_NAME = "Users";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context HttpServletRequest request)
	{
		AddLogPatternWizardBuilderBEExecuter executer = new AddLogPatternWizardBuilderBEExecuter();
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		// The operation name "pattern-helper" and the "addLog" list are handed to createRequest
		// together with the servlet request.
		BERequest req = this.createRequest(request, "pattern-helper", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/translate")
	@Produces(MediaType.APPLICATION_JSON)
	public Response translate(@Context HttpServletRequest request, @DefaultValue("false") @QueryParam("forceUpdateStr") boolean forceUpdate, @QueryParam("pattern") String pattern, @QueryParam("logTypeId") String logTypeUid, @QueryParam("systemId") String wizardUid)
	{
		// A null pattern is passed to the executer unchanged.
		if(pattern != null)
		{
			// Strips LF and CRLF line breaks so a multi-line pattern becomes one line; for example
			// "a\r\nb" becomes "ab", while a lone '\r' stays.
			pattern = pattern.replaceAll("\r?\n", "");
		}
		AddLogTranslatorBEExecuter executer = new AddLogTranslatorBEExecuter(logTypeUid, pattern, wizardUid, request);
		// The flag comes from the forceUpdateStr query parameter and is false when that parameter
		// is absent.
		executer.setForceUpdate(forceUpdate);
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "pattern-helper-translate", permissions);
		return proccessRequest(executer, req);
	}
	
	@PUT
	@Path("/update")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response update(@Context HttpServletRequest request, PatternWizardLog wizardLog, @DefaultValue("false") @QueryParam("temporary") boolean temporary)
	{
		PatternWizardLogUpdateBEExecuter executer = new PatternWizardLogUpdateBEExecuter();
		try {
			// URLDecoder turns '+' into a space, so each '+' is escaped to %2B first; for example
			// "a%20b+c" becomes "a%20b%2Bc" and decodes to "a b+c".
			if (wizardLog != null && wizardLog.getPattern() != null) {
				// URL-decode the pattern while keeping literal '+' characters
				String decodedPattern = java.net.URLDecoder.decode(wizardLog.getPattern().replaceAll("\\+", "%2B"), "UTF-8").replace("%2B", "+");
				executer.setPattern(decodedPattern);
			}
		} catch (Exception e) {
			// Reached only when decoding throws, for example on a malformed % escape, so wizardLog
			// and its pattern are non-null here and the raw pattern is used instead.
			log.error("couldn't decode pattern: " + wizardLog.getPattern(), e);
			executer.setPattern(wizardLog.getPattern());
		}
		// The whole log object is passed along in addition to the pattern set above; with a null
		// log or null pattern, setPattern is never called.
		executer.setWizardLog(wizardLog);
		// temporary defaults to false when the query parameter is missing.
		executer.setTemporary(temporary);
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "pattern-helper-update", permissions);
		return proccessRequest(executer, req);
	}

	@PUT
	@Path("/update-temporary")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateTemporary(@Context HttpServletRequest request, PatternWizardLog wizardLog)
	{
		PatternWizardLogUpdateBEExecuter executer = new PatternWizardLogUpdateBEExecuter();
		try {
			if (wizardLog != null && wizardLog.getPattern() != null) {
				// URL-decode the pattern while keeping literal '+' characters
				String decodedPattern = java.net.URLDecoder.decode(wizardLog.getPattern().replaceAll("\\+", "%2B"), "UTF-8").replace("%2B", "+");
				executer.setPattern(decodedPattern);
			}
		} catch (Exception e) {
			log.error("couldn't decode pattern: " + wizardLog.getPattern(), e);
			executer.setPattern(wizardLog.getPattern());
		}
		executer.setWizardLog(wizardLog);
		// Behaves like update with temporary forced to true, and uses the same operation name.
		executer.setTemporary(true);
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "pattern-helper-update", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/update-reset")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateReset(@Context HttpServletRequest request)
	{
		// Takes no input beyond the servlet request.
		PatternWizardLogResetUpdateBEExecuter executer = new PatternWizardLogResetUpdateBEExecuter();
		List<String> permissions = new ArrayList<>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "pattern-helper-update-reset", permissions);
		return proccessRequest(executer, req);
	}

}
