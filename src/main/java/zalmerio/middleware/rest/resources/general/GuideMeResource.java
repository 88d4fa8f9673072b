/*
 * Serves the Guide Me feature: listing, saving and deleting guides, reading and updating per-guide
 * state records, and listing step templates. Each handler builds a business executer from its path
 * value or JSON body, wraps the servlet request in a BERequest with a short label and no
 * permission list, and returns the Response from proccessRequest. The Swagger annotations only
 * describe the API and add no behavior. The single-state endpoint delegates to the list-state
 * endpoint, so both share one executer type and label.
 */
package zalmerio.middleware.rest.resources.general;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import zalmerio.eye.guideme.pojos.Guide;
import zalmerio.eye.guideme.pojos.GuideStateInfo;
import zalmerio.eye.guideme.pojos.GuideStepTemplate;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.guideme.DeleteGuideBEExecuter;
import zalmerio.middleware.bl.guideme.GetAllGuideTemplatesBEExecuter;
import zalmerio.middleware.bl.guideme.GetAllGuidesBEExecuter;
import zalmerio.middleware.bl.guideme.GetGuideStatesBEExecuter;
import zalmerio.middleware.bl.guideme.SaveGuideBEExecuter;
import zalmerio.middleware.bl.guideme.UpdateGuideStatesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/guide-me/v1.0/")
@Tag(name = "Guide Me", description = "Guide Me - tours, hints, tips, welcome messages and more")
public class GuideMeResource extends ZalmeRioRestResource {

    @GET
    @Path("guides")
    @Produces({"application/json"})
    @ApiResponse(description = "Returns a list of all guides", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Guide.class))))
    public Response getGuides(@Context HttpServletRequest request) {
        // The executer takes no arguments, so the only request-specific input passed from here is
        // the BERequest.
        GetAllGuidesBEExecuter executer = new GetAllGuidesBEExecuter();
        BERequest req = createRequest(request, "get-all-guides", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("save")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(description = "Save a guide to the external conf", requestBody = @RequestBody(content = @Content(schema = @Schema(implementation = Guide.class))))
    public Response saveGuide(@Context HttpServletRequest request,
                                Guide guide) {
        // The guide body is handed to the executer as deserialized, with no checks at this layer.
        SaveGuideBEExecuter executer = new SaveGuideBEExecuter(guide);
        BERequest req = createRequest(request, "save-guide", null);
        return proccessRequest(executer, req);
    }

    @DELETE
    @Path("delete/{guideId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(description = "Delete a guide from the external conf", requestBody = @RequestBody(content = @Content(schema = @Schema(implementation = String.class))))
    public Response deleteGuide(@Context HttpServletRequest request,
                                @PathParam("guideId") String guideId) {
        // The id is taken only from the path. No body parameter is read, despite the JSON consume
        // type and the String request body in the API description.
        DeleteGuideBEExecuter executer = new DeleteGuideBEExecuter(guideId);
        BERequest req = createRequest(request, "delete-guide", null);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("states")
    @Produces({"application/json"})
    @ApiResponse(description = "Returns the states for the guides of this user", content = @Content(array = @ArraySchema(schema = @Schema(implementation = GuideStateInfo.class))))
    public Response getGuideStates(@Context HttpServletRequest request) {
        // As in getGuides, the executer gets no constructor arguments, so nothing here selects
        // whose states are returned.
        GetGuideStatesBEExecuter executer = new GetGuideStatesBEExecuter();
        BERequest req = createRequest(request, "get-all-guide-states", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("states")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(description = "Update states of guides for this user", requestBody = @RequestBody(content = @Content(array = @ArraySchema(schema = @Schema(implementation = GuideStateInfo.class)))))
    public Response updateStates(@Context HttpServletRequest request,
                                 List<GuideStateInfo> guideStateInfos) {
        // The whole list is passed in one executer call rather than being looped over here.
        UpdateGuideStatesBEExecuter executer = new UpdateGuideStatesBEExecuter(guideStateInfos);
        BERequest req = createRequest(request, "update-guide-states", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("state")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(description = "Update state of a guide for this user", requestBody = @RequestBody(content = @Content(schema = @Schema(implementation = GuideStateInfo.class))))
    public Response updateState(@Context HttpServletRequest request,
                                 GuideStateInfo guideStateInfo) {
        // A single state is wrapped in a one-element list and routed through updateStates, so it
        // reuses that executer and the "update-guide-states" label. List.of rejects null, so a
        // request without a body throws NullPointerException here before any executer is built.
        return updateStates(request, List.of(guideStateInfo));
    }

    @GET
    @Path("templates")
    @Produces({"application/json"})
    @ApiResponse(description = "Returns the templates for the guides", content = @Content(array = @ArraySchema(schema = @Schema(implementation = GuideStepTemplate.class))))
    public Response getTemplates(@Context HttpServletRequest request) {
        // Templates are read with a no-argument executer, in the same way as guides and states.
        GetAllGuideTemplatesBEExecuter executer = new GetAllGuideTemplatesBEExecuter();
        BERequest req = createRequest(request, "get-all-guide-templates", null);
        return proccessRequest(executer, req);
    }

}
