/*
 * Declares an empty chart view class with no fields or methods.
 */
package zalmerio.eye.site.ui.charts.view;

public class ZalmeRioChartView
{
}
