/*
 * Offers two POST endpoints that export a dashboard from the same DashboardExportInput body, one
 * through a CSV executer and one through an Excel executer. Apart from the executer class and the
 * operation name, the two methods are identical.
 */
package zalmerio.middleware.rest.resources.applications;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;

import zalmerio.middleware.bl.applications.exportDashboard.executers.DashboardExportToCSVBEExecuter;
import zalmerio.middleware.bl.applications.exportDashboard.executers.DashboardExportToExcelBEExecuter;
import zalmerio.middleware.bl.applications.exportDashboard.pojo.input.DashboardExportInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("applications/dashboard-export")
@Produces(MediaType.APPLICATION_JSON)
public class DashboardExportResource extends ZalmeRioRestResource {

	/**
	 * Both export endpoints pass only "viewDashboards" as the permission list, not the
	 * "editDashboard" used by the admin-actions resource; each operation name equals its route
	 * path.
	 */
	@POST
	@Path("dashboard-export-to-csv")
	public Response exportToCsv(
			@Context HttpServletRequest request,
			DashboardExportInput input
	) {
		DashboardExportToCSVBEExecuter executer = new DashboardExportToCSVBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "dashboard-export-to-csv", Arrays.asList("viewDashboards"));
		return proccessRequest(executer, req);
	}

	@POST
	@Path("dashboard-export-to-excel")
	public Response exportToExcel(
			@Context HttpServletRequest request,
			DashboardExportInput input
	) {
		// Mirrors exportToCsv step for step; only the executer class and the operation name
		// differ.
		DashboardExportToExcelBEExecuter executer = new DashboardExportToExcelBEExecuter(request);
		executer.setInput(input);
		
		BERequest req = createRequest(request, "dashboard-export-to-excel", Arrays.asList("viewDashboards"));
		return proccessRequest(executer, req);
	}
}
