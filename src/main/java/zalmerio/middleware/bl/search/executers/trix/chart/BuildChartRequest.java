/*
 * Mutable parameter holder that the chart creators fill through BuildChartRequestBuilder and pass
 * to TrixChartHelper.getChartPanel. Its field defaults match the builder's: -1 for start, end and
 * step when no search request supplied them; completeAllData true; ignoreEmptySlots false; no
 * script method or CEP chart info; and the helper's standard minimum zoom slots. Callers change
 * only the settings their chart needs, and every other field keeps these defaults.
 */
package zalmerio.middleware.bl.search.executers.trix.chart;

import org.json.simple.JSONObject;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CepEventChartInfo;

public class BuildChartRequest {
    /**
     * The data the chart is drawn from; every creator in this package sets it.
     */
    protected SearchResultDataModel resultModel;

    protected String chartType;

    protected boolean legendEnabled;

    /**
     * Optional JSON preferences: the trix main chart puts a colors array here, and the CEP heatmap
     * uses a parsed template.
     */
    protected JSONObject uiPrefs;

    /**
     * Set to true only by the CEP merged bar chart.
     */
    protected boolean adjustSeriesColoringToIndecies;

    /**
     * Stays -1 unless the builder copied the time range from a search request; the same holds for
     * endTime and step.
     */
    protected long startTime = -1;

    protected long endTime = -1;

    protected long step = -1;

    /**
     * Set only by the CEP line variant of the merged chart, from the UI model's info.
     */
    protected CepEventChartInfo chartInfo = null;

    protected boolean completeAllData = true;

    protected boolean ignoreEmptySlots = false;

    /**
     * Null unless the CEP line variant names one, choosing between a drill-down and a normal
     * merged-histogram name.
     */
    protected String scriptMethod = null;

    /**
     * Defaults to the helper's constant; the CEP merged and heatmap charts pass -1 here instead.
     */
    protected int chartZoomMinSlots = TrixChartHelper.CHARTS_ZOOM_MIN_SLOTS;

    public BuildChartRequest() {
    }

    public SearchResultDataModel getResultModel() {
        return resultModel;
    }

    public void setResultModel(SearchResultDataModel resultModel) {
        this.resultModel = resultModel;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public boolean isLegendEnabled() {
        return legendEnabled;
    }

    public void setLegendEnabled(boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
    }

    public JSONObject getUiPrefs() {
        return uiPrefs;
    }

    public void setUiPrefs(JSONObject uiPrefs) {
        this.uiPrefs = uiPrefs;
    }

    public boolean isAdjustSeriesColoringToIndecies() {
        return adjustSeriesColoringToIndecies;
    }

    public void setAdjustSeriesColoringToIndecies(boolean adjustSeriesColoringToIndecies) {
        this.adjustSeriesColoringToIndecies = adjustSeriesColoringToIndecies;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getChartZoomMinSlots() {
        return chartZoomMinSlots;
    }

    public void setChartZoomMinSlots(int chartZoomMinSlots) {
        this.chartZoomMinSlots = chartZoomMinSlots;
    }

    public String getScriptMethod() {
        return scriptMethod;
    }

    public void setScriptMethod(String scriptMethod) {
        this.scriptMethod = scriptMethod;
    }

    public boolean isCompleteAllData() {
        return completeAllData;
    }

    public void setCompleteAllData(boolean completeAllData) {
        this.completeAllData = completeAllData;
    }

    public boolean isIgnoreEmptySlots() {
        return ignoreEmptySlots;
    }

    public void setIgnoreEmptySlots(boolean ignoreEmptySlots) {
        this.ignoreEmptySlots = ignoreEmptySlots;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public CepEventChartInfo getChartInfo() {
        return chartInfo;
    }

    public void setChartInfo(CepEventChartInfo chartInfo) {
        this.chartInfo = chartInfo;
    }
}
