/*
 * Handles templates under the templates path for callers that pass the @Secured filter. It offers
 * a configurable listing, a list of all templates, direct saving of a posted template model, and a
 * form-based save together with its form. Each method builds and configures one executer, wraps
 * the servlet request with a description and the saveAsTemplate permission through createRequest,
 * and returns proccessRequest's result. Saves take a logId and a templateId from the query string,
 * and the form GET attaches a data executer only when a templateId is given.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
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

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SelectExisitingTemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.TemplateBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.TemplatesViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.pojo.TemplateModel;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("templates")
public class TemplatesResource extends ZalmeRioRestResource {
    /**
     * View configuration model used only by the listing; the other endpoints here build no view.
     */
    private static final String CONF_MODEL_NAME = "templates";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTemplates(@Context HttpServletRequest request,
                                   @QueryParam("viewType") String viewType,
                                   @QueryParam("filterType") String filterType,
                                   @QueryParam("selectorType") String selectorType) {
        // Only null falls back to "table"; the value is also embedded in the description, e.g.
        // "templatesByView-table".
        if (viewType==null){
            viewType = "table";
        }
        TemplatesViewBEExecuter executer = new TemplatesViewBEExecuter();
        executer.setViewBuilder(getViewRepresentation(viewType,CONF_MODEL_NAME));
        executer.setFilterType(filterType);
        executer.setSelectorType(selectorType);
        // The listing is not flagged as an audit event.
        executer.setAuditEvent(false);
        List<String> permissions = new ArrayList<>();
        // The listing needs metadata in addition to saveAsTemplate, which every other endpoint in
        // this class requires on its own.
        permissions.add("saveAsTemplate");
        permissions.add("metadata");
        BERequest req = createRequest(request,"templatesByView-"+viewType,permissions);

        return proccessRequest(executer,req);
    }

    @POST
    @Path("save")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveTemplate(@Context HttpServletRequest request,
                                 @QueryParam("logId")String logId,
                                 @QueryParam("templateId")String templateId,
                                 TemplateModel model){
        // The JSON body is bound to a TemplateModel, and both ids are passed to the executer as
        // given, null included.
        SaveAsTemplateBEExecuter executer  = new SaveAsTemplateBEExecuter();
        executer.setLogId(logId);
        executer.setTemplateId(templateId);
        executer.setTemplateModel(model);
        List<String> permissions = new ArrayList<>();
        permissions.add("saveAsTemplate");
        // The description is built from the posted model's name, e.g. "POST: save as template
        // Nightly" for a model named Nightly.
        BERequest req = createRequest(request,"POST: save as template "+ model.getName(),permissions);
        return proccessRequest(executer,req);
    }
    @GET
    @Path("all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTemlates(@Context HttpServletRequest request){
        // This endpoint takes no parameters, and the executer gets no configuration before it is
        // processed.
        SelectExisitingTemplateBEExecuter executer = new SelectExisitingTemplateBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("saveAsTemplate");
        BERequest req = createRequest(request,"GET: all templates",permissions);
        return proccessRequest(executer,req);
    }
    @GET
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSaveAsTemplateForm(@Context HttpServletRequest request, @QueryParam("templateId")String templateId)
    {

        SaveAsTemplateFormBEExecuter executer = new SaveAsTemplateFormBEExecuter();
        // A null or empty templateId yields the form with no data executer; only otherwise is a
        // TemplateBEExecuter bound to that id attached.
        if (templateId!=null && !templateId.isEmpty()){
            TemplateBEExecuter dataExecuter = new TemplateBEExecuter();
            dataExecuter.setTemplateId(templateId);
            executer.setDataExecuter(dataExecuter);
        }
        List<String> permissions = new ArrayList<>();
        permissions.add("saveAsTemplate");
        // String concatenation prints a missing id literally, so a request without templateId is
        // described as "(id: null)".
        BERequest req = createRequest(request,"GET: save as template form (id: "+templateId+")",permissions);
        return proccessRequest(executer,req);


    }

    @POST
    @Path("form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveAsTemplateForm(@Context HttpServletRequest request,
                                       @QueryParam("logId")String logId,
                                       @QueryParam("templateId")String templateId, MapValues mapValues)
    {

        // Unlike saveTemplate, this endpoint takes the form's flat values instead of a
        // TemplateModel, and uses the same two ids.
        SaveAsTemplateSaveFormBEExecuter executer = new SaveAsTemplateSaveFormBEExecuter();
        executer.setLogId(logId);
        executer.setTemplateId(templateId);
        executer.setValues(mapValues.getValues());
        List<String> permissions = new ArrayList<>();
        permissions.add("saveAsTemplate");
        // Both ids appear in the description, and a missing one prints as null, e.g. "(log id: 5,
        // template id: null)".
        BERequest req = createRequest(request,"POST: save as template (log id: "+logId+", template id: "+templateId+")",
                permissions);
        return proccessRequest(executer,req);

    }




}
