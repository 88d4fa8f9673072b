/*
 * Renders a map chart to a JPEG by writing its definition to a temporary JSON file and running
 * PhantomJS with the highcharts-convert script on it as an external process. createChartView
 * narrows the query and hands it to generateChart. generateChart calls writeJsonInputFile, which
 * is fed by getJsonInputFileContent, then getHighchartsConvertFile, and then builds the command.
 * The view it returns carries a site-relative image path, or null when no image is produced.
 */
package zalmerio.eye.site.ui.charts.view.image;

import java.io.File;
import java.io.FileOutputStream;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ChartsUIHelper;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.js.GoogleMapChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.util.ImageFileRenderingUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class GoogleMapImageZalmeRioChartBuilder extends GoogleMapChartsJsZalmeRioChartBuilder{

	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query) {
		// The cast throws ClassCastException for a query that is not a ZalmeRioChartImageQuery.
		return generateChart((ZalmeRioChartImageQuery)query);
	}
	
	protected ZalmeRioChartView generateChart(ZalmeRioChartImageQuery query) {
		ZalmeRioChartImageView result = null;
		String IMAGES_FOLDER = "temp/charts/";
		// The clock plus the search counter name both files, e.g. 1700 plus 5 gives 1705_JSON and
		// jsChart_1705.jpg.
		long id = System.currentTimeMillis() + SearchModel.getCounter();
		File folder = new File(Configuration.ZALMERIO_SITE_ROOT + IMAGES_FOLDER).getAbsoluteFile();
		if(folder.exists() || folder.mkdirs()){
			File jsonInputFile = new File(folder, id + "_JSON");
			if(writeJsonInputFile(query, jsonInputFile)){
				String imageFileName = "jsChart_"+ id + ".jpg";
				String imageFilePath = Configuration.ZALMERIO_SITE_ROOT + IMAGES_FOLDER + imageFileName;
				// A path from the query only changes where the image is written; the view path set
				// below keeps the generated name under temp/charts/.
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
					
					// On Windows every path is double-quoted; elsewhere paths are unquoted and a
					// relative PhantomJS path gets a ./ prefix, e.g. ./bin/phantomjs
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
			
					//execute
					exe.executeExe();
					
					String exeResult = exe.getOutput();
					String exeError = exe.getError();
					
					// These checks only log: non-empty stderr takes precedence, otherwise stdout
					// that starts with "Error" or contains "Error:" is reported.
					if(exeError != null && exeError.length() > 0){
					    log.error("An error occured while generating a chart image for export: " + exeError);
					} else if(exeResult != null && (exeResult.startsWith("Error") || exeResult.indexOf("Error:") > 0)){
						log.error("An error occured while generating a chart image for export: " + exeResult);
					}
	
					// Success rests only on the output file existing after the run, whatever was
					// logged above.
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
     * Looks for bin/highcharts/highcharts-convert.js relative to the working directory, or under
     * the configured root path as an absolute file in WAR mode, and returns null if it is absent.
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
	 * Returns true only after the UTF-8 bytes are written and flushed; null or empty content
	 * returns false without creating the file, a write failure logs the whole content, and close
	 * errors are ignored.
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
	
    protected String getJsonInputFileContent(ZalmeRioChartImageQuery query) {
    	ZalmeRioChartModel model = query.getChartModel();
    	// The cast fails unless the model's chart is a MapChart; the inherited toChartJson fills
    	// the buffer before placeholders are replaced in the finished string.
    	MapChart chart = (MapChart)model.getChart();
  
		StringBuffer buffer = new StringBuffer();
		toChartJson(query, buffer, chart);
		String jsonInputFileContent = buffer.toString();
		jsonInputFileContent = ChartsUIHelper.replacePlaceholders(jsonInputFileContent);
		return jsonInputFileContent;
	}

}
