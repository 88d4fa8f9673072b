/*
 * Gathers the data for a PDF export and writes it to disk as JSON. It first runs a ProxyBEExecuter
 * on the supplied proxy request. It then runs a SearchEventsBEExecuter in export mode for the
 * search id and extracts the ZalmerioView from its UIResponse. Both results go into proxy.json and
 * events.json inside a new directory named by the current millisecond time. The timestamp string
 * is returned so the caller can find that directory. Each failed check returns an unsuccessful
 * ExportToPdfResponse with a message.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.export.pojos.ExportToPdfResponse;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.pojo.UIResponse;
import zalmerio.middleware.bl.search.executers.util.GetDataParamsBuilder;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;
import zalmerio.middleware.rest.resources.pojo.ProxyResponse;

public class ExportPdfDataBEExecuter extends BEExecuter {

	public static final String PATH_TO_PDF_DIR = Configuration.ZALMERIO_ROOT_PATH + "temp/export/pdf/";
	public static final String FILE_TYPE = ".json";
	public static final String PROXY = "proxy";
	public static final String EVENTS = "events";

	protected HttpServletRequest request;
	protected String searchId;
	protected ProxyRequest proxyRequest;

	public ExportPdfDataBEExecuter(HttpServletRequest request, String searchId, ProxyRequest proxyRequest) {
		this.request = request;
		this.searchId = searchId;
		this.proxyRequest = proxyRequest;
	}

	@Override
	protected Object executeProcess() throws Exception {

		ProxyBEExecuter proxyBEExecuter = new ProxyBEExecuter(request, proxyRequest);
		Object executeProxyResult = proxyBEExecuter.execute();  // this is the entire proxy result to be sent in PDF
		if (!(executeProxyResult instanceof ProxyResponse)) {  // no usable proxy result, so we are done
			return new ExportToPdfResponse(false, "response of pdf-data proxy is not of type ProxyResponse");
		}

		// Built without event params, so first is false and only the config carrying the search id
		// is set.
		GetDataParams getDataParams = GetDataParamsBuilder.buildGetDataParams(searchId);
		Object executeEventsResult = getExecuteEventsResult(getDataParams);  // this is the events result to be sent in PDF
		ZalmerioView executeEventsView = getZalmerioViewFromResult(executeEventsResult);
		if (executeEventsView == null) {  // no usable events view, so we are done
			return new ExportToPdfResponse(false, "response of pdf-data events is not of type ZalmerioView");
		}

		long time = System.currentTimeMillis();  // time stamp used to distinct output files per unique pdf-export actions
		// With time 12345, the files end up at PATH_TO_PDF_DIR + "12345/proxy.json" and
		// "12345/events.json".
		String pathToTimestampDir = PATH_TO_PDF_DIR + time + "/";
		File timestampDir = new File(pathToTimestampDir);
		// An already existing directory is reused; only a failing mkdirs is reported as an
		// unsuccessful response.
		if (!timestampDir.exists()) {
			if (!timestampDir.mkdirs()) {
				return new ExportToPdfResponse(false, "could not write " + pathToTimestampDir);
			}
		}

		String proxyDataPath = pathToTimestampDir + PROXY + FILE_TYPE;
		// The proxy file is written before the events file, so a failure on the events file leaves
		// proxy.json in place.
		if (!JSONUtil.writeObjectToJsonFile(executeProxyResult, proxyDataPath)) {
			return new ExportToPdfResponse(false, "could not write " + proxyDataPath);
		}

		String eventsDataPath = pathToTimestampDir + EVENTS + FILE_TYPE;
		if (!JSONUtil.writeObjectToJsonFile(executeEventsView, eventsDataPath)) {
			return new ExportToPdfResponse(false, "could not write " + eventsDataPath);
		}

		// On success the only value returned is the timestamp string, which names the output
		// directory.
		return new ExportToPdfResponse(String.valueOf(time));
	}

	// retrieve the events data for the pdf export
	protected Object getExecuteEventsResult(GetDataParams getDataParams) throws Exception {
		// The table config path and the export flag are set before execute so that the run uses
		// them.
		SearchEventsBEExecuter searchEventsBEExecuter = new SearchEventsBEExecuter(request, getDataParams);
		searchEventsBEExecuter.setTableConfigPath(SearchHandler.SEARCH_EVENTS_TABLE_CONFIG_PATH);
		searchEventsBEExecuter.setExportToPdf(true);

		return searchEventsBEExecuter.execute();
	}

	// the result of SearchEventsBEExecuter is usually ZalmerioView stored in UIResponse
	protected ZalmerioView getZalmerioViewFromResult(Object executeChartResult) {

		// Each nested instanceof check guards one layer; a mismatch at any layer yields null,
		// which executeProcess turns into a failed response.
		if (executeChartResult instanceof UIResponse) {
			Object data = ((UIResponse<?>) executeChartResult).getData();
			if (data instanceof SearchPanelResult) {
				SearchPanel result = ((SearchPanelResult) data).getResult();
				if (result instanceof SearchZalmeRioViewPanel) {
					return ((SearchZalmeRioViewPanel) result).getView();
				}
			}
		}

		return null;
	}
}
