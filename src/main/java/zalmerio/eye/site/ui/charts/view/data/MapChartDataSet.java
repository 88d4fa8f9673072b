/*
 * Data set that adds a maximum value to the base data set; the value stays -1 until setMaxValue is
 * called.
 */
package zalmerio.eye.site.ui.charts.view.data;

public class MapChartDataSet extends ZalmeRioChartDataSet
{
    protected double maxValue = -1;
    
    public MapChartDataSet(){}
    
    public MapChartDataSet(String name)
    {
        super(name);
    }

    public double getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(double maxValue)
    {
        this.maxValue = maxValue;
    }
}
