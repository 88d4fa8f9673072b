/*
 * Configures a log-aggregation report group with two lists: location infos, and environment
 * analysis properties that are re-sorted by EnvironmentAnalysisPropertyComparator whenever one is
 * added or the list is replaced. setBasicConfiguration fills the lists from XML, taking properties
 * from conf/environmentAnalysisProperties.xml when that file exists and from the report element
 * otherwise. getConfiguration writes both lists back as children of the report element.
 * updateFromProperties rebuilds them from numbered flat keys, with a fallback key that only sets
 * values on properties already loaded.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EnvironmentAnalysisReport extends LogAggReportGroup {
	public static final String ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG = "EnvironmentAnalysisLocationInfos";

	public static final String ENVIRONMENT_ANALYSIS_PROPERTIES_TAG = "EnvironmentAnalysisProperties";

	public static final String LOCATION_ATT = "location";

	public static final String LOCATION_SEPARATOR = ";";

	public static final String PROPERTY_ATT = "property";
	public static final String PROPERTY_SEPARATOR = ";";

	public static final String PROPERTY_OPTIONS_ATT = "propertyOptions";
	public static final String PROPERTY_OPTION_SEPARATOR = "~";

	public static final String PROPERTIES_ATT = "properties";
	public static final String PROPERTIES_SEPARATOR = ";";

	/**
	 * Holds EnvironmentAnalysisLocationInfo objects in insertion order; XML loading appends to it
	 * without clearing it first.
	 */
	protected List environmentAnalysisLocationInfos = new ArrayList();

	/**
	 * Holds EnvironmentAnalysisProperty objects in comparator order; only the add and set methods
	 * sort, so changes made through the list returned by getEnvironmentAnalysisProperties are not
	 * re-sorted.
	 */
	protected List environmentAnalysisProperties = new ArrayList();

	protected EnvironmentAnalysisPropertyComparator environmentAnalysisPropertiesComparator = new EnvironmentAnalysisPropertyComparator();

	public EnvironmentAnalysisReport() {

	}

	public ReportRuntime createReportRuntime() {
		return new EnvironmentAnalysisAggReportRuntime();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

	}

	/**
	 * A null element leaves everything unchanged, including inherited settings, because the return
	 * comes before the super call.
	 */
	public void setBasicConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		super.setBasicConfiguration(elem);

		setEnvironmentAnalysisLocationInfosConfiguration(elem);

		// When this file exists, properties in elem are never read, even if parsing the file
		// fails, so the file takes precedence over inline configuration.
		File environmentAnalysisPropertiesFile = getEnvironmentAnalysisPropertiesFile();

		if (environmentAnalysisPropertiesFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(environmentAnalysisPropertiesFile);
				Document doc = XMLUtil.parseXML(fis);
				if (doc != null) {
					setEnvironmentAnalysisPropertiesConfiguration(doc.getDocumentElement());
				}
			} catch (Exception e) {
				// an unreadable properties file is ignored
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		}
		else {
			setEnvironmentAnalysisPropertiesConfiguration(elem);
		}

	}

	public File getEnvironmentAnalysisPropertiesFile() {
		// Resolved against the inherited baseFile.
		return new File(baseFile, "conf/environmentAnalysisProperties.xml");
	}

	/**
	 * Only the first EnvironmentAnalysisLocationInfos child is read, and each
	 * EnvironmentAnalysisLocationInfo inside it becomes one appended info. A missing or empty
	 * wrapper adds nothing.
	 */
	protected void setEnvironmentAnalysisLocationInfosConfiguration(Element elem) {
		List locationInfosList = XMLUtil.getChildsElementsByTagName(elem, ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG);
		if ((locationInfosList == null) || (locationInfosList.size() <= 0)) {
			return;
		}

		Element environmentAnalysisLocationInfosElem = (Element) locationInfosList.get(0);

		List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisLocationInfosElem, "EnvironmentAnalysisLocationInfo");
		if ((list == null) || (list.size() <= 0)) {
			return;
		}
		Element environmentAnalysisLocationInfoElem = null;
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		for (int i = 0; i < list.size(); i++) {
			environmentAnalysisLocationInfoElem = (Element) list.get(i);
			environmentAnalysisLocationInfo = new EnvironmentAnalysisLocationInfo();
			environmentAnalysisLocationInfo.setConfiguration(environmentAnalysisLocationInfoElem);
			addEnvironmentAnalysisLocationInfo(environmentAnalysisLocationInfo);
		}

	}

	/**
	 * Mirrors the location reader: only the first EnvironmentAnalysisProperties child counts, and
	 * each EnvironmentAnalysisProperty in it goes through addEnvironmentAnalysisProperty, which
	 * re-sorts after every add.
	 */
	protected void setEnvironmentAnalysisPropertiesConfiguration(Element elem) {
		List propertiesList = XMLUtil.getChildsElementsByTagName(elem, ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		if ((propertiesList == null) || (propertiesList.size() <= 0)) {
			return;
		}

		Element environmentAnalysisPropertiesElem = (Element) propertiesList.get(0);

		List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisPropertiesElem, "EnvironmentAnalysisProperty");
		if ((list == null) || (list.size() <= 0)) {
			return;
		}
		Element environmentAnalysisPropertyElem = null;
		EnvironmentAnalysisProperty environmentAnalysisProperty = null;
		for (int i = 0; i < list.size(); i++) {
			environmentAnalysisPropertyElem = (Element) list.get(i);
			environmentAnalysisProperty = new EnvironmentAnalysisProperty();
			environmentAnalysisProperty.setConfiguration(environmentAnalysisPropertyElem);
			addEnvironmentAnalysisProperty(environmentAnalysisProperty);
		}

	}

	/**
	 * Properties are written inline into the report element even when they were loaded from the
	 * external file.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		getEnvironmentAnalysisLocationInfosConfiguration(doc, elem);

		getEnvironmentAnalysisPropertiesConfiguration(doc, elem);

		return elem;
	}

	public void getEnvironmentAnalysisLocationInfosConfiguration(Document doc, Element elem) {
		if (environmentAnalysisLocationInfos == null) {
			return;

		}

		// The wrapper is appended even for an empty list, giving an empty
		// EnvironmentAnalysisLocationInfos tag. Entries whose getConfiguration returns null are
		// skipped.
		Element environmentAnalysisLocationInfosElem = doc.createElement(ENVIRONMENT_ANALYSIS_LOCATION_INFOS_TAG);
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		Element environmentAnalysisLocationInfoElem = null;

		for (int i = 0; i < environmentAnalysisLocationInfos.size(); i++) {
			environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo) environmentAnalysisLocationInfos.get(i);
			environmentAnalysisLocationInfoElem = environmentAnalysisLocationInfo.getConfiguration(doc);
			if (environmentAnalysisLocationInfoElem != null) {
				environmentAnalysisLocationInfosElem.appendChild(environmentAnalysisLocationInfoElem);
			}
		}

		elem.appendChild(environmentAnalysisLocationInfosElem);
	}

	public void getEnvironmentAnalysisPropertiesConfiguration(Document doc, Element elem) {
		if (environmentAnalysisProperties == null) {
			return;
		}

		// As with locations, an empty list still yields an empty wrapper tag, and children come
		// out in comparator order.
		Element environmentAnalysisPropertiesElem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		EnvironmentAnalysisProperty environmentAnalysisProperty = null;
		Element environmentAnalysisPropertyElem = null;

		for (int i = 0; i < environmentAnalysisProperties.size(); i++) {
			environmentAnalysisProperty = (EnvironmentAnalysisProperty) environmentAnalysisProperties.get(i);
			environmentAnalysisPropertyElem = environmentAnalysisProperty.getConfiguration(doc);
			if (environmentAnalysisPropertyElem != null) {
				environmentAnalysisPropertiesElem.appendChild(environmentAnalysisPropertyElem);
			}
		}

		elem.appendChild(environmentAnalysisPropertiesElem);
	}

	public void addEnvironmentAnalysisLocationInfo(EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo) {
		environmentAnalysisLocationInfos.add(environmentAnalysisLocationInfo);
	}

	/**
	 * Keeps the given list object itself, so later changes the caller makes to it show up in this
	 * report.
	 */
	public void setEnvironmentAnalysisLocationInfos(List environmentAnalysisLocationInfos) {
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}

	public List getEnvironmentAnalysisLocationInfos() {
		return environmentAnalysisLocationInfos;
	}

	public void addEnvironmentAnalysisProperty(EnvironmentAnalysisProperty environmentAnalysisProperty) {
		environmentAnalysisProperties.add(environmentAnalysisProperty);
		// Sorting after each add keeps the list ordered at all times, at the cost of one sort per
		// property when many are added one by one.
		Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}

	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties) {
		this.environmentAnalysisProperties = environmentAnalysisProperties;
		// Collections.sort reorders the caller's list in place before it is kept.
		Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}

	public List getEnvironmentAnalysisProperties() {
		return environmentAnalysisProperties;
	}

	public void updateFromProperties(Properties prop) {
		super.updateFromProperties(prop);

		updateEnvironmentAnalysisLocationInfosFromProperties(prop);

		updateEnvironmentAnalysisPropertiesFromProperties(prop);
	}

	/**
	 * Reads location, then location.1, location.2 and so on, stopping at the first missing or
	 * empty key, so a missing location.2 hides location.3. The list is cleared only once a first
	 * value is found, so without a location key the current infos stay.
	 */
	protected void updateEnvironmentAnalysisLocationInfosFromProperties(Properties prop) {

		long count = 0;
		String locationStr = prop.getProperty(LOCATION_ATT);
		while ((locationStr != null) && (locationStr.length() > 0)) {
			if (count == 0) {
				environmentAnalysisLocationInfos.clear();
			}
			Properties locationProp = ZalmerioUtil.getPropertiesFromString(locationStr, LOCATION_SEPARATOR, "=", false);
			EnvironmentAnalysisLocationInfo info = new EnvironmentAnalysisLocationInfo();
			info.updateFromProperties(locationProp);
			if ((info.getId() == null) || (info.getId().length() == 0)) {
				// With no id given, one is built from the current time and the index: the first
				// entry gets suffix _0, the second _1.
				info.setId(System.currentTimeMillis() + "_" + count);
			}
			count++;
			addEnvironmentAnalysisLocationInfo(info);
			// count was already incremented, so after location the next key read is location.1.
			locationStr = prop.getProperty(LOCATION_ATT + "." + count);
		}
	}

	/**
	 * Builds properties from property, property.1, property.2 and so on, with the same
	 * stop-at-first-gap and clear-on-first-hit rules as locations.
	 */
	protected void updateEnvironmentAnalysisPropertiesFromProperties(Properties prop) {

		long count = 0;
		String propertyStr = prop.getProperty(PROPERTY_ATT);
		boolean foundPropertyAttribute = false;
		while ((propertyStr != null) && (propertyStr.length() > 0)) {
			foundPropertyAttribute = true;
			// The post-increment tests the old value, so the list is cleared only on the first hit
			// and count is already 1 when property.1 is looked up.
			if (count++ == 0) {
				environmentAnalysisProperties.clear();
			}
			Properties propertiesProp = ZalmerioUtil.getPropertiesFromString(propertyStr, PROPERTY_SEPARATOR, "=", false);
			EnvironmentAnalysisProperty property = new EnvironmentAnalysisProperty();
			property.updateFromProperties(propertiesProp);

			// Only select-type properties get options. They are read from propertyOptions, then
			// propertyOptions.1, propertyOptions.2 inside the parsed property entry, stopping at
			// the first missing or empty key.
			if ((property.getType() != null) && (property.getType().equals("select"))) {

				long optionsCount = 1;
				String propertyOptionsStr = propertiesProp.getProperty(PROPERTY_OPTIONS_ATT);

				while ((propertyOptionsStr != null) && (propertyOptionsStr.length() > 0)) {
					// Options use '~' and '_*_' as their two separators instead of the ';' and '='
					// already used by the enclosing property entry.
					Properties propertiesOptionsProp = ZalmerioUtil.getPropertiesFromString(propertyOptionsStr, PROPERTY_OPTION_SEPARATOR, "_*_", false);
					EnvironmentAnalysisPropertyOption propertyOption = new EnvironmentAnalysisPropertyOption();
					propertyOption.updateFromProperties(propertiesOptionsProp);
					property.addEnvironmentAnalysisPropertyOption(propertyOption);

					propertyOptionsStr = propertiesProp.getProperty(PROPERTY_OPTIONS_ATT + "." + optionsCount++);
				}
			}

			addEnvironmentAnalysisProperty(property);
			propertyStr = prop.getProperty(PROPERTY_ATT + "." + count);
		}

		// The properties key is used only when no property key was found. It creates no
		// properties; each entry sets the value of the first existing property with that key, and
		// entries matching none are ignored.
		if (!foundPropertyAttribute) {

			String propertiesStr = prop.getProperty(PROPERTIES_ATT);
			if ((propertiesStr != null) && (propertiesStr.length() > 0)) {
				Properties propertiesProp = ZalmerioUtil.getPropertiesFromString(propertiesStr, PROPERTIES_SEPARATOR, "=", false);
				Iterator it = propertiesProp.entrySet().iterator();
				Map.Entry entry = null;
				String key = null;
				String value = null;
				EnvironmentAnalysisProperty property = null;
				while (it.hasNext()) {
					entry = (Map.Entry) it.next();
					key = (String) entry.getKey();
					value = (String) entry.getValue();
					for (int i = 0; i < environmentAnalysisProperties.size(); i++) {
						property = (EnvironmentAnalysisProperty) environmentAnalysisProperties.get(i);
						if (key.equals(property.getKey())) {
							property.setValue(value);
							break;
						}
					}
				}
			}
		}
	}

}
