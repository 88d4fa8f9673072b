/*
 * Turns an anomaly result tree into a PNG line chart with an HTML image map, and maps anomaly
 * percentages to configured thresholds, images, descriptions and health values. generateXYChart
 * gets its series from updateDataSet, renders the chart to a file under the site root's
 * temp/images folder, and builds the image map from the rendering info collected while drawing.
 * The threshold helpers all look up the AnomalyThreshold matching a percent in the
 * AnomaliesConfiguration instance. Two further methods walk MultiAnomalyUIResult members
 * recursively, either to filter results by type or to prefix their ids.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthThreshold;
import zalmerio.eye.reports.anomaly.conf.AnomaliesConfiguration;
import zalmerio.eye.reports.anomaly.conf.AnomalyThreshold;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.reports.health.ui.HealthViewGraphResult;
import zalmerio.eye.reports.health.ui.HealthViewHelper;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewURLGenerator;
import zalmerio.eye.reports.health.ui.HealthViewURLTagFragmentGenerator;
import zalmerio.eye.reports.util.ReportHelper;

/**
 * Class is used to provide a number of general purpose methods used in 
 * anomaly viewing;
 *
 */
public class AnomalyViewHelper {

	protected static final Color baseColor = Color.GREEN;

	/**
	 * Time spans in milliseconds: HOUR is 3,600,000 and DAY 86,400,000, while MONTH and YEAR count
	 * 30 and 365 days.
	 */
	protected static final long HOUR = 3600 * 1000;

	protected static long DAY = 24 * HOUR;

	protected   static long WEEK = 7 * DAY;;

	protected   static long MONTH = 30 * DAY;;

	protected   static long YEAR = 365 * DAY;;
	
