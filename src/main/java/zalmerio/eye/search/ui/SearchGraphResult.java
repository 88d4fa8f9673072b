/*
 * Holds what graph rendering produced: an image path, a map string, a maximum Y axis value and the
 * chart itself, each set separately.
 */
package zalmerio.eye.search.ui;

import org.jfree.chart.JFreeChart;

public class SearchGraphResult {
    protected String imagePath;
    protected String mapStr;
    /**
     * 0.0 until setMaxYAxis is called.
     */
    protected double maxYAxis;

    /**
     * Null until setChart is called.
     */
    protected JFreeChart chart = null;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMapStr(String mapStr) {
        this.mapStr = mapStr;
    }

    public void setMaxYAxis(double maxYAxis) {
        this.maxYAxis = maxYAxis;
    }

    public void setChart(JFreeChart chart) {
        this.chart = chart;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getMapStr() {
        return mapStr;
    }

    public double getMaxYAxis() {
        return maxYAxis;
    }

    public JFreeChart getChart() {
        return chart;
    }
}
