/*
 * Holds constants and static helpers shared by chart views: markers for export file names, tooltip
 * type codes, date format strings for x-axis labels chosen by time step, and a JavaScript pie
 * data-label formatter. replacePlaceholders puts that formatter in place of its quoted placeholder
 * name in generated chart text.
 */
package zalmerio.eye.site.ui.charts.view;

import zalmerio.eye.util.ZalmerioUtil;

public class ChartsUIHelper {

	public static final String EXPORT_CHARTS_FILE_NAME_PREFIX = "FILE:";
	public static final String EXPORT_CHARTS_FILE_NAMES_INNER_SEP = "XPLG_COLON";
	public static final String EXPORT_CHARTS_FILE_NAMES_OUTER_SEP = "XPLG_COMMA";

	/**
	 * Tooltip type codes, with -1 meaning no tooltip.
	 */
	public static final int TOOLTIP_TYPE_NONE = -1;
	public static final int TOOLTIP_TYPE_OVER_TIME = 0;
	public static final int TOOLTIP_TYPE_OVER_TIME_SHARED = 1;
	public static final int TOOLTIP_TYPE_BAR = 2;
	public static final int TOOLTIP_TYPE_PIE = 3;
	public static final int TOOLTIP_TYPE_PARENT = 4;
	public static final int TOOLTIP_TYPE_RANGE_OVER_TIME_SHARED = 5;
	public static final int TOOLTIP_TYPE_SANKEY = 6;
	
	public static final String X_AXIS_LABELS_FORMATTER_MS = "%H:%M:%S.%L";
	public static final String X_AXIS_LABELS_FORMATTER_SEC = "%H:%M:%S";
	public static final String X_AXIS_LABELS_FORMATTER_MIN = "%H:%M";
	public static final String X_AXIS_LABELS_FORMATTER_HOUR = "%b %e, %H:%M";
	public static final String X_AXIS_LABELS_FORMATTER_HOUR_SHORT = "%b %e";
	public static final String X_AXIS_LABELS_FORMATTER_DAY = "%b %e, %Y";
	
	
	/**
	 * JavaScript source. Container widths below 200 are treated as 360, then 20 is taken off. The
	 * name gets a third of that width at 10 pixels per character, less the length of the formatted
	 * y, with a floor of 4. Example: width 620 gives 600, 200, 20 characters, and with y "1,234" a
	 * limit of 15. Longer names keep their two ends joined by '...'.
	 */
	public static final String PALCEHOLDER_PIE_CHART_DATA_LABELS_FORMATTER = "function() {var w = $(this.point.series.chart.container).width(); if (w < 200){ w = 360;} w = w- 20; var result = this.point.name; var itemW = (w / 3); var maxChars = Math.floor(itemW /10); var y =  this.y - Math.floor(this.y) != 0 ? Highcharts.numberFormat(this.y,2,'.',',') : Highcharts.numberFormat(this.y,0,'.',','); if(maxChars > 0){ maxChars = maxChars - y.length; if (maxChars < 4){ maxChars = 4; }} if (maxChars !== undefined && maxChars > 0 && result.length > maxChars){ var mid = (maxChars - 2) / 2; result =  result.substring(0,mid) + '...' + result.substring(result.length - mid,result.length);  } return '<b>' + result + '</b>: ' + y  + ' (' + Highcharts.numberFormat(this.percentage,2) + '%)';}";
	
	public ChartsUIHelper() {
	}
	
	public static String replacePlaceholders(String str)
	{
		String result = str;
		// The search text includes the quotes, so a JSON string value becomes raw function code.
		result = ZalmerioUtil.replaceAll(result,"\"PALCEHOLDER_PIE_CHART_DATA_LABELS_FORMATTER\"", PALCEHOLDER_PIE_CHART_DATA_LABELS_FORMATTER);
		return result;
	}
	
	public static String getXAxisLabelsFormatter(long step)
	{
		return getXAxisLabelsFormatter(step, false);
	}

	public static String getXAxisLabelsFormatter(long step, boolean shortFormat)
	{
		String xAxisLabelsFormatter = null;
		// step is in milliseconds, and zero or a negative step returns null. Example: 300000 (five
		// minutes) falls between 60000 and 3600000 and gives "%H:%M". Exactly 86400000 gives the
		// day format.
		if(step > 0)
		{
			if(step < 1000)
			{
				xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_MS;
			}
			else
			if(step < 60000)
			{
				xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_SEC;
			}
			else
			if(step < 3600000)
			{
				xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_MIN;
			}
			else
			if(step < 86400000)
			{
				if(shortFormat)
				{
					xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_HOUR_SHORT;
				}
				else
				{
					xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_HOUR;
				}
			}
			else
			{
				xAxisLabelsFormatter = X_AXIS_LABELS_FORMATTER_DAY;
			}
		}
		return xAxisLabelsFormatter;
	}

}
