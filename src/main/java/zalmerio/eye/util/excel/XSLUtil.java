/*
 * Resolves the spreadsheet output directory under the configured site root, creating it with any
 * missing parents on first call.
 */
package zalmerio.eye.util.excel;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class XSLUtil {
	
	public static final String XSL_FILES_DIR = "temp/excel/";
	public static final String XSL_OUTPUT_FILES_DIR = Configuration.ZALMERIO_SITE_ROOT + XSL_FILES_DIR;
	
	protected static final Logger log = Logger.getLogger(XSLUtil.class);
	
	public static File getXSLOutputFilesDir() {
		File xslFilesDir = new File(XSL_OUTPUT_FILES_DIR);
        if (!xslFilesDir.exists()) {
        	// Returns null after logging when creation fails, so callers must null-check before
        	// writing.
        	if (!xslFilesDir.mkdirs()) {
        		log.error("Failed to create excel files folder " + xslFilesDir.getAbsolutePath());
        		return null;
        	}
        }
        return xslFilesDir;
	}

}
