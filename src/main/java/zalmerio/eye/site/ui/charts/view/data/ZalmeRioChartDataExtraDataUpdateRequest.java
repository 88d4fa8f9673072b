/*
 * Empty base type for update inputs; implementations check for their own subclass.
 */
package zalmerio.eye.site.ui.charts.view.data;

public abstract class ZalmeRioChartDataExtraDataUpdateRequest
{
	
}
