/*
 * Builds the dashboard's time-series charts with JFreeChart: event totals as lines and areas, one
 * line per page element, risk levels as bars, and average and maximum values, with an optional CPU
 * and memory strip stacked below. Each generate method turns result elements into datasets through
 * a create...DataSet method, which pads missing time buckets, then makes the axes, plot and
 * renderers, applies the theme and restyles them through the update methods. It then passes the
 * chart to doFinalChart, which writes a PNG or keeps the chart and rebuilds the HTML image map so
 * that areas at nearly the same point merge. Further static helpers load recent alerts, wrap
 * strings and turn request filter lists into a context filter.
 */
package zalmerio.eye.reports.health.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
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
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.DashboardMonitorAlert;
import zalmerio.eye.computation.impl.AverageComputationResult;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.MaxComputationResult;
import zalmerio.eye.computation.impl.MinComputationResult;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.CustomCombinedDomainXYPlot;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomSymbolTickUnit;
import zalmerio.eye.site.ui.charts.CustomXYBarRenderer;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * The <code>HealthViewHelper</code> used to generate the diffrent view's health
 * graphs.
 * 
 */
public class HealthViewHelper {
	public static final String DASHBOARD_IMAGE_DIR = "images/dashboard/";
	public static final String COLOR_DIR = "colors/";

	public static final String APP_IMG = "app.gif";

	/**
	 * Unlike the open-module image this one is not final, so it can be reassigned at run time;
	 * both currently name the same file.
	 */
	public static String MODULE_CLOSED_IMG = "module.gif";

	public static final String MODULE_OPEN_IMG = "module.gif";
	public static final String LOG_IMG = "logicon.gif";
	public static final String FILTER_IMG = "filter.gif";
	public static final String ANALYTICS_IMG = "analytics.gif";

	public static String APP_STYLE = "font-weight:bold;";

	/**
	 * Image sizes are stored as strings, and these fields are protected and non-final, so
	 * subclasses or other code in the package may change them.
	 */
	protected static String APP_IMG_WIDTH = "11";
	protected static String APP_IMG_HEIGHT = "11";

	protected static String MODULE_CLOSED_IMG_WIDTH = "12";
	protected static String MODULE_CLOSED_IMG_HEIGHT = "11";

	protected static String MODULE_OPEN_IMG_WIDTH = "13";
	protected static String MODULE_OPEN_IMG_HEIGHT = "11";

	protected static String LOG_IMG_WIDTH = "8";
	protected static String LOG_IMG_HEIGHT = "9";

	/**
	 * updateImageMap recognises image-map lines by these prefixes at the start of a line, written
	 * either in this upper case or in all lower case.
	 */
	protected static final String MAP_OPENING_TAG = "<MAP";
	protected static final String MAP_CLOSING_TAG = "</MAP>";
	protected static final String AREA_OPENING_TAG = "<AREA";
	/**
	 * Matches coords= in any letter case and, because .+ is greedy, captures up to the last double
	 * quote on the line. getAreaFirstCoords reads only the first two comma fields, so anything
	 * captured after them is ignored.
	 */
	protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
	/**
	 * Captures the five quoted arguments of the mouse-over handler: from, to, names, timestamp and
	 * graph type. The names group may be empty, the others need at least one character;
	 * mergeMapAreas rebuilds the handler from these groups.
	 */
	protected static final Pattern onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverDashboardGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");

	public static final String TOTALS = "[Total Events]";

	public static final int MAX_LEGEND_ITEMS = 10;
	public static final int RESULTS_PER_PAGE = 100;
	public static final int NUMBER_OF_PAGE_LINKS = 20;

	/**
	 * Measurement percentages are scaled so that 100 percent lands on this value of the
	 * measurements axis, whose labels sit at 0, 1 and 2.
	 */
	public static final double MAX_MEASURMENTS_AXIS = 2;

	/**
	 * Read once when the class loads, from the property key exactly as written here, with
	 * RESULTS_PER_PAGE passed as the default.
	 */
	public static final int resultsPerPage = (Configuration.getInstance().getPropertiesManager()).getPropertyAsInt(
			"dashoboards.resultsPerPage", RESULTS_PER_PAGE);

	/**
	 * Largest difference in x and in y, inclusive, between the first coordinate pairs of two
	 * image-map areas for coordsNear to treat them as one point: (100,40) and (106,34) are near,
	 * (100,40) and (107,40) are not.
	 */
	private static int COORDS_DIFF = 6;

	protected final static Logger log = Logger.getLogger(HealthViewHelper.class);

	public static CompuationResultsComparator compResultsComparator = new CompuationResultsComparator();

	/**
	 * Shared comparator that getRecentAlerts uses to order verifier property files by the number
	 * after the first underscore in their names.
	 */
	public static final PropsFilesDateComparator propsFilesDataComparator = new PropsFilesDateComparator();

	/**
	 * Returns null when the query hides tooltips, so the renderers get no URL generator. Otherwise
	 * the series-to-id map comes from the wrapper; when it has none, totals charts map series 0 to
	 * an empty id and split charts map series index i to the id of elements[i], so elements must
	 * be in the same order as the dataset's series.
	 */
	protected static HealthViewURLGenerator createURLGenerator(HealthViewGraphQuery query, HealthViewResult viewResult,
			XYSeriesCollectionWrapper wrapper, HealthViewResultElement[] elements, boolean isTotal) {
		if (!query.isShowTooltip())
			return null;
		HashMap map = wrapper.getSeriesToIds();
		if (map == null) {
			map = new HashMap();
			if (isTotal)
				map.put(new Integer(0), "");
			else
				for (int i = 0; i < elements.length; i++) {
					HealthViewResultElement healthViewResultElement = elements[i];
					map.put(new Integer(i), healthViewResultElement.getId());
				}
		}

		// Time stamps in the generated links use this pattern; no time zone is set on this format
		// here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HealthViewURLGenerator urlg = null;
		long maxStep = wrapper.step;
		// The step handed to the generator is the dataset's bucket width, the same value the
		// wrapper holds.
		urlg = new HealthViewURLGenerator(sdf, "other.jsp", "series", "time", wrapper.getStep());

		urlg.setDisplayTotals(true);
		urlg.setCreateUrl(false);

		// Series indexes whose final point is the extra end point added by the dataset builders
		// come from the wrapper's add-last set.
		urlg.setIgnoreLastValuesSet(wrapper.getAddLastValuesSet());
		urlg.setModelTimestamp(viewResult.getModelUpdateTime());
		urlg.setSeriesToIds(map);
		urlg.setSeriesToTypes(wrapper.getSeriesToGraphTypes());
		urlg.setResultEndTime(viewResult.getEndTime());
		return urlg;
	}

	protected static CustomDateAxis createTimeAxis() {
		return new CustomDateAxis();
	}

	/**
	 * Reads start, end and steps from the view result; the steps argument is not used by this
	 * overload.
	 */
	protected static void updateTimeAxis(CustomDateAxis timeAxis, HealthViewResult viewResult,
			HealthViewGraphQuery query, long steps) {
		updateTimeAxis(timeAxis, viewResult.getStartTime(), viewResult.getEndTime(), query, viewResult.getSteps());
	}

	/**
	 * Same as the view-result overload, but takes the time range and steps from the computation
	 * result.
	 */
	protected static void updateTimeAxis(CustomDateAxis timeAxis, ComputationResults result, HealthViewGraphQuery query,
			long steps) {
		updateTimeAxis(timeAxis, result.getStartTime(), result.getEndTime(), query, result.getSteps());
	}

