package zalmerio.eye.util.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * CSV helpers: reading a CSV file as records, and the folder that CSV exports are written to.
 */
public class CSVUtil {

	static Logger log = Logger.getLogger(CSVUtil.class);

	public static final String CSV_FILES_DIR = "temp/csv/";

	/**
	 * The CSV output folder under the site root, created when missing. When it cannot be created
	 * the folder is still returned, so callers see that it does not exist.
	 */
	public static File getCSVOutputFilesDir() {
		File csvFilesDir = new File(Configuration.ZALMERIO_SITE_ROOT + CSV_FILES_DIR);
		if (!csvFilesDir.exists() && !csvFilesDir.mkdirs()) {
			log.error("Failed to create csv files folder " + csvFilesDir.getAbsolutePath());
		}
		return csvFilesDir;
	}

	/**
	 * The records of the CSV file (UTF-8, default CSV format), read lazily while iterating. The
	 * file stays open after the call, as the records are read from it during the iteration.
	 */
	public static Iterable<CSVRecord> parseCSVWithoutClosingInputStream(String path) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
		return CSVFormat.DEFAULT.parse(reader);
	}
}
