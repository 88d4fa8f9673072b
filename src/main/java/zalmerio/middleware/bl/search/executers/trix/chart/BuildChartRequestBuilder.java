/*
 * Fluent builder for BuildChartRequest, visible only inside this chart package. A caller starts
 * from aBuildChartRequest, chains with-methods that each set one field and return the same
 * builder, and ends with build. build copies every field into a new BuildChartRequest through its
 * setters, so object fields such as the model and uiPrefs are shared by reference. Fields that are
 * never set keep the same defaults the request class declares. withSearchDataResult is the only
 * method that derives values: it takes start time, end time and step from the result's request.
 */
package zalmerio.middleware.bl.search.executers.trix.chart;

import org.json.simple.JSONObject;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.cep.CepEventChartInfo;

final class BuildChartRequestBuilder {
    /**
     * The private constructor makes aBuildChartRequest the only way to get a builder.
     */
    private BuildChartRequestBuilder() {
    }

    private SearchResultDataModel resultModel;

    private String chartType;

    private boolean legendEnabled;

    private JSONObject uiPrefs;

    private boolean adjustSeriesColoringToIndecies;

    /**
     * These -1 values pass to the request unchanged when withSearchDataResult is skipped or gets
     * no request.
     */
    private long startTime = -1;

    private long endTime = -1;

    private long step = -1;

    private String scriptMethod = null;

    private boolean completeAllData = true;

    private boolean ignoreEmptySlots = false;

    private int chartZoomMinSlots = TrixChartHelper.CHARTS_ZOOM_MIN_SLOTS;

    protected CepEventChartInfo chartInfo = null;

    public static BuildChartRequestBuilder aBuildChartRequest() {
        return new BuildChartRequestBuilder();
    }

    public BuildChartRequestBuilder withResultModel(SearchResultDataModel resultModel) {
        this.resultModel = resultModel;
        return this;
    }

    public BuildChartRequestBuilder withChartType(String chartType) {
        this.chartType = chartType;
        return this;
    }

    public BuildChartRequestBuilder withLegendEnabled(boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
        return this;
    }

    public BuildChartRequestBuilder withUiPrefs(JSONObject uiPrefs) {
        this.uiPrefs = uiPrefs;
        return this;
    }

    public BuildChartRequestBuilder withAdjustSeriesColoringToIndecies(boolean adjustSeriesColoringToIndecies) {
        this.adjustSeriesColoringToIndecies = adjustSeriesColoringToIndecies;
        return this;
    }

    /**
     * Copies the three values only when both the result and its request are non-null; otherwise
     * the earlier values, by default -1, stay, so a null result is ignored.
     */
    public BuildChartRequestBuilder withSearchDataResult(SearchDataResult searchDataResult) {
        if (searchDataResult != null && searchDataResult.getRequest() != null) {
            this.startTime = searchDataResult.getRequest().getStartTime();
            this.endTime = searchDataResult.getRequest().getEndTime();
            this.step = searchDataResult.getRequest().getStep();
        }
        return this;
    }

    public BuildChartRequestBuilder withChartZoomMinSlots(int chartZoomMinSlots) {
        this.chartZoomMinSlots = chartZoomMinSlots;
        return this;
    }

    public BuildChartRequestBuilder withScriptMethod(String scriptMethod) {
        this.scriptMethod = scriptMethod;
        return this;
    }

    public BuildChartRequestBuilder withCompleteAllData(boolean completeAllData) {
        this.completeAllData = completeAllData;
        return this;
    }

    public BuildChartRequestBuilder withIgnoreEmptySlots(boolean ignoreEmptySlots) {
        this.ignoreEmptySlots = ignoreEmptySlots;
        return this;
    }

    public BuildChartRequestBuilder withChartInfo(CepEventChartInfo chartInfo) {
        this.chartInfo = chartInfo;
        return this;
    }

    /**
     * Each call makes a fresh request from the current fields, so one builder can produce several
     * requests. Later with-calls do not change requests that were already built.
     */
    public BuildChartRequest build() {
        BuildChartRequest buildChartRequest = new BuildChartRequest();
        buildChartRequest.setResultModel(resultModel);
        buildChartRequest.setChartType(chartType);
        buildChartRequest.setLegendEnabled(legendEnabled);
        buildChartRequest.setUiPrefs(uiPrefs);
        buildChartRequest.setAdjustSeriesColoringToIndecies(adjustSeriesColoringToIndecies);
        buildChartRequest.setStartTime(startTime);
        buildChartRequest.setEndTime(endTime);
        buildChartRequest.setStep(step);
        buildChartRequest.setChartInfo(chartInfo);
        buildChartRequest.setChartZoomMinSlots(chartZoomMinSlots);
        buildChartRequest.setScriptMethod(scriptMethod);
        buildChartRequest.setCompleteAllData(completeAllData);
        buildChartRequest.setIgnoreEmptySlots(ignoreEmptySlots);
        return buildChartRequest;
    }
}
