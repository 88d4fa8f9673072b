/*
 * Holds the parameters of a chart export: a width, the chart data as a string, a map flag and a
 * type string. All of them are boxed or reference values that stay null until set.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class ExportJSChartParams {

    private Float width;
    private String chartData;
    /**
     * This flag is exposed as getMap and setMap rather than through an is-prefixed getter, and as
     * a Boolean it can be null.
     */
    private Boolean isMap;
    private String type;

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public String getChartData() {
        return chartData;
    }

    public void setChartData(String chartData) {
        this.chartData = chartData;
    }

    public Boolean getMap() {
        return isMap;
    }

    public void setMap(Boolean map) {
        isMap = map;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
