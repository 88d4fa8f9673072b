/*
 * Turns the chart held by a query's chart model into an image view. XY and category charts are
 * converted into JFreeChart datasets, axes, a plot and renderers; pie charts are built with
 * ChartFactory; map charts are painted by hand onto a buffered image. The chart is then either
 * written as a PNG under temp/images or kept as a JFreeChart object in the result, and an HTML
 * image map can be added. createChartView sets the query, chart and result fields, and each later
 * step reads them, so one instance serves one query at a time. When an image map is built, areas
 * whose first coordinates lie within a few pixels of each other are merged into one.
 */
package zalmerio.eye.site.ui.charts.view.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.Rotation;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomDateFormat;
import zalmerio.eye.site.ui.charts.CustomURLTagFragmentGenerator;
import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.site.ui.charts.models.search.SearchTableGeoIPChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;
import zalmerio.eye.site.ui.charts.view.data.MapChartData;
import zalmerio.eye.site.ui.charts.view.data.MapChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.ImageXYChart;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class ImageZalmeRioChartBuilder extends ZalmeRioChartBuilder {

	
	/**
	 * Tag prefixes matched only at the start of an image map line, both as written and in lower
	 * case, to decide which lines survive updateImageMap.
	 */
	protected static final String MAP_OPENING_TAG = "<MAP";
	protected static final String MAP_CLOSING_TAG = "</MAP>";
	protected static final String AREA_OPENING_TAG = "<AREA";
	
	/**
	 * Captures the coords attribute value, with the attribute name matched case-insensitively
	 * letter by letter. The greedy group can run to the last quote on the line, but only the first
	 * two comma-separated fields are ever parsed.
	 */
	protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
	/**
	 * Captures the five quoted arguments of the onMouseOverGraphNode call. Only the third may be
	 * empty. mergeMapAreas reads them as from, to, name, timestamp and graph type.
	 */
	protected static final Pattern onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");

	
	/**
	 * Largest pixel gap, checked separately on x and on y, at which two areas count as the same
	 * point. For example, (100,50) and (105,56) merge, but (100,50) and (107,50) do not.
	 */
	private static int COORDS_DIFF = 6;
	
	/**
	 * Palette parsed in the constructor; index i colours series i in the XY and category
	 * renderers, and pie sections cycle through it.
	 */
	public Color[] seriesColors = null;
	
	// variables to be set after construction according to query data
	protected ZalmeRioChartImageQuery query = null;
	/**
	 * Taken from the query's chart model on each createChartView call; it may be null, in which
	 * case nothing is rendered.
	 */
	protected ZalmeRioChart chart = null;	
	
	/**
	 * A new view is created per createChartView call and filled by doFinalChart, doFinalImage or
	 * setImageDataFromImageChart.
	 */
	protected ZalmeRioChartImageView result = null;
	
	/**
	 * One wrapper per chart dataset, in the chart's order. Index 0 supplies the plot's dataset and
	 * main renderer, and the arrays must be filled by the data-set step before the image step
	 * reads them.
	 */
	protected XYDataSetWrapper[] wrappers = null;
	protected CategoryDataSetWrapper[] categoryWrappers = null;

	/**
	 * Splits the inherited comma-separated chartDataItemsColors string and decodes each entry as a
	 * hex colour after prefixing "#". Entries that Color.decode rejects are skipped, so the
	 * palette can be shorter than the string's entry count. For example, "ff0000,zz,00ff00" yields
	 * two colours.
	 */
	public ImageZalmeRioChartBuilder() {
		super();
		
		String[] seriesColorsColorsArr = chartDataItemsColors.split(",");
		List seriesColorsColorsList = new ArrayList();
		for (int i = 0; i < seriesColorsColorsArr.length; i++) {
			try {
				Color color = Color.decode("#" + seriesColorsColorsArr[i]);
				if(color != null)
					seriesColorsColorsList.add(color);
			} catch (Exception e) {
				// do nothing
			}
		}

		// The sized array argument makes toArray return a Color[] rather than Object[].
		seriesColors = (Color[])seriesColorsColorsList
				.toArray(new Color[seriesColorsColorsList.size()]);	
		
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder#createChartView(zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery)
	 */
	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query) {
		// The cast requires an image query; any other ZalmeRioChartQuery type throws
		// ClassCastException here.
		this.query = (ZalmeRioChartImageQuery)query;		
		ZalmeRioChartModel model = query.getChartModel();
		chart = model.getChart();
		
		// With a null chart this empty view is returned unchanged.
		result = new ZalmeRioChartImageView();
		
		if(chart != null) {
			setImageDataFromChart();
		}
		

		return result;		
		
	}
	
	
	/**
	 * Sets the chart's image data from internal chart object
	 * 
	 */
	public void setImageDataFromChart() {
		// The instanceof checks run in order and the first match wins; a chart of any other type
		// leaves the result empty. For XY and category charts the data-set step must run first
		// because the image step reads the wrappers it fills.
		if(chart instanceof XYChart) {
			setXYImageDataSetsFromChart((XYChart)chart);
			setXYImageDataFromChart((XYChart)chart);
			
		} else if(chart instanceof CategoryChart) {
			setImageDataSetsFromCategoryChart((CategoryChart)chart);
			setImageDataFromCategoryChart((CategoryChart)chart);
			
		} else if(chart instanceof ImageXYChart) {
			setImageDataFromImageChart((ImageXYChart)chart);
			
		} else if(chart instanceof PieChart) {
			setImageDataFromPieChart((PieChart)chart);
			
		} else if(chart instanceof MapChart) {
			setImageDataFromMapChart((MapChart)chart);
		}			
	}
	
	
	
	/**
	 * Returns without producing output unless setXYImageDataSetsFromChart has run. Only wrapper
	 * 0's dataset and renderer are placed on the plot here; the other wrappers only get renderers
	 * created and styled in wrapper.render.
	 */
	public void setXYImageDataFromChart(XYChart chart) {
		
		if(wrappers == null) 
			return;
		
		// With no datasets the plot is built over a null dataset.
		XYDataset xyDataset = wrappers.length == 0 ? null : wrappers[0].xyDataset;
		CustomDateAxis timeAxis = createTimeAxis();
		NumberAxis valueAxis = createNumberAxis();
		CustomXYPlot plot = createPlot(xyDataset, timeAxis, valueAxis, null);
		
		for (int i = 0; i < wrappers.length; i++) {
			XYDataSetWrapper wrapper = wrappers[i];
			addRenderer(chart, wrapper,plot, i == 0);
		}
	
		
		Plot mainPlot = (Plot)plot;
		JFreeChart jchart = new JFreeChart("",mainPlot);
		
		
        // The theme is applied before the explicit axis, plot and renderer styling below, so those
        // settings win over the theme's; reversing the order would let the theme overwrite them.
        ChartUtilities.applyCurrentTheme(jchart);

		updateTimeAxis(chart, timeAxis);
		// Passing false keeps the axis's automatic tick units instead of running
		// updateTickUnitValueAxis.
		updateValueAxis(valueAxis,xyDataset,false);
		updatePlot(chart, plot, chart.isShowZoomIn(), chart.isShowNextPrev());
		
		for (int i = 0; i < wrappers.length; i++) {
			XYDataSetWrapper wrapper = wrappers[i];
			updateRenderer(chart, wrapper, plot);
		}
		
		updateChart(jchart);
		
		doFinalChart(jchart);
	}
	
	
	/**
	 * Chooses the renderer from the dataset's chart type string; any type other than "line" or
	 * "bar" gives a null renderer, which updateRenderer then skips. Only the main wrapper's
	 * renderer is set on the plot, and every wrapper keeps its own renderer for later styling.
	 */
	protected void addRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot, boolean isMain) {
		XYItemRenderer render = null;
		
		String dataChartType = wrapper.ds.getChartType();
		
		if(dataChartType.equals("line"))
			render = createLineRenderer(chart, wrapper,plot);
		
		else if(dataChartType.equals("bar"))
			render = createBarRenderer(chart, wrapper,plot);

		if(isMain)
			plot.setRenderer(render);
		wrapper.render = render;
	}

	protected XYItemRenderer createLineRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		CustomXYItemRenderer render = new CustomXYItemRenderer(3,null,null);
		render.setSpaceCalculation(true);
		
		return render;
	}
	
	protected XYItemRenderer createBarRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		
		// When inner datasets exist, each becomes its own series, and ClusteredXYBarRenderer draws
		// them side by side within each time period. Its 0.2 margin trims bar width, and false
		// keeps bars from being centred on the start value.
		if(wrapper.ds.getInnerDatasets().size() > 0) {
			ClusteredXYBarRenderer render = new ClusteredXYBarRenderer(0.2,false);
			render.setShadowVisible(false);
			render.setDrawBarOutline(true);
			
			
			return render;
			
		} else { 
		
			XYBarRenderer render = new XYBarRenderer();
			render.setURLGenerator(null);
			
			return render;
		}
		
		
	}
	
	/**
	 * Styling runs after the chart is themed, dispatching on the same chart type string used by
	 * addRenderer.
	 */
	protected void updateRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		if(wrapper.render == null)
			return;
		
		String dataChartType = wrapper.ds.getChartType();
		
		if(dataChartType.equals("line"))
			updateLineRenderer(chart, wrapper,plot);
		
		else if(dataChartType.equals("bar"))
			updateBarRenderer(chart, wrapper,plot);
	}
	
	/**
	 * Wrappers with inner datasets get one 3-pixel round-capped stroke and one palette colour per
	 * inner series; otherwise only series 0 is coloured. In both branches shapes are hidden and
	 * setPlotImages is switched on.
	 */
	protected void updateLineRenderer(XYChart chart, XYDataSetWrapper wrapper ,CustomXYPlot plot) {

		if(wrapper.ds.getInnerDatasets().size() > 0) {
			CustomXYItemRenderer render = (CustomXYItemRenderer)wrapper.render;

			render.setBaseOutlinePaint(java.awt.Color.black);
			render.setBaseFillPaint(java.awt.Color.white);
			render.setBaseShapesVisible(false);
			render.setPlotImages(true);
			
			List innerList = wrapper.ds.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				render.setSeriesStroke(i, new BasicStroke(3f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
				// Series i here is inner dataset i, because updateLineXYDataSet adds one series
				// per inner dataset in list order and none for the outer set. This relies on the
				// palette holding at least as many colours as there are inner datasets.
				render.setSeriesPaint(i,seriesColors[i]);
			}
			
		} else {
			CustomXYItemRenderer render = (CustomXYItemRenderer)wrapper.render;

			
			render.setBaseOutlinePaint(java.awt.Color.black);
			render.setSeriesPaint(0, seriesColors[0]);
			render.setBaseFillPaint(java.awt.Color.white);
			render.setBaseShapesVisible(false);
			render.setPlotImages(true);
		}
	}
	
	/**
	 * Multi-series bars get palette colours and thin white outlines; single-series bars get a
	 * margin that depends on how many time slots the axis shows.
	 */
	protected void updateBarRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {

		if(wrapper.ds.getInnerDatasets().size() > 0) {
			
			// This cast also holds for the ClusteredXYBarRenderer made by createBarRenderer, since
			// it extends XYBarRenderer.
			XYBarRenderer render = (XYBarRenderer)wrapper.render;
			
			render.setShadowVisible(false);
			render.setDrawBarOutline(true);
			
			render.setBarPainter(new StandardXYBarPainter());
			
			List innerList = wrapper.ds.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				render.setSeriesPaint(i,seriesColors[i]);
				render.setSeriesOutlineStroke(i, new BasicStroke(0.2f));
				render.setSeriesOutlinePaint(i, java.awt.Color.white);
			}
			
		} else {
			
			XYBarRenderer render = (XYBarRenderer)wrapper.render;
			
			TimeChartAxis chartTimeXAxis = (TimeChartAxis)chart.getxAxis();
			
			// Counts the steps in the visible range; for example, a 12-hour range with a one-hour
			// step gives 12 units.
			int units = (int)((chartTimeXAxis.getEndTime() - chartTimeXAxis.getStartTime()) / chartTimeXAxis.getStep());

			
			
			// Reduces to 1.0 - units / 40. For example, 4 units give 0.9, 12 give 0.7 and 24 give
			// 0.4. XYBarRenderer trims that fraction from each bar, so fewer slots draw thinner
			// bars.
			double margin = 0.7 + (0.3 - units / 12.0 * 0.3);
			render.setMargin(margin);
			
			
			render.setSeriesPaint(0, seriesColors[0]);
			
			render.setShadowVisible(false);
			render.setDrawBarOutline(false);
			
			render.setBarPainter(new StandardXYBarPainter());
		}

	}
	
	
	
	
	/**
	 * Sets the chart's image datasets from the internal chart by building a dataset wrapper
	 * for each of the chart's internal data sets.
	 * 
	 */
	public void setXYImageDataSetsFromChart(XYChart chart) {
		// Replaces wrappers on every call. A dataset that yields no wrapper still gets an empty
		// one, so wrapper indexes stay aligned with the chart's dataset list and each wrapper
		// knows its source dataset.
		List sets = chart.getDataSets();
		wrappers = new XYDataSetWrapper[sets.size()];
		
		for (int i = 0; i < sets.size(); i++) {			
			ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet)sets.get(i);
			wrappers[i] = updateXYDataSet(chart,dataset);
			if(wrappers[i] == null)
				wrappers[i] = new XYDataSetWrapper();
			
			wrappers[i].ds = dataset;
		}		

	}

	
	/**
	 * Returns null for chart types other than "line" and "bar"; the caller substitutes an empty
	 * wrapper.
	 */
	public XYDataSetWrapper updateXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {
		if(set.getChartType().equals("line")) 
			return updateLineXYDataSet(chart, set);
		else if(set.getChartType().equals("bar"))
			return updateBarXYDataSet(chart,set);
		else
			return null;
	}
	
	/**
	 * Adds one XYSeries per inner dataset, or a single series for the set itself when it has none;
	 * the outer set's own points are not added when inner datasets exist. The second collection is
	 * passed to the wrapper empty.
	 */
	public XYDataSetWrapper updateLineXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {
		
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection();
		
		if(set.getInnerDatasets() == null || set.getInnerDatasets().size() == 0) {
			updateLineXYDataSet(chart,set,xyDataset);
		} else {
			List innerList = set.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet)innerList.get(i);
				updateLineXYDataSet(chart,innerSet,xyDataset);
			
			}
		}
		
		return new XYDataSetWrapper(xyDataset,xyTypesDataset);
	}
	
	/**
	 * X values that are Numbers are used as they are, and Dates become epoch milliseconds. Points
	 * whose x is of any other type are dropped, and Y values must be Numbers or the cast fails.
	 * The series is named after the data set.
	 */
	protected void updateLineXYDataSet(XYChart chart, ZalmeRioChartDataSet set, XYSeriesCollection xyDataset) {
		
		XYSeries dataSeries = new XYSeries(set.getName());
		
		List dataList = set.getDataset();
		for (int i = 0; i < dataList.size(); i++) {
			XYChartData data = (XYChartData)dataList.get(i);
			
			Object obj = data.getXAxis();
			Number xAxis = null;
			
			if(obj instanceof Number) {
				xAxis = (Number)obj;
			} else if(obj instanceof Date) {
				xAxis = new Long(((Date)obj).getTime());
			}

			if(xAxis != null)
				dataSeries.add(xAxis, (Number)data.getYAxis());
		}
		
		xyDataset.addSeries(dataSeries);
	}
	
	/**
	 * Unlike the line path, both the outer set's own points and every inner set's points go into
	 * one dataset, with each set as a series keyed by its name. Time axes produce a
	 * TimeTableXYDataset and category axes a CategoryTableXYDataset. Any other axis type returns
	 * null, which leaves an empty wrapper.
	 */
	public XYDataSetWrapper updateBarXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {
		
		ZalmeRioChartAxis xAxis = chart.getxAxis();
		
		if(xAxis instanceof TimeChartAxis) {
			TimeChartAxis timeAxis = (TimeChartAxis)xAxis;
			
			TimeTableXYDataset dataset = new TimeTableXYDataset();
			
			updateBarXYDataSet(chart,set,timeAxis,dataset);
			
			List innerList = set.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet)innerList.get(i);
				updateBarXYDataSet(chart,innerSet,timeAxis,dataset);
			
			}
			
			return new XYDataSetWrapper(dataset,null);
			
		} else if(xAxis instanceof CategoriesChartAxis) {
			CategoriesChartAxis categoriesAxis = (CategoriesChartAxis)xAxis;
			
			CategoryTableXYDataset dataset = new CategoryTableXYDataset ();
			
			updateBarXYDataSet(chart,set,categoriesAxis,dataset);
			
			List innerList = set.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet)innerList.get(i);
				updateBarXYDataSet(chart,innerSet,categoriesAxis,dataset);
			
			}
			
			return new XYDataSetWrapper(dataset,null);
			
		} else {
			return null;
		}
	}
	
	protected void updateBarXYDataSet(XYChart chart, ZalmeRioChartDataSet set, TimeChartAxis timeAxis, TimeTableXYDataset dataset) {
		
		List dataList = set.getDataset();
		
		for (int i = 0; i < dataList.size(); i++) {
			XYChartData data = (XYChartData)dataList.get(i);
			
			Object obj = data.getXAxis();
			
			// The -1 sentinel drops points whose x is neither a Long nor a Date, as well as
			// negative epoch times; other Number types are not accepted here, unlike the line
			// path.
			long startTime = -1;
			
			if(obj instanceof Long) {
				startTime = ((Long)obj).longValue();
			} else if(obj instanceof Date) {
				startTime = ((Date)obj).getTime();
			}
			
			if(startTime < 0)
				continue;
				
			// The slot's end comes from the axis, so each bar spans one full slot starting at its
			// x value.
			long endTime = timeAxis.getEndTimeForSlot(startTime);

			
			
			// The false argument skips the change notification on every add while the dataset is
			// being filled.
			dataset.add(new SimpleTimePeriod(startTime,endTime), (Number)data.getYAxis(),set.getName(),false);
		}
	}
	
	protected void updateBarXYDataSet(XYChart chart, ZalmeRioChartDataSet set, CategoriesChartAxis categoriesAxis, CategoryTableXYDataset dataset) {
		
		List dataList = set.getDataset();
		
		for (int i = 0; i < dataList.size(); i++) {
			XYChartData data = (XYChartData)dataList.get(i);
			
			Number y = (Number)data.getYAxis();
			// The x value is the point's position in the list, not its own x value; for example,
			// the third point is placed at 2.
			dataset.add(new Integer(i), y, set.getName(),false);
		}
	}
	
	
	/**
	 * Only "bar" gets a renderer on category charts; other types leave a null renderer that
	 * updateRenderer skips.
	 */
	protected void addRenderer(CategoryChart chart, CategoryDataSetWrapper wrapper, CategoryPlot plot, boolean isMain) {
		CategoryItemRenderer render = null;
		
		String dataChartType = wrapper.ds.getChartType();
		
		if(dataChartType.equals("bar"))
			render = createBarRenderer(chart, wrapper,plot);
		
		if(isMain)
			plot.setRenderer(render);
		wrapper.render = render;
	}
	
	protected CategoryItemRenderer createBarRenderer(CategoryChart chart, CategoryDataSetWrapper wrapper, CategoryPlot plot) {
		BarRenderer render = new BarRenderer();
		
		render.setShadowVisible(false);
		render.setDrawBarOutline(false);
		
		return render;
	}
	
	
	protected void updateRenderer(CategoryChart chart, CategoryDataSetWrapper wrapper, CategoryPlot plot) {
		if(wrapper.render == null)
			return;
		
		String dataChartType = wrapper.ds.getChartType();
		
		if(dataChartType.equals("bar"))
			updateBarRenderer(chart, wrapper,plot);
	}
	
	/**
	 * Multi-series bars get a palette colour per inner series and a thin white outline stroke,
	 * while outline drawing itself stays off. A single series gets palette colour 0, a flat
	 * StandardBarPainter, and a width capped at 5% of the axis.
	 */
	protected void updateBarRenderer(CategoryChart chart, CategoryDataSetWrapper wrapper, CategoryPlot plot) {

		if(wrapper.ds.getInnerDatasets().size() > 0) {

			BarRenderer render = (BarRenderer)wrapper.render;
			
			render.setShadowVisible(false);
			render.setDrawBarOutline(false);
			
			List innerList = wrapper.ds.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				render.setSeriesPaint(i,seriesColors[i]);
				render.setSeriesOutlineStroke(i, new BasicStroke(0.2f));
				render.setSeriesOutlinePaint(i, java.awt.Color.white);
			}

		} else {

			BarRenderer render = (BarRenderer)wrapper.render;
			
			render.setSeriesPaint(0, seriesColors[0]);
			
			render.setShadowVisible(false);
			render.setDrawBarOutline(false);
			
			render.setMaximumBarWidth(0.05);

			render.setBarPainter(new StandardBarPainter());

		}

	}
	
	
	/**
	 * Mirrors setXYImageDataFromChart for category charts: it needs
	 * setImageDataSetsFromCategoryChart to have run first, and only wrapper 0's dataset and
	 * renderer go onto the plot.
	 */
	public void setImageDataFromCategoryChart(CategoryChart chart) {
		if(categoryWrappers == null) 
			return;
		
		DefaultCategoryDataset categoryDataset = categoryWrappers.length == 0 ? null : categoryWrappers[0].catagoryDataSet;
		CategoryAxis categoryAxis = createCategoryAxis();
		NumberAxis valueAxis = createNumberAxis();
		CategoryPlot plot = createPlot(categoryDataset, categoryAxis, valueAxis, null);
		
		for (int i = 0; i < categoryWrappers.length; i++) {
			CategoryDataSetWrapper wrapper = categoryWrappers[i];
			addRenderer(chart, wrapper,plot, i == 0);
		}
	
		
		Plot mainPlot = (Plot)plot;
		JFreeChart jchart = new JFreeChart("",mainPlot);
		
        // The theme is applied before the explicit styling below so those settings are not
        // overwritten.
        ChartUtilities.applyCurrentTheme(jchart);

		updateValueAxis(valueAxis,categoryDataset);
		updateCategoryAxis(categoryAxis,categoryDataset);
		updatePlot(chart, plot);
		
		for (int i = 0; i < categoryWrappers.length; i++) {
			CategoryDataSetWrapper wrapper = categoryWrappers[i];
			updateRenderer(chart, wrapper, plot);
		}
		
		updateChart(jchart);
		
		doFinalChart(jchart);
	}
	
	
	/**
	 * Sets the chart's image datasets from the internal chart by building a dataset wrapper
	 * for each of the chart's internal data sets.
	 * 
	 */
	public void setImageDataSetsFromCategoryChart(CategoryChart chart) {
		List sets = chart.getDataSets();
		categoryWrappers = new CategoryDataSetWrapper[sets.size()];
		
		for (int i = 0; i < sets.size(); i++) {			
			ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet)sets.get(i);
			categoryWrappers[i] = updateCategoryDataSet(chart,dataset);
			if(categoryWrappers[i] == null)
				categoryWrappers[i] = new CategoryDataSetWrapper();
			
			categoryWrappers[i].ds = dataset;
		}		

	}

	
	public CategoryDataSetWrapper updateCategoryDataSet(CategoryChart chart, ZalmeRioChartDataSet set) {
		if(set.getChartType().equals("bar"))
			return updateBarCategoryDataSet(chart,set);
		else
			return null;
	}
	
	/**
	 * Only a categories x axis is supported; with it, the outer set and each inner set become rows
	 * of one DefaultCategoryDataset. Any other axis type returns null.
	 */
	public CategoryDataSetWrapper updateBarCategoryDataSet(CategoryChart chart, ZalmeRioChartDataSet set) {
		
		ZalmeRioChartAxis xAxis = chart.getxAxis();
		
		if(xAxis instanceof CategoriesChartAxis) {
			CategoriesChartAxis categoriesAxis = (CategoriesChartAxis)xAxis;
			
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			
			updateBarCategoryDataSet(chart,set,categoriesAxis,dataset);
			
			List innerList = set.getInnerDatasets();
			
			for (int i = 0; i < innerList.size(); i++) {
				ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet)innerList.get(i);
				updateBarCategoryDataSet(chart,innerSet,categoriesAxis,dataset);
			
			}
			
			return new CategoryDataSetWrapper(dataset);
			
		} else {
			return null;
		}
	}
	
	
	protected void updateBarCategoryDataSet(CategoryChart chart, ZalmeRioChartDataSet set, CategoriesChartAxis categoriesAxis, DefaultCategoryDataset dataset) {
		
		List dataList = set.getDataset();
		
		for (int i = 0; i < dataList.size(); i++) {
			XYChartData data = (XYChartData)dataList.get(i);
			
			// The row key is the set name and the column key is the point's x value, so x must be
			// Comparable. A repeated row and column pair replaces the earlier value.
			dataset.addValue((Number)data.getYAxis(),set.getName(),(Comparable)data.getXAxis());
		}
	}
	

	
	
	protected static CustomXYPlot createPlot(XYDataset dataset,  ValueAxis timeAxis, ValueAxis valueAxis, XYItemRenderer renderer) {
		return new CustomXYPlot(dataset, timeAxis, valueAxis, renderer);
	}
	
	protected static CategoryPlot createPlot(DefaultCategoryDataset dataset,  CategoryAxis timeAxis, ValueAxis valueAxis, CategoryItemRenderer renderer) {
		return new CategoryPlot(dataset, timeAxis, valueAxis, renderer);
	}
	
	protected CustomDateAxis createTimeAxis() {
		return new CustomDateAxis();
	}
	
	protected CategoryAxis createCategoryAxis() {
		return new CategoryAxis();
	}
	
	protected NumberAxis createNumberAxis() {
		return new NumberAxis("");
	}
	
	protected static void updateChart(JFreeChart chart) {
		chart.setBackgroundPaint(Color.white);
	}
	
	
	/**
	 * Zoom links are wired only when the chart has zoom enabled and at least one of the flags is
	 * set; the x axis must then be a TimeChartAxis. Zoom-in itself is offered only for steps above
	 * five minutes (300000 ms), so a 60000 ms step keeps previous/next links but no zoom.
	 */
	protected static void updatePlot(XYChart chart, CustomXYPlot plot, boolean showZoom , boolean showPrevNext) {
		
		if(chart.isShowZoomIn() && (showZoom || showPrevNext)) {
			
			TimeChartAxis chartXAxis = (TimeChartAxis)chart.getxAxis();
			
			long step = chartXAxis.getStep();
			
			ZoomInURLGenerator ziug = new ZoomInURLGenerator(-1,showZoom && step > 1000 * 60 * 5,showPrevNext);
			ziug.setTooltips("searchTooltips");
			
	    	plot.setZoomInUrlGenerator(ziug);
		}
		
		plot.setInsets(new RectangleInsets(0,0,0,0));
		
		plot.setDomainGridlinePaint(java.awt.Color.lightGray);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		
		plot.setBackgroundPaint(java.awt.Color.white);
		
		plot.setOutlineVisible(false);
		
	}
	
	protected static void updatePlot(CategoryChart chart, CategoryPlot plot) {
		plot.setInsets(new RectangleInsets(0,0,0,0));
		
		plot.setDomainGridlinePaint(java.awt.Color.lightGray);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		
		plot.setBackgroundPaint(java.awt.Color.white);
		
		plot.setOutlineVisible(false);
		
	}
	
	/**
	 * Copies the model axis's range and step onto the JFreeChart date axis, then picks a tick unit
	 * and a label format from the step. The x axis must be a TimeChartAxis.
	 */
	protected void updateTimeAxis(XYChart chart, CustomDateAxis timeAxis) {
		TimeChartAxis chartXAxis = (TimeChartAxis)chart.getxAxis();
		
		timeAxis.setLowerMargin(0);
		timeAxis.setUpperMargin(0);

		
		timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		timeAxis.setTickMarkStroke(new BasicStroke(1f));

		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));

		timeAxis.setTickMarkOutsideLength(5);
		
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		
		// The tick label size comes from the widgets.pdf.timeAxisFontSize property, defaulting to
		// 10.
		int timeAxisFontSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.timeAxisFontSize", 10);
		timeAxis.setTickLabelFont(new java.awt.Font("Tahoma",Font.PLAIN,timeAxisFontSize));
		
		RectangleInsets ins = timeAxis.getTickLabelInsets();
		// Adds 7 to the top label inset and sets the left inset to 0, keeping the bottom and right
		// insets.
		timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop() + 7, 0, ins.getBottom(), ins.getRight()));
				
		timeAxis.setAxisLineVisible(false);
		
		// This local copy may be doubled for spacing; the axis itself and the label-format choice
		// below use the undoubled step.
		long step = chartXAxis.getStep();
		

		timeAxis.setStep(chartXAxis.getStep());
		
		// narrow images: wider ticks between values
		if (query.getWidth() <= 650)
			step *= 2;
		
		DateFormat f6 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.getDefault());
		
		long multiple = 1;
		DateTickUnitType type = DateTickUnitType.MINUTE;
		
		// Picks the largest unit the step reaches, with a month counted as 30 days, and truncates
		// the multiple. For example, 7200000 ms gives HOUR x2 and 5400000 ms gives HOUR x1. A step
		// under a minute stays at MINUTE x1.
		if(step >= 1000L * 60 * 60 * 24 * 30) {
			type = DateTickUnitType.MONTH;
			multiple = step / (1000L * 60 * 60 * 24 * 30);
		} else if(step >= 1000L * 60 * 60 * 24) {
			type = DateTickUnitType.DAY;
			multiple = step / (1000L * 60 * 60 * 24);
		} else if(step >= 1000L * 60 * 60) {
			type = DateTickUnitType.HOUR;
			multiple = step / (1000L * 60 * 60);
		} else if(step >= 1000L * 60) {
			type = DateTickUnitType.MINUTE;
			multiple = step / (1000L * 60);
		}
		
		// Labels take the format override set below rather than the f6 formatter.
		timeAxis.setTickUnit(new DateTickUnit(type, (int)multiple,type,1,f6));
		
		long timeLowerBound = chartXAxis.getStartTime();
		long timeUpperBound = chartXAxis.getEndTime();

		
		timeAxis.setLowerBound(timeLowerBound);
		timeAxis.setUpperBound(timeUpperBound);
		

		// The label format is chosen from the undoubled step. At 1471228928 ms or more, labels
		// show only day, month and year. From one day up they show day-month and time. Below one
		// day a CustomDateFormat is used, which holds HH:mm and a second dd-MMM HH:mm format.
		if(chartXAxis.getStep() >= 1471228928L)
			timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH));
		
		else if(chartXAxis.getStep() >= 1000L * 60 * 60 * 24)
			timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm",Locale.ENGLISH));
		else {
			CustomDateFormat dateFormat = new CustomDateFormat("HH:mm",Locale.ENGLISH);
			dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm",Locale.ENGLISH));
			timeAxis.setDateFormatOverride(dateFormat);
		}

	}
	
	/**
	 * Sets 30% margins at both ends, a fixed 0.1 lower bound, and dashed tick marks. Integer tick
	 * units are recomputed only when updateTickUnit is true.
	 */
	protected void updateValueAxis(NumberAxis valueAxis, XYDataset dataset, boolean updateTickUnit) {
		valueAxis.setUpperMargin(0.3);
		valueAxis.setLowerMargin(0.3);

		valueAxis.setAutoRangeIncludesZero(false);
		
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new java.awt.Font("Tahoma",Font.PLAIN,9));

		valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		valueAxis.setTickMarkStroke(new BasicStroke(1f));
		
		float[] dash = { 2f};

		// Replaces the solid stroke set just above with a 1-pixel stroke dashed 2 on, 2 off; only
		// this dashed stroke remains.
		valueAxis.setTickMarkStroke(new BasicStroke(1.0f,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f, dash,
				0.0f));
		
		
		valueAxis.setTickMarkOutsideLength(5);

		valueAxis.setAxisLineVisible(false);
		
		valueAxis.setLowerBound(0.1);
		
		if(updateTickUnit)
			updateTickUnitValueAxis(valueAxis,dataset);
	
	}
	
	/**
	 * Same styling as the XY overload, without the tick-unit step.
	 */
	protected void updateValueAxis(NumberAxis valueAxis, DefaultCategoryDataset dataset) {
		valueAxis.setUpperMargin(0.3);
		valueAxis.setLowerMargin(0.3);

		valueAxis.setAutoRangeIncludesZero(false);
		
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new java.awt.Font("Tahoma",Font.PLAIN,9));

		valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		valueAxis.setTickMarkStroke(new BasicStroke(1f));
		
		float[] dash = { 2f};

		valueAxis.setTickMarkStroke(new BasicStroke(1.0f,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f, dash,
				0.0f));
		
		
		valueAxis.setTickMarkOutsideLength(5);

		valueAxis.setAxisLineVisible(false);
		
		valueAxis.setLowerBound(0.1);
		
	
	}
	
	/**
	 * The tick label size comes from the widgets.pdf.categoryAxisFontSize property, defaulting to
	 * 10.
	 */
	protected void updateCategoryAxis(CategoryAxis valueAxis, DefaultCategoryDataset dataset) {
		int categoryAxisFontSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.categoryAxisFontSize", 10);
		valueAxis.setTickLabelFont(new java.awt.Font("Tahoma",Font.PLAIN,categoryAxisFontSize));
	}
	
	/**
	 * Finds the largest Y value, truncated to an int, raises it to at least 5, and adds the upper
	 * margin. It then picks the smallest integer tick unit at or above a tenth of that value and
	 * rounds the upper bound down to a whole tick plus half a tick. For example, a maximum of 42
	 * with a 0.3 margin gives 54.6, tick unit 10 and upper bound 55. An empty dataset gives 6.5,
	 * tick unit 1 and upper bound 6.5.
	 */
	protected void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset) {
		double maxTick = -1;		
		int seriesCount = dataset.getSeriesCount();
		for (int i = 0; i < seriesCount; i++) {
			int itemsCount = dataset.getItemCount(i);
			for (int j = 0; j < itemsCount; j++) {
				Number result = dataset.getY(i, j);
				if(result != null) {
					int tick = result.intValue();				
					if(tick > maxTick) {
						maxTick = tick;
					}
				}
			}
			
		}
		
		if(maxTick <= 5)
			maxTick = 5;
		
		double upperMargin = valueAxis.getUpperMargin();
		maxTick += maxTick * upperMargin;
		
		
		
		TickUnitSource source = NumberAxis.createIntegerTickUnits();
		double tick = maxTick / 10;
		
		TickUnit tickUnit = source.getCeilingTickUnit(tick);
		if(tickUnit != null) {
			valueAxis.setTickUnit((NumberTickUnit)tickUnit);
			tick = tickUnit.getSize();
			valueAxis.setUpperBound((maxTick - maxTick % (tick)) + (tick/2.0));
		}
	}
	
	

	

	/**
	 * Writes the chart image to a file or keeps the chart in the result, and builds the image map
	 * when an image map name is given
	 * 
	 */
	protected void doFinalChart(JFreeChart chart) {
	
		// The entity collection is filled only when the chart is rendered to a file below; when
		// the chart is kept instead, the image map built from it has no areas.
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		
		if(query.isGenerateImage()) {
			// make image file
			long id = System.currentTimeMillis() + SearchModel.getCounter();
			String name =  id + ".png";
			
			// The file is written under the site root, while the result keeps only the path
			// relative to it.
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
			
			generateImageToLocation(chart,path,query.getWidth(),query.getHeight(),info);
			
			result.setImagePath("temp/images/" + name);
		} else 
			result.setChart(chart);

		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen =
				new StandardToolTipTagFragmentGenerator();
		CustomURLTagFragmentGenerator urlTagFragmentGen =
				new CustomURLTagFragmentGenerator();
		
		// An image map is built only for a non-empty map name; it is stored even when
		// updateImageMap returns null after a failure.
		boolean showImageMap = query.getImageMapName() != null && query.getImageMapName().length() > 0;

		if(showImageMap) {

			String imageMap = ChartUtilities.getImageMap(query.getImageMapName(),
					info,
					toolTipTagFragmentGen,
					urlTagFragmentGen);

			if(showImageMap && imageMap != null)
				imageMap = updateImageMap(imageMap);

			
			result.setMapStr(imageMap);


		}
		
	}
	
	
	/**
	 * Renders the chart at the query's size, filling info with the drawn entities, and then writes
	 * the PNG.
	 */
	public void generateImageToLocation(JFreeChart chart,String fileStr,int width,int height,ChartRenderingInfo info) {
		
		BufferedImage image = chart.createBufferedImage(width,height,info);
			
		generateImageToLocation(fileStr,width,height,image);

	}
 	
	/**
	 * Write failures are logged and not rethrown, so callers still record the image path.
	 */
	public void generateImageToLocation(String fileStr,int width,int height, BufferedImage image) {
		
		try {
			File file = new File(fileStr);
			ImageIO.write(image,"png",file);
			
		} catch (IOException e) {
			log.error("Failed to write image to file " + fileStr,e);
		}

	}
	
	
	/**
	 * Keeps only lines that start with the map or area tags, either exactly as written or fully in
	 * lower case; every other line is dropped. Area lines go through addToAreaList so
	 * near-duplicate points merge. Any parsing error, such as non-numeric coordinates, makes the
	 * whole method return null. The kept lines are joined with newlines and no trailing newline.
	 */
	public String updateImageMap(String imageMap) {
		if(imageMap == null)
			return null;
		
		List list = new LinkedList();
		BufferedReader br = null;
		try {
			br = new BufferedReader(
					new InputStreamReader(new ByteArrayInputStream(imageMap.getBytes())));
			String line;
			
			while((line = br.readLine()) != null) {
				
				if(line.startsWith(MAP_OPENING_TAG) || line.startsWith(MAP_OPENING_TAG.toLowerCase()) || 
						line.startsWith(MAP_CLOSING_TAG) || line.startsWith(MAP_CLOSING_TAG.toLowerCase())) {
					
					list.add(line);
					
				} else if(line.startsWith(AREA_OPENING_TAG) || line.startsWith(AREA_OPENING_TAG.toLowerCase())) {
					addToAreaList(list,line);
				}
			}
			
		} catch (Exception e) {
			log.error("Failed to update image map",e);
			return null;
		} finally {
			if(br != null) {
				try {br.close();} catch (IOException e) {log.error("Failed to close buffered reader",e);}
			}
		}
		
		
		StringBuffer sb = new StringBuffer();	
		for (int i = 0; i < list.size(); i++) {
			if(i > 0)
				sb.append("\n");
			sb.append((String)list.get(i));
		}
		
		return sb.toString();
	}
	
	/**
	 * The first line in the list is added as it is. After that, an area with no readable first
	 * coordinates is dropped. Otherwise the list is scanned for an entry whose first point is
	 * within COORDS_DIFF; map tag lines have no coordinates and never match. A successful merge
	 * replaces that entry in place, and a failed merge or no match appends the area.
	 */
	protected void addToAreaList(List list, String area) {
		if(list == null)
			return;

		if(list.size() == 0) {
			list.add(area);
		} else {
			
			int[] coords = getAreaFirstCoords(area);
			if(coords == null || coords.length != 2)
				return;

			String ar = null;
			int i = 0;
			boolean matchFound = false;
			
			for (; i < list.size(); i++) {
				ar = (String)list.get(i);
				
				int[] cs = getAreaFirstCoords(ar);
				
				if(coordsNear(cs,coords)) {
					ar = mergeMapAreas(ar,area);
					
					matchFound = (ar != null);
					break;
				}				

			}	
			
			if(matchFound) {
				list.remove(i);
				list.add(i,ar);

			} else
				list.add(area);
		}
	}
	
	/**
	 * Returns the first two comma-separated values of the coords attribute as integers, or null
	 * when the attribute is missing or has fewer than two fields. Non-integer values throw
	 * NumberFormatException, which updateImageMap catches.
	 */
	private int[] getAreaFirstCoords(String area) {
		if(area == null)
			return null;
		
		Matcher m = coordsPattern.matcher(area);
		
		if(m.find()) {		
			String g = m.group(1);
			
			if(g != null) {
				String[] coords = g.split(",");
				if(coords == null || coords.length < 2)
					return null;
				
				String xStr = coords[0];
				String yStr = coords[1];												
				
				int x = Integer.parseInt(xStr.trim());
				int y = Integer.parseInt(yStr.trim());
				
				return new int[]{x,y};
			}
		}
		
		return null;		
		
	}
	
	/**
	 * Both arrays must hold exactly two values; otherwise they never count as near.
	 */
	private boolean coordsNear(int[] coords1, int[] coords2) {
		
		if(coords1 == null || coords2 == null || coords1.length != 2 || coords2.length != 2)
			return false;
		
		int diffx = Math.abs(coords1[0] - coords2[0]);
		int diffy = Math.abs(coords1[1] - coords2[1]);
		
		return diffx <= COORDS_DIFF && diffy <= COORDS_DIFF;
	}
	
	/**
	 * Both areas must contain an onMouseOverGraphNode call, otherwise null is returned. The from,
	 * to, timestamp and type come from the first area. Names are joined as name1|name2 unless they
	 * are equal. The first area's handler is replaced with an onMouseOverDashboardGraphNode call
	 * plus an onMouseOut handler, and the second area's shape is discarded.
	 */
	private String mergeMapAreas(String area1, String area2) {
		Matcher m1 = onMouseOverPattern.matcher(area1);
		Matcher m2 = onMouseOverPattern.matcher(area2);
		
		if(m1.find() && m2.find()) {
			String from = m1.group(1);
			String to = m1.group(2);
			String name1 = m1.group(3);
			String name2 = m2.group(3);
			String timestamp = m1.group(4);
			String graphType = m1.group(5);
			
			String[] titles = null;
			String[] values = null;
			
			int matchedNameIndex = -1;
			
			String result = null;
			
			if(name1 != null && name2 != null) {
				
				if(matchedNameIndex == -1) {
					String name = name1.equals(name2) ? name1 : name1 + "|" + name2;
					result = "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,'" + from + "','" + to + "','" + name + "','" + timestamp + "','" + graphType + "')\" onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";
					result = m1.replaceAll(result);

				} else {
					StringBuffer titleSb = new StringBuffer();
					for (int i = 0; titles != null && i < titles.length; i++) {
						if(i > 0)
							titleSb.append(",");
						
						titleSb.append(titles[i]);
					}
					
					StringBuffer valueSb = new StringBuffer();
					for (int i = 0; values != null && i < values.length; i++) {
						if(i > 0)
							valueSb.append(",");
						
						valueSb.append(values[i]);
					}
					
					result = "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this,event,'" + from + "','" + to + "','" + name1 + "','" + timestamp + "','" + graphType + "')\" onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";
					result = m1.replaceAll(result);
				}
				
				return result;
				
			}
			
			
			
		}
		
		return null;
				
	}
	
	
	

	/**
	 * Copies an already built chart, image path and map string into the result without rendering
	 * anything.
	 */
	protected void setImageDataFromImageChart(ImageXYChart chart) {
		result.setChart(chart.getChart());
		
		result.setImagePath(chart.getImagePath());
		result.setMapStr(chart.getMapStr());
		
	}
	
	
	/**
	 * Uses only the first dataset. Each section key is the label followed by its value, for
	 * example "Web, 12", so two points with the same label and value collapse into one section. A
	 * null dataset list returns without producing output.
	 */
	protected void setImageDataFromPieChart(PieChart chart) {
		
		List dataSets = chart.getDataSets();
		
		if(dataSets == null)
			return;
		
		DefaultPieDataset pieDataSet = new DefaultPieDataset();
		
		// only the first dataset is used
		if(dataSets.size() > 0) {
			PieChartDataSet pieChartDataSet = (PieChartDataSet)dataSets.get(0);
			
			List dataSet = pieChartDataSet.getDataset();
			for (int j = 0; j < dataSet.size(); j++) {
				PieChartData chartData = (PieChartData)dataSet.get(j);
				
				String label = chartData.getLabel() + ", " + chartData.getValue();
				pieDataSet.setValue(label, (Number)chartData.getValue());
			}
		}
		
		
		// The three false flags turn off the legend, tooltips and URLs.
		JFreeChart jchart = 
				ChartFactory.createPieChart("",  // chart title
						pieDataSet,        // data
						false,             // include legend
						false,
						false
						);
		
		PiePlot plot = (PiePlot)jchart.getPlot();
		
        ChartUtilities.applyCurrentTheme(jchart);

		updatePlot(plot, pieDataSet,seriesColors);
		updateChart(jchart);
		
		doFinalChart(jchart);
	}
	
	
	/**
	 * Section colours cycle through the palette by index modulo its length; for example, with 5
	 * colours, sections 5 and 6 reuse colours 0 and 1.
	 */
	protected static void updatePlot(PiePlot plot, DefaultPieDataset pieDataSet, Color[] pieColors) {

		plot.setInsets(new RectangleInsets(0,0,0,0));

		plot.setBackgroundPaint(java.awt.Color.white);

		plot.setOutlineVisible(false);

		plot.setDirection(Rotation.ANTICLOCKWISE);

		plot.setLabelBackgroundPaint(Color.white);

		// Null paints turn off the label outline and label shadow.
		plot.setLabelOutlinePaint(null);
		plot.setLabelShadowPaint(null);

		if(pieColors != null) {
			// set the chart colors
			int count = pieDataSet.getItemCount();
			for (int i = 0; i < count; i++)	
				plot.setSectionPaint(pieDataSet.getKey(i), pieColors[i % pieColors.length]);
		}

	}
	
	/**
	 * Writes the image only when the query asks for a file; otherwise the result is left without a
	 * chart or a path, and no image map is built.
	 */
	protected void doFinalImage(BufferedImage image) {
		
		if(query.isGenerateImage()) {
			// make image file
			long id = System.currentTimeMillis() + SearchModel.getCounter();
			String name =  id + ".png";
			
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
			
			generateImageToLocation(path,query.getWidth(),query.getHeight(),image);
			
			result.setImagePath("temp/images/" + name);
		}
	}
	
	/**
	 * Paints a base picture onto a buffer the size of the query, then draws one marker per point
	 * of the first map dataset and hands the buffer to doFinalImage.
	 */
	protected void setImageDataFromMapChart(MapChart chart) {
		
		BufferedImage buffer = new BufferedImage(query.getWidth(),query.getHeight(),BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffer.createGraphics();
		
		ImageIcon[] icons = new ImageIcon[5];
		
		// Resources are looked up relative to this class first, falling back to the system class
		// loader, and the marker icons come from the same loader as the base picture. Icons that
		// are not found stay null and are drawn as filled red circles instead.
		URL imgUrl = this.getClass().getResource("map/mapChart.png");
		
		
		if(imgUrl == null) {
			imgUrl = ClassLoader.getSystemResource("map/mapChart.png");

			for (int i = 0; i < icons.length; i++) {
				URL url = ClassLoader.getSystemResource("map/map" + (i+1) + ".png");
				if(url != null)
					icons[i] = new ImageIcon(url);
			}
			
		} else {
			
			for (int i = 0; i < icons.length; i++) {
				URL url = this.getClass().getResource("map/map" + (i+1) + ".png");
				if(url != null)
					icons[i] = new ImageIcon(url);
			}
		}

		Color background = new Color(Integer.parseInt("ffffff",16));
		
		
		g.setColor(background);
		// Fills the whole buffer with the background colour before anything is drawn.
		g.fillRect(0, 0, query.getWidth(), query.getHeight());
		
		if(imgUrl != null) {
			ImageIcon icon = new ImageIcon(imgUrl);
			// The base picture is always scaled to 699 by 250 at the origin, whatever size the
			// query asks for.
			g.drawImage(icon.getImage(), 0, 0, 699, 250, null);
		}
		
		
		List dataSets = chart.getDataSets();
		
		double latWidth = 138.20999999999998;
		double longWidth = 358.79;
		
		double imageWidth = 440;
		double imageHeight = 200;
		// From here on, every drawing coordinate is shifted by (110, 60).
		g.translate(110, 60);
		
		
		if(dataSets != null && dataSets.size() > 0) {
			MapChartDataSet dataSet = (MapChartDataSet)dataSets.get(0);
			

			MapChartData data = null;
			
			List dataset = dataSet.getDataset();
			for (int i = 0; i < dataset.size(); i++) {
				data = (MapChartData)dataset.get(i);
				double lat = data.getLatitude(); 
				double lon = data.getLongitude();
				double scale = data.getScale();
				
				
				// Size of the fallback circle: scale 0 gives 3 pixels and scale 1 gives 8.
				int wh = (int)Math.ceil(scale * 5) + 3;
				
				g.setColor(java.awt.Color.RED);
				Shape circle = new Ellipse2D.Float(wh,wh,wh,wh);

				// larger scale picks a lower icon index
				int index = icons.length - 1 - ((int)(scale * icons.length) - 1);
				if(index < 0)
					index = 0;
				if(index >= icons.length)
					index = icons.length - 1;

				// When an icon exists, its width replaces the circle size, because the icon is
				// drawn at one third of its width and the offset below centres that reduced image.
				if(icons[index] != null)
					wh = icons[index].getIconWidth();
				
				// A linear mapping: x grows with longitude as 440 / 358.79 * (lon + 168.49), and y
				// grows as latitude falls, as 200 / 138.21 * (83.63 - lat). For example, longitude
				// -168.49 maps to x 0 and latitude 83.63 maps to y 0.
				int x = (int)(imageWidth / longWidth * (lon - -168.49));
				int y =  (int)(imageHeight / latWidth * (83.63 - lat));
				
				if(icons[index] == null) {
					x -= wh / 2;
					y -= wh / 2;
				} else {
					x -=  (wh / 3 / 2);
					y -= (wh / 3 / 2);
				}
				
				
				// Translating to the point and back afterwards keeps each marker's drawing
				// independent of the previous one.
				g.translate(x, y);
				
				if(icons[index] != null) 
					g.drawImage(icons[index].getImage(), 0, 0, icons[index].getIconWidth() / 3, icons[index].getIconHeight() / 3, null);
				else 
					g.fill(circle);
				
				g.translate(-x, -y);
				
			}
			
		}
		
		doFinalImage(buffer);
		
	}
	
	/**
	 * Ties one chart dataset to the JFreeChart dataset built from it and to the renderer that
	 * addRenderer creates for it.
	 */
	class XYDataSetWrapper {
		ZalmeRioChartDataSet ds = null;
		XYDataset xyDataset = null;
		XYDataset xyTypesDataset = null;
		XYItemRenderer render = null;
		
		public XYDataSetWrapper() {
		}
		
		public XYDataSetWrapper(XYDataset xyDataset, XYDataset xyTypesDataset) {
			super();
			this.xyDataset = xyDataset;
			this.xyTypesDataset = xyTypesDataset;
		}
		
		

	}
	
	/**
	 * Category counterpart of XYDataSetWrapper, holding the source dataset, the built category
	 * dataset and its renderer.
	 */
	class CategoryDataSetWrapper {
		ZalmeRioChartDataSet ds = null;
		DefaultCategoryDataset catagoryDataSet = null;
		CategoryItemRenderer render = null;
		
		public CategoryDataSetWrapper() {
		}
		
		public CategoryDataSetWrapper(DefaultCategoryDataset catagoryDataSet) {
			super();
			this.catagoryDataSet = catagoryDataSet;
		}
		
		

	}
	
	/**
	 * Builds a 650 by 250 map chart query with no datasets, runs the builder over it and prints
	 * the resulting image path. System.exit ends the JVM even if threads started while drawing
	 * remain alive.
	 */
	public static void main(String[] args) {
		try {
			ImageZalmeRioChartBuilder builder = new ImageZalmeRioChartBuilder();
			
			MapChart chart = new MapChart();
			chart.setWindowsWidth(650);
			chart.setWindowsHeight(250);
			
			SearchTableGeoIPChartModel chartModel = new SearchTableGeoIPChartModel();
			chartModel.setChart(chart);
			
			ZalmeRioChartImageQuery query = new ZalmeRioChartImageQuery();
			query.setHeight(250);
			query.setWidth(650);
			query.setChartModel(chartModel);
			
			ZalmeRioChartImageView result = (ZalmeRioChartImageView)builder.createChartView(query);
			
			System.out.println("result path = " + result.getImagePath());
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.exit(0);

	}
	
}
