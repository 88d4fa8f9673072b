/*
 * Resolves a per-format temporary output directory under the configured site root, creating it
 * with missing parents when absent and returning null, after logging, if that fails.
 */
package zalmerio.eye.util.export;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;

public class ExportUtil{
	
	protected static final Logger log = Logger.getLogger(ExportUtil.class);
	
	public static File getExportOutputFilesDir(ExportFormat exportFormat) {
		File dir = new File(Configuration.ZALMERIO_SITE_ROOT + getRelativeExportOutputFilesDir(exportFormat)) ;
        if (!dir.exists()) {
        	if (!dir.mkdirs()) {
        		log.error("Failed to create " + exportFormat.getType() + " files folder " + dir.getAbsolutePath());
        		return null;
        	}
        }
        return dir;
	}
	public static String getRelativeExportOutputFilesDir(ExportFormat exportFormat) {
		// Relative form is temp/ plus the format's type plus a trailing slash, so a file name can
		// be appended directly.
		return "temp/" + exportFormat.getType() + "/";
	}

}
