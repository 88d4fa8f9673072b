/*
 * Empty base type for init inputs; implementations check for their own subclass.
 */
package zalmerio.eye.site.ui.charts.view.data;

public abstract class ZalmeRioChartDataExtraDataInitRequest
{
	
}
