/*
 * Collects what one search-result export job needs as a mutable bean: request parameters, status,
 * result type, format, user context, output options and the events to export. The format can be
 * given directly as an ExportFormat or as a string that ExportFormat.getExportType resolves.
 * getAttribute reads request parameters by key from the params map.
 */
package zalmerio.eye.search.util;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;

public class SearchResultExportRequest {

    /**
     * These are the intended values for resultType, but setResultType accepts any string.
     */
    public final static String NO_RESULT_TYPE = "none";
    public final static String URL_TYPE = "url";
    public final static String XML_TYPE = "xml";

    public final static String XML_FORMAT = "xml";
    public final static String CSV_FORMAT = "csv";

    /**
     * getParams and setParams pass this map itself around, so changes a caller makes are seen by
     * getAttribute.
     */
    protected HashMap params = new HashMap();
    protected JobStatus status = null;
    protected String resultType = null;
    protected ExportFormat exportFormat = null;
    protected UserContext context = null;
    protected String baseUrl = null;
    protected boolean compress = false;
    protected boolean eventsExportMode = false;

    /**
     * Starts null, unlike params, which starts as an empty map.
     */
    protected List<UISearchDataModelEventWrapper> dataEventWrappers;

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public HashMap getParams() {
        return params;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }

    /**
     * Returns the value stored in params under the key, or null when the key is absent.
     */
    public Object getAttribute(String key) {
        Object result = null;

        if (result == null) {
            result = params.get(key);
        }

        return result;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public ExportFormat getExportFormat() {
        return exportFormat;
    }

    public void setExportFormat(ExportFormat exportFormat) {
        this.exportFormat = exportFormat;
    }

    /**
     * Stores only the converted ExportFormat and not the string itself. Whichever of this and
     * setExportFormat runs last decides getExportFormat.
     */
    public void setResultFormat(String resultFormat) {
        this.exportFormat = ExportFormat.getExportType(resultFormat);
    }

    public UserContext getContext() {
        return context;
    }

    public void setContext(UserContext context) {
        this.context = context;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public List<UISearchDataModelEventWrapper> getDataEventWrappers() {
        return dataEventWrappers;
    }

    public void setDataEventWrappers(List<UISearchDataModelEventWrapper> dataEventWrappers) {
        this.dataEventWrappers = dataEventWrappers;
    }

    public boolean isEventsExportMode() {
        return eventsExportMode;
    }

    public void setEventsExportMode(boolean eventsExportMode) {
        this.eventsExportMode = eventsExportMode;
    }
}
