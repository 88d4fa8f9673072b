/*
 * Collects the request values for generating HTML for a PDF export: the PDF type, exported chart
 * file names, a mode and a window width, the application, dashboard and gadget ids, external
 * parameters, an onGeneratePdfComplete string, a result format, a runtime key and a search
 * configuration. It is a plain mutable bean with no validation. Every field keeps its default,
 * null or 0, until its setter is called.
 */
package zalmerio.middleware.bl.manager.export.pojos;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class GenerateHtmlParams {

    private String pdfType;
    /**
     * The list reference is stored and returned exactly as given, so changes made through either
     * the caller or this bean are seen by the other.
     */
    private List<String> exportChartsFileNames;
    /**
     * mode and windowWidth are primitive ints, so an unset value reads back as 0 rather than null,
     * unlike the String fields.
     */
    private int mode;
    private int windowWidth;
    private String appId;
    private String dashboardId;
    private String gadgetId;
    /**
     * externalParams is a single String, and any structure inside it is left to the code that
     * reads it.
     */
    private String externalParams;
    private String onGeneratePdfComplete;
    private String resultFormat;
    private String runtimeKey;
    private SearchConfigWrapper config;

    public String getPdfType() {
        return pdfType;
    }

    public void setPdfType(String pdfType) {
        this.pdfType = pdfType;
    }

    public List<String> getExportChartsFileNames() {
        return exportChartsFileNames;
    }

    public void setExportChartsFileNames(List<String> exportChartsFileNames) {
        this.exportChartsFileNames = exportChartsFileNames;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(String gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getExternalParams() {
        return externalParams;
    }

    public void setExternalParams(String externalParams) {
        this.externalParams = externalParams;
    }

    public String getOnGeneratePdfComplete() {
        return onGeneratePdfComplete;
    }

    public void setOnGeneratePdfComplete(String onGeneratePdfComplete) {
        this.onGeneratePdfComplete = onGeneratePdfComplete;
    }

    public String getResultFormat() {
        return resultFormat;
    }

    public void setResultFormat(String resultFormat) {
        this.resultFormat = resultFormat;
    }

    public String getRuntimeKey() {
        return runtimeKey;
    }

    public void setRuntimeKey(String runtimeKey) {
        this.runtimeKey = runtimeKey;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
