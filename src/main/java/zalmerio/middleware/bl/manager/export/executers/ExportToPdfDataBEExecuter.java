/*
 * Prepares the data for a PDF export without rendering it. It runs the search-model update and the
 * events query with the caller's config, writes both results as JSON files into a new directory
 * named by the current millisecond time, and returns that timestamp as the response. A later step
 * can locate the files from the timestamp alone, since the directory is PATH_TO_PDF_DIR plus that
 * value. Each failed check returns an unsuccessful ExportToPdfResponse with a message.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.export.pojos.ExportToPdfParams;
import zalmerio.middleware.bl.manager.export.pojos.ExportToPdfResponse;
import zalmerio.middleware.bl.search.executers.SearchGetEventsDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetUpdatedDataBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.UISearchModel;

public class ExportToPdfDataBEExecuter extends BEExecuter {

	public static final String PATH_TO_PDF_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "temp/export/pdf/";
	public static final String FILE_TYPE = ".json";

	public static final String UPDATE = "update-search-model";
	public static final String EVENTS = "get-events-data";

	private HttpServletRequest request;
	private ExportToPdfParams exportToPdfParams;

	public ExportToPdfDataBEExecuter(HttpServletRequest request,
			ExportToPdfParams exportToPdfParams) {
		this.request = request;
		this.exportToPdfParams = exportToPdfParams;
	}

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();

		return new AuditMessage("Export to PDF", AuditActionType.VIEW,
				AuditActionContext.EXPORT);
	}

	@Override
	protected Object executeProcess() throws Exception {

		SearchParams searchParams = new SearchParams();
		// The window size defaults to 800 by 250 when the caller omits either dimension, and the
		// two values fill the action string in width-then-height order.
		String width = exportToPdfParams.getWindowWidth() == null ? "800"
				: String.valueOf(exportToPdfParams.getWindowWidth());
		String height = exportToPdfParams.getWindowHeight() == null ? "250"
				: String.valueOf(exportToPdfParams.getWindowHeight());
		searchParams.setActionsString(String
				.format("actionXPLG_EQloadDataXPLG_AMPwindowWidthXPLG_EQ%sXPLG_AMPwindowHeightXPLG_EQ%sXPLG_AMPisExportToPdfXPLG_EQtrueXPLG_AMPresponseIdXPLG_EQ-1",
						width, height));//get search params
		// The caller's config is applied to both the update request and the events request below,
		// so both queries run against the same configuration.
		searchParams.setConfig(exportToPdfParams.getConfig());

		SearchGetUpdatedDataBEExecuter searchGetUpdatedDataBEExecuter = new SearchGetUpdatedDataBEExecuter(request, searchParams);
		Object o1 = searchGetUpdatedDataBEExecuter.execute();

		// A result of any other type stops the export before the events query runs or any file is
		// written.
		if (!(o1 instanceof UISearchModel)) {
			return new ExportToPdfResponse(false,
					"response of update-search-model is not of type UISearchModel");
		}
		UISearchModel updateSearchModelRes = (UISearchModel) o1;

		GetDataParams getDataParams = new GetDataParams();
		getDataParams.setConfig(exportToPdfParams.getConfig());

		SearchGetEventsDataBEExecuter searchGetEventsDataBEExecuter = new SearchGetEventsDataBEExecuter(request, getDataParams);
		searchGetEventsDataBEExecuter.setExportToPdf(true);
		Object o2 = searchGetEventsDataBEExecuter.execute();

		if (!(o2 instanceof ZalmerioView)) {
			return new ExportToPdfResponse(false,
					"response of get-events-data is not of type ZalmerioView");
		}
		ZalmerioView getDataEventsRes = (ZalmerioView) o2;

		long time = System.currentTimeMillis();
		String pathToTimestampDir = PATH_TO_PDF_DIR + time + "/";
		File timestampDir = new File(pathToTimestampDir);

		// An existing directory is reused; failing to create a missing one ends the export with
		// the directory path in the message.
		if (!timestampDir.exists() && !timestampDir.mkdirs()) {
			return new ExportToPdfResponse(false, "could not write "
					+ pathToTimestampDir);
		}

		String updateSearchModelPath = pathToTimestampDir + UPDATE
				+ FILE_TYPE;
		if (!JSONUtil.writeObjectToJsonFile(updateSearchModelRes,
				updateSearchModelPath)) {
			return new ExportToPdfResponse(false, "could not write "
					+ updateSearchModelPath);
		}

		// For time 12345 the events file is PATH_TO_PDF_DIR + "12345/get-events-data.json", beside
		// update-search-model.json.
		String getEventsDataPath = pathToTimestampDir + EVENTS + FILE_TYPE;
		if (!JSONUtil.writeObjectToJsonFile(getDataEventsRes, getEventsDataPath)) {
			return new ExportToPdfResponse(false, "could not write "
					+ getEventsDataPath);
		}
		
		// The timestamp string, for example "12345", is returned in place of a path; it is the
		// only handle the caller gets to the written files.
		return new ExportToPdfResponse(time + "");
	}

}
