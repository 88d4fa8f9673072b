/*
 * Carries the settings for one export of search results as a mutable bean: a raw parameter map,
 * job status, result type, export format, user context, base URL, compression and events-mode
 * flags, data model meta and the event wrappers to export. Callers fill it through setters and the
 * exporter reads it back. Setters assign the given reference without checks, so each getter
 * returns the very object last set.
 */
package zalmerio.eye.search.util;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;

public class SearchResultExportRequest{
	
	/**
	 * Values meant for resultType, though setResultType accepts any string, including ones not
	 * listed here.
	 */
	public static final String NO_RESULT_TYPE = "none";
	public static final String URL_TYPE = "url";
	public static final String XML_TYPE = "xml";
	
	/**
	 * Format names as plain strings; setResultFormat turns such a string into an ExportFormat
	 * through ExportFormat.getExportType.
	 */
	public static final String XML_FORMAT = "xml";
	public static final String CSV_FORMAT = "csv";
	
	/**
	 * Raw map, so keys and values are untyped; setParams replaces the map itself, and after
	 * setParams(null) getAttribute throws NullPointerException.
	 */
	protected HashMap params = new HashMap();
	protected JobStatus status = null;
	protected String resultType = null;
	protected ExportFormat exportFormat = null;
	protected UserContext context = null;
	protected String baseUrl = null;
	protected boolean compress = false;
	protected boolean eventsExportMode = false; 
	
	protected SearchDataModelMeta meta;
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
	 * Looks the key up in params; result starts null, so the check always passes and the map
	 * lookup always runs, giving null for an absent key.
	 */
	public Object getAttribute(String key) {
		Object result = null;
		
		if(result == null)
			result = params.get(key);
		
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
	 * Stores the parsed ExportFormat in the same field as setExportFormat, so whichever of the two
	 * is called last wins.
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
	public SearchDataModelMeta getMeta() {
		return meta;
	}
	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
	}
	
	
	
}
