/*
 * Turns a chart from the query's model into one XML string and stores it on a Flash chart view.
 * createChartView reads the chart and hands it to toXml, which wraps the output in a response
 * element and sends it to the XY, category, pie or map writer by the chart's runtime type. The
 * chart writers put a single-quoted chart element inside a CDATA section, so it travels as text of
 * the outer element. They add fixed style attributes, then optional palette, extra and export
 * attributes, then categories, datasets and trend lines in that order. Every writer appends to one
 * StringBuffer passed down, and the inherited chartDataItemsColors field supplies the palette to
 * the XY, category and pie writers.
 */
package zalmerio.eye.site.ui.charts.view.flash;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;
import zalmerio.eye.site.ui.charts.view.data.MapChartData;
import zalmerio.eye.site.ui.charts.view.data.MapChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FlashZalmeRioChartBuilder extends ZalmeRioChartBuilder {
	
	/**
	 * Always returns a new flash view; when the model has no chart the view is returned with no
	 * XML set.
	 */
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query) {
		
		ZalmeRioChartModel model = query.getChartModel();
		ZalmeRioChart chart = model.getChart();

		ZalmeRioChartFlashView result = new ZalmeRioChartFlashView();
		
		if  (chart != null) {
			setFlashDataFromChart(result, chart);
		}
		
		return result;
	}
	
	/**
	 * The null check only matters for an override of toXml, since the toXml here always returns a
	 * string.
	 */
	public void setFlashDataFromChart(ZalmeRioChartFlashView result, ZalmeRioChart chart) {
		String xml = toXml(chart);
		if (xml != null) {
			result.setXml(xml);
		}
	}

	/**
	 * Wraps every chart type in one response element with viewType and chartType. A chart of a
	 * type not matched below gives an empty ZalmeRioChart element.
	 */
	protected String toXml(ZalmeRioChart chart) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<ZalmeRioChartResponse>");
		buffer.append("<ZalmeRioChart viewType='flash' chartType='");
		buffer.append(chart.getChartType());
		buffer.append("'");
		buffer.append(">");
		// Types are tested in this order, so a chart that is an instance of more than one of them
		// is written by the first matching branch only.
		if (chart instanceof XYChart) {
			toXYXml(buffer, (XYChart) chart);
		} else if (chart instanceof CategoryChart) {
			toCategoryXml(buffer, (CategoryChart) chart);
		} else if (chart instanceof PieChart) {
			toPieXml(buffer, (PieChart) chart);
		} else if (chart instanceof MapChart) {
			toMapXml(buffer, (MapChart) chart);
		}
		buffer.append("</ZalmeRioChart>");
		buffer.append("</ZalmeRioChartResponse>");
		return buffer.toString();
	}

	/**
	 * The chart element goes inside CDATA so its markup is carried as text, not parsed as children
	 * of ZalmeRioChart. Each attribute fragment ends with a space, so the fragments can be
	 * appended one after another before the closing ">". After that come the categories, then the
	 * datasets, then the trend lines.
	 */
	protected void toXYXml(StringBuffer buffer, XYChart chart) {
		
		// <![CDATA[
		buffer.append("<![CDATA[");
		
		// This fixed attribute string differs from the category one only in decimals='2' instead
		// of decimals='0'.
		buffer.append("<chart bgColor='FFFFFF' showShadow='0' use3DLighting='0' showBorder='0' showPlotBorder='0' legendBorderColor='FFFFFF' legendShadow='0' plotGradientColor=' ' baseFont='Verdana' baseFontSize='10' canvasBorderAlpha='0' chartLeftMargin='2' chartRightMargin='2' xAxisName='' yAxisName='' showValues='0' decimals='2' formatNumberScale='0' useRoundEdges='0' drawToolbarButtons='0' ");
		
		buffer.append(toPaletteColorsAttribute());

		String chartExtraAttributes = toXYChartExtraAttributesXml(chart);
		buffer.append(chartExtraAttributes);

		buffer.append(toExportAttributes());
		
		buffer.append(">\n");

		toXAxisXml(buffer, chart);
		
		toDataSetsXml(buffer, chart);

		toTrendLinesXml(buffer, chart);

		buffer.append("</chart>\n");
		
		// ]]>
		buffer.append("]]>");
	}
	
	/**
	 * labelStep is added only when label stepping is on, the x axis is a categories axis and the
	 * configured divisor is positive. With 50 categories and divisor 10 the step is 50/10=5,
	 * giving labelStep='5'. With 15 categories the integer step is 1, so nothing is added. With
	 * exactly 10 categories the count is not above the divisor, so nothing is added. The default
	 * of -1 turns stepping off.
	 */
	protected String toXYChartExtraAttributesXml(XYChart chart) {
		
		StringBuffer chartExtraAttributes = new StringBuffer();
		
		if (chart.isHandleLabelStep()) {
			
			ZalmeRioChartAxis xAxis = chart.getxAxis();
			if (xAxis instanceof CategoriesChartAxis) {
	
				int numberOfCategories =  ((CategoriesChartAxis)xAxis).getCategoriesNames().size();
				int categoriesDividor = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.xy.categoriesDividor", -1);
				
				if ((categoriesDividor > 0) && (numberOfCategories > categoriesDividor)) {
					
					int labelStep = numberOfCategories / categoriesDividor;
					if (labelStep > 1) {
						chartExtraAttributes.append("labelStep='");
						chartExtraAttributes.append(labelStep);
						chartExtraAttributes.append("' ");
					}
				}
			}
		}
		
		// Only the "zoomLine" chart type gets the fixed numVisibleLabels attribute, and every XY
		// chart ends with yAxisValueDecimals.
		if (chart.getChartType().equals("zoomLine")) {
			chartExtraAttributes.append("numVisibleLabels='12' ");
		}
		
		chartExtraAttributes.append("yAxisValueDecimals='2' ");
		
		return chartExtraAttributes.toString();
	}
	
	protected void toCategoryXml(StringBuffer buffer, CategoryChart chart) {
		
		// <![CDATA[
		buffer.append("<![CDATA[");
		
		buffer.append("<chart bgColor='FFFFFF' showShadow='0' use3DLighting='0' showBorder='0' showPlotBorder='0' legendBorderColor='FFFFFF' legendShadow='0' plotGradientColor=' ' baseFont='Verdana' baseFontSize='10' canvasBorderAlpha='0' chartLeftMargin='2' chartRightMargin='2' xAxisName='' yAxisName='' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='0' drawToolbarButtons='0' ");
		
		buffer.append(toPaletteColorsAttribute());

		String chartExtraAttributes = toCategoryChartExtraAttributesXml(chart);
		buffer.append(chartExtraAttributes);
		
		buffer.append(toExportAttributes());
		
		buffer.append(">\n");

		toXAxisXml(buffer, chart);
		
		toDataSetsXml(buffer, chart);

		toTrendLinesXml(buffer, chart);

		buffer.append("</chart>\n");
		
		// ]]>
		buffer.append("]]>");
	}
	
	/**
	 * Category charts get no label stepping; the only extra attribute is yAxisValueDecimals.
	 */
	protected String toCategoryChartExtraAttributesXml(CategoryChart chart) {
		
		StringBuffer chartExtraAttributes = new StringBuffer();
		
		chartExtraAttributes.append("yAxisValueDecimals='2' ");

		return chartExtraAttributes.toString();
	}

	
	/**
	 * Returns an empty string when no colors are set, so the chart element then has no
	 * paletteColors attribute at all.
	 */
	protected String toPaletteColorsAttribute() {
		StringBuffer buffer = new StringBuffer();
		if (chartDataItemsColors != null && chartDataItemsColors.length() > 0) {
			buffer.append("paletteColors='");
			buffer.append(chartDataItemsColors);
			buffer.append("' ");
		}
		return buffer.toString();
	}
	
	/**
	 * The XY, category and pie writers append this same set of export attributes; the map writer
	 * does not use it.
	 */
	protected String toExportAttributes() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("exportEnabled='1' ");
		buffer.append("exportHandler='../tools/export/chart/fusionChartsExportHandler.jsp' ");
		buffer.append("exportAction='save' ");
		buffer.append("exportCallback='onExportChartComplete' ");
		return buffer.toString();
	}
	
	/**
	 * Only a categories axis produces output; any other axis type leaves the chart with no
	 * categories element.
	 */
	protected void toXAxisXml(StringBuffer buffer, XYChart chart) {
		ZalmeRioChartAxis xAxis = chart.getxAxis();
		if (xAxis instanceof CategoriesChartAxis) {
			toCategoriesAxisXml(buffer , chart, (CategoriesChartAxis)xAxis);
		}
	}
	
	protected void toXAxisXml(StringBuffer buffer, CategoryChart chart) {
		ZalmeRioChartAxis xAxis = chart.getxAxis();
		if (xAxis instanceof CategoriesChartAxis) {
			toCategoriesAxisXml(buffer , chart, (CategoriesChartAxis)xAxis);
		}
	}
	
	/**
	 * Each label is escaped because it is placed inside a single-quoted attribute. Labels are
	 * written in list order, so each dataset's values line up with the categories by position.
	 */
	protected void toCategoriesAxisXml(StringBuffer buffer, XYChart chart, CategoriesChartAxis axis) {
		buffer.append("<categories>\n");
		
		List categories = axis.getCategoriesNames();
		for (int i = 0; i < categories.size(); i++) {
			String label = (String) categories.get(i);
			label = XMLUtil.replaceXmlAttributeSpecialChar(label);
			buffer.append("<category label='" + label + "' />\n");
		}
		buffer.append("</categories>\n");
	}
	
	protected void toCategoriesAxisXml(StringBuffer buffer, CategoryChart chart, CategoriesChartAxis axis) {
		buffer.append("<categories>\n");
		
		List categories = axis.getCategoriesNames();
		for (int i = 0; i < categories.size(); i++) {
			String label = (String) categories.get(i);
			label = XMLUtil.replaceXmlAttributeSpecialChar(label);
			buffer.append("<category label='" + label + "' />\n");
		}
		buffer.append("</categories>\n");
	}
	
	/**
	 * Datasets are flattened one level. A dataset with inner datasets is replaced by those inner
	 * datasets, and its own name is never written. For example, two datasets where the first has
	 * three inner ones yield four dataset elements. Inner datasets of inner datasets are not
	 * expanded.
	 */
	protected void toDataSetsXml(StringBuffer buffer, ZalmeRioChart chart) {
		
		List sets = chart.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
	
			ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);

			if ((dataset.getInnerDatasets() != null) && (dataset.getInnerDatasets().size() > 0)) {
				List list = dataset.getInnerDatasets();
				for (int j=0; j < list.size(); j++) {
					ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
					toDataSetsXml(buffer, chart, ds);
				}
			} else {
				toDataSetsXml(buffer, chart, dataset);
			}
		}
	}

	/**
	 * Writes one dataset element with one set element per data point.
	 */
	protected void toDataSetsXml(StringBuffer buffer, ZalmeRioChart chart, ZalmeRioChartDataSet set) {
		
		String name = set.getName();
		name = XMLUtil.replaceXmlAttributeSpecialChar(name);

		// A non-empty dataset chart type becomes a renderAs attribute; otherwise the attribute is
		// left out.
		String renderAs = set.getChartType();
		if ((renderAs != null)  && (renderAs.length() != 0)) {
			renderAs = "renderAs='" + renderAs +"'";
		} else {
			renderAs = "";
		}
		
		buffer.append("<dataset seriesName='" + name + "' " + " " + renderAs + ">\n");
		List dataList = set.getDataset();

		String link = null;
		for (int i = 0; i < dataList.size(); i++) {

			// Every point is cast to XYChartData, for category charts as well as XY charts.
			XYChartData data = (XYChartData) dataList.get(i);
			Object val = data.getYAxis();
			String value = "";
			// A null y value is written as an empty value attribute rather than the text "null".
			if (val != null) {
				value = val.toString();
			}
			
			value = XMLUtil.replaceXmlAttributeSpecialChar(value);
			
			// Returns an empty string when the point has no link, so the set element then carries
			// no link attribute.
			link = getLinkAttribute(chart, data.getLinkWrapper());
			
			buffer.append("<set value='" + value + "' " + link + " />\n");
		}

		buffer.append("</dataset>\n");
	}

	/**
	 * Every XY and category chart gets the same single trend line at zero, whatever its data.
	 */
	protected void toTrendLinesXml(StringBuffer buffer, ZalmeRioChart chart) {

		buffer.append("<trendLines>\n");
		buffer.append("<line startValue='0' color='000000' displayValue='0' alpha='30'/>\n");
		buffer.append("</trendLines>\n");
	}

	
	/**
	 * Pie charts get palette and export attributes but no extra attributes, categories or trend
	 * lines.
	 */
	protected void toPieXml(StringBuffer buffer, PieChart chart) {
		
		// <![CDATA[
		buffer.append("<![CDATA[");
		
		buffer.append("<chart bgColor='FFFFFF'  showShadow='0' use3DLighting='0' showBorder='0' showPlotBorder='0' legendBorderColor='FFFFFF' legendShadow='0' plotGradientColor=' ' baseFont='Verdana' baseFontSize='10' startingAngle='90' skipOverlapLabels='0' ");
		
		buffer.append(toPaletteColorsAttribute());

		buffer.append(toExportAttributes());
		
		buffer.append(">\n");
		
		toPieSetsXml(buffer, chart);
		
		buffer.append("</chart>\n");
		
		// ]]>
		buffer.append("]]>");
	}
	
	/**
	 * Points are written only when there is exactly one dataset; zero or several datasets leave
	 * the chart element empty.
	 */
	protected void toPieSetsXml(StringBuffer buffer, PieChart chart) {
		List dataSets = chart.getDataSets();
		if ((dataSets != null) && (dataSets.size() == 1)){
			
			PieChartDataSet dataSet = (PieChartDataSet) dataSets.get(0);
			PieChartData data = null;
			String link = null;
			
			List dataset = dataSet.getDataset();
			for (int i = 0; i < dataset.size(); i++) {
				data = (PieChartData) dataset.get(i);
				link = getLinkAttribute(chart, data.getLinkWrapper());
				// String.valueOf turns a null label into the text "null" before escaping. The
				// value is appended as it stands, without escaping.
				String label = XMLUtil.replaceXmlAttributeSpecialChar(String.valueOf(data.getLabel()));
				buffer.append("<set label='" + label + "' value='" + data.getValue() + "' " + link + " />\n");
			}
		}
	}
	  							 
	/**
	 * Builds one of two link forms. With a target, the link becomes link='F-target-text'. Without
	 * a target, it becomes a double-quoted link that starts with the JavaScript prefix. In both
	 * forms [BASE_DIRECTORY] is replaced by the chart's base directory when one is set. For
	 * example, target "main", text "[BASE_DIRECTORY]/x.jsp" and base "/app" give
	 * link='F-main-/app/x.jsp'.
	 */
	protected String getLinkAttribute(ZalmeRioChart chart, GridValueWrapper linkWrapper) {
		String link = "";
		if (linkWrapper != null) {
			String linkText = GridValueWrapper.getLink(linkWrapper, false);
			
			StringBuffer linkBuffer = new StringBuffer();
			if ((linkWrapper.getTarget() != null) && (linkWrapper.getTarget().length() > 0)) {
				linkBuffer.append("link='F-");
				linkBuffer.append(linkWrapper.getTarget());
				linkBuffer.append("-");
				if (chart.getBaseDirectory() != null) {
					linkText = ZalmerioUtil.replaceAll(linkText, "[BASE_DIRECTORY]", chart.getBaseDirectory());
				}
				linkBuffer.append(linkText);

				linkBuffer.append("'");
			} else {
				linkBuffer.append("link=\"");
				linkBuffer.append("Javascript: isJavaScriptCall=true; ");

				if (chart.getBaseDirectory() != null) {
					linkText = ZalmerioUtil.replaceAll(linkText, "[BASE_DIRECTORY]", chart.getBaseDirectory());
				}
				linkBuffer.append(linkText);
				linkBuffer.append("\"");
			}
			link = linkBuffer.toString();
		}
		return link;
	}

	/**
	 * Map output is a MapDefinition element followed by a ChartData element holding CDATA, with no
	 * chart element, palette or export attributes. The map type defaults to "world", and only
	 * "world_countries" (in any case) selects the country-area layout; every other value selects
	 * the point layout.
	 */
	protected void toMapXml(StringBuffer buffer, MapChart chart) {
		
		String mapType = "world";
		
		buffer.append("<MapDefinition");
		if ((chart.getMapType() != null) && (chart.getMapType().length() > 0)) {
			buffer.append(" mapType='" + chart.getMapType() + "'");
			mapType = chart.getMapType();
		}
		buffer.append("></MapDefinition>");
		
		buffer.append("<ChartData>");
		
		// <![CDATA[
		buffer.append("<![CDATA[");
		
		if (mapType.equalsIgnoreCase("world_countries")) {
			toWorldCountriesMapSetsXml(buffer, chart);
		} else {
			toWorldMapSetsXml(buffer, chart);
		}
		
		// ]]>
		buffer.append("]]>");

		buffer.append("</ChartData>");
	}
	
	/**
	 * Writes a fixed legend with three colored entries, whatever the chart holds.
	 */
	protected void toWorldDefinitionXml(StringBuffer buffer, MapChart chart) {
		buffer.append("<settings>\n<legend><entries><entry color='#3366CC'>High</entry><entry color='#FFCC33'>Medium</entry><entry color='#66CC99'>Low</entry></entries></legend></settings>");
	}
	
	/**
	 * Writes the same fixed legend as toWorldDefinitionXml.
	 */
	protected void toWorldCountriesDefinitionXml(StringBuffer buffer, MapChart chart) {
		buffer.append("<settings>\n<legend><entries><entry color='#3366CC'>High</entry><entry color='#FFCC33'>Medium</entry><entry color='#66CC99'>Low</entry></entries></legend></settings>");
	}
	
	// Horizontal map offset in percent, derived from the space left beside the map in the window
	protected int getZoomX(MapChart chart, boolean showZoom) {
		// A width of -1 returns 100 unchanged. Otherwise the 400-pixel map width is subtracted,
		// plus 100 more when zoom is shown, and half the remainder is expressed as a percent of
		// the map width. For example, 1000 with zoom gives 500, then 500*100/400/2=62.5, truncated
		// to 62. A width of 450 gives 6 without zoom and 0 with zoom, because negative results are
		// clamped to zero.
		int width = chart.getWindowsWidth();
		if (width == -1) {
			width = 100;
		} else {
			int mapWidth = 400;
			
			width = width - mapWidth;
			if (showZoom) {
				width = width - 100;
			}
			
			if (width > 0) {
				double d = width *100.0/mapWidth/2.0;
				width = (int) d;
			}
			if (width < 0) {
				width = 0;
			}
		}
		return width;
	}
	
	/**
	 * Writes one area per data point, and only when there is exactly one dataset. The point id
	 * fills both oid and mc_name, and the value is written unescaped.
	 */
	protected void toWorldCountriesMapSetsXml(StringBuffer buffer, MapChart chart) {
		
		buffer.append("<map map_file='maps/world3.swf' zoom='100%' zoom_x='"  + getZoomX(chart, false) + "%' zoom_y='0%' tl_long='-180' tl_lat='90' br_long='180' br_lat='-90'> ");
		
		buffer.append("<areas>\n");
		
		List dataSets = chart.getDataSets();
		if ((dataSets != null) && (dataSets.size() == 1)){
			
			MapChartDataSet dataSet = (MapChartDataSet) dataSets.get(0);
			MapChartData data = null;
			
			List dataset = dataSet.getDataset();
			for (int i = 0; i < dataset.size(); i++) {
				data = (MapChartData) dataset.get(i);
				buffer.append("<area oid='").append(data.getId()).append("'");
				buffer.append(" title='").append(XMLUtil.replaceXmlAttributeSpecialChar(String.valueOf(data.getTooltip()))).append("'");
				buffer.append(" mc_name='").append(data.getId()).append("'");
				buffer.append(" color_hover='").append("#CC0000").append("'");
				buffer.append(" value='").append(data.getValue()).append("' ></area>\n");
			}
		}
		
		buffer.append("</areas>\n");
		
		buffer.append("</map>\n");
	}

	/**
	 * Writes a fixed white borders area, then one circle movie per point at its latitude and
	 * longitude, and only when there is exactly one dataset.
	 */
	protected void toWorldMapSetsXml(StringBuffer buffer, MapChart chart) {
		
		buffer.append("<map map_file='maps/world3.swf' zoom='100%' zoom_x='"  + getZoomX(chart, true) + "%' zoom_y='0%' tl_long='-168.49' tl_lat='83.63' br_long='190.3' br_lat='-55.58'> ");
		
		buffer.append("<areas>\n");

		buffer.append("<area title='borders' mc_name='borders' color='#FFFFFF' balloon='false'></area>\n");

		buffer.append("</areas>\n");
		
		buffer.append("<movies>\n");
		
		List dataSets = chart.getDataSets();
		if ((dataSets != null) && (dataSets.size() == 1)){
			
			MapChartDataSet dataSet = (MapChartDataSet) dataSets.get(0);
			MapChartData data = null;
			
			List dataset = dataSet.getDataset();
			for (int i = 0; i < dataset.size(); i++) {
				data = (MapChartData) dataset.get(i);
				
				buffer.append("<movie file='circle' center='true' color='#FF0000' fixed_size='true' zoom='1500%'");
				buffer.append(" title='").append(XMLUtil.replaceXmlAttributeSpecialChar(String.valueOf(data.getTooltip()))).append("'");
				buffer.append(" lat='").append(data.getLatitude()).append("'");
				buffer.append(" long='").append(data.getLongitude()).append("'");
				double scale = data.getScale();
				
				// The circle side is ceil(scale*5)+3 pixels. Scale 0 gives 3, scale 0.5 gives
				// ceil(2.5)+3=6, and scale 2 gives 13.
				int wh = (int)Math.ceil(scale*5)+3;
				buffer.append(" width='").append(wh).append("'");
				buffer.append(" height='").append(wh).append("'");
				
				buffer.append(" ></movie>\n");
			}
		}
		
		buffer.append("</movies>\n");
		
		buffer.append("</map>\n");
	}
}
