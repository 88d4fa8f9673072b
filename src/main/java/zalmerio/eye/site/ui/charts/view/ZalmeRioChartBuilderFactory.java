/*
 * Maps a builder type name, matched without regard to case, to a new builder instance, and returns
 * null for a null or unknown name.
 */
package zalmerio.eye.site.ui.charts.view;

import zalmerio.eye.site.ui.charts.view.flash.FlashZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.image.GoogleMapImageZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.image.ImageZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.image.JSImageZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.js.JSZalmeRioChartBuilder;

public class ZalmeRioChartBuilderFactory
{
  public static ZalmeRioChartBuilder createChartBuilder(String type)
  {
    if (type == null) {
      return null;
    }
    // These literals equal the FLASH, JS and IMAGE type constants. Each call returns a new
    // instance, and for example "JSIMAGE" matches the jsImage type.
    if (type.equalsIgnoreCase("flash")) {
      return new FlashZalmeRioChartBuilder();
    }
    if (type.equalsIgnoreCase("js")) {
      return new JSZalmeRioChartBuilder();
    }
    if (type.equalsIgnoreCase("image")) {
      return new ImageZalmeRioChartBuilder();
    }
    if (type.equalsIgnoreCase(ZalmeRioChartBuilder.JS_IMAGE_BUILDER_TYPE)) {
      return new JSImageZalmeRioChartBuilder();
    }
    if (type.equalsIgnoreCase(ZalmeRioChartBuilder.JS_GOOGLE_MAP_IMAGE_BUILDER_TYPE)) {
    	return new GoogleMapImageZalmeRioChartBuilder();
    }
    return null;
  }
}
