/*
 * Exports Highcharts charts as JPEG images: a chart becomes a JSON object, is written to a
 * temporary file, and is rendered by PhantomJS running the highcharts-convert script as an
 * external process with a font-related environment. createChartView narrows the query to the image
 * variant and passes it to generateChart, which relies on writeJsonInputFile,
 * getJsonInputFileContent and getHighchartsConvertFile in that order. appendXYData,
 * appendCategoryData and appendPieData each append series and axis settings as JavaScript
 * object-literal text into a caller's StringBuffer, without enclosing braces. The returned view
 * holds a site-relative image path, or null when no image file appears.
 */
package zalmerio.eye.site.ui.charts.view.image;

import java.io.File;
import java.io.FileOutputStream;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ChartsUIHelper;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;
import zalmerio.eye.site.ui.charts.view.js.HighChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.util.ImageFileRenderingUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class JSImageZalmeRioChartBuilder extends HighChartsJsZalmeRioChartBuilder{

	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query) {
		// The cast throws ClassCastException for queries that are not ZalmeRioChartImageQuery.
		return generateChart((ZalmeRioChartImageQuery)query);
	}
	
	/**
	 * Always false for this builder, whatever the query.
	 */
	@Override
    protected boolean allowEmptyBackground() {
	    return false;
    }

	/**
	 * Returns null if the folder cannot be made, the JSON is empty or unwritable, PhantomJS or the
	 * convert script is missing, or no output file exists after the run.
	 */
	protected ZalmeRioChartView generateChart(ZalmeRioChartImageQuery query) {
		ZalmeRioChartImageView result = null;
		String IMAGES_FOLDER = "temp/charts/";
		// Example: clock 1700 plus counter 5 gives id 1705, naming 1705_JSON and jsChart_1705.jpg.
		long id = System.currentTimeMillis() + SearchModel.getCounter();
		File folder = new File(Configuration.ZALMERIO_SITE_ROOT + IMAGES_FOLDER).getAbsoluteFile();
		if(folder.exists() || folder.mkdirs()){
			File jsonInputFile = new File(folder, id + "_JSON");
			if(writeJsonInputFile(query, jsonInputFile)){
				String imageFileName = "jsChart_"+ id + ".jpg";
				String imageFilePath = Configuration.ZALMERIO_SITE_ROOT + IMAGES_FOLDER + imageFileName;
				// An image path from the query changes only where the file is written; the view's
				// path set below stays temp/charts/ plus the generated name.
				if(query.getImageFilePath() != null) {
					imageFilePath = query.getImageFilePath();
				}
				File outFile = new File(imageFilePath);
				ExeTask exe = new ExeTask(true);
				exe.setWriteToEvent(false);
				exe.setDoRegister(false);
				exe.setRetriveOutput(true);
	
				File phantomJsFile = ImageFileRenderingUtil.getPhantomJsFileForHighCharts();
				File highchartsConvertFile = getHighchartsConvertFile();
				if(phantomJsFile != null && phantomJsFile.exists() &&
						highchartsConvertFile != null && highchartsConvertFile.exists()){
					
					// Windows gets every path in double quotes; other systems get unquoted paths
					// and a ./ prefix on a relative PhantomJS path, e.g. ./bin/phantomjs
					// bin/highcharts/highcharts-convert.js -infile /abs/1705_JSON -outfile
					// /abs/jsChart_1705.jpg.
					String command = (ZalmerioSystemInfo.isWindows()?"\"":(phantomJsFile.isAbsolute()? "" : "./")) + phantomJsFile + (ZalmerioSystemInfo.isWindows()?"\" \"":" ") + highchartsConvertFile + (ZalmerioSystemInfo.isWindows()?"\"":"") +
									" -infile " + (ZalmerioSystemInfo.isWindows()?"\"":"") + jsonInputFile.getAbsolutePath() + (ZalmerioSystemInfo.isWindows()?"\"":"") + 
									" -outfile " + (ZalmerioSystemInfo.isWindows()?"\"":"") + outFile.getAbsolutePath() + (ZalmerioSystemInfo.isWindows()?"\"":"");
					if(log.isDebugEnabled()){
						log.debug("execute command to export chart: " + command);
					}
					exe.setExePath(command);
					exe.setHost("localhost");
			
					// The default sets FONTCONFIG_PATH and LD_LIBRARY_PATH under the root path so
					// PhantomJS finds bundled fonts; ${zalmerio.root.path} is substituted before the
					// environment is passed on.
					String props = Configuration.getInstance().getPropertiesManager().getProperty("phantom.fonts.systemEvnConfig", "FONTCONFIG_PATH=${zalmerio.root.path}lib/defaultFonts/font LD_LIBRARY_PATH=${zalmerio.root.path}bin/highcharts/fonts");
					exe.setExeEnvp(ZalmerioUtil.replaceWithEnvVariables(props));
					
					//execute
					exe.executeExe();
					
					String exeResult = exe.getOutput();
					String exeError = exe.getError();
					
					// Failures are only logged: non-empty stderr first, otherwise stdout that
					// starts with "Error" or contains "Error:" later on; the outcome still rests
					// on the file check below.
					if(exeError != null && exeError.length() > 0){
		 			    log.error("An error occured while generating a chart image for export: " + exeError);
					} else if(exeResult != null && (exeResult.startsWith("Error") || exeResult.indexOf("Error:") > 0)){
						log.error("An error occured while generating a chart image for export: " + exeResult);
					}
	
					if(outFile.exists()) {
						result = new ZalmeRioChartImageView();
						result.setImagePath(IMAGES_FOLDER + imageFileName);
					}
				}
			}
		} else {
			log.error("Failed to create parent directories of json input file " + folder.getAbsolutePath());
		}
		return result;
	}
	
    /**
     * Resolves bin/highcharts/highcharts-convert.js against the working directory, or under the
     * configured root path as an absolute file in WAR mode, and returns null when it does not
     * exist.
     */
    public static File getHighchartsConvertFile() {
		String highchartsConvertPath = ("bin" + File.separator + "highcharts" + File.separator + "highcharts-convert.js");
        if(Configuration.isWar()){
        	highchartsConvertPath = (Configuration.ZALMERIO_ROOT_PATH + highchartsConvertPath);
        }
        File highchartsConvertFile = new File(highchartsConvertPath);
        if(Configuration.isWar()){
        	highchartsConvertFile = (new File(highchartsConvertPath).getAbsoluteFile());
        }
        if(highchartsConvertFile.exists()) {
        	return highchartsConvertFile;
        }
        return null;
    }
    
	/**
	 * True only after the UTF-8 bytes are written and flushed; null or empty content returns false
	 * without creating the file, a write failure logs the whole content, and close errors are
	 * swallowed.
	 */
	protected boolean writeJsonInputFile(ZalmeRioChartImageQuery query, File jsonInputFile) {
		boolean result = false;
		String jsonInputFileContent = getJsonInputFileContent(query);
		if(jsonInputFileContent != null && jsonInputFileContent.length() > 0){
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(jsonInputFile);
				fos.write(jsonInputFileContent.getBytes("UTF-8"));
				fos.flush();
				result = true;
			}catch(Exception e){
				log.error("Failed to write json input file " + jsonInputFile.getAbsolutePath() + " from string: " + jsonInputFileContent, e);
			} finally {
				if (fos != null) {
					try {
						(fos).close();
					} catch (Exception e) {

					}
				}
			}
		}
		return result;
	}

    /**
     * Unlike the map builder, the chart is turned into a JSONObject and serialized with
     * toJSONString before placeholders are replaced.
     */
    protected String getJsonInputFileContent(ZalmeRioChartImageQuery query) {
    	ZalmeRioChartModel model = query.getChartModel();
    	ZalmeRioChart chart = model.getChart();
    	JSONObject chartJsonObj = toChartJson(chart, query);
	    String jsonInputFileContent = chartJsonObj.toJSONString();
		jsonInputFileContent = ChartsUIHelper.replacePlaceholders(jsonInputFileContent);
		return jsonInputFileContent;
	}
    
    /**
     * Appends series, xAxis and yAxis entries in that order and ends without a trailing comma, so
     * the caller must supply the surrounding braces; colours are quoted while numbers and booleans
     * from the query go in raw.
     */
    protected void appendXYData(StringBuffer buffer, XYChart chart, ZalmeRioChartImageQuery query) {
        String dataSetsJson = toDataSetsJson(chart, query);
	    buffer.append("series: ").append(dataSetsJson).append(",");
        ZalmeRioChartAxis xAxis = chart.getxAxis();
		buffer.append("xAxis: {");
		// The datetime type is written only for a TimeChartAxis, and tick positions only when the
		// query also asks for them.
		if(xAxis instanceof TimeChartAxis) {
		    buffer.append("type: \"datetime\",");
		    if(query.isCalculateXAxisTickPositions()) {
		        String tickPositionsJson = toTickPositionsJson((TimeChartAxis)xAxis, query);
		        buffer.append("tickPositions: ").append(tickPositionsJson).append(",");
		    }
		}
		
		buffer.append("endOnTick: true,");
		buffer.append("opposite: ").append(query.isxAxisOpposite()).append(",");
		buffer.append("lineColor: \"").append(query.getxAxisLineColor()).append("\",");
		buffer.append("lineWidth: ").append(query.getxAxisLineWidth()).append(",");
		// The last x label is hidden here, whereas appendCategoryData shows it.
		buffer.append("showLastLabel: false,");
		buffer.append("startOfWeek: 0,");
		buffer.append("tickLength: ").append(query.getxAxisTickLength()).append(",");
		buffer.append("minorTickLength: ").append(query.getxAxisMinorTickLength()).append(",");
		buffer.append("labels: {");
        buffer.append("enabled: ").append(query.isxAxisLabelEnabled()).append(",");
		// The chosen pattern is wrapped in a JavaScript function, e.g. %H:%M becomes function()
		// {return Highcharts.dateFormat('%H:%M', this.value);}.
		String formatter = null;
		if(query.getxAxisLabelsFormatter() != null) {
		    formatter = query.getxAxisLabelsFormatter();
		} else {
		    // The formatter, custom or default, is a date-format pattern for the axis values.
		    formatter = "%b %e, %H:%M"; 
		}
		if(formatter != null) {
		    formatter = "function() {return Highcharts.dateFormat('" + formatter + "', this.value);}";
		}
		buffer.append("formatter: ").append(formatter).append(",");
		buffer.append("rotation: ").append(query.getxAxisLabelRotation()).append(",");
		buffer.append("align: \"center\",");
		buffer.append("overflow: \"justify\",");
		buffer.append("y: ").append(query.getxAxisLabelY()).append("");
		buffer.append("}");
		buffer.append("},");
		buffer.append("yAxis: {");
		buffer.append("allowDecimals: ").append(query.isyAxisAllowDecimals()).append(",");
		buffer.append("endOnTick: true,");
		buffer.append("gridLineColor: \"").append(query.getyAxisGridLineColor()).append("\",");
		// The y minimum comes from the inherited getMinY for this chart, and title text null
		// leaves the y axis untitled.
		buffer.append("min: ").append(getMinY(chart)).append(",");
		buffer.append("showFirstLabel: false,");
		buffer.append("showLastLabel: true,");
		buffer.append("title: {");
		buffer.append("text: null");
		buffer.append("},");
		buffer.append("labels: {");
        buffer.append("enabled: ").append(query.isyAxisLabelEnabled()).append(",");
		buffer.append("x: 0,");
		buffer.append("y: 15,");
		buffer.append("align: \"left\"");
		buffer.append("}");
		buffer.append("}");
    }
    
    
    /**
     * Same layout as appendXYData, but a category list replaces tick positions, no label formatter
     * is written and the last x label is shown.
     */
    protected void appendCategoryData(StringBuffer buffer, CategoryChart chart, ZalmeRioChartImageQuery query) {
        String dataSetsJson = toDataSetsJson(chart, query);
	    buffer.append("series: ").append(dataSetsJson).append(",");
        ZalmeRioChartAxis xAxis = chart.getxAxis();
		buffer.append("xAxis: {");
		// The category type is written only for a CategoriesChartAxis, and the category list only
		// when the query flag is also set.
		if(xAxis instanceof CategoriesChartAxis) {
		    buffer.append("type: \"category\",");
		    if(query.isCalculateXAxisTickPositions()) {
		        String categoriesJson = toCategoriesJson((CategoriesChartAxis)xAxis, query);
		        buffer.append("categories: ").append(categoriesJson).append(",");
		    }
		}
		
		buffer.append("endOnTick: true,");
		buffer.append("opposite: ").append(query.isxAxisOpposite()).append(",");
		buffer.append("lineColor: \"").append(query.getxAxisLineColor()).append("\",");
		buffer.append("lineWidth: ").append(query.getxAxisLineWidth()).append(",");
		buffer.append("showLastLabel: true,");
		buffer.append("startOfWeek: 0,");
		buffer.append("tickLength: ").append(query.getxAxisTickLength()).append(",");
		buffer.append("minorTickLength: ").append(query.getxAxisMinorTickLength()).append(",");
		buffer.append("labels: {");
        buffer.append("enabled: ").append(query.isxAxisLabelEnabled()).append(",");
		buffer.append("rotation: ").append(query.getxAxisLabelRotation()).append(",");
		buffer.append("align: \"center\",");
		buffer.append("overflow: \"justify\",");
		buffer.append("y: ").append(query.getxAxisLabelY()).append("");
		buffer.append("}");
		buffer.append("},");
		buffer.append("yAxis: {");
		buffer.append("allowDecimals: ").append(query.isyAxisAllowDecimals()).append(",");
		buffer.append("endOnTick: true,");
		buffer.append("gridLineColor: \"").append(query.getyAxisGridLineColor()).append("\",");
		buffer.append("min: ").append(getMinY(chart)).append(",");
		buffer.append("showFirstLabel: false,");
		buffer.append("showLastLabel: true,");
		buffer.append("title: {");
		buffer.append("text: null");
		buffer.append("},");
		buffer.append("labels: {");
        buffer.append("enabled: ").append(query.isyAxisLabelEnabled()).append(",");
		buffer.append("x: 0,");
		buffer.append("y: 15,");
		buffer.append("align: \"left\"");
		buffer.append("}");
		buffer.append("}");
    }
    
    /**
     * Appends only the series entry built by toPieDataSetsJson, with no trailing comma; pie charts
     * get no axis settings.
     */
    protected void appendPieData(StringBuffer buffer, PieChart chart, ZalmeRioChartImageQuery query) {
        String dataSetsJson = toPieDataSetsJson(chart, query);
	    buffer.append("series: ").append(dataSetsJson);
    }

}
