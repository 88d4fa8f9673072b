package zalmerio.eye.search.ui.helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.SearchGraphQuery;
import zalmerio.eye.search.ui.SearchGraphResult;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchViewURLGenerator;
import zalmerio.eye.search.ui.helper.pojos.XYSeriesCollectionWrapper;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomDateFormat;
import zalmerio.eye.site.ui.charts.CustomURLTagFragmentGenerator;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.util.DateUtil;

/**
 * Helper class used to create bar charts. Many methods in this class have a
 * version taking a SearchResult as argument and a version taking a
 * LogSearchResult as argument; both delegate to the same implementation.
 * 
 */
public class SearchChartHelper {

	/* for logging */
	public static final Logger log = Logger
			.getLogger(SearchChartHelper.class);

	/** map opening tag */
	public static final String MAP_OPENING_TAG = "<MAP";

	/** map closing tag */
	public static final String MAP_CLOSING_TAG = "</MAP>";

	/** area opening tag */
	public static final String AREA_OPENING_TAG = "<AREA";

	/**
	 * pattern used to catch onMouseOver javascript part of the map of the bar
	 * chart
	 */
	public static final Pattern onMouseOverPattern = Pattern
			.compile("onMouseOver=\"javascript:onMouseOverDashboardGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");

	/**
	 * pattern used to catch coordinates of an area in the map of the bar chart
	 */
	public static final Pattern coordsPattern = Pattern
			.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");

	/** min bar percentage if exists it could be set as a property */
	public static final double MIN_BAR_PERCENTAGE = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsDouble("zalmerio.eye.search.ui.minBarPercentage", 5.0);

	/** threshold for coords difference pixel size */
	private static int COORDS_DIFF = 6;

	/**
	 * generates bar chart for the data over time at the bottom of the screen
	 * 
	 * @param viewResult
	 * @param query
	 * @param type
	 * 
	 * @return {@link SearchGraphResult}
	 */
	public static SearchGraphResult generateTotalBarChart(
			SearchResult viewResult, SearchGraphQuery query,
			String type) {
		if (viewResult == null) {
			return null;
		}
		SearchGraphResult result = new SearchGraphResult();
		SearchResultElement[] elements = new SearchResultElement[1];
		elements[0] = viewResult.getRootNodeResultElement(type);
		XYSeriesCollectionWrapper wrapper = createBarDataSet(viewResult, query,
				elements, -1);
		long step = wrapper.getStep();
		SearchViewURLGenerator urlg = createURLGenerator0(query, viewResult,
				wrapper, elements, true);

		CustomDateAxis timeAxis = createTimeAxis0();

		NumberAxis valueAxis = createNumberAxis0();

		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis,
				valueAxis, null);

		XYBarRenderer render = new XYBarRenderer();
		render.setURLGenerator(urlg);
		plot.setRenderer(render);

		Plot mainPlot = plot;
		JFreeChart chart = new JFreeChart("", mainPlot);

		ChartUtilities.applyCurrentTheme(chart);
		// The axis is set after the theme is applied, because applying the theme would overwrite
		// these fonts and paints.
		updateTimeAxis(timeAxis, viewResult, query, step);

		updateValueAxis(valueAxis, viewResult, query, wrapper.getCollection());

		updatePlot(plot, viewResult, query, true, true);
		// The right-hand offset leaves room for the zoom controls when they are shown.
		plot.setAxisOffset(new RectangleInsets(0, 0, 0,
				(query.isShowZoom() ? 25 : 3)));

		double margin = 0.3;
		render.setMargin(margin);
		render.setSeriesPaint(0, Color.decode("#4686f2"));
		render.setShadowVisible(false);
		render.setDrawBarOutline(false);
		render.setBarPainter(new StandardXYBarPainter());

		updateChart(chart, viewResult, query);

		doFinalChart(result, viewResult, query, chart);

