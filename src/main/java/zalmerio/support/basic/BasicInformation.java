/*
 * Builds a snapshot of general installation facts (a license-valid flag, a WAR flag, the
 * configuration path, time zone, current time and locale) together with JVM memory and processor
 * figures, and renders it as XML attributes or as text. The six-argument constructor stores the
 * strings and then calls initRuntimeInfo, which reads Runtime memory and the processor count from
 * Configuration. The no-argument constructor skips that call, so the runtime numbers stay -1. The
 * master name is read from Configuration each time a render method runs, not at construction.
 */
package zalmerio.support.basic;

import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportResultData;

public class BasicInformation implements SupportResultData {

	private static final long serialVersionUID = 4594962577126859835L;

	public static final String BASIC_INFORMATION_TAG = "BasicInformation";
	public static final String LICENSE_ATT = "isLicenseValid";
	public static final String WAR_ATT = "isWar";
	public static final String CONFIGURATION_PATH_ATT = "configurationPath";
	public static final String TIME_ZONE_ATT = "defultTimeZone";
	public static final String CURRENT_TIME_ATT = "currentTime";
	public static final String LOCALE_ATT = "locale";
	public static final String TOTAL_MEMORY_ATT = "totalMemory";
	public static final String USAGE_MEMORY_ATT = "usageMemory";
	public static final String USAGE_PERCENT_ATT = "usagePercent";
	public static final String MAXIMUM_MEMORY_ATT = "maximumMemory";
	public static final String AVAILABLE_PROCESSORS_ATT = "availableProcessors";
	
	public static final String MASTER_ATT = "master";
	
	
	
	protected boolean isLicenseValid;
	protected boolean isWar;
	protected String configurationPath;
	protected String defaultTimeZone;
	protected String currentime;
	protected String locale;

	/**
	 * -1 marks a value that was never measured. Only initRuntimeInfo replaces these values.
	 */
	protected long totalMemory = -1;
	protected long usageMemory = -1;
	protected long maxMemory = -1;
	protected long availableProcessors = -1;
	
	public BasicInformation(
			boolean isLicenseValid,
			boolean isWar,
			String configurationPath, 
			String defaultTimeZone, 
			String currentime,
			String locale) {
		
		this.isLicenseValid = isLicenseValid;
		this.isWar = isWar;
		this.configurationPath = configurationPath;
		this.defaultTimeZone = defaultTimeZone;
		this.currentime = currentime;
		this.locale = locale;
		
		// The memory figures are taken here, so they reflect the moment of construction, not the
		// moment of rendering.
		initRuntimeInfo();
	}

	public BasicInformation() {
	}
	
