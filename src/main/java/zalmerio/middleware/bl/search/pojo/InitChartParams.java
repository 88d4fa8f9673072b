/*
 * Pairs visual and model chart parameter objects. Both are null until set, and the getters return
 * the stored objects themselves.
 */
package zalmerio.middleware.bl.search.pojo;

public class InitChartParams {
    /**
     * Nothing here checks that both halves are present, so a caller may set just one of them.
     */
    private UIVisualChartParams uiVisualChartParams;
    private UIModelChartParams uiModelChartParams;

    public UIVisualChartParams getUiVisualChartParams() {
        return uiVisualChartParams;
    }

    public void setUiVisualChartParams(UIVisualChartParams uiVisualChartParams) {
        this.uiVisualChartParams = uiVisualChartParams;
    }

    public UIModelChartParams getUiModelChartParams() {
        return uiModelChartParams;
    }

    public void setUiModelChartParams(UIModelChartParams uiModelChartParams) {
        this.uiModelChartParams = uiModelChartParams;
    }
}
