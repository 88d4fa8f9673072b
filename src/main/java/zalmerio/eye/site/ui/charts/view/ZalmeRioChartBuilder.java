/*
 * Serves as the base for chart builders, whose subclasses turn a ZalmeRioChartQuery into a
 * ZalmeRioChartView. Each instance reads the two data item color lists from configuration when it
 * is constructed. The timestamp helpers shift a value to GMT, optionally after applying a time
 * zone's offset, using a Calendar created on first use and kept in the builder.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

public abstract class ZalmeRioChartBuilder {

	protected Logger log = Logger.getLogger(getClass());
	
	public static final String FLASH_BUILDER_TYPE =  "flash";
	public static final String JS_BUILDER_TYPE =  "js";
	public static final String IMAGE_BUILDER_TYPE =  "image";
	public static final String JS_IMAGE_BUILDER_TYPE =  "jsImage";
	public static final String JS_GOOGLE_MAP_IMAGE_BUILDER_TYPE =  "jsGoogleMapImage";
	
	
	/**
	 * Read once per builder instance, as an empty string when the property is not set.
	 */
	public final String chartDataItemsColors = Configuration.getInstance().getPropertiesManager().getProperty("widgets.charts.chartDataItemsColors", "");
	public final String chartSecondDataItemsColors = Configuration.getInstance().getPropertiesManager().getProperty("widgets.charts.chartSecondDataItemsColors", "");
	
	protected Calendar calendar;

	
		public abstract ZalmeRioChartView createChartView(ZalmeRioChartQuery query);
		
		/**
		 * The default implementation ignores createJson, and subclasses may override it.
		 */
		public ZalmeRioChartView createChartView(ZalmeRioChartQuery query, boolean createJson)
		{
			return createChartView(query);
		}
	
	  
		protected Long adjustTimestampToGMT(Long timestamp) {
			return adjustTimestampToGMT(timestamp, null);
		}
		
		protected Long adjustTimestampToGMT(Long timestamp, TimeZone timeZone) {
			// Created on the first call and reused by later calls on the same builder.
			if (this.calendar == null) {
				this.calendar = Calendar.getInstance();
			}
			// A null timestamp throws a NullPointerException here on unboxing.
			long time = timestamp.longValue();
			if (timeZone != null) {
				// The zone's offset from DateUtil.getTimeDiff is added before the GMT adjustment,
				// and a null zone skips this step.
				time += DateUtil.getTimeDiff(timeZone, time);
			}
			
			long adjustedTimestamp = DateUtil.adjustTimestampToGMT(this.calendar, time);
			
			return Long.valueOf(adjustedTimestamp);
		}
	
}
