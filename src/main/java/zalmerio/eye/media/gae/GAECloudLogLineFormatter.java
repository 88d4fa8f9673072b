/*
 * Turns App Engine log lines into a delimited form by replacing marker text with the separators
 * "#;#", "&;&" and "*;*". It also builds a severity mapping and a timestamp format from
 * configuration. The constructor reads both settings once, so configuration changes made after
 * construction are not seen. formatLine itself uses only fixed separators.
 */
package zalmerio.eye.media.gae;

import com.zalmerio.cloud.common.CloudLogLineFormatter;
import com.zalmerio.cloud.common.utils.CloudUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import zalmerio.config.Configuration;

public class GAECloudLogLineFormatter implements CloudLogLineFormatter
{
	protected final String SEVERITY_MAPPING_PREFIX = "SEVERITY_";
	protected final String TIMESTAMP_DATE_FORMAT = "timestampDateFormat";

	/**
	 * Holds entries keyed "SEVERITY_<code>" that map to a severity name, plus the timestamp format
	 * pattern.
	 */
	protected Properties properties = new Properties();
	protected SimpleDateFormat dateFormat;
	protected Calendar calendar;
	 
	public GAECloudLogLineFormatter()
	{
		String severityMappingStr = Configuration.getInstance().getPropertiesManager().
				getProperty("cloud.gae.formatter.severityMapping","0=Debug;1=Info;2=Warning;3=Error;4=Critical"); 
		String[] severityMappings = severityMappingStr.split(";");
		if (severityMappings != null){
			for (int i = 0 ; i < severityMappings.length; i++){
				String severityMapping = severityMappings[i];
				// Each entry must split into exactly two parts. "2=Warning" becomes SEVERITY_2 =
				// Warning, while "5" or "a=b=c" is skipped.
				String[] tmp = severityMapping.split("=");
				if (tmp != null && tmp.length == 2){
					properties.put(SEVERITY_MAPPING_PREFIX + tmp[0], tmp[1]);
				}
			}
		}
		String timestampDateFormat = Configuration.getInstance().getPropertiesManager().
				getProperty("cloud.gae.formatter.timestampDateFormat","dd/MMM/yyyy:HH:mm:ss.SSS"); 
		properties.put(TIMESTAMP_DATE_FORMAT,timestampDateFormat);
		dateFormat= new SimpleDateFormat(timestampDateFormat);
		calendar = Calendar.getInstance();
	}

	@Override
	public String formatLine(String line)
	{
		int index = line.indexOf("");
		if (index == -1)
			return line;
		
		final String RECORDS_SEPARATOR = "#;#";
		final String NEW_LINE_SEPARATOR = "&;&";

		// Each replacement works on the output of the one before it, so reordering them changes
		// the result.
		String result  = line;
		result = CloudUtils.replaceAll(result, "", NEW_LINE_SEPARATOR + RECORDS_SEPARATOR);
		result = CloudUtils.replaceAll(result, "", RECORDS_SEPARATOR);
		result =  CloudUtils.replaceAll(result, "", NEW_LINE_SEPARATOR);
		result = CloudUtils.replaceAll(result, "", "*;*");
		
		// Trailing separators are stripped in this order, one of each at most: "x#;#y&;&#;#" loses
		// "#;#" and then "&;&", giving "x#;#y".
		if (result.endsWith(RECORDS_SEPARATOR))
			result = result.substring(0, result.length() - RECORDS_SEPARATOR.length());
		
		if (result.endsWith(NEW_LINE_SEPARATOR))
			result = result.substring(0, result.length() - NEW_LINE_SEPARATOR.length());
		
		return result;
	}
}
