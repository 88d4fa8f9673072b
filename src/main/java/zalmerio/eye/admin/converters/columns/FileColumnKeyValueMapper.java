package zalmerio.eye.admin.converters.columns;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/**
 * Reads column key definitions from a properties file, resolved against the ZalmeRio root
 * directory. Each entry key=options becomes the definition key#_#options.
 */
public class FileColumnKeyValueMapper extends ColumnKeyValueMapper
{
	protected static final Logger log = Logger.getLogger(FileColumnKeyValueMapper.class);

	protected String path;

	public void update() {
		// Nothing is loaded while the path is empty or the file is missing, so the map keeps
		// whatever it held before.
		if ( path == null || path.trim().length() == 0 ) {
			return;
		}

		File file = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), path.trim()).getAbsoluteFile();
		if ( !file.exists() ) {
			log.warn("Column key mapping file " + file + " does not exist");
			return;
		}

		Properties prop = new Properties();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			prop.load(reader);
		}
		catch ( Exception e ) {
			log.error("Failed to read column key mapping file " + file, e);
			return;
		}
		finally {
			if ( reader != null ) {
				try {
					reader.close();
				}
				catch ( Exception e ) {
				}
			}
		}

		for ( String key : prop.stringPropertyNames() ) {
			if ( key.length() == 0 ) {
				continue;
			}
			String value = prop.getProperty(key);
			if ( value != null && value.trim().length() > 0 ) {
				valuesMap.put(key, key + "#_#" + value.trim());
			}
			else {
				valuesMap.put(key, key);
			}
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
