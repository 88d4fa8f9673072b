package zalmerio.eye.util;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * util class to keep the PhantomJs path 
 * to be used to generate images for exports, charts, widgets and map
 */
public class ImageFileRenderingUtil {
	
	public static final String HIGHCHARTS = "highcharts";
	
	public static final String EXPORT_PDF = "exportPDF";

    public static File getPhantomJsFileForHighCharts() {
        return getPhantomJsFile(HIGHCHARTS);
    }

    public static File getPhantomJsFileForExportPdf() {
        return getPhantomJsFile(EXPORT_PDF);
    }

    /**
     * A common method to return phantomjs base on path provided
     * @param path
     * @return
     */
    public static File getPhantomJsFile(String path) {
        // The name is bin/<path>/phantomjs plus ".exe" on Windows, or "-64" or "-32" elsewhere,
        // for example bin/highcharts/phantomjs-64.
        String phantomJsPath = "bin" + File.separator + path + File.separator + "phantomjs";
        if (ZalmerioSystemInfo.isWindows()) {
            phantomJsPath += ".exe";
        } else if (ZalmerioSystemInfo.is64bit()) {
            phantomJsPath += "-64";
        } else {
            phantomJsPath += "-32";
        }

        // Relative to the working directory unless in a war deployment. A missing file yields
        // null.
        if (Configuration.isWar())
            phantomJsPath = Configuration.ZALMERIO_ROOT_PATH + phantomJsPath;

        File phantomJsFile = new File(phantomJsPath);
        if (Configuration.isWar())
            phantomJsFile = phantomJsFile.getAbsoluteFile();

        if (phantomJsFile.exists()) {
            return phantomJsFile;
        } else {
            return null;
        }
    }

}