	/**
	 * Styles the time axis and picks its tick spacing and label format. The tick unit is the
	 * largest of month, day, hour or minute that fits in the step, with the multiple found by
	 * integer division. A 90-minute step on a chart 800 wide gives HOUR x1; on a chart 600 wide
	 * the step doubles to 180 minutes and gives HOUR x3. Steps under a minute keep MINUTE x1.
	 */
	protected static void updateTimeAxis(CustomDateAxis timeAxis, long startTime, long endTime,
			HealthViewGraphQuery query, long steps) {
		// Zero margins make the axis span exactly startTime to endTime, which are set below.
		timeAxis.setLowerMargin(0);
		timeAxis.setUpperMargin(0);

		timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		timeAxis.setTickMarkStroke(new BasicStroke(1f));
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickMarkOutsideLength(5f);
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));
		RectangleInsets ins = timeAxis.getTickLabelInsets();
		// Moves the tick labels 7 units further from the axis and drops the left inset.
		timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop() + 7, 0, ins.getBottom(), ins.getRight()));
		timeAxis.setAxisLineVisible(false);

		// Only this local copy is doubled for narrow charts; the axis itself keeps the undoubled
		// steps, and the label format below also tests the undoubled value.
		long step = steps;
		timeAxis.setStep(steps);
		if (query.getWidth() <= 650) {
			step *= 2;
		}
		// With no zone id the formats keep the JVM default zone.
		TimeZone timeZone = null;
		String timeZoneId = query.getTimeZoneId();
		if (timeZoneId != null) {
			// An unknown id yields GMT, as TimeZone.getTimeZone does.
			timeZone = TimeZone.getTimeZone(timeZoneId);
		}
		DateFormat tickFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		if (timeZone != null)
			tickFormat.setTimeZone(timeZone);
		long multiple = 1;
		DateTickUnitType type = DateTickUnitType.MINUTE;
		// thresholds in milliseconds: 30 days, day, hour, minute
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
		// The same unit type serves as the rolling unit with a roll count of 1; the multiple is
		// narrowed to int.
		timeAxis.setTickUnit(new DateTickUnit(type, (int) multiple, type, 1, tickFormat));

		long timeLowerBound = startTime;
		long timeUpperBound = endTime;

		timeAxis.setLowerBound(timeLowerBound);
		timeAxis.setUpperBound(timeUpperBound);

		// The label format depends on the undoubled steps: at or above this fixed threshold only
		// day, month and year show; from one day up, day, month and time; below a day,
		// DashboardDateFormat with hours and minutes plus a second day-and-time format.
		if (steps >= 1471228928L) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			if (timeZone != null)
				sdf.setTimeZone(timeZone);
			timeAxis.setDateFormatOverride(sdf);
		} else if (steps >= DateUtil.DAY) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH);
			if (timeZone != null)
				sdf.setTimeZone(timeZone);
			timeAxis.setDateFormatOverride(sdf);
		} else {
			DashboardDateFormat dateFormat = new DashboardDateFormat("HH:mm", Locale.ENGLISH);
			dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH));
			if (timeZone != null)
				dateFormat.setTimeZone(timeZone);
			timeAxis.setDateFormatOverride(dateFormat);
		}
	}

	protected static NumberAxis createNumberAxis() {
		return new NumberAxis("");
	}

	/**
	 * The view result is not used; styling depends only on the query and dataset.
	 */
	protected static void updateValueAxis(NumberAxis valueAxis, HealthViewResult viewResult,
			HealthViewGraphQuery query, XYDataset dataset) {
		updateValueAxis(valueAxis, query, dataset);
	}

	/**
	 * The computation result is not used either.
	 */
	protected static void updateValueAxis(NumberAxis valueAxis, ComputationResults result, HealthViewGraphQuery query,
			XYDataset dataset) {
		updateValueAxis(valueAxis, query, dataset);
	}

	protected static void updateValueAxis(NumberAxis valueAxis, HealthViewGraphQuery query, XYDataset dataset) {
		updateValueAxis(valueAxis, query, dataset, true);
	}

	/**
	 * Applies the shared value-axis styling. The margins are set before updateTickUnitValueAxis
	 * runs, because that method reads the upper margin back from the axis to size the top of the
	 * range. Passing false leaves the tick unit and upper bound as they were.
	 */
	protected static void updateValueAxis(NumberAxis valueAxis, HealthViewGraphQuery query, XYDataset dataset,
			boolean updateTickUnit) {
		valueAxis.setUpperMargin(.3);
		valueAxis.setLowerMargin(.3);
		valueAxis.setAutoRangeIncludesZero(false);
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 9));
		valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		valueAxis.setTickMarkStroke(new BasicStroke(1f));

		float[] dash = { 2f };
		// Replaces the solid tick stroke set just above with a dashed one of 2-unit dashes, so
		// only the dashed stroke takes effect.
		valueAxis.setTickMarkStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f, dash, 0f));
		valueAxis.setTickMarkOutsideLength(5f);
		valueAxis.setAxisLineVisible(false);
		// The lower bound is fixed at 0.1 instead of zero, so a zero value sits just below the
		// visible range.
		valueAxis.setLowerBound(.1d);
		if (updateTickUnit)
			updateTickUnitValueAxis(valueAxis, dataset);
	}

	/**
	 * Chooses an integer tick unit of about a tenth of the padded maximum and an upper bound half
	 * a tick above the last whole tick below it. Y values are truncated with intValue, and a
	 * maximum of 5 or less, or an empty dataset, counts as 5. With a largest value of 37 and an
	 * upper margin of 0.3: 48.1, wanted tick 4.81, ceiling integer unit 5, upper bound 45 + 2.5 =
	 * 47.5.
	 */
	protected static void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset) {
		double maxTick = -1d;
		int seriesCount = dataset.getSeriesCount();
		for (int i = 0; i < seriesCount; i++) {
			int itemsCount = dataset.getItemCount(i);
			for (int j = 0; j < itemsCount; j++) {
				Number result = dataset.getY(i, j);
				int tick = result.intValue();
				if (tick > maxTick) {
					maxTick = tick;
				}
			}
		}
		if (maxTick <= 5) {
			maxTick = 5;
		}
		double upperMargin = valueAxis.getUpperMargin();
		maxTick = maxTick + maxTick * upperMargin;

		TickUnitSource source = NumberAxis.createIntegerTickUnits();
		double tick = maxTick / 10;
		TickUnit tickUnit = source.getCeilingTickUnit(tick);

		// Example with small data: 5 becomes 6.5, the wanted tick 0.65 rounds up to unit 1, and
		// the bound is 6 + 0.5 = 6.5.
		if (tickUnit != null) {
			valueAxis.setTickUnit((NumberTickUnit) tickUnit);
			tick = tickUnit.getSize();
			valueAxis.setUpperBound((maxTick - maxTick % tick) + tick / 2);
		}
	}

	protected static CustomXYPlot createPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis,
			XYItemRenderer renderer) {
		return new CustomXYPlot(dataset, domainAxis, rangeAxis, renderer);
	}

	protected static void updatePlot(CustomXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query) {
		updatePlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps());
	}

	protected static void updatePlot(CustomXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query,
			boolean showZoom, boolean showPrevNext) {
		updatePlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps(), showZoom, showPrevNext);
	}

	/**
	 * Computation results carry no model time, so -1 is passed as the model update time.
	 */
	protected static void updatePlot(CustomXYPlot plot, ComputationResults result, HealthViewGraphQuery query) {
		updatePlot(plot, query, -1L, result.getSteps());
	}

	protected static void updatePlot(CustomXYPlot plot, HealthViewGraphQuery query, long updateModelTime, long steps) {
		updatePlot(plot, query, updateModelTime, steps, true, true);
	}

	/**
	 * The zoom-in generator is installed only when the query allows zoom and the caller wants zoom
	 * or previous/next links. Zoom itself is offered only for steps longer than five minutes
	 * (300000 ms): a 5-minute step gets previous/next only, a 10-minute step gets both.
	 */
	protected static void updatePlot(CustomXYPlot plot, HealthViewGraphQuery query, long updateModelTime, long steps,
			boolean showZoom, boolean showPrevNext) {
		if (query.isShowZoom() && (showZoom || showPrevNext)) {
			plot.setZoomInUrlGenerator(new ZoomInURLGenerator(updateModelTime, showZoom && steps > 5 * 60 * 1000,
					showPrevNext));
		}
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
	}

	/**
	 * Same as updatePlot but for the combined plot that stacks the main chart over the
	 * measurements strip; the generate methods call it with zoom off and previous/next on, so
	 * those links sit on the combined plot.
	 */
	protected static void updateCombinedPlot(CustomCombinedDomainXYPlot plot, HealthViewResult viewResult,
			HealthViewGraphQuery query, boolean showZoom, boolean showPrevNext) {
		updateCombinedPlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps(), showZoom, showPrevNext);
	}

	protected static void updateCombinedPlot(CustomCombinedDomainXYPlot plot, HealthViewGraphQuery query,
			long updateModelTime, long steps, boolean showZoom, boolean showPrevNext) {
		if (query.isShowZoom() && (showZoom || showPrevNext)) {
			plot.setZoomInUrlGenerator(new ZoomInURLGenerator(updateModelTime, showZoom && steps > 5 * 60 * 1000,
					showPrevNext));
		}
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
	}

	/**
	 * Styling for the right-hand totals axis: like updateValueAxis but with no tick marks and no
	 * dashed stroke, and it recomputes the tick unit every time. Its margins are set before
	 * updateTickUnitValueAxis reads the upper margin.
	 */
	protected static void updateTotalValueAxis(NumberAxis valueAxis, HealthViewResult viewResult,
			HealthViewGraphQuery query, XYDataset dataset) {
		valueAxis.setUpperMargin(.3);
		valueAxis.setLowerMargin(.3);
		valueAxis.setAutoRangeIncludesZero(false);
		valueAxis.setTickMarksVisible(false);
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 9));
		valueAxis.setAxisLineVisible(false);
		valueAxis.setLowerBound(.1d);

		updateTickUnitValueAxis(valueAxis, dataset);
	}

	/**
	 * Symbols are the risk model's graph names, indexed by risk type, each drawn in the matching
	 * risk paint.
	 */
	protected static CustomSymbolTickUnit createRiskAxis() {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		String[] names = riskModel.getRiskGraphNames();
		CustomSymbolTickUnit valueAxis = new CustomSymbolTickUnit("", names);
		valueAxis.setSymbolsPaint(riskModel.getRiskPaints());
		return valueAxis;
	}

	/**
	 * Shows the range from one below the first real symbol up to the last symbol, where a real
	 * symbol is non-null, non-empty and not "-". For ["-", "", "A", "B", "C"] the first real one
	 * is at 2, so the range is 1 to 4. When the first real symbol is at index 0 or none exists,
	 * lowerBound stays -1 and the lower bound is left unchanged.
	 */
	protected static void updateRiskAxis(CustomSymbolTickUnit valueAxis, HealthViewResult viewResult,
			HealthViewGraphQuery query) {
		valueAxis.setAutoRangeIncludesZero(false);
		valueAxis.setUpperBound(valueAxis.getSymbols().length - 1);
		String[] names = valueAxis.getSymbols();
		int lowerBound = -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].length() > 0 && !names[i].equals("-")) {
				lowerBound = i - 1;
				break;
			}
		}
		if (lowerBound >= 0) {
			valueAxis.setLowerBound(lowerBound);
		}

		valueAxis.setAxisLineVisible(false);
		valueAxis.setTickMarksVisible(false);
		valueAxis.setVerticalTickLabels(true);
		RectangleInsets ins = valueAxis.getTickLabelInsets();
		valueAxis.setTickLabelInsets(new RectangleInsets(ins.getTop(), 0, ins.getBottom(), ins.getRight()));
		valueAxis.setGridBandsVisible(false);
	}

	/**
	 * Three labels at values 0, 1 and 2, matching createMeasurmentsDataSet, which scales 100
	 * percent to MAX_MEASURMENTS_AXIS.
	 */
	protected static CustomSymbolTickUnit createMeasurmentsAxis() {
		return new CustomSymbolTickUnit("", new String[] { "", "50%", "100%" });
	}

	protected static void updateMeasurmentsAxis(CustomSymbolTickUnit valueAxis) {
		valueAxis.setAutoRangeIncludesZero(false);
		// The range is 0 to 2.2, so a 100 percent reading at 2 keeps a small gap below the top.
		valueAxis.setUpperBound(MAX_MEASURMENTS_AXIS + .2d);
		valueAxis.setLowerBound(0d);

		valueAxis.setAxisLineVisible(false);
		valueAxis.setTickMarksVisible(false);
		RectangleInsets ins = valueAxis.getTickLabelInsets();
		valueAxis.setTickLabelInsets(new RectangleInsets(ins.getTop(), 0, ins.getBottom(), ins.getRight()));
		valueAxis.setGridBandsVisible(false);
		valueAxis.setShiftSymbol(0);
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));
	}

	/**
	 * Both overloads ignore their result argument and delegate.
	 */
	protected static void updateChart(JFreeChart chart, HealthViewResult viewResult, HealthViewGraphQuery query) {
		updateChart(chart, query);
	}

	protected static void updateChart(JFreeChart chart, ComputationResults result, HealthViewGraphQuery query) {
		updateChart(chart, query);
	}

	/**
	 * The legend is removed from every chart passed here.
	 */
	protected static void updateChart(JFreeChart chart, HealthViewGraphQuery query) {
		if (query.getBackgroundColor() != null) {
			chart.setBackgroundPaint(Color.getColor(query.getBackgroundColor()));
		} else {
			chart.setBackgroundPaint(Color.white);
		}
		chart.removeLegend();
	}

	/**
	 * Builds, for each element, a totals series and a parallel types series with the same x
	 * values, holding a risk type or -1 at each point. Buckets with no result get value 0 and type
	 * -1, unless the element's execution info says nothing ran in that window, in which case the
	 * point is left out. Series i matches elements[i], which createURLGenerator relies on.
	 */
	public static XYSeriesCollectionWrapper createTotalDataSet(HealthViewResult healthViewResult,
			HealthViewGraphQuery query, HealthViewResultElement elements[]) {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection();

		long startTime = healthViewResult.getStartTime();
		long endTime = healthViewResult.getEndTime();
		// calStep is the bucket width in milliseconds by which every series here is padded and
		// extended.
		long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
		double maxValue = -1;
		ComputationResults result = healthViewResult.getRootNodeResultElement().getComputationResults();
		ComputationConfiguration.getInstance();

		HashSet dataMembers = new HashSet();
		HashSet addLastSet = new HashSet();

		for (int i = 0; i < elements.length; i++) {
			boolean addLastValue = false;
			HealthViewResultElement childViewResults = elements[i];
			ComputationResults childResults = childViewResults.getComputationResults();
			String name = childResults.getName();
			XYSeries dataSeries = new XYSeries(name);
			XYSeries dataTypesSeries = new XYSeries(name);
			ComputationResults[] overTimeResults = childResults.getResultsOverTime();
			// Starts one step before the aligned range start, so a first result at that start is
			// not a gap. With a 10-minute step aligned to 12:00, lastStartTime is 11:50; a first
			// result at 12:30 is 40 minutes away, so zero points go in at 12:00, 12:10 and 12:20
			// before it.
			long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;

			// With a search term active, results of weight 0 are treated as having no risk type.
			boolean ignoreOK = healthViewResult.getSearchTerm() != null;
			for (int j = 0; j < overTimeResults.length; j++) {
				if (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
					while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
						lastStartTime += calStep;
						// Skipped buckets still advance lastStartTime, so the loop stops at the
						// next real result either way.
						if (childResults.getExecutionInfo() != null
								&& !childResults.getExecutionInfo().isContainsPoint(lastStartTime,
										lastStartTime + calStep))
							continue;
						dataSeries.add(lastStartTime, 0);
						dataTypesSeries.add(lastStartTime, -1d);
					}
				}
				double total = overTimeResults[j].getTotal();
				dataSeries.add(overTimeResults[j].getStartTime(), total);
				double weight = overTimeResults[j].getWeight();
				// calculate weight for when filtering
				if (total > 0 && weight == -1)
					weight = 0;
				if (ignoreOK && weight == 0)
					weight = -1;
				// A weight of -1 means no risk type, but a bucket with events is first raised to
				// weight 0; when searching, weight 0 drops back to -1. For a total of 4 and weight
				// -1: it becomes 0, and with a search term -1 again, so the point's type is -1.
				double type = weight == -1 ? -1d : riskModel.getRiskType(weight);
				dataTypesSeries.add(overTimeResults[j].getStartTime(), type);
				lastStartTime = overTimeResults[j].getStartTime();
				// When a bucket with events reaches the range end, its value is repeated one step
				// later with type -1 so the line runs to the right edge, and the element index
				// goes into addLastSet so the URL generator is told about that extra point.
				if (total > 0 && lastStartTime + calStep >= endTime) {
					dataSeries.add(lastStartTime + calStep, total);
					dataTypesSeries.add(lastStartTime + calStep, -1d);
					addLastValue = true;
				}
			}
			// Without that extension, trailing empty buckets are padded with zeros up to the end,
			// using the element's execution info or, if it has none, the root's; the last padded
			// bucket also gets the extra end point.
			if (!addLastValue && endTime - lastStartTime > calStep) {
				ExecutionInfo execInfo = childResults.getExecutionInfo();
				if (execInfo == null)
					execInfo = result.getExecutionInfo();
				while (endTime - lastStartTime > calStep) {
					lastStartTime += calStep;
					if (execInfo != null && !execInfo.isContainsPoint(lastStartTime, lastStartTime + calStep))
						continue;
					dataSeries.add(lastStartTime, 0);
					dataTypesSeries.add(lastStartTime, -1d);
					if (lastStartTime + calStep >= endTime) {
						dataSeries.add(lastStartTime + calStep, 0);
						dataTypesSeries.add(lastStartTime + calStep, -1d);
						addLastValue = true;
					}
				}
			}
			xyDataset.addSeries(dataSeries);
			xyTypesDataset.addSeries(dataTypesSeries);

			if (addLastValue) {
				addLastSet.add(new Integer(i));
			}
		}
		// dataMembers and maxValue reach the wrapper as an empty set and -1.
		XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, xyTypesDataset, calStep,
				dataMembers, maxValue);
		wrapper.setAddLastValuesSet(addLastSet);
		return wrapper;
	}

	/**
	 * Builds two series per element, cpu then memory, holding each host measurement as a share of
	 * MAX_MEASURMENTS_AXIS: a reading of 75 becomes 0.75 x 2 = 1.5 on the 0-to-2 measurements
	 * axis. Gap padding and the end extension follow createTotalDataSet. Results over time must be
	 * host computation results, since each one is cast to that type.
	 */
	public static XYSeriesCollectionWrapper createMeasurmentsDataSet(HealthViewResult healthViewResult,
			HealthViewGraphQuery query, HealthViewResultElement elements[]) {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection();

		long startTime = healthViewResult.getStartTime();
		long endTime = healthViewResult.getEndTime();
		long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
		double maxValue = -1;
		ComputationResults result = healthViewResult.getRootHostResultElement().getComputationResults();
		ComputationConfiguration.getInstance();

		HashSet dataMembers = new HashSet();
		HashSet addLastSet = new HashSet();
		HashMap seriesToGraphTypes = new HashMap();
		HashMap seriesToIds = new HashMap();

		for (int i = 0; i < elements.length; i++) {
			HealthViewResultElement childViewResults = elements[i];
			ComputationResults childResults = childViewResults.getComputationResults();
			String name = childResults.getName();
			// Graph type 1 goes with cpu and 2 with memory; the URL generator gets them through
			// seriesToGraphTypes.
			String[] types = { "cpu", "memory" };
			int[] graphTypes = { 1, 2 };

			for (int k = 0; k < types.length; k++) {
				boolean addLastValue = false;
				String measureType = types[k];
				XYSeries dataSeries = new XYSeries(name + "_" + measureType);
				XYSeries dataTypesSeries = new XYSeries(name + "_" + measureType);
				ComputationResults[] overTimeResults = childResults.getResultsOverTime();
				long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;
				boolean ignoreOK = healthViewResult.getSearchTerm() != null;

				for (int j = 0; j < overTimeResults.length; j++) {
					HostComputationResults hostOverTimeResult = (HostComputationResults) overTimeResults[j];
					if (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
						while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
							lastStartTime += calStep;
							if (childResults.getExecutionInfo() != null
									&& !childResults.getExecutionInfo().isContainsPoint(lastStartTime,
											lastStartTime + calStep))
								continue;
							dataSeries.add(lastStartTime, 0);
							dataTypesSeries.add(lastStartTime, -1d);
						}
					}
					HostMeasurementTotals totals = hostOverTimeResult.getHostMeasurementTotals(measureType);
					// A host result with no totals for this measurement type gives 0.
					double val = totals == null ? 0 : totals.getValue();
					double value = totals == null ? 0 : (val / 100d) * MAX_MEASURMENTS_AXIS;

					dataSeries.add(overTimeResults[j].getStartTime(), value);

					double weight = overTimeResults[j].getWeight();
					// Multi-host results carry a separate weight for each measurement type.
					if (hostOverTimeResult instanceof MultiHostComputationResults) {
						MultiHostComputationResults multiHostResults = (MultiHostComputationResults) hostOverTimeResult;
						weight = multiHostResults.getWeightByGroupType(measureType);
					}
					// Weight -1 becomes 0 here, so every real point gets a risk type and only
					// padding and end points carry -1.
					if (weight == -1)
						weight = 0;
					double type = weight == -1 ? -1d : riskModel.getRiskType(weight);
					dataTypesSeries.add(overTimeResults[j].getStartTime(), type);
					lastStartTime = overTimeResults[j].getStartTime();
					if (value > 0 && lastStartTime + calStep >= endTime) {
						dataSeries.add(lastStartTime + calStep, value);
						dataTypesSeries.add(lastStartTime + calStep, -1d);
						addLastValue = true;
					}
				}
				if (!addLastValue && endTime - lastStartTime > calStep) {
					ExecutionInfo execInfo = childResults.getExecutionInfo();
					if (execInfo == null)
						execInfo = result.getExecutionInfo();
					while (endTime - lastStartTime > calStep) {
						lastStartTime += calStep;
						if (execInfo != null && !execInfo.isContainsPoint(lastStartTime, lastStartTime + calStep))
							continue;
						dataSeries.add(lastStartTime, 0);
						dataTypesSeries.add(lastStartTime, -1d);
						if (lastStartTime + calStep >= endTime) {
							dataSeries.add(lastStartTime + calStep, 0);
							dataTypesSeries.add(lastStartTime + calStep, -1d);
							addLastValue = true;
						}
					}
				}
				xyDataset.addSeries(dataSeries);
				xyTypesDataset.addSeries(dataTypesSeries);

				if (addLastValue) {
					addLastSet.add(new Integer(i + k));
				}
				// Maps are keyed by i + k; with the single root element that createMeasurmentsPlot
				// passes, cpu is series 0 and memory series 1.
				seriesToGraphTypes.put(new Integer(i + k), new Integer(graphTypes[k]));
				// The root host element gets an empty id.
				if (childViewResults == healthViewResult.getRootHostResultElement())
					seriesToIds.put(new Integer(i + k), "");
				else
					seriesToIds.put(new Integer(i + k), childViewResults.getId());
			}
		}
		XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, xyTypesDataset, calStep,
				dataMembers, maxValue);
		wrapper.setAddLastValuesSet(addLastSet);
		wrapper.setSeriesToGraphTypes(seriesToGraphTypes);
		wrapper.setSeriesToIds(seriesToIds);
		return wrapper;
	}

	/**
	 * Both overloads ignore their result argument and delegate.
	 */
	protected static void doFinalChart(HealthViewGraphResult result, HealthViewResult viewResult, HealthViewGraphQuery query,
			JFreeChart chart) {
		doFinalChart(result, query, chart);
	}

	protected static void doFinalChart(HealthViewGraphResult result, ComputationResults compResult,
			HealthViewGraphQuery query, JFreeChart chart) {
		doFinalChart(result, query, chart);
	}

	/**
	 * Either renders the chart to a PNG under the site root and records its relative path, or
	 * stores the chart itself on the result. The rendering info collects the chart entities drawn
	 * while the PNG is written; when the query names an image map, the map is built from that info
	 * and then merged by updateImageMap.
	 */
	protected static void doFinalChart(HealthViewGraphResult result, HealthViewGraphQuery query, JFreeChart chart) {
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		if (query.isGenerateImage()) {
			// The file name is the current time plus HealthViewModel's counter value, added
			// together into one number.
			long id = System.currentTimeMillis() + HealthViewModel.getCounter();
			String name = id + ".png";
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
			generateImageToLocation(chart, path, query.getWidth(), query.getHeight(), info);
			result.setImagePath("temp/images/" + name);
		} else {
			result.setChart(chart);
		}
		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator();
		HealthViewURLTagFragmentGenerator urlTagFragmentGen = new HealthViewURLTagFragmentGenerator();
		boolean showImageMap = query.getImageMapName() != null && query.getImageMapName().length() > 0;
		if (showImageMap) {
			String imageMap = ChartUtilities.getImageMap(query.getImageMapName(), info, toolTipTagFragmentGen,
					urlTagFragmentGen);
			if (showImageMap && imageMap != null) {
				imageMap = updateImageMap(imageMap);
			}
			result.setMapStr(imageMap);
		}
	}

	/**
	 * Stacks the main plot over the optional bottom plot on one shared time axis with weights 7
	 * and 2, so the main plot gets 7/9 of the height and the bottom plot 2/9.
	 */
	protected static CustomCombinedDomainXYPlot createCombinedPlot(HealthViewResult viewResult,
			HealthViewGraphQuery query, CustomDateAxis timeAxis, CustomXYPlot mainPlot, CustomXYPlot bottomPlot) {
		CustomCombinedDomainXYPlot cplot = new CustomCombinedDomainXYPlot(timeAxis);
		cplot.add(mainPlot, 7);
		if (bottomPlot != null)
			cplot.add(bottomPlot, 2);

		cplot.setGap(3);
		cplot.setDomainGridlinePaint(Color.white);
		cplot.setDomainGridlinesVisible(true);
		cplot.setDomainPannable(true);

		return cplot;
	}

	/**
	 * Draws the root node's total events as one filled line, optionally above the measurements
	 * strip. The chart is built and themed before the update calls, so their axis, plot and
	 * renderer styling is applied after the theme's. Returns null for a null view result.
	 */
	public static HealthViewGraphResult generateTotalXYChart(HealthViewResult viewResult, HealthViewGraphQuery query) {
		if (viewResult == null)
			return null;
		HealthViewGraphResult result = new HealthViewGraphResult();
		HealthViewResultElement elements[] = new HealthViewResultElement[] { viewResult.getRootNodeResultElement() };
		XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult, query, elements);

		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();
		HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, true);
		CustomDateAxis timeAxis = createTimeAxis();
		NumberAxis valueAxis = createNumberAxis();
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, urlg);
		render.setPlotItemsTypesCol((XYSeriesCollection) wrapper.getTypesCollection());
		plot.setRenderer(render);

		// createMeasurmentsPlot returns null when there is no host root, and then the plain plot
		// is charted alone.
		CustomXYPlot measurmentsPlot = query.isShowMeasurments() ? createMeasurmentsPlot(viewResult, query) : null;
		CustomCombinedDomainXYPlot cplot = null;
		Plot mainPlot = plot;
		if (measurmentsPlot != null) {
			cplot = createCombinedPlot(viewResult, query, timeAxis, plot, measurmentsPlot);
			mainPlot = cplot;
		}
		JFreeChart chart = new JFreeChart("", mainPlot);
		ChartUtilities.applyCurrentTheme(chart);

		updateTimeAxis(timeAxis, viewResult, query, step);
		updateValueAxis(valueAxis, viewResult, query, wrapper.getCollection());

		// Previous/next links go on this plot only when there is no measurements strip; otherwise
		// the combined plot carries them.
		updatePlot(plot, viewResult, query, true, !query.isShowMeasurments());
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, query.isShowZoom() ? 25 : 3));
		if (query.getBackgroundColor() != null) {
			plot.setBackgroundPaint(Color.getColor(query.getBackgroundColor()));
		}

		render.setBaseOutlinePaint(Color.black);
		render.setBaseFillPaint(Color.white);
		render.setPlotImages(true);
		render.setBaseShapesVisible(false);
		render.setSeriesPaint(0, Color.decode("#4686f2"));
		render.setSeriesStroke(0, new BasicStroke(7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		render.setAreaVisible(true);
		render.setAreaLinesVisible(true);

		if (measurmentsPlot != null) {
			updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
			if (query.isShowTooltip())
				measurmentsPlot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		if (cplot != null) {
			updateCombinedPlot(cplot, viewResult, query, false, true);
			cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		updateChart(chart, viewResult, query);
		doFinalChart(result, viewResult, query, chart);

		return result;
	}

	/**
	 * Draws one line per element on the current page, coloured by element, over a grey area of the
	 * root totals on a second range axis at the right. The totals dataset is built from the root
	 * before elements is reassigned to the page elements, which also feed the URL generator so
	 * that series i links to element i.
	 */
	public static HealthViewGraphResult generateTotalSplitXYChart(HealthViewResult viewResult,
			HealthViewGraphQuery query) {
		if (viewResult == null)
			return null;
		HealthViewGraphResult result = new HealthViewGraphResult();
		List list = viewResult.getCurrentPageVisibleResultElements();

		HealthViewResultElement elements[] = new HealthViewResultElement[] { viewResult.getRootNodeResultElement() };
		XYSeriesCollectionWrapper totalWrapper = createTotalDataSet(viewResult, query, elements);

		elements = (HealthViewResultElement[]) list.toArray(new HealthViewResultElement[list.size()]);
		XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult, query, elements);
		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();
		HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, false);
		CustomDateAxis timeAxis = createTimeAxis();
		NumberAxis valueAxis = createNumberAxis();
		NumberAxis valueAxis2 = createNumberAxis();
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, urlg);
		render.setPlotItemsTypesCol((XYSeriesCollection) wrapper.getTypesCollection());
		render.setSpaceCalculation(true);

		plot.setRenderer(render);

		// Range axis 1 and dataset 1 carry the root totals, drawn by a second renderer apart from
		// the per-element lines on axis 0.
		plot.setRangeAxis(1, valueAxis2);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

		DashboardXYItemRenderer render2;

		XYDataset dataset2 = totalWrapper.getCollection();
		plot.setDataset(1, dataset2);
		plot.mapDatasetToRangeAxis(1, 1);

		render2 = new DashboardXYItemRenderer();
		plot.setRenderer(1, render2);

		CustomXYPlot measurmentsPlot = query.isShowMeasurments() ? createMeasurmentsPlot(viewResult, query) : null;
		CustomCombinedDomainXYPlot cplot = null;
		Plot mainPlot = plot;
		if (measurmentsPlot != null) {
			cplot = createCombinedPlot(viewResult, query, timeAxis, plot, measurmentsPlot);
			mainPlot = cplot;
		}
		JFreeChart chart = new JFreeChart("", mainPlot);

		ChartUtilities.applyCurrentTheme(chart);

		updateTimeAxis(timeAxis, viewResult, query, step);
		updateValueAxis(valueAxis, viewResult, query, wrapper.getCollection());
		updateTotalValueAxis(valueAxis2, viewResult, query, totalWrapper.getCollection());

		updatePlot(plot, viewResult, query, true, !query.isShowMeasurments());
		for (int i = 0; i < elements.length; i++) {
			render.setSeriesStroke(i, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			render.setSeriesPaint(i, elements[i].getColor());
		}

		render.setBaseOutlinePaint(Color.black);
		render.setBaseFillPaint(Color.white);
		render.setBaseShapesVisible(false);
		render.setPlotImages(true);

		render2.setSeriesPaint(0, new Color(232, 232, 232));

		render2.setSeriesStroke(0, new BasicStroke(6f));
		render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
		render2.setAreaBaseAlpha(.08f);
		render2.setAreaVisible(true);
		render2.setAreaLinesVisible(true);

		if (measurmentsPlot != null) {
			updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
		}
		if (cplot != null) {
			updateCombinedPlot(cplot, viewResult, query, false, true);
			cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		updateChart(chart, viewResult, query);
		doFinalChart(result, viewResult, query, chart);

		return result;
	}

	/**
	 * Builds risk bars: each element is one series keyed by its name, with one time period per
	 * result whose y is the risk type, lowered by 0.5 when positive (type 2 becomes 1.5, types 0
	 * and below stay). Gaps between results get NaN periods. When seriesNum exceeds the element
	 * count, placeholder series of one NaN period are added so the dataset holds seriesNum series.
	 */
	public static XYSeriesCollectionWrapper createRiskDataSet(HealthViewResult healthViewResult,
			HealthViewGraphQuery query, HealthViewResultElement elements[], int seriesNum) {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		TimeTableXYDataset dataset = new TimeTableXYDataset();

		long startTime = healthViewResult.getStartTime();
		long endTime = healthViewResult.getEndTime();
		long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
		double maxValue = -1;
		ComputationResults result = healthViewResult.getRootNodeResultElement().getComputationResults();
		ComputationConfiguration.getInstance();

		HashSet dataMembers = new HashSet();
		long lastStartTime = -1;
		for (int i = 0; i < elements.length; i++) {
			HealthViewResultElement childViewResults = elements[i];
			ComputationResults childResults = childViewResults.getComputationResults();
			String name = childResults.getName();
			ComputationResults[] overTimeResults = childResults.getResultsOverTime();
			lastStartTime = -1;
			for (int j = 0; j < overTimeResults.length; j++) {
				// Gap filling starts only after the first result, because lastStartTime is -1
				// before it.
				if (j > 0 && overTimeResults[j].getStartTime() - lastStartTime > calStep) {
					while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
						lastStartTime += calStep;
						dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime + calStep), Double.NaN, name);
					}
				}
				double weight = overTimeResults[j].getWeight();
				double type = riskModel.getRiskType(weight);
				lastStartTime = overTimeResults[j].getStartTime();
				long tmpStartTime = lastStartTime;
				// The first period runs from the result's own start to one step past
				// getStartTimeByStep of it: if that gives 12:00 for a result at 12:04 and the step
				// is 10 minutes, the period is 12:04 to 12:10.
				if (j == 0) {
					tmpStartTime = DateUtil.getStartTimeByStep(lastStartTime, calStep);
				}
				dataset.add(new SimpleTimePeriod(lastStartTime, tmpStartTime + calStep), type > 0 ? (type - 0.5d)
						: type, name);
			}
		}
		// Placeholders sit at the last period of the last element. generateRiskSplitXYChart asks
		// for 10, so the clustered renderer, which shares each interval among all series, sizes
		// bars as for ten series.
		if (seriesNum > 0 && elements.length < seriesNum) {
			for (int i = elements.length; i < seriesNum; i++) {
				dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime + calStep), Double.NaN, "empty series " + i);
			}
		}
		return new XYSeriesCollectionWrapper(dataset, null, calStep, dataMembers, maxValue);
	}

	/**
	 * Draws the root node's risk level per bucket as bars on the left symbol axis, over the root's
	 * total events drawn twice on a right number axis: once as a thick line with area, once as an
	 * area with a zero-width stroke. The two totals datasets are built separately from the same
	 * root element.
	 */
	public static HealthViewGraphResult generateRiskXYChart(HealthViewResult viewResult, HealthViewGraphQuery query) {
		if (viewResult == null)
			return null;
		HealthViewGraphResult result = new HealthViewGraphResult();
		List list = viewResult.getCurrentPageVisibleResultElements();

		HealthViewResultElement elements[] = new HealthViewResultElement[] { viewResult.getRootNodeResultElement() };

		XYSeriesCollectionWrapper totalWrapper = createTotalDataSet(viewResult, query, elements);
		XYSeriesCollectionWrapper totalWrapper2 = createTotalDataSet(viewResult, query, elements);

		XYSeriesCollectionWrapper wrapper = createRiskDataSet(viewResult, query, elements, -1);

		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();
		HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, true);
		CustomDateAxis timeAxis = createTimeAxis();
		CustomSymbolTickUnit valueAxis = createRiskAxis();
		NumberAxis valueAxis2 = createNumberAxis();
		// The plot starts with the risk dataset and bar renderer at index 0; below they are moved
		// to index 1 and index 0 gets the totals, so the final layout is 0 totals line, 1 risk
		// bars, 2 totals area.
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		XYBarRenderer render = new CustomXYBarRenderer();
		render.setURLGenerator(urlg);
		plot.setRenderer(render);

		DashboardXYItemRenderer render2 = new DashboardXYItemRenderer();
		DashboardXYItemRenderer render3 = new DashboardXYItemRenderer();

		// Half the step by long division, so an odd step rounds down: 600001 gives 300000.
		double offset = step / 2;
		render2.setLineOffset(offset);
		render3.setLineOffset(offset);

		render2.setLineBaseAlpha(.7f);

		plot.setRangeAxis(1, valueAxis);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
		plot.setDataset(1, wrapper.getCollection());
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRenderer(1, render);

		plot.setRangeAxis(0, valueAxis2);
		plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setDataset(0, totalWrapper.getCollection());
		plot.mapDatasetToRangeAxis(0, 0);
		plot.setRenderer(0, render2);

		plot.setDataset(2, totalWrapper2.getCollection());
		plot.mapDatasetToRangeAxis(2, 0);
		plot.setRenderer(2, render3);

		plot.setMainRangeAxis(1);

		CustomXYPlot measurmentsPlot = query.isShowMeasurments() ? createMeasurmentsPlot(viewResult, query) : null;
		CustomCombinedDomainXYPlot cplot = null;
		Plot mainPlot = plot;
		if (measurmentsPlot != null) {
			cplot = createCombinedPlot(viewResult, query, timeAxis, plot, measurmentsPlot);
			mainPlot = cplot;
		}

		JFreeChart chart = new JFreeChart("", mainPlot);

		ChartUtilities.applyCurrentTheme(chart);

		updateTimeAxis(timeAxis, viewResult, query, step);
		updateRiskAxis(valueAxis, viewResult, query);
		updateTotalValueAxis(valueAxis2, viewResult, query, totalWrapper.getCollection());

		updatePlot(plot, viewResult, query, true, !query.isShowMeasurments());

		// units is the number of steps in the range, and the bar margin works out to 1 - units x
		// 0.025: 4 units give 0.9, 12 give 0.7, 20 give 0.5. With zero steps units stays 0 and the
		// margin is 1.
		int units = 0;
		if (viewResult.getSteps() > 0)
			units = (int)((viewResult.getEndTime() - viewResult.getStartTime()) / viewResult.getSteps());
		
		double margin = .7 + (.3 -  ((double)units / 12) * .3);
		
		
		render.setMargin(margin);
		render.setSeriesPaint(0, Color.decode("#4686f2"));
		render.setShadowVisible(false);
		render.setDrawBarOutline(false);
		render.setBarPainter(new StandardXYBarPainter());

		render2.setSeriesPaint(0, new Color(232, 232, 232));

		render2.setSeriesStroke(0, new BasicStroke(6.0f));
		render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
		render2.setAreaBaseAlpha(.08f);
		render2.setAreaVisible(true);
		render2.setAreaLinesVisible(false);

		render3.setSeriesPaint(0, new Color(232, 232, 232));
		render3.setSeriesStroke(0, new BasicStroke(0.0f));
		render3.setSeriesAreaPaint(0, new Color(242, 242, 242));
		render3.setAreaBaseAlpha(.08f);
		render3.setAreaVisible(true);
		render3.setAreaLinesVisible(true);

		if (measurmentsPlot != null) {
			updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
		}
		if (cplot != null) {
			updateCombinedPlot(cplot, viewResult, query, false, true);
			cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		updateChart(chart, viewResult, query);
		doFinalChart(result, viewResult, query, chart);

		return result;
	}

	/**
	 * Like generateRiskXYChart, but with one bar series per element on the current page, clustered
	 * side by side in each bucket and coloured by element, and with the risk dataset padded to ten
	 * series. The clustered renderer gets a 0.2 margin and bars that are not centred on the start
	 * value.
	 */
	public static HealthViewGraphResult generateRiskSplitXYChart(HealthViewResult viewResult, HealthViewGraphQuery query) {
		if (viewResult == null)
			return null;
		HealthViewGraphResult result = new HealthViewGraphResult();
		List list = viewResult.getCurrentPageVisibleResultElements();

		HealthViewResultElement elements[] = new HealthViewResultElement[] { viewResult.getRootNodeResultElement() };

		XYSeriesCollectionWrapper totalWrapper = createTotalDataSet(viewResult, query, elements);
		XYSeriesCollectionWrapper totalWrapper2 = createTotalDataSet(viewResult, query, elements);

		elements = (HealthViewResultElement[]) list.toArray(new HealthViewResultElement[list.size()]);
		XYSeriesCollectionWrapper wrapper = createRiskDataSet(viewResult, query, elements, 10);

		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();

		HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, false);
		CustomDateAxis timeAxis = createTimeAxis();
		CustomSymbolTickUnit valueAxis = createRiskAxis();
		NumberAxis valueAxis2 = createNumberAxis();
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		ClusteredXYBarRenderer render = new ClusteredXYBarRenderer(0.2, false);

		render.setShadowVisible(false);
		render.setDrawBarOutline(true);
		render.setURLGenerator(urlg);
		plot.setRenderer(render);
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));

		DashboardXYItemRenderer render2 = new DashboardXYItemRenderer();
		DashboardXYItemRenderer render3 = new DashboardXYItemRenderer();

		double offset = step / 2;
		render2.setLineOffset(offset);
		render3.setLineOffset(offset);

		render2.setLineBaseAlpha(.7f);

		plot.setRangeAxis(1, valueAxis);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
		plot.setDataset(1, wrapper.getCollection());
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRenderer(1, render);

		plot.setRangeAxis(0, valueAxis2);
		plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setDataset(0, totalWrapper.getCollection());
		plot.mapDatasetToRangeAxis(0, 0);
		plot.setRenderer(0, render2);

		plot.setDataset(2, totalWrapper2.getCollection());
		plot.mapDatasetToRangeAxis(2, 0);
		plot.setRenderer(2, render3);

		plot.setMainRangeAxis(1);

		CustomXYPlot measurmentsPlot = query.isShowMeasurments() ? createMeasurmentsPlot(viewResult, query) : null;
		CustomCombinedDomainXYPlot cplot = null;
		Plot mainPlot = plot;
		if (measurmentsPlot != null) {
			cplot = createCombinedPlot(viewResult, query, timeAxis, plot, measurmentsPlot);
			mainPlot = cplot;
		}

		JFreeChart chart = new JFreeChart("", mainPlot);

		ChartUtilities.applyCurrentTheme(chart);

		updateTimeAxis(timeAxis, viewResult, query, step);
		updateRiskAxis(valueAxis, viewResult, query);
		updateTotalValueAxis(valueAxis2, viewResult, query, totalWrapper.getCollection());

		updatePlot(plot, viewResult, query, true, !query.isShowMeasurments());

		render.setShadowVisible(false);
		render.setDrawBarOutline(true);

		for (int i = 0; i < elements.length; i++) {
			render.setSeriesPaint(i, elements[i].getColor());
			// Thin white outlines separate adjacent bars of a cluster.
			render.setSeriesOutlineStroke(i, new BasicStroke(0.2f));
			render.setSeriesOutlinePaint(i, Color.white);
		}

		render2.setSeriesPaint(0, new Color(232, 232, 232));

		render2.setSeriesStroke(0, new BasicStroke(6f));
		render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
		render2.setAreaBaseAlpha(.08f);
		render2.setAreaVisible(true);
		render2.setAreaLinesVisible(false);

		render3.setSeriesPaint(0, new Color(232, 232, 232));
		render3.setSeriesStroke(0, new BasicStroke(0.0f));
		render3.setSeriesAreaPaint(0, new Color(242, 242, 242));
		render3.setAreaBaseAlpha(.08f);
		render3.setAreaVisible(true);
		render3.setAreaLinesVisible(true);

		if (measurmentsPlot != null) {
			updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
		}
		if (cplot != null) {
			updateCombinedPlot(cplot, viewResult, query, false, true);
			cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		updateChart(chart, viewResult, query);
		doFinalChart(result, viewResult, query, chart);

		return result;
	}

	/**
	 * Builds an average series (index 0) and a maximum series (index 1) from one computation
	 * result. A bucket yields values only when its first result is a MultiComputationResult; its
	 * average, maximum and minimum parts are read from the nested results, and any missing part
	 * stays -1. Other buckets add nothing and do not move lastStartTime, so the next gap padding
	 * counts from the last bucket that did.
	 */
	public static XYSeriesCollectionWrapper createAverageDataSet(ComputationResults result, HealthViewGraphQuery query) {
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection();

		long startTime = result.getStartTime();
		long endTime = result.getEndTime();
		long calStep = ReportHelper.getSteps(startTime, endTime, result.getSteps(), -1);
		double maxValue = -1;
		ComputationConfiguration.getInstance();

		HashSet dataMembers = new HashSet();
		HashSet addLastSet = new HashSet();

		boolean addLastValue = false;
		String name = result.getName();
		XYSeries dataSeriesAvg = new XYSeries("Average");
		XYSeries dataSeriesMax = new XYSeries("Maximum");
		XYSeries dataSeriesMin = new XYSeries("Minimum");
		XYSeries dataTypesSeries = new XYSeries("Average");
		ComputationResults[] overTimeResults = result.getResultsOverTime();
		// Starts one step before the aligned start, as in createTotalDataSet, so a result at the
		// aligned start is not a gap.
		long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;

		for (int j = 0; j < overTimeResults.length; j++) {
			if (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
				while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
					lastStartTime += calStep;
					if (result.getExecutionInfo() != null && !result.getExecutionInfo().isContainsPoint(lastStartTime, lastStartTime + calStep))
						continue;
					dataSeriesAvg.add(lastStartTime, 0);
					dataSeriesMax.add(lastStartTime, 0);
					dataSeriesMin.add(lastStartTime, 0);
					dataTypesSeries.add(lastStartTime, -1d);
				}
			}
			ComputationResult[] results = overTimeResults[j].getResults();
			// Only the first result of the bucket is examined; an empty results array or another
			// result kind skips the bucket.
			if (results.length != 0 && results[0] instanceof MultiComputationResult) {
				MultiComputationResult multiResult = (MultiComputationResult) results[0];
				results = multiResult.getResults();

				double avg = -1;
				double max = -1;
				double min = -1;
				for (int i = 0; i < results.length; i++) {
					ComputationResult computationResult = results[i];
					if (computationResult instanceof AverageComputationResult) {
						AverageComputationResult avgResult = (AverageComputationResult) computationResult;
						avg = avgResult.getAvg();
					} else if (computationResult instanceof MaxComputationResult) {
						MaxComputationResult maxResult = (MaxComputationResult) computationResult;
						max = maxResult.getMax();
					} else if (computationResult instanceof MinComputationResult) {
						MinComputationResult minResult = (MinComputationResult) computationResult;
						min = minResult.getMin();
					}
				}

				dataSeriesAvg.add(overTimeResults[j].getStartTime(), avg);
				dataSeriesMax.add(overTimeResults[j].getStartTime(), max);
				dataSeriesMin.add(overTimeResults[j].getStartTime(), min);

				double weight = overTimeResults[j].getWeight();
				// Here weight 0 also means no type, so only weights other than 0 and -1 get a risk
				// type.
				if (weight == 0)
					weight = -1;
				double type = weight == -1 ? -1d : riskModel.getRiskType(weight);
				dataTypesSeries.add(overTimeResults[j].getStartTime(), type);

				lastStartTime = overTimeResults[j].getStartTime();
				// The end extension needs a positive average.
				if (avg > 0 && lastStartTime + calStep >= endTime) {
					dataSeriesAvg.add(lastStartTime + calStep, avg);
					dataSeriesMax.add(lastStartTime + calStep, max);
					dataSeriesMin.add(lastStartTime + calStep, min);

					dataTypesSeries.add(lastStartTime + calStep, -1d);
					addLastValue = true;
				}
				System.out.println("avg = " + avg + " , max = " + max + " , min = " + min);
			}
		}
		if (!addLastValue && endTime - lastStartTime > calStep) {
			ExecutionInfo execInfo = result.getExecutionInfo();
			if (execInfo == null)
				execInfo = result.getExecutionInfo();
			while (endTime - lastStartTime > calStep) {
				lastStartTime += calStep;
				if (execInfo != null && !execInfo.isContainsPoint(lastStartTime, lastStartTime + calStep))
					continue;
				dataSeriesAvg.add(lastStartTime, 0);
				dataSeriesMax.add(lastStartTime, 0);
				dataSeriesMin.add(lastStartTime, 0);
				dataTypesSeries.add(lastStartTime, -1d);
				if (lastStartTime + calStep >= endTime) {
					dataSeriesAvg.add(lastStartTime + calStep, 0);
					dataSeriesMax.add(lastStartTime + calStep, 0);
					dataSeriesMin.add(lastStartTime + calStep, 0);
					dataTypesSeries.add(lastStartTime + calStep, -1d);
					addLastValue = true;
				}
			}
		}
		xyDataset.addSeries(dataSeriesAvg);
		xyDataset.addSeries(dataSeriesMax);
		xyTypesDataset.addSeries(dataTypesSeries);

		// Series 0 and 1 are flagged together, since they share the same x values.
		if (addLastValue) {
			addLastSet.add(new Integer(0));
			addLastSet.add(new Integer(1));
		}
		XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, null, calStep, dataMembers,
				maxValue);
		wrapper.setAddLastValuesSet(addLastSet);
		return wrapper;
	}

	/**
	 * Charts createAverageDataSet as two plain lines, average in blue and maximum in red, with no
	 * URL generator, no area and no measurements strip. Returns null for a null result.
	 */
	public static HealthViewGraphResult generateStatisticsXYChart(ComputationResults compResult,
			HealthViewGraphQuery query) {
		if (compResult == null)
			return null;
		HealthViewGraphResult result = new HealthViewGraphResult();
		XYSeriesCollectionWrapper wrapper = createAverageDataSet(compResult, query);
		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();
		CustomDateAxis timeAxis = createTimeAxis();
		NumberAxis valueAxis = createNumberAxis();
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, null);
		plot.setRenderer(render);
		JFreeChart chart = new JFreeChart("", plot);
		ChartUtilities.applyCurrentTheme(chart);

		updateTimeAxis(timeAxis, compResult, query, step);
		updateValueAxis(valueAxis, compResult, query, wrapper.getCollection());

		updatePlot(plot, compResult, query);
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, query.isShowZoom() ? 25 : 3));
		render.setBaseOutlinePaint(Color.black);
		render.setBaseFillPaint(Color.white);

		render.setBaseShapesVisible(false);
		render.setSeriesPaint(0, Color.decode("#4686f2"));
		render.setSeriesStroke(0, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		render.setSeriesPaint(1, Color.RED);
		render.setSeriesStroke(1, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		render.setAreaVisible(false);
		render.setAreaLinesVisible(false);

		updateChart(chart, compResult, query);
		doFinalChart(result, compResult, query, chart);

		return result;
	}

	/**
	 * Builds the measurements strip for the root host element, or returns null when there is none.
	 * Its renderer receives the parallel types dataset of risk types; styling is left to
	 * updateMeasurmentsPlot.
	 */
	protected static CustomXYPlot createMeasurmentsPlot(HealthViewResult viewResult, HealthViewGraphQuery query) {
		if (viewResult.getRootHostResultElement() == null)
			return null;
		HealthViewResultElement elements[] = new HealthViewResultElement[] { viewResult.getRootHostResultElement() };

		XYSeriesCollectionWrapper wrapper = createMeasurmentsDataSet(viewResult, query, elements);
		AbstractIntervalXYDataset xyDataset = wrapper.collection;
		// Held as a DateAxis but created as a CustomDateAxis, which updateMeasurmentsPlot casts
		// back.
		DateAxis timeAxis = createTimeAxis();
		CustomSymbolTickUnit valueAxis = createMeasurmentsAxis();
		CustomXYPlot plot = createPlot(xyDataset, timeAxis, valueAxis, null);
		HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, true);
		DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, urlg);
		render.setPlotItemsTypesCol((XYSeriesCollection) wrapper.getTypesCollection());
		plot.setRenderer(render);
		return plot;
	}

	/**
	 * Reads the dataset, axes and renderer back from the plot and casts them, so it must get a
	 * plot built by createMeasurmentsPlot. Zoom and previous/next are turned off here; in the
	 * generate methods the combined plot above provides the previous/next links.
	 */
	protected static void updateMeasurmentsPlot(CustomXYPlot plot, HealthViewResult viewResult,
			HealthViewGraphQuery query, long step) {
		XYDataset dataset = plot.getDataset();
		CustomDateAxis timeAxis = (CustomDateAxis) plot.getDomainAxis();
		CustomSymbolTickUnit valueAxis = (CustomSymbolTickUnit) plot.getRangeAxis();
		DashboardXYItemRenderer render = (DashboardXYItemRenderer) plot.getRenderer();
		render.setSmallImages(true);

		updateTimeAxis(timeAxis, viewResult, query, step);
		updateMeasurmentsAxis(valueAxis);

		updatePlot(plot, viewResult, query, false, false);
		plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
		plot.setBackgroundPaint(Color.decode("#656e78"));

		render.setBaseOutlinePaint(Color.black);
		render.setBaseFillPaint(Color.white);
		render.setBaseShapesVisible(false);
		render.setPlotImages(true);
		render.setSpaceCalculation(true);
		render.setSpaceYGap(8);

		// Series 0 is cpu and series 1 memory, the order createMeasurmentsDataSet adds them for
		// one element.
		render.setSeriesPaint(0, Color.decode("#81ff3d"));
		render.setSeriesStroke(0, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		render.setSeriesPaint(1, Color.decode("#da9520"));
		render.setSeriesStroke(1, new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		plot.setAreaGridVisible(true);
	}

	/**
	 * Carries a built dataset with what the chart code needs beside it: the parallel types
	 * dataset, the bucket step, and maps keyed by Integer series index. seriesToIds starts null so
	 * createURLGenerator can tell that no map was given and build its own.
	 */
	public static class XYSeriesCollectionWrapper {

		AbstractIntervalXYDataset collection;
		AbstractIntervalXYDataset typesCollection;
		long step;
		HashSet dataMembers = new HashSet();
		double maxValue;

		HashSet addLastValuesSet = new HashSet();
		HashMap seriesToGraphTypes = new HashMap();
		HashMap seriesToIds = null;

		/**
		 * Builds a wrapper with no types dataset.
		 */
		public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection, long step, HashSet dataMembers,
				double maxValue) {
			this(collection, null, step, dataMembers, maxValue);
		}

		public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection, AbstractIntervalXYDataset typesCollection,
				long step, HashSet dataMembers, double maxValue) {
			this.collection = collection;
			this.typesCollection = typesCollection;
			this.step = step;
			this.dataMembers = dataMembers;
			this.maxValue = maxValue;
		}

		public AbstractIntervalXYDataset getCollection() {
			return collection;
		}

		public void setCollection(AbstractIntervalXYDataset collection) {
			this.collection = collection;
		}

		public long getStep() {
			return step;
		}

		public void setStep(long step) {
			this.step = step;
		}

		public HashSet getDataMembers() {
			return dataMembers;
		}

		public void setDataMembers(HashSet dataMembers) {
			this.dataMembers = dataMembers;
		}

		public double getMaxValue() {
			return maxValue;
		}

		public void setMaxValue(double maxValue) {
			this.maxValue = maxValue;
		}

		public AbstractIntervalXYDataset getTypesCollection() {
			return typesCollection;
		}

		public void setTypesCollection(AbstractIntervalXYDataset typesCollection) {
			this.typesCollection = typesCollection;
		}

		public HashSet getAddLastValuesSet() {
			return addLastValuesSet;
		}

		public void setAddLastValuesSet(HashSet addLastValuesSet) {
			this.addLastValuesSet = addLastValuesSet;
		}

		public HashMap getSeriesToGraphTypes() {
			return seriesToGraphTypes;
		}

		public void setSeriesToGraphTypes(HashMap seriesToGraphTypes) {
			this.seriesToGraphTypes = seriesToGraphTypes;
		}

		public HashMap getSeriesToIds() {
			return seriesToIds;
		}

		public void setSeriesToIds(HashMap seriesToIds) {
			this.seriesToIds = seriesToIds;
		}

	}

	/**
	 * Keeps the MAP opening and closing lines, merges AREA lines that share nearly the same first
	 * point through addToAreaList, and drops every other line. Returns null for null input or when
	 * any line fails to parse, such as coordinates that are not integers. Lines are joined with
	 * newlines and no trailing newline.
	 */
	public static String updateImageMap(String imageMap) {
		if (imageMap == null)
			return null;

		List list = new LinkedList();
		BufferedReader br = null;
		String line = null;
		try {
			// Lines are classified by their prefix, so an AREA line's coordinates and handler must
			// be on that same line.
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(imageMap.getBytes())));
			while ((line = br.readLine()) != null) {
				if (line.startsWith(MAP_OPENING_TAG) || line.startsWith(MAP_OPENING_TAG.toLowerCase())
						|| line.startsWith(MAP_CLOSING_TAG) || line.startsWith(MAP_CLOSING_TAG.toLowerCase())) {
					list.add(line);
				} else if (line.startsWith(AREA_OPENING_TAG) || line.startsWith(AREA_OPENING_TAG.toLowerCase())) {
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
			if (i > 0)
				sb.append("\n");
			sb.append((String) list.get(i));
		}

		return sb.toString();
	}

	/**
	 * When the list is empty the area is added as is. Otherwise the area needs a coords attribute
	 * or it is dropped; it is merged into the first earlier entry whose first point is within
	 * COORDS_DIFF, and appended when none is near or the merge fails. MAP lines hold no
	 * coordinates, so they never match.
	 */
	protected static void addToAreaList(List list, String area) {
		if (list == null)
			return;

		if (list.size() == 0) {
			list.add(area);
		} else {
			int[] coords = getAreaFirstCoords(area);
			if (coords == null || coords.length != 2)
				return;

			String ar = null;
			int[] cs = null;
			boolean matchFound = false;
			int i = 0;
			for (i = 0; i < list.size(); i++) {
				ar = (String) list.get(i);
				cs = getAreaFirstCoords(ar);
				if (coordsNear(cs, coords)) {
					ar = mergeMapAreas(ar, area);
					matchFound = ar != null;
					break;
				}
			}

			// The merged text replaces the old entry in place, so the area keeps its original
			// position.
			if (matchFound) {
				list.remove(i);
				list.add(i, ar);
			} else {
				list.add(area);
			}
		}
	}

	/**
	 * Returns the first two numbers of the coords attribute: coords="10, 20,30,40" gives [10, 20].
	 * Returns null when there is no coords attribute or it has fewer than two fields; a
	 * non-integer field throws NumberFormatException.
	 */
	private static int[] getAreaFirstCoords(String area) {
		if (area == null)
			return null;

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

	private static boolean coordsNear(int[] coords1, int[] coords2) {
		if (coords1 == null || coords2 == null || coords1.length != 2 || coords2.length != 2)
			return false;
		int diffx = Math.abs(coords1[0] - coords2[0]);
		int diffy = Math.abs(coords1[1] - coords2[1]);

		return diffx <= COORDS_DIFF && diffy <= COORDS_DIFF;
	}

	/**
	 * Rebuilds area1's mouse-over handler: from, to, timestamp and graph type come from area1, and
	 * the names become name1 alone when both are equal, else name1|name2, so a and b give a|b. The
	 * handler text in area1 is replaced by the new one plus an onMouseOut handler. Returns null
	 * when either area lacks the handler.
	 */
	private static String mergeMapAreas(String area1, String area2) {
		Matcher m1 = onMouseOverPattern.matcher(area1);
		Matcher m2 = onMouseOverPattern.matcher(area2);
		if (!m1.find() || !m2.find())
			return null;

		String from = m1.group(1);
		String to = m1.group(2);
		String name1 = m1.group(3);
		String name2 = m2.group(3);
		String timestamp = m1.group(4);
		String graphType = m1.group(5);

		String[] names = name1 != null ? name1.split(",") : null;

		String[] titles = null;

		String[] values = null;

		int matchedNameIndex = -1;

		String result = null;
		if (name1 != null && name2 != null) {

			if (matchedNameIndex == -1) {
				String nameStr = name1.equals(name2) ? name1 : name1 + "|" + name2;
				result = "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,'" + from + "','" + to
						+ "','" + nameStr + "','" + timestamp + "','" + graphType + "')\""
						+ " onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";

				result = m1.replaceAll(result);
			} else {
				StringBuffer titleSb = new StringBuffer();
				for (int i = 0; titles != null && i < titles.length; i++) {
					if (i > 0)
						titleSb.append(",");
					titleSb.append(titles[i]);
				}
				String title = titleSb.toString();

				StringBuffer valueSb = new StringBuffer();
				for (int i = 0; values != null && i < values.length; i++) {
					if (i > 0)
						valueSb.append(",");
					valueSb.append(values[i]);
				}
				String value = valueSb.toString();

				result = "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this,event,'" + from + "','" + to
						+ "','" + name1 + "','" + timestamp + "','" + graphType + "')\""
						+ " onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";

				result = m1.replaceAll(result);
			}

			return result;
		}

		return null;
	}

	/**
	 * Renders the chart at the given size, filling info with its entities, and writes a PNG; any
	 * failure is logged and swallowed, so doFinalChart records the image path even when no file
	 * was written.
	 */
	public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height,
			ChartRenderingInfo info) {

		try {
			BufferedImage image = chart.createBufferedImage(width, height, info);
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);

		} catch (Throwable e) {
			log.error("Failed to generateImageToLocation to file " + fileStr, e);
		}
	}

	/**
	 * Orders files by the number after the first underscore in the name: report_42 sorts before
	 * report_100. A missing underscore or a suffix that is not a long, as in a_b_5, counts as 0;
	 * null sorts before any file.
	 */
	private static class PropsFilesDateComparator implements Comparator, Serializable {
		private static final long serialVersionUID = -6284172110822400650L;

		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			// Non-null arguments must be File objects.
			File f1 = (File) o1;
			File f2 = (File) o2;

			String tmstmp1 = null;
			String tmstmp2 = null;
			long t1 = 0;
			long t2 = 0;
			int ind = f1.getName().indexOf("_");
			if (ind != -1) {
				tmstmp1 = f1.getName().substring(ind + 1);
				try {
					t1 = Long.parseLong(tmstmp1);
				} catch (Throwable e) {
				}
			}

			ind = f2.getName().indexOf("_");
			if (ind != -1) {
				tmstmp2 = f2.getName().substring(ind + 1);
				try {
					t2 = Long.parseLong(tmstmp2);
				} catch (Throwable e) {
				}
			}

			if (t1 > t2)
				return 1;
			if (t1 < t2)
				return -1;

			return 0;
		}

	}

	/**
	 * Returns up to numOfAlerts + 1 alerts, newest first, because the loop goes on while n is at
	 * most numOfAlerts. Files are sorted by their name suffix and read from the end; files that
	 * yield no alert are skipped without counting. Returns null when the directory does not exist
	 * and an empty array when it cannot be listed.
	 */
	public static DashboardMonitorAlert[] getRecentAlerts(int numOfAlerts) {
		File dashboardVerifierPropsDir = new File(ComputationVerifier.DASHBOARD_VERIFIERS_PROP_DIR);
		if (!dashboardVerifierPropsDir.exists())
			return null;

		List alertsList = new LinkedList();
		File[] propFiles = dashboardVerifierPropsDir.listFiles();
		if (propFiles != null) {
			Arrays.sort(propFiles, propsFilesDataComparator);
			int n = 0;
			for (int i = propFiles.length - 1; n <= numOfAlerts && i >= 0; i--) {
				DashboardMonitorAlert alert = (DashboardMonitorAlert) ComputationVerifier.createXpoAlertFromVerifierProp(propFiles[i]);
				if (alert != null) {
					alertsList.add(alert);
					n++;
				}
			}
		}

		return (DashboardMonitorAlert[]) alertsList.toArray(new DashboardMonitorAlert[alertsList.size()]);
	}

	/**
	 * Wraps at 40 characters per line with a 2000-character cap.
	 */
	public static String formatString(String str) {
		return formatString(str, 2000, 40);
	}

	/**
	 * Splits strings longer than maxNameCharsPerLine into chunks joined by <br>, stopping once the
	 * built text, tags included, reaches maxNameChars, and adds ... when the built text is shorter
	 * than the input. With limits 50 and 40 on 100 characters: 40 characters, then <br> and 40
	 * more make 84, which ends the loop, and 84 < 100 adds the ellipsis. Shorter strings come back
	 * unchanged.
	 */
	public static String formatString(String str, int maxNameChars, int maxNameCharsPerLine) {
		if (str.length() > maxNameCharsPerLine) {
			StringBuffer sb = new StringBuffer();
			for (String s = str; sb.length() < maxNameChars && s.length() > 0;) {
				if (sb.length() > 0)
					sb.append("<br>");
				int len = Math.min(s.length(), maxNameCharsPerLine);
				sb.append(s.substring(0, len));
				s = s.substring(len);
			}
			if (sb.length() < str.length())
				sb.append("...");
			str = sb.toString();
		}
		return str;
	}

	/**
	 * Returns the missing-execution ids as a new list. With old missing executions present, all
	 * ids are returned. Otherwise ids absent from the large-missing-data list are removed from the
	 * key set, and when some remain and the fixed interval is not custom, the key set is read
	 * again from missingExecutions. The model's fixed interval must not be null.
	 */
	public static List getMissingExecutions(HealthViewModel model, HealthViewResultMissingExecutions missingExecutions) {
		List result = new ArrayList();
		boolean isCustomTimeInterval = model.getFixedInterval().equals("custom");
		Set missingExecutionsSet = null;
		if (missingExecutions.hasOldMissingExecutions()) {
			missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
		} else {
			missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
			List largeMisingData = missingExecutions.getLargeMisingData();
			String id = null;
			List missingExecutionsToRemove = new ArrayList();
			for (Iterator it = missingExecutionsSet.iterator(); it.hasNext();) {
				id = (String) it.next();
				if (!largeMisingData.contains(id)) {
					missingExecutionsToRemove.add(id);
				}
			}
			missingExecutionsSet.removeAll(missingExecutionsToRemove);
			if (missingExecutionsSet.size() > 0 && !isCustomTimeInterval) {
				missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
			}
		}
		result.addAll(missingExecutionsSet);
		return result;
	}

	/**
	 * Splits the parameter at the markers *1*, *2* and *3*, each three characters long, into four
	 * parts: a*1*b*2*c*3*d gives [a, b, c, d]. When any marker is missing all four entries stay
	 * null. The markers are expected in that order; out of order, substring throws.
	 */
	public static String[] getAnalyticsEnetitiesFromParam(String xplgAnalyticsEntities) {
		String[] analyticsEnetities = new String[4];
		int index1 = xplgAnalyticsEntities.indexOf("*1*");
		int index2 = xplgAnalyticsEntities.indexOf("*2*");
		int index3 = xplgAnalyticsEntities.indexOf("*3*");
		if (index1 != -1 && index2 != -1 && index3 != -1) {
			analyticsEnetities[0] = xplgAnalyticsEntities.substring(0, index1);
			analyticsEnetities[1] = xplgAnalyticsEntities.substring(index1 + 3, index2);
			analyticsEnetities[2] = xplgAnalyticsEntities.substring(index2 + 3, index3);
			analyticsEnetities[3] = xplgAnalyticsEntities.substring(index3 + 3, xplgAnalyticsEntities.length());
		}
		return analyticsEnetities;
	}

	/**
	 * Reads the four comma-separated filter lists from the request; any of them may be null.
	 */
	public static HealthViewContextFilter getHealthViewContextFilter(HttpServletRequest request, UserContext userContext,
			String filterBy) {
		String logsList = request.getParameter("filterLogs");
		String modsList = request.getParameter("filterModules");
		String appsList = request.getParameter("filterApplications");
		String serversList = request.getParameter("filterServers");

		return getHealthViewContextFilter(logsList, modsList, appsList, serversList, userContext, filterBy);
	}

	/**
	 * Turns comma-separated log, module, application and server ids into a context filter. A log
	 * or module entry may carry an extId@ prefix, which is stripped and, when filterBy is
	 * applications or servers, recorded as that kind of id. Ids ending in * are expanded, a module
	 * to its children and an application or server to its logs outside chosen modules, and logs
	 * found this way are added unless already listed. The logs map is cleared between stages.
	 */
	public static HealthViewContextFilter getHealthViewContextFilter(String logsList, String modsList, String appsList,
			String serversList, UserContext userContext, String filterBy) {
		HealthViewContextFilter contextFilter = new HealthViewContextFilter();
		HashMap apps = new HashMap();
		HashMap servers = new HashMap();
		String[] logsArr = null;
		if (logsList != null && logsList.length() > 0) {
			logsArr = logsList.split(",");
		}
		// A missing or empty logs list becomes an empty array so the later merges can use it.
		if (logsArr == null)
			logsArr = new String[0];

		String filterLog = null;
		int index = 0;
		String extId = null;
		for (int i = 0; i < logsArr.length; i++) {
			filterLog = logsArr[i];
			// For example app1@log7 with filterBy applications leaves log7 in logsArr and adds
			// app1 to the applications.
			index = filterLog.indexOf("@");
			if (index != -1) {
				extId = filterLog.substring(0, index);
				filterLog = filterLog.substring(index + 1);
				logsArr[i] = filterLog;
				if (filterBy != null) {
					if (filterBy.equals("applications")) {
						apps.put(extId, extId);
					} else if (filterBy.equals("servers")) {
						servers.put(extId, extId);
					}
				}
			}
		}

		HashMap logs = new HashMap();
		HashMap mods = new HashMap();
		String[] modsArr = null;
		if (modsList != null && modsList.length() > 0) {
			modsArr = modsList.split(",");
		}
		if (modsArr != null) {
			String filterModule = null;
			for (int i = 0; i < modsArr.length; i++) {
				filterModule = modsArr[i];
				index = filterModule.indexOf("@");
				if (index != -1) {
					extId = filterModule.substring(0, index);
					filterModule = filterModule.substring(index + 1);
					modsArr[i] = filterModule;
					if (filterBy != null) {
						if (filterBy.equals("applications")) {
							apps.put(extId, extId);
						} else if (filterBy.equals("servers")) {
							servers.put(extId, extId);
						}
					}
				}
			}
		}

		// Plain module ids are stored first, so the * check below sees every explicitly chosen
		// module before deciding whether to expand.
		if (modsArr != null) {
			for (int i = 0; i < modsArr.length; i++) {
				if (!modsArr[i].endsWith("*"))
					mods.put(modsArr[i], modsArr[i]);
			}
		}
		if (modsArr != null) {
			for (int i = 0; i < modsArr.length; i++) {
				String id = modsArr[i];
				if (modsArr[i].endsWith("*")) {
					id = id.substring(0, id.length() - 1);

					// A starred module is expanded only when none of its members is already
					// chosen; either way its id without * is added. A failed lookup is logged and
					// the module is expanded as if no member were chosen.
					boolean foundMember = false;
					try {
						zalmerio.eye.Module module = SiteManagment.getInstance().getModuleFromId(id);
						if (module != null) {
							List members = module.getModuleMembers();

							ModuleMember member = null;
							for (int j = 0; j < members.size(); j++) {
								member = (ModuleMember) members.get(j);
								if (mods.containsKey(member.getId())) {
									foundMember = true;
								}
							}
						}
					} catch (IOException e) {
						log.error("Failed to get module from id " + id, e);
					}
					if (!foundMember) {
						ModuleMemberRenderer.addAllModuleChildren(id, mods, logs);
					}
				}
				mods.put(id, id);
			}
		}

		// Logs gathered by module expansion are appended to the explicit list, minus any already
		// in it.
		if (logs != null && logs.size() > 0) {
			for (int i = 0; i < logsArr.length; i++) {
				if (logs.containsKey(logsArr[i]))
					logs.remove(logsArr[i]);
			}
			if (logs.size() > 0) {
				String[] implicitLogs = (String[]) logs.keySet().toArray(new String[logs.size()]);
				// Explicit logs come first, then the implicit ones in key-set order.
				String[] tmp = new String[logsArr.length + implicitLogs.length];
				System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
				System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);
				logsArr = tmp;
			}
		}

		// Reset so only application-derived logs are merged next.
		logs = new HashMap();
		String[] appsArr = null;
		if (appsList != null && appsList.length() > 0) {
			appsArr = appsList.split(",");
		}
		if (appsArr != null) {
			for (int i = 0; i < appsArr.length; i++) {
				if (!appsArr[i].endsWith("*"))
					apps.put(appsArr[i], appsArr[i]);
			}
		}

		if (appsArr != null) {
			for (int i = 0; i < appsArr.length; i++) {
				String id = appsArr[i];
				if (appsArr[i].endsWith("*")) {
					id = id.substring(0, id.length() - 1);

					List metaDataLogs = HealthViewModelHelper.getApplicationLogIds(userContext, id);
					String logId = null;
					for (int j = 0; j < metaDataLogs.size(); j++) {
						logId = (String) metaDataLogs.get(j);
						try {
							zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(logId);
							// Logs whose parent module is already chosen are skipped.
							if (parent != null && mods.containsKey(parent.getId())) {
								continue;
							}
							logs.put(logId, logId);

						} catch (IOException e) {
							log.error("Failed to get parent module of log " + id, e);
						}
					}
				}
				// Starred applications are stored without the *.
				apps.put(id, id);
			}
		}

		// Same merge for logs found through applications.
		if (logs != null && logs.size() > 0) {
			for (int i = 0; i < logsArr.length; i++) {
				if (logs.containsKey(logsArr[i]))
					logs.remove(logsArr[i]);
			}
			if (logs.size() > 0) {
				String[] implicitLogs = (String[]) logs.keySet().toArray(new String[logs.size()]);
				String[] tmp = new String[logsArr.length + implicitLogs.length];
				System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
				System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);
				logsArr = tmp;
			}
		}

		// Reset so only server-derived logs are merged next.
		logs = new HashMap();
		String[] serversArr = null;
		if (serversList != null && serversList.length() > 0) {
			serversArr = serversList.split(",");
		}
		if (serversArr != null) {
			for (int i = 0; i < serversArr.length; i++) {
				if (!serversArr[i].endsWith("*"))
					servers.put(serversArr[i], serversArr[i]);
			}
		}

		if (serversArr != null) {
			HostsManager hostsManager = HostsManager.getInstance();
			for (int i = 0; i < serversArr.length; i++) {
				String id = serversArr[i];
				if (serversArr[i].endsWith("*")) {
					id = id.substring(0, id.length() - 1);

					// When getHostLogs gives null no logs are added, but the server id still is.
					Set hostLogs = hostsManager.getHostLogs(id);
					String logId = null;
					if (hostLogs != null) {
						for (Iterator it = hostLogs.iterator(); it.hasNext();) {
							logId = (String) it.next();
							try {
								zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(logId);
								if (parent == null || !mods.containsKey(parent.getId())) {
									logs.put(logId, logId);
								}
							} catch (IOException e) {
								log.error("Failed to get parent module of log " + id, e);
							}
						}
					}
				}
				servers.put(id, id);
			}
		}

		// Same merge for logs found through servers.
		if (logs != null && logs.size() > 0) {
			for (int i = 0; i < logsArr.length; i++) {
				if (logs.containsKey(logsArr[i]))
					logs.remove(logsArr[i]);
			}
			if (logs.size() > 0) {
				String[] implicitLogs = (String[]) logs.keySet().toArray(new String[logs.size()]);
				String[] tmp = new String[logsArr.length + implicitLogs.length];
				System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
				System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);
				logsArr = tmp;
			}
		}

		// Each log goes in both as a log and as a log id.
		for (int i = 0; i < logsArr.length; i++) {
			contextFilter.addLog(logsArr[i]);
			contextFilter.addLogId(logsArr[i]);
		}
		for (Iterator it = mods.keySet().iterator(); it.hasNext();) {
			contextFilter.addModule((String) it.next());
		}
		for (Iterator it = apps.keySet().iterator(); it.hasNext();) {
			contextFilter.addApplication((String) it.next());
		}
		for (Iterator it = servers.keySet().iterator(); it.hasNext();) {
			contextFilter.addServer((String) it.next());
		}
		return contextFilter;
	}

	/**
	 * Cuts names over 45 characters to 42 plus ..., so the result is 45 long: a 50-character name
	 * keeps its first 42.
	 */
	public static String adjustTooltipName(String name) {
		String result = name;
		int maxLength = 45;
		if (result != null && result.length() > maxLength) {
			result = result.substring(0, maxLength - 3) + "...";
		}
		return result;
	}

}
