/*
 * Builds a PDF of the current search view. It reruns the search-model update and the events query
 * for export, saves both results as JSON files in a new directory named by the current millisecond
 * time, then runs the PhantomJS executable from ImageFileRenderingUtil with the conversion script
 * as an external process. It returns the relative path where the PDF is expected. The timestamp
 * ties the steps together: it names the directory, is passed to the script on the command line, is
 * encrypted into a token argument, and forms the returned path. Each failed check returns an
 * ExportToPdfResponse with success false and a message.
 */
package zalmerio.middleware.bl.manager.export.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.util.ImageFileRenderingUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.crypto.CryptoUtil;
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
import zalmerio.tools.ZalmerioSystemInfo;

public class ExportToPdfBEExecuter extends BEExecuter {

	/**
	 * Root of the per-export directories; each run adds a subdirectory named by its timestamp.
	 */
	public static final String PATH_TO_PDF_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "temp/export/pdf/";
	public static final String FILE_TYPE = ".json";

	public static final String UPDATE = "update-search-model";
	public static final String EVENTS = "get-events-data";

	private HttpServletRequest request;
	private ExportToPdfParams exportToPdfParams;

	public ExportToPdfBEExecuter(HttpServletRequest request,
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
		// Null dimensions fall back to 800 by 250. For example, a width of 1024 with no height
		// yields "1024" and "250", which are substituted in that order into the action string
		// below.
		String width = exportToPdfParams.getWindowWidth() == null ? "800"
				: String.valueOf(exportToPdfParams.getWindowWidth());
		String height = exportToPdfParams.getWindowHeight() == null ? "250"
				: String.valueOf(exportToPdfParams.getWindowHeight());
		searchParams.setActionsString(String
				.format("actionXPLG_EQloadDataXPLG_AMPwindowWidthXPLG_EQ%sXPLG_AMPwindowHeightXPLG_EQ%sXPLG_AMPisExportToPdfXPLG_EQtrueXPLG_AMPresponseIdXPLG_EQ-1",
						width, height));//get search params

		// The search model is fetched first; if the result is not a UISearchModel, the export
		// stops before the events query runs.
		SearchGetUpdatedDataBEExecuter searchGetUpdatedDataBEExecuter = new SearchGetUpdatedDataBEExecuter(request, searchParams);
		Object o1 = searchGetUpdatedDataBEExecuter.execute();

		if (!(o1 instanceof UISearchModel)) {
			return new ExportToPdfResponse(false,
					"response of update-search-model is not of type UISearchModel");
		}
		UISearchModel updateSearchModelRes = (UISearchModel) o1;

		GetDataParams getDataParams = new GetDataParams();

		// GetDataParams is passed with no fields set; setExportToPdf(true) marks this events call
		// as an export.
		SearchGetEventsDataBEExecuter searchGetEventsDataBEExecuter = new SearchGetEventsDataBEExecuter(request, getDataParams);
		searchGetEventsDataBEExecuter.setExportToPdf(true);
		Object o2 = searchGetEventsDataBEExecuter.execute();

		if (!(o2 instanceof ZalmerioView)) {
			return new ExportToPdfResponse(false,
					"response of get-events-data is not of type ZalmerioView");
		}
		ZalmerioView getDataEventsRes = (ZalmerioView) o2;

		// One millisecond value names the directory, the command argument, the encrypted token and
		// the returned path, so all of them must use this same variable.
		long time = System.currentTimeMillis();
		String pathToTimestampDir = PATH_TO_PDF_DIR + time + "/";
		File timestampDir = new File(pathToTimestampDir);

		// An existing directory is reused; mkdirs is only tried when the directory is missing, and
		// its failure ends the export.
		if (!timestampDir.exists() && !timestampDir.mkdirs()) {
			return new ExportToPdfResponse(false, "could not write "
					+ pathToTimestampDir);
		}

		// For time 12345 this file is PATH_TO_PDF_DIR + "12345/update-search-model.json", and the
		// events file below sits beside it as get-events-data.json.
		String updateSearchModelPath = pathToTimestampDir + UPDATE
				+ FILE_TYPE;
		if (!JSONUtil.writeObjectToJsonFile(updateSearchModelRes,
				updateSearchModelPath)) {
			return new ExportToPdfResponse(false, "could not write "
					+ updateSearchModelPath);
		}

		String getEventsDataPath = pathToTimestampDir + EVENTS + FILE_TYPE;
		if (!JSONUtil.writeObjectToJsonFile(getDataEventsRes, getEventsDataPath)) {
			return new ExportToPdfResponse(false, "could not write "
					+ getEventsDataPath);
		}

		// Process output is kept so the error checks below can read it; event writing and
		// registration are turned off.
		ExeTask exe = new ExeTask(true);
		exe.setWriteToEvent(false);
		exe.setDoRegister(false);
		exe.setRetriveOutput(true);

		File phantomJsFile = ImageFileRenderingUtil.getPhantomJsFileForHighCharts();
		File exportPdfFile = getExportPdfFile();
		String defaultBaseURL = WebUtil.createDefaultBaseURL();

		// If the renderer or the script is missing, no PDF is produced and a failure response is
		// returned.
		if (phantomJsFile != null && phantomJsFile.exists() && exportPdfFile != null && exportPdfFile.exists()) {
			// The leading space separates the token from the timestamp argument in the command
			// string.
			String encryptToHex = " "
					+ CryptoUtil.encryptToHex("currTime:" + time);
			boolean isWindows = ZalmerioSystemInfo.isWindows();
			// The argument order is program, script, base URL, the literal "search", timestamp,
			// encrypted token and platform flag. wrapWithQuotes supplies the space before the base
			// URL, giving on Linux something like "<phantomjs> ./bin/exportPDF/html-convert.js
			// <baseURL> search 12345 <hex> false".
			String command = wrapWithQuotes(phantomJsFile, isWindows)
					+ wrapWithQuotes(exportPdfFile, isWindows) + defaultBaseURL
					+ " " + "search" + " " + time + encryptToHex + " " + isWindows;

			if (log.isDebugEnabled())
				log.debug("execute command to export chart: " + command);
			exe.setExePath(command);
			exe.setHost("localhost");
			exe.executeExe();

			String exeResult = exe.getOutput();
			String exeError = exe.getError();
			// Any text on standard error counts as failure. Otherwise standard output counts as
			// failure only if it contains "ERROR:", and empty output is treated as success.
			if (StringUtil.isNotEmpty(exeError)) {
				String message = "An error occurred while generating a pdf for export: " + exeError; 
				log.error(message);
				return new ExportToPdfResponse(false, message);
			} else if (StringUtil.isNotEmpty(exeResult)) {
				if (exeResult.contains("ERROR:")){ 
					String message = "An error occurred while generating a pdf for export: " + exeResult; 
					log.error(message);
					return new ExportToPdfResponse(false, message);
				}
			}
		} else {
			String message = "Could not generate a pdf for export: renderer or conversion script not found";
			log.error(message);
			return new ExportToPdfResponse(false, message);
		}
		// Success returns a relative path built from the same timestamp with the file name
		// searchExport.pdf; the file's existence is not checked here.
		return new ExportToPdfResponse("temp/pdf/" + time
				+ "/searchExport.pdf");
	}