		return result;
	}

	/**
	 * updates the chart, sets the given values to result
	 * 
	 * @param result
	 * @param viewResult
	 * @param query
	 * @param chart
	 */
	public static void doFinalChart(SearchGraphResult result,
			SearchResult viewResult, SearchGraphQuery query, JFreeChart chart) {
		doFinalChart(result, query, chart);
	}

	/**
	 * updates and generates image, updates the result
	 * 
	 * @param result
	 * @param logResult
	 * @param query
	 * @param chart
	 */
	public static void doFinalChart(SearchGraphResult result,
			LogSearchResult logResult, SearchGraphQuery query, JFreeChart chart) {
		doFinalChart(result, query, chart);
	}

	/**
	 * creates image if needed and updates the given result with the image path
	 * and the image map depending on the query
	 * 
	 * @param result
	 * @param query
	 * @param chart
	 */
	public static void doFinalChart(SearchGraphResult result,
			SearchGraphQuery query, JFreeChart chart) {
		ChartRenderingInfo info = new ChartRenderingInfo(
				new StandardEntityCollection());
		if (query.isGenerateImage()) {
			// The counter is added to the time so that two images made in the same millisecond get
			// different file names.
			long id = System.currentTimeMillis() + SearchModel.getCounter();
			String name = id + ".png";
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"
					+ name;
			// Rendering fills info with chart entities; without an image, info stays empty, so any
			// image map built below has no areas.
			generateImageToLocation(chart, path, query.getWidth(),
					query.getHeight(), info);
			result.setImagePath("temp/images/" + name);
		} else {
			result.setChart(chart);
		}
		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator();
		CustomURLTagFragmentGenerator urlTagFragmentGen = new CustomURLTagFragmentGenerator();
		boolean showImageMap = query.getImageMapName() != null
				&& query.getImageMapName().length() > 0;
		if (showImageMap) {
			String imageMap = ChartUtilities.getImageMap(
					query.getImageMapName(), info, toolTipTagFragmentGen,
					urlTagFragmentGen);
			// showImageMap is always true at this point; only the null check has effect.
			if (showImageMap && imageMap != null) {
				imageMap = updateImageMap(imageMap);
			}
			result.setMapStr(imageMap);
		}
	}

	/**
	 * updates the image map by merging areas of bars that lie near each
	 * other (same coords), since such bars could not be told apart by the
	 * user
	 * 
	 * @param imageMap
	 * @return {@link String}
	 */
	public static String updateImageMap(String imageMap) {
		if (imageMap == null) {
			return null;
		}
		List list = new LinkedList();
		BufferedReader br = null;
		try {
			// The map is split into lines, so each MAP or AREA tag must start its own line for
			// this to see it. Lines that begin with neither are dropped.
			br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(imageMap.getBytes())));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(MAP_OPENING_TAG)
						|| line.startsWith(MAP_OPENING_TAG.toLowerCase())
						|| line.startsWith(MAP_CLOSING_TAG)
						|| line.startsWith(MAP_CLOSING_TAG.toLowerCase())) {
					list.add(line);
				} else if (line.startsWith(AREA_OPENING_TAG)
						|| line.startsWith(AREA_OPENING_TAG.toLowerCase())) {
					addToAreaList(list, line);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update image map", e);
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log.error("Failed to close buffered reader", e);
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append((String) list.get(i));
		}
		return sb.toString();
	}

	/**
	 * adds a map area to the list of building map areas
	 * 
	 * @param list
	 *            {@link List}
	 * @param area
	 */
	public static void addToAreaList(List list, String area) {
		if (list == null) {
			return;
		}
		// The first line kept is normally the MAP opening tag, which has no coords, so later areas
		// never match it.
		if (list.size() == 0) {
			list.add(area);
		} else {
			// Integer.parseInt can throw on a non-numeric coordinate; updateImageMap catches this
			// and returns null for the whole map.
			int[] coords = getAreaFirstCoords(area);
			// An area whose first coordinates cannot be read is dropped, unless it is the first
			// entry in the list.
			if (coords == null || coords.length != 2) {
				return;
			}
			String ar = null;
			int i = 0;
			boolean matchFound = false;
			// Only the first area that lies near enough is merged; the scan stops at it.
			for (; i < list.size(); i++) {
				ar = (String) list.get(i);
				int[] cs = getAreaFirstCoords(ar);
				if (coordsNear(cs, coords)) {
					ar = mergeMapAreas(ar, area);
					// If the two areas cannot be merged, the new area is dropped rather than
					// added.
					matchFound = (ar != null);
					break;
				}
			}
			if (matchFound) {
				list.remove(i);
				list.add(i, ar);
			} else {
				list.add(area);
			}
		}
	}

	/**
	 * extracts info from each area and creates a new area
	 * 
	 * @param area1
	 * @param area2
	 * @return {link String}
	 */
	private static String mergeMapAreas(String area1, String area2) {
		Matcher m1 = onMouseOverPattern.matcher(area1);
		Matcher m2 = onMouseOverPattern.matcher(area2);
		if (m1.find() && m2.find()) {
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
			if (name1 != null && name2 != null) {
				// matchedNameIndex is always -1 here, so only this branch runs.
				if (matchedNameIndex == -1) {
					// Names that differ are joined with "|" so the tooltip lists both bars; equal
					// names are kept once.
					String name = name1.equals(name2) ? name1 : name1 + "|"
							+ name2;
					result = "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,'"
							+ from
							+ "','"
							+ to
							+ "','"
							+ name
							+ "','"
							+ timestamp
							+ "','"
							+ graphType
							+ "')\" onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";
					// Only the onMouseOver part of the first area is replaced; its coords and
					// other attributes stay as they were.
					result = m1.replaceAll(result);
				} else {
					StringBuffer titleSb = new StringBuffer();
					for (int i = 0; titles != null && i < titles.length; i++) {
						if (i > 0) {
							titleSb.append(",");
						}
						titleSb.append(titles[i]);
					}
					StringBuffer valueSb = new StringBuffer();
					for (int i = 0; values != null && i < values.length; i++) {
						if (i > 0) {
							valueSb.append(",");
						}
						valueSb.append(values[i]);
					}
					result = "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this,event,'"
							+ from
							+ "','"
							+ to
							+ "','"
							+ name1
							+ "','"
							+ timestamp
							+ "','"
							+ graphType
							+ "')\" onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";
					result = m1.replaceAll(result);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * tests whether the given 2 coordinate pairs lie within <i>COORDS_DIFF</i>
	 * pixels of each other on both axes
	 * 
	 * @param coords1
	 * @param coords2
	 * @return boolean
	 */
	private static boolean coordsNear(int[] coords1, int[] coords2) {
		if (coords1 == null || coords2 == null || coords1.length != 2
				|| coords2.length != 2) {
			return false;
		}
		// Only the first coordinate pair of each area is compared; both axes must be within
		// COORDS_DIFF pixels. Example: (100,40) and (105,46) are near, while (100,40) and (107,40)
		// are not.
		int diffx = Math.abs(coords1[0] - coords2[0]);
		int diffy = Math.abs(coords1[1] - coords2[1]);
		return diffx <= COORDS_DIFF && diffy <= COORDS_DIFF;
	}

	/**
	 * finds the first coordinates in the given area
	 * 
	 * @param area
	 * @return {@link int[]}
	 */
	private static int[] getAreaFirstCoords(String area) {
		if (area == null) {
			return null;
		}
		Matcher m = coordsPattern.matcher(area);
		if (m.find()) {
			String g = m.group(1);
			if (g != null) {
				String[] coords = g.split(",");
				if (coords != null && coords.length >= 2) {
					String xStr = coords[0];
					String yStr = coords[1];
					int x = Integer.parseInt(xStr.trim());
					int y = Integer.parseInt(yStr.trim());
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	/**
	 * generates an image of the given chart and writes it to the location
	 * 
	 * @param chart
	 * @param fileStr
	 * @param width
	 * @param height
	 * @param info
	 */
	public static void generateImageToLocation(JFreeChart chart,
			String fileStr, int width, int height, ChartRenderingInfo info) {
		BufferedImage image;
		try {
			image = chart.createBufferedImage(width, height, info);
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * updates the chart
	 * 
	 * @param chart
	 * @param viewResult
	 * @param query
	 */
	public static void updateChart(JFreeChart chart,
			SearchResult viewResult, SearchGraphQuery query) {
		updateChart(chart, query);
	}

	/**
	 * updates the chart
	 * 
	 * @param chart
	 * @param result
	 * @param query
	 */
	public static void updateChart(JFreeChart chart,
			LogSearchResult result, SearchGraphQuery query) {
		updateChart(chart, query);
	}

	/**
	 * updates the chart
	 * 
	 * @param chart
	 * @param query
	 */
	public static void updateChart(JFreeChart chart,
			SearchGraphQuery query) {
		chart.setBackgroundPaint(Color.white);
		chart.removeLegend();
	}

	/**
	 * updates the plot with the given values from the given view result. It
	 * updates the plot, showing zoom option and previous next buttons on it
	 * 
	 * @param plot
	 * @param viewResult
	 * @param query
	 */
	public static void updatePlot(CustomXYPlot plot,
			SearchResult viewResult, SearchGraphQuery query) {
		updatePlot(plot, query, viewResult.getUISteps());
	}

	/**
	 * updates the ui plot
	 * 
	 * @param plot
	 * @param viewResult
	 * @param query
	 * @param showZoom
	 *            boolean, whether displays zoom button
	 * @param showPrevNext
	 *            boolean, whether displays previous and next buttons
	 */
	public static void updatePlot(CustomXYPlot plot,
			SearchResult viewResult, SearchGraphQuery query,
			boolean showZoom, boolean showPrevNext) {
		updatePlot(plot, query, viewResult.getUISteps(), showZoom, showPrevNext);
	}

	/**
	 * updates the plot
	 * 
	 * @param plot
	 * @param result
	 * @param query
	 */
	public static void updatePlot(CustomXYPlot plot,
			LogSearchResult result, SearchGraphQuery query) {
		updatePlot(plot, query, result.getSteps());
	}

	/**
	 * updates the plot
	 * 
	 * @param plot
	 * @param query
	 * @param steps
	 */
	public static void updatePlot(CustomXYPlot plot,
			SearchGraphQuery query, long steps) {
		updatePlot(plot, query, steps, true, true);
	}

	/**
	 * updates the plot
	 * 
	 * @param plot
	 * @param query
	 * @param steps
	 * @param showZoom
	 *            boolean, whether displays zoom button
	 * @param showPrevNext
	 *            boolean, whether displays previous and next buttons
	 */
	public static void updatePlot(CustomXYPlot plot,
			SearchGraphQuery query, long steps, boolean showZoom,
			boolean showPrevNext) {
		if (query.isShowZoom() && (showZoom || showPrevNext)) {
			ZoomInURLGenerator ziug = new ZoomInURLGenerator(-1L, showZoom
					&& steps > 1000 * 60 * 5, showPrevNext);
			ziug.setTooltips("searchTooltips");

			plot.setZoomInUrlGenerator(ziug);
		}
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
	}

	/**
	 * updates the number axis with the given values
	 * 
	 * @param valueAxis
	 * @param viewResult
	 * @param query
	 * @param dataset
	 */
	public static void updateValueAxis(NumberAxis valueAxis,
			SearchResult viewResult, SearchGraphQuery query,
			XYDataset dataset) {
		updateValueAxis(valueAxis, query, dataset);
	}

	/**
	 * updates the number axis with the given values
	 * 
	 * @param valueAxis
	 * @param query
	 * @param dataset
	 */
	public static void updateValueAxis(NumberAxis valueAxis,
			SearchGraphQuery query, XYDataset dataset) {
		updateValueAxis(valueAxis, query, dataset, true);
	}

	/**
	 * updates the value axis
	 * 
	 * @param valueAxis
	 * @param query
	 * @param dataset
	 * @param updateTickUnit
	 *            boolean, whether updates the tick unit
	 */
	public static void updateValueAxis(NumberAxis valueAxis,
			SearchGraphQuery query, XYDataset dataset, boolean updateTickUnit) {
		// The upper margin set here is read back by updateTickUnitValueAxis, so it must be set
		// before that call.
		valueAxis.setUpperMargin(0.3);
		valueAxis.setLowerMargin(0.3);
		valueAxis.setAutoRangeIncludesZero(false);
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 9));
		valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		valueAxis.setTickMarkStroke(new BasicStroke(1f));
		float[] dash = new float[] { 2.0f };
		valueAxis.setTickMarkStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 2.0f, dash, 0.0f));
		valueAxis.setTickMarkOutsideLength(5);
		valueAxis.setAxisLineVisible(false);
		// A lower bound of 0.1 keeps zero out of the axis range, so the bottom gridline does not
		// sit on empty slots.
		valueAxis.setLowerBound(0.1);
		if (updateTickUnit) {
			updateTickUnitValueAxis(valueAxis, dataset);
		}
	}

	/**
	 * updates the tick units
	 * 
	 * @param valueAxis
	 * @param dataset
	 */
	public static void updateTickUnitValueAxis(NumberAxis valueAxis,
			XYDataset dataset) {
		double maxTick = -1;
		int seriesCount = dataset.getSeriesCount();
		for (int i = 0; i < seriesCount; i++) {
			int itemsCount = dataset.getItemCount(i);
			for (int j = 0; j < itemsCount; j++) {
				Number result = dataset.getY(i, j);
				if (result != null) {
					// Values are cut to int, and NaN gap values become 0, so gaps never raise the
					// maximum.
					int tick = result.intValue();
					if (tick > maxTick) {
						maxTick = tick;
					}
				}
			}
		}
		// The top tick value is at least 5, so the axis keeps a useful range when counts are tiny
		// or the data is empty.
		if (maxTick <= 5) {
			maxTick = 5;
		}
		double upperMargin = valueAxis.getUpperMargin();
		// Example: with a max of 40 and upper margin 0.3, maxTick becomes 52, the target tick is
		// 5.2, and the integer ceiling unit is 10. The upper bound is then 52 - 2 + 5 = 55.
		maxTick = maxTick + (maxTick * upperMargin);

		TickUnitSource source = NumberAxis.createIntegerTickUnits();
		double tick = maxTick / 10;
		TickUnit tickUnit = source.getCeilingTickUnit(tick);
		if (tickUnit != null) {
			valueAxis.setTickUnit((NumberTickUnit) tickUnit);
			tick = tickUnit.getSize();
			valueAxis.setUpperBound(maxTick - maxTick % tick + tick / 2.0);
		}
	}

	/**
	 * creates a bar plot
	 * 
	 * @param dataset
	 * @param domainAxis
	 * @param rangeAxis
	 * @param renderer
	 * @return {@link CustomXYPlot}
	 */
	public static CustomXYPlot createPlot(XYDataset dataset,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		return new CustomXYPlot(dataset, domainAxis, rangeAxis,
				renderer);
	}

	/**
	 * updates the time axis
	 * 
	 * @param timeAxis
	 * @param viewResult
	 * @param query
	 * @param steps
	 */
	public static void updateTimeAxis(CustomDateAxis timeAxis,
			SearchResult viewResult, SearchGraphQuery query,
			long steps) {
		updateTimeAxis0(timeAxis, viewResult.getStartTime(), viewResult
				.getEndTime(), query, viewResult.getUISteps());
	}

	/**
	 * updates the time axis
	 * 
	 * @param timeAxis
	 * @param result
	 * @param query
	 * @param steps
	 */
	public static void updateTimeAxis(CustomDateAxis timeAxis,
			LogSearchResult result, SearchGraphQuery query,
			long steps) {
		updateTimeAxis0(timeAxis, result.getStartTime(), result.getEndTime(),
				query, result.getSteps());
	}

	/**
	 * updates time axis
	 * 
	 * @param timeAxis
	 * @param startTime
	 * @param endTime
	 * @param query
	 * @param steps
	 */
	public static void updateTimeAxis(CustomDateAxis timeAxis,
			long startTime, long endTime, SearchGraphQuery query, long steps) {
		updateTimeAxis0(timeAxis, startTime, endTime, query, steps);
	}

	/**
	 * updates the time axis
	 * 
	 * @param timeAxis
	 * @param startTime
	 * @param endTime
	 * @param query
	 * @param steps
	 */
	public static void updateTimeAxis0(CustomDateAxis timeAxis,
			long startTime, long endTime, SearchGraphQuery query, long steps) {
		timeAxis.setLowerMargin(0.0);
		timeAxis.setUpperMargin(0.0);
		timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		timeAxis.setTickMarkStroke(new BasicStroke(1f));
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickMarkOutsideLength(5);
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));
		RectangleInsets ins = timeAxis.getTickLabelInsets();
		timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop() + 7, 0,
				ins.getBottom(), ins.getRight()));
		timeAxis.setAxisLineVisible(false);
		long step = steps;
		// The axis gets the unscaled step, while the tick unit below uses the one doubled for
		// narrow charts.
		timeAxis.setStep(steps);
		// Narrow charts of 650 pixels or less use ticks at twice the step, so labels do not
		// overlap.
		if (query.getWidth() <= 650) {
			step = step * 2;
		}
		DateFormat tickDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
				Locale.getDefault());
		long multiple = 1;

		DateTickUnitType type = DateTickUnitType.MINUTE;

		// The step chooses the tick unit, and the multiple is taken by whole-number division.
		// Example: a 3-hour step gives HOUR with multiple 3, and a 90-second step gives MINUTE 1.
		// Steps under a minute keep MINUTE with multiple 1.
		if (step >= DateUtil.MONTH) {
			type = DateTickUnitType.MONTH;
			multiple = step / DateUtil.MONTH;
		} else if (step >= DateUtil.DAY) {
			type = DateTickUnitType.DAY;
			multiple = step / DateUtil.DAY;
		} else if (step >= DateUtil.HOUR) {
			type = DateTickUnitType.HOUR;
			multiple = step / DateUtil.HOUR;
		} else if (step >= DateUtil.MINUTE) {
			type = DateTickUnitType.MINUTE;
			multiple = step / DateUtil.MINUTE;
		}

		timeAxis.setTickUnit(new DateTickUnit(type, (int) multiple, type, 1,
				tickDateFormat));
		long timeLowerBound = startTime;
		long timeUpperBound = endTime;

		timeAxis.setLowerBound(timeLowerBound);
		timeAxis.setUpperBound(timeUpperBound);

		// The label format is chosen from the unscaled steps, not from the doubled tick step.
		if (steps >= 1471228928L) {
			timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy",
					Locale.ENGLISH));
		} else if (steps >= DateUtil.DAY) {
			timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm",
					Locale.ENGLISH));
		} else {
			CustomDateFormat dateFormat = new CustomDateFormat("HH:mm",
					Locale.ENGLISH);
			dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm",
					Locale.ENGLISH));
			timeAxis.setDateFormatOverride(dateFormat);
		}
	}

	/**
	 * creates a number axis
	 * 
	 * @return {@link NumberAxis}
	 */
	public static NumberAxis createNumberAxis0() {
		return new NumberAxis(
				"");
	}

	/**
	 * creates a time axis
	 * 
	 * @return {@link CustomDateAxis}
	 */
	public static CustomDateAxis createTimeAxis0() {
		return new CustomDateAxis();
	}

	/**
	 * creates the url generator
	 * 
	 * @param query
	 * @param viewResult
	 * @param wrapper
	 * @param elements
	 * @param isTotal
	 * @return {@link SearchViewURLGenerator}
	 */
	public static SearchViewURLGenerator createURLGenerator0(
			SearchGraphQuery query, SearchResult viewResult,
			XYSeriesCollectionWrapper wrapper, SearchResultElement[] elements,
			boolean isTotal) {
		if (!query.isShowTooltip()) {
			return null;
		}
		HashMap map = wrapper.getSeriesToIds();

		if (map == null) {
			map = new HashMap();
			if (isTotal) {
				map.put(new Integer(0), "");
			} else {
				for (int i = 0; i < elements.length; i++) {
					SearchResultElement searchResultElement = elements[i];
					map.put(new Integer(i), searchResultElement.getId());
				}
			}

		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SearchViewURLGenerator urlg = null;
		urlg = new SearchViewURLGenerator(sdf, "other.jsp", "series",
				"time", wrapper.getStep());
		urlg.setDisplayTotals(true);
		urlg.setCreateUrl(false);
		urlg.setIgnoreLastValuesSet(wrapper.getAddLastValuesSet());
		urlg.setModelTimestamp(-1L);
		urlg.setSeriesToIds(map);
		urlg.setSeriesToTypes(wrapper.getSeriesToGraphTypes());
		urlg.setResultEndTime(viewResult.getEndTime());
		return urlg;
	}

	/**
	 * creates the bar dataset of the given elements over time
	 * 
	 * @param searchResult
	 * @param query
	 * @param elements
	 * @param seriesNum
	 * @return {@link XYSeriesCollectionWrapper}
	 */
	public static XYSeriesCollectionWrapper createBarDataSet(
			SearchResult searchResult, SearchGraphQuery query,
			SearchResultElement[] elements, int seriesNum) {

		TimeTableXYDataset dataset = new TimeTableXYDataset();

		long startTime = searchResult.getStartTime();
		long endTime = searchResult.getEndTime();

		long calStep = DateUtil.getSteps(startTime, endTime, searchResult.getDataSteps(), -1);

		double maxValue = -1;
		HashMap elementNameCount = new HashMap();

		double maxTotal = -1;
		double minTotal = -1;
		double total;
		for (int i = 0; i < elements.length; i++) {
			SearchResultElement childViewResults = elements[i];
			String name = childViewResults.getName();
			if (name != null) {
				Integer countInteger = (Integer) elementNameCount.get(name);
				int count = 0;
				if (countInteger != null) {
					count = countInteger.intValue();
				}
				count++;
				elementNameCount.put(name, new Integer(count));
			}
			SearchResultElement[] overTimeResults = childViewResults
					.getResultsOverTime();
			for (int j = 0; j < overTimeResults.length; j++) {
				total = overTimeResults[j].getSearchTermFrequency();
				if (minTotal == -1 || minTotal > total) {
					minTotal = total;
				}
				if (maxTotal < total) {
					maxTotal = total;
				}
			}
		}
		// bar percentage will have effect if MIN_BAR_PERCENTAGE != -1
		boolean ceilToMinBarPercentage = false;
		double minValue = -1;
		// Both stay -1 when no element has any results over time, which leaves raising off.
		if (minTotal != -1 && maxTotal != -1) {
			minTotal = new Double(minTotal).doubleValue();
			maxTotal = new Double(maxTotal).doubleValue();
			// The percentage of the smallest total against the largest decides whether raising is
			// needed at all. Example: min 3, max 200 gives 1.5%, under the default 5, so raising
			// is on.
			double percentage = (minTotal / maxTotal) * 100;
			if (MIN_BAR_PERCENTAGE != -1 && percentage < MIN_BAR_PERCENTAGE) {
				ceilToMinBarPercentage = true;
				minValue = Math.ceil(MIN_BAR_PERCENTAGE / 100.0 * maxTotal);
			}
		}
		long lastStartTime = -1;
		HashSet dataMembers = new HashSet();
		for (int i = 0; i < elements.length; i++) {
			SearchResultElement childViewResults = elements[i];
			String name = childViewResults.getName();

			// Names seen more than once across elements get the element id appended, so each
			// becomes a distinct series instead of sharing one.
			Integer count = (Integer) elementNameCount.get(name);
			if (count != null && count.intValue() > 1) {
				name += " (" + childViewResults.getId() + ")";
			}

			SearchResultElement[] overTimeResults = childViewResults
					.getResultsOverTime();
			// Starts one step before the first aligned slot, so a first result more than one step
			// past the range start gets NaN gap periods ahead of it.
			lastStartTime = (DateUtil.getStartTimeByStep(startTime, calStep) - calStep);
			long tmpStartTime;
			long tmpEndTime;
			for (int j = 0; j < overTimeResults.length; j++) {
				// fill gaps between results with empty periods
				if (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
					// Emits a NaN period for every missing step so the bars keep their time
					// positions; NaN draws no bar but still reserves the slot.
					while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
						// Steps above two weeks are treated as months: the step is divided by a
						// 30-day month and the next start comes from DateUtil.getMonthStartTime,
						// so gaps follow calendar months rather than fixed 30-day spans.
						if (calStep > 14 * 24 * 60 * 60 * 1000l) {
							int monthsToAdd = (int) (calStep / DateUtil.MONTH);
							lastStartTime = DateUtil.getMonthStartTime(
									lastStartTime, monthsToAdd);
						} else {
							lastStartTime = lastStartTime + calStep;
						}
						tmpEndTime = lastStartTime + calStep;
						// Periods are clipped to the result end time, so the last bar may be
						// narrower than one step.
						if (tmpEndTime > endTime) {
							tmpEndTime = endTime;
						}
						dataset.add(new SimpleTimePeriod(lastStartTime,
								tmpEndTime), Double.NaN, name);
					}
				}
				lastStartTime = overTimeResults[j].getStartTime();
				tmpStartTime = lastStartTime;
				// Only the first result's end is computed from its step-aligned start; the period
				// itself still begins at the raw start time.
				if (j == 0) {
					tmpStartTime = DateUtil.getStartTimeByStep(lastStartTime,
							calStep);
				}
				total = overTimeResults[j].getSearchTermFrequency();
				// Raises small non-zero values to minValue so they stay visible. Example: with
				// maxTotal 200 and MIN_BAR_PERCENTAGE 5, any total under 10 is drawn as
				// ceil(0.05*200) = 10.
				if (ceilToMinBarPercentage) {
					double currentPercentage = (total / maxTotal) * 100;
					if (currentPercentage < MIN_BAR_PERCENTAGE) {
						total = minValue;
					}
				}
				tmpEndTime = tmpStartTime + calStep;
				if (tmpEndTime > endTime) {
					tmpEndTime = endTime;
				}
				dataset.add(new SimpleTimePeriod(lastStartTime, tmpEndTime),
						total, name);
				lastStartTime = overTimeResults[j].getStartTime();
			}
		}
		// Pads the dataset with empty NaN series up to seriesNum so series indexes, and thus
		// colours, stay fixed; -1 or 0 turns this off.
		if (seriesNum > 0 && elements.length < seriesNum) {
			for (int i = elements.length; i < seriesNum; i++) {
				dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime
						+ calStep), Double.NaN, "empty series " + i);
			}
		}

		// The series-to-ids map is passed as null, so createURLGenerator0 always builds its own
		// map for charts made here.
		return new XYSeriesCollectionWrapper(
				dataset, null, calStep, dataMembers, maxValue);
	}

}