	/**
	 * Generates the anomalies chart image under the site temp folder and
	 * returns its relative path together with the image map
	 * 
	 * @param anomalyUiResult
	 * @param timeFrameType
	 * @param startTime
	 * @param endTime
	 * @param showLegend
	 *            - if true then legend is displayed
	 * @param showAxisNames
	 *            - if true names along axis will be displayed
	 * @param showImageMap
	 *            - if true imageMap will be updated for display
	 * @param bgColor
	 * @param colors
	 *            - colors of the member series
	 * @param width
	 * @param height
	 * @param fontSize
	 * @param imageMapName
	 * @param maxYAxis
	 * @return
	 */
	public static HealthViewGraphResult generateXYChart(AnomalyUIResult anomalyUiResult,
			int timeFrameType, long startTime, long endTime,
			boolean showLegend, boolean showAxisNames,
			boolean showImageMap, Color bgColor, Color[] colors, int width, int height,
			int fontSize, String imageMapName, double maxYAxis) {
		
		if (anomalyUiResult==null){
			return null;
		}
		HealthViewGraphResult result = new HealthViewGraphResult();
		
		
		// Null here means the result is not a multi result with members and time unit results, so
		// a chart is only drawn for results that have children.
		HealthViewHelper.XYSeriesCollectionWrapper wrapper = updateDataSet(anomalyUiResult);
		if (wrapper==null){
			return null;
		}
		AbstractIntervalXYDataset xyDataset = wrapper.getCollection();
		long step = wrapper.getStep();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HealthViewURLGenerator urlg = null;

		// Point URLs point to "other.jsp" with series and time parameters, and URL creation is
		// enabled only when the step is longer than an hour.
		urlg = new HealthViewURLGenerator(sdf, "other.jsp", "series", "time",	step, true);
			
		urlg.setDisplayTotals(false);
		urlg.setCreateUrl(step > AnomalyViewHelper.HOUR);

		// create plot
		DateAxis timeAxis = showAxisNames ? new DateAxis("Time")
				: new DateAxis();
		NumberAxis valueAxis = showAxisNames ? new NumberAxis("Anomalies (%)") : new NumberAxis();
		
		timeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, fontSize));
		if (!showAxisNames) {
			timeAxis.setTickLabelsVisible(false);
		}
		
		valueAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, fontSize));
		
		// updateDataSet clamps plotted values to [-100, 100], so the fixed ±110 range leaves a
		// margin and gives every chart the same vertical scale.
		valueAxis.setUpperBound(110);
		valueAxis.setLowerBound(-110);

		timeAxis.setLowerBound(anomalyUiResult.getStartTime());
		timeAxis.setUpperBound(anomalyUiResult.getEndTime());

		// For steps of a day or more, tick labels show day, abbreviated English month, hours and
		// minutes.
		if (step >= AnomalyViewHelper.DAY) {
			timeAxis
					.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm",
							Locale.ENGLISH));
		}

		StandardXYItemRenderer renderer = new StandardXYItemRenderer(
				StandardXYItemRenderer.SHAPES_AND_LINES, null, urlg);
		renderer.setURLGenerator(urlg);
		renderer.setShapesFilled(true);

		int count = xyDataset.getSeriesCount();

		// Series 0 is the flat base line in green with a 1-pixel stroke. Member series cycle
		// through colors starting at index 0, e.g. with three colors series 4 uses colors[0], and
		// they fall back to green when colors is null or empty.
		for (int i = 0; i < count; i++) {
			Color color;
			BasicStroke stroke;
			if (i == 0) {
				color = baseColor;
				stroke = new BasicStroke(1f);
			} else {
				color = (colors != null) && (colors.length > 0) ? colors[(i - 1)
						% colors.length]
						: baseColor;
				stroke = new BasicStroke(0f);
			}
			renderer.setSeriesPaint(i, color);
			renderer.setSeriesStroke(i, stroke);
		}

		XYPlot plot = new XYPlot(xyDataset, timeAxis, valueAxis, renderer);

		// create the chart with the plot and an optional legend
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT,
				plot, showLegend);

		chart.setBackgroundPaint(bgColor);
		chart.setBorderVisible(false);
		if (showLegend) {
			LegendTitle legend = chart.getLegend();
			legend.setHorizontalAlignment(HorizontalAlignment.LEFT);
			legend.setItemFont(new Font("verdana", Font.PLAIN, fontSize));
		}
		long imgId = System.currentTimeMillis()
				+ HealthViewModel.getCounter();
		String name = imgId + ".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		ChartRenderingInfo info = new ChartRenderingInfo(
				new StandardEntityCollection());
		// Rendering fills info with the chart entities, so the image must be generated before
		// getImageMap reads them.
		generateImageToLocation(chart, path, width, height, info);
		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator();
		HealthViewURLTagFragmentGenerator urlTagFragmentGen = new HealthViewURLTagFragmentGenerator();
		String imageMap = ChartUtilities.getImageMap(imageMapName, info,
				toolTipTagFragmentGen, urlTagFragmentGen);

		// HealthViewHelper only post-processes the map when showImageMap is true; otherwise the
		// raw map is still returned.
		if (showImageMap && (imageMap != null)) {
			imageMap = HealthViewHelper.updateImageMap(imageMap);
		}
		// The file is written under the site root, but the path is returned relative to it.
		result.setImagePath("temp/images/" + name);
		result.setMapStr(imageMap);
		// With -1 the caller gets the axis upper bound back, which is the fixed 110 set above.
		if (maxYAxis == -1) {
			result.setMaxYAxis(valueAxis.getUpperBound());
		}
		return result;
	}

	
	public static HealthViewHelper.XYSeriesCollectionWrapper updateDataSet(
			AnomalyUIResult compResult) {
		// The base series is a flat zero line across the result's time span, and each member adds
		// a series named "type-name" built from its time unit percentages. Null is returned for a
		// null result, missing time unit results, a result that is not a multi result, or one
		// without members.
		if ((compResult == null) || (compResult.getTimeUnitResults() == null)) {
			return null;
		}
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		long startTime = compResult.getStartTime();
		long endTime = compResult.getEndTime();
		// This step becomes the wrapper's step, which generateXYChart uses for its URL generator
		// and its date format.
		long calStep = ReportHelper.getSteps(startTime, endTime, HOUR, -1);
		XYSeries dataSeries = new XYSeries("base");
		dataSeries.add(startTime, 0);
		dataSeries.add(endTime, 0);
		xyDataset.addSeries(dataSeries);

		MultiAnomalyUIResult multi = null;
		if (compResult instanceof MultiAnomalyUIResult) {
			multi = (MultiAnomalyUIResult) compResult;
		}

		HashSet dataMembers = new HashSet();
		
		
		if ((multi != null) && (multi.getMembersCount() > 0)) {
			AnomalyUIResult[] members = multi.getMembersResults();
			for (int i = 0; i < members.length; i++) {
				AnomalyUIResult child = members[i];
				String name = child.getType() + "-"	+ child.getName();
				dataSeries = new XYSeries(name);
				AnomalyTimeUnitResult[] overTimeResults = child.getTimeUnitResultsArr();
				for (int j = 0; j < overTimeResults.length; j++) {
					// values under the expected level are plotted below zero
					double value = overTimeResults[j].getPercent();
					boolean isOver = overTimeResults[j].getDelta()>=0;
					if(!isOver) value = -1 * value;
					// A signed value of exactly -1 is not plotted. For example, a percent of 40
					// with delta -3 becomes -40 and is plotted, while 150 with delta 2 is clamped
					// to 100.
					if (value != -1) {

						// clamp to [-100, 100]
						if (value > 100) {
							value = 100;
						} else if (value < -100) {
							value = -100;
						}

						dataSeries.add(overTimeResults[j].getStartTime(), value);

					}
				}

				xyDataset.addSeries(dataSeries);
				dataMembers.add(name);
			}
			return new HealthViewHelper.XYSeriesCollectionWrapper(xyDataset, calStep,
					dataMembers, -1);

		}

		return null;

	}
	

	/**
	 * Generates image in location described by fileStr;
	 * 
	 * @param jfreechart
	 * @param fileStr
	 */
	public static void generateImageToLocation(JFreeChart jfreechart,
			String fileStr, int width, int height, ChartRenderingInfo info) {
		// A write failure is printed and not rethrown, so callers still build a path and image map
		// for a file that may not exist.
		BufferedImage image = jfreechart.createBufferedImage(width, height,
				info);

		try {
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the image path of the threshold matching the result's percent
	 * @param result
	 * @param barImage
	 * @return
	 */
	public static String getImageForAnomalyResult(AnomalyUIResult result, boolean barImage){
		if (result==null){
			return null;
		}
		// The image is chosen by the threshold that matches the result's percent; if no threshold
		// matches, the result is null.
		return getImageForAnomalyResult(result.getPercent(), barImage);
	}
	
	public static String getImageForAnomalyResult(double percent, boolean barImage){

		AnomaliesConfiguration	anomaliesConf = AnomaliesConfiguration.getInstance();
		AnomalyThreshold threshold = anomaliesConf.getAnomalyThresholdByThreshold(percent);
		if (threshold==null){
			return null;
		}
		// barImage selects the bar variant of the threshold's image path.
		if (barImage){
			return threshold.getBarImagePath();
		}
		return threshold.getImagePath();
		
	}


	public static String getWeightDescForAnomalyResult(AnomalyUIResult result){
		if (result==null){
			return null;
		}
		return getWeightDescForAnomalyResult(result.getPercent());
	}
	
	/**
	 * Returns the description of the threshold matching the percent, or null when none matches.
	 */
	public static String getWeightDescForAnomalyResult(double percent){

		AnomaliesConfiguration	anomaliesConf = AnomaliesConfiguration.getInstance();
		AnomalyThreshold threshold = anomaliesConf.getAnomalyThresholdByThreshold(percent);
		if (threshold==null){
			return null;
		}
		return threshold.getDesc();
		
	}

	/**
	 * Gets correspondent health percentage 
	 * 
	 * @param result
	 * @return
	 */
	public static double getNormedAnomalyPercent(AnomalyUIResult result){
		// -1 signals a null result or a missing anomaly or health threshold.
		if (result==null){
			return -1;
		}

		AnomaliesConfiguration anomaliesConf = AnomaliesConfiguration.getInstance();
		double percent = result.getPercent();
		
		AnomalyThreshold anomalyThreshold = anomaliesConf.getAnomalyThresholdByThreshold(percent);
		if (anomalyThreshold==null){
			return -1;
		}
		// Scales the health threshold of the same name by percent divided by the anomaly
		// threshold. A percent of 30 under a threshold of 20 gives 1.5, so a health threshold of
		// 50 yields 75. A zero anomaly threshold leaves the factor at 1.
		double p = 1;
		if (anomalyThreshold.getThreshold()!=0){
			p = percent/anomalyThreshold.getThreshold();
		} 
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();
		
		HealthThreshold hth = compConf.getHealthThreshold(anomalyThreshold.getName());
		if (hth==null){
			return -1;
		}
		return hth.getThreshold()*p;
	}

	/**
	 * Returns list of AnomalyUIResults with type type;
	 * 
	 * @param results
	 * @param type
	 * @return
	 */
	public static List getAnomalyUIResultsByType(AnomalyUIResult[] results, String type){
		// A null or empty type, or null results, gives null; no match gives an empty list.
		if ((type==null)||(type.length()==0)||(results==null)){
			return null;
		}
		List list = new LinkedList();
		for(int i=0;i<results.length;i++){
			String resType = results[i].getType();
			// A matching result is added whole and its members are not searched; only multi
			// results that do not match are descended into.
			if (resType.equals(type)){
				list.add(results[i]);
			}else if(results[i] instanceof MultiAnomalyUIResult){
				MultiAnomalyUIResult mResults = (MultiAnomalyUIResult)results[i];
				AnomalyUIResult[] multiResults = mResults.getMembersResults();
				List ars=null;
				if (multiResults!=null){
					ars = getAnomalyUIResultsByType(multiResults, type);
					if (ars!=null){
						list.addAll(ars);
					}
				}
			}
				
		}
		return list;
	}

	/**
	 * Members are updated before their parent, depth first. Every result whose type is not
	 * "Application" gets its id prefixed, e.g. appId "a1" turns id "42" into "a1@42". Calling the
	 * method again adds a second prefix.
	 */
	public static void updateAnomalyUIResultsIdsWithAppId(String appId, AnomalyUIResult aur){
		if (aur==null){
			return;
		}
		if (aur instanceof MultiAnomalyUIResult){
			AnomalyUIResult[] members = ((MultiAnomalyUIResult)aur).getMembersResults();
			for(int i=0;i<members.length;i++){
				updateAnomalyUIResultsIdsWithAppId(appId, members[i]);
			}
		}
		
		if (!aur.getType().equals("Application")){
			aur.setId(appId+"@"+aur.getId());
		}
		
		
	}
	
}