	/**
	 * Looks up bin/exportPDF/html-convert.js relative to the working directory, or, when running
	 * as a WAR, under ZALMERIO_ROOT_PATH as an absolute path. Returns null when the file does not
	 * exist, which callers must handle.
	 */
	public static File getExportPdfFile() {
		String htmlConvert = "bin" + File.separator + "exportPDF"
				+ File.separator + "html-convert.js";
		if (Configuration.isWar()) {
			htmlConvert = Configuration.ZALMERIO_ROOT_PATH + htmlConvert;
		}
		File highchartsConvertFile = new File(htmlConvert);
		if (Configuration.isWar()) {
			highchartsConvertFile = new File(htmlConvert).getAbsoluteFile();
		}
		if (highchartsConvertFile.exists()) {
			return highchartsConvertFile;
		}
		return null;
	}

	/**
	 * Formats a file as a command-line token with a trailing space. On Windows the path is wrapped
	 * in double quotes; elsewhere relative paths get a "./" prefix and absolute ones stay as is,
	 * so bin/x.js becomes "./bin/x.js " on Linux.
	 */
	private String wrapWithQuotes(File f, boolean isWindows) {
		return (isWindows ? "\"" : f.isAbsolute() ? "" : "./") + f
				+ (isWindows ? "\"" : "") + " ";
	}

}
