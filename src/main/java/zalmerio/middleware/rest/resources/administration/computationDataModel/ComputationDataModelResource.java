/*
 * Serves three POST endpoints under computation-data-models that read a model, save a model and
 * read model metadata. Each one deserializes the JSON body into a getter, updater or meta-getter
 * object and sets it on a new executor. It then passes a BERequest built with an empty permission
 * list and a descriptive operation name to proccessRequest.
 */
package zalmerio.middleware.rest.resources.administration.computationDataModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.computationDataModel.executors.ComputationDataModelBEExecutor;
import zalmerio.middleware.bl.manager.administration.computationDataModel.executors.ComputationDataModelMetaBEExecutor;
import zalmerio.middleware.bl.manager.administration.computationDataModel.executors.ComputationDataModelSaveBEExecutor;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelGetter;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelMetaGetter;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelUpdater;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("computation-data-models")
public class ComputationDataModelResource extends ZalmeRioRestResource
{
	@POST
	@Path("get-model")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getModel(@Context HttpServletRequest request, ComputationDataModelGetter computationDataModelGetter)
	{
		ComputationDataModelBEExecutor executor = new ComputationDataModelBEExecutor();
		// The body object is handed over without a null check, unlike the add-data resources,
		// which skip their setters when the body is missing.
		executor.setComputationDataModelGetter(computationDataModelGetter);
		// No permission is added to the list before createRequest, so these requests carry an
		// empty permission list.
		List<String> permissions = new ArrayList<String>();
		BERequest req = this.createRequest(request, "get computation data model", permissions);
		return proccessRequest(executor, req);
	}

	@POST
	@Path("update-model")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateModel(@Context HttpServletRequest request, ComputationDataModelUpdater computationDataModelUpdater)
	{
		// Saving has the same shape as getModel; only the executor type, the object set on it and
		// the operation name differ.
		ComputationDataModelSaveBEExecutor executor = new ComputationDataModelSaveBEExecutor();
		executor.setComputationDataModelUpdater(computationDataModelUpdater);
		List<String> permissions = new ArrayList<String>();
		BERequest req = this.createRequest(request, "update computation data model", permissions);
		return proccessRequest(executor, req);
	}

	@POST
	@Path("get-meta")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMeta(@Context HttpServletRequest request, ComputationDataModelMetaGetter computationDataModelMetaGetter)
	{
		// Metadata is read through a separate executor and request type, not through getModel.
		ComputationDataModelMetaBEExecutor executor = new ComputationDataModelMetaBEExecutor();
		executor.setComputationDataModelMetaGetter(computationDataModelMetaGetter);
		List<String> permissions = new ArrayList<String>();
		BERequest req = this.createRequest(request, "get computation data model meta", permissions);
		return proccessRequest(executor, req);
	}
}