	private void initRuntimeInfo() {
		Runtime runtime = Runtime.getRuntime();  
		totalMemory = runtime.totalMemory();
		// Used memory is total minus free, e.g. total 512 MB and free 128 MB gives 384 MB.
		// maxMemory is the limit the heap may grow to, so it can exceed totalMemory.
		usageMemory = totalMemory - runtime.freeMemory();
		maxMemory = runtime.maxMemory();
		// The processor count comes from Configuration rather than the JVM. getAsXml shows it
		// beside the JVM's own count.
		availableProcessors = Configuration.getInstance().getAvailableProcessors();
		
		
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(BASIC_INFORMATION_TAG);
		
		// The booleans are written as "Yes"/"No", not "true"/"false".
		String value = isLicenseValid ? "Yes" : "No";
		elem.setAttribute(LICENSE_ATT, value);
		
		value = isWar ? "Yes" : "No";
		elem.setAttribute(WAR_ATT, value);
		// The string attributes are set without null checks, unlike the optional attributes in
		// AccountInfo.
		elem.setAttribute(CONFIGURATION_PATH_ATT, this.configurationPath);
		elem.setAttribute(TIME_ZONE_ATT, this.defaultTimeZone);
		elem.setAttribute(CURRENT_TIME_ATT, this.currentime);
		elem.setAttribute(LOCALE_ATT, this.locale);
		
		elem.setAttribute(TOTAL_MEMORY_ATT, String.valueOf(totalMemory));
		elem.setAttribute(USAGE_MEMORY_ATT, String.valueOf(usageMemory));
		
		DecimalFormat decFormat = new DecimalFormat("#.##");
		// Multiplying by 100.0 forces floating-point division, and "#.##" keeps at most two
		// decimals and drops trailing zeros. For example, 384 of 512 gives "75" and 1 of 3 gives
		// "33.33". With the no-argument constructor both values are -1, giving "100".
		elem.setAttribute(USAGE_PERCENT_ATT, decFormat.format((usageMemory * 100.0) / totalMemory));
		elem.setAttribute(BasicInformation.MAXIMUM_MEMORY_ATT, String.valueOf(maxMemory));
		
		// Produces text such as "4 out of 8": the configured count first, then the count the JVM
		// reports at render time.
		elem.setAttribute(AVAILABLE_PROCESSORS_ATT, String.valueOf(availableProcessors) + " out of " + Runtime.getRuntime().availableProcessors());
		
		// The master name is fetched from Configuration now, so it can differ from the time the
		// snapshot was taken.
		elem.setAttribute(MASTER_ATT, Configuration.getMasterName());
		
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	@Override
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		sb.append("Basic Information:");
		// No separators are added between items, so they run together, e.g. "Basic Information:Is
		// License valid: YesIs WAR: No...". Memory figures are not included.
		String value = isLicenseValid ? "Yes" : "No";
		sb.append("Is License valid: " + value);
		value = isWar ? "Yes" : "No";
		sb.append("Is WAR: " + value);
		sb.append("Configuration Path: " + configurationPath);
		sb.append("TIME ZONE: " + defaultTimeZone);
		sb.append("CURRENT TIME: " + currentime);
		sb.append("LOCALE: " + locale);
		sb.append("Master: " + Configuration.getMasterName());

		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Builds text identical to toHtml, so a change to one output needs the same change in the
		// other.
		StringBuffer sb = new StringBuffer();
		sb.append("Basic Information:");
		String value = isLicenseValid ? "Yes" : "No";
		sb.append("Is License valid: " + value);
		value = isWar ? "Yes" : "No";
		sb.append("Is WAR: " + value);
		sb.append("Configuration Path: " + configurationPath);
		sb.append("TIME ZONE: " + defaultTimeZone);
		sb.append("CURRENT TIME: " + currentime);
		sb.append("LOCALE: " + locale);
		sb.append("Master: " + Configuration.getMasterName());

		return sb.toString();
	}

	/**
	 * @return the configurationPath
	 */
	public String getConfigurationPath() {
		return configurationPath;
	}

	/**
	 * @param configurationPath the configurationPath to set
	 */
	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	/**
	 * @return the isLicenseValid
	 */
	public boolean isLicenseValid() {
		return isLicenseValid;
	}

	/**
	 * @param isLicenseValid the isLicenseValid to set
	 */
	public void setLicenseValid(boolean isLicenseValid) {
		this.isLicenseValid = isLicenseValid;
	}

	/**
	 * @return the isWar
	 */
	public boolean isWar() {
		return isWar;
	}

	/**
	 * @param isWar the isWar to set
	 */
	public void setWar(boolean isWar) {
		this.isWar = isWar;
	}

	/**
	 * @return the currentime
	 */
	public String getCurrentime() {
		return currentime;
	}

	/**
	 * @param currentime the currentime to set
	 */
	public void setCurrentime(String currentime) {
		this.currentime = currentime;
	}

	/**
	 * @return the defaultTimeZone
	 */
	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	/**
	 * @param defaultTimeZone the defaultTimeZone to set
	 */
	public void setDefaultTimeZone(String defaultTimeZone) {
		this.defaultTimeZone = defaultTimeZone;
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	
}
