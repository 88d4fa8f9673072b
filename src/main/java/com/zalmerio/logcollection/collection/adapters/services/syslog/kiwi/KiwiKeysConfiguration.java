/*
 * Reads Kiwi option lists out of a configuration XML element: log file format names, log file size
 * unit names and log file age unit names. Each method finds a container element and collects one
 * attribute from each matching entry in document order. The values are returned as a String array,
 * which is empty when the container is absent. The filter classes also read their key names and
 * IDs from this configuration through getProperty.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public class KiwiKeysConfiguration extends SyslogConfigurationProperties {
    static Logger log = Logger.getLogger(ClassResourceManager.class); 
	public final String ID_ATT = "id";

	public String[] getLogFileFormats(Element elem) {
		List formatsList = new LinkedList();
		Element logFileFormatsElement = XMLUtil.getFirstElementByTagName(elem, "LogFileFormats");
		if (logFileFormatsElement != null) {
			// getElementsByTagName matches descendants at any depth, not only direct children of
			// the container.
			NodeList list = logFileFormatsElement.getElementsByTagName("LogFileFormat");
			for (int i = 0; i < list.getLength(); i++) {
				Element formatElement = (Element)list.item(i);
				if (formatElement != null) {
					String formatName = formatElement.getAttribute("formatName");
					if (formatName != null) {
						formatsList.add(formatName);
					}
				}
			}
		}
		return (String[])formatsList.toArray(new String[formatsList.size()]);
	}
	
	/**
	 * Same pattern as getLogFileFormats, applied to LogFileSizeUnits entries and their unitName
	 * attribute.
	 */
	public String[] getLogFileSizeUnits(Element elem) {
		List sizeUnitsList = new LinkedList();
		Element logFileSizeUnitsElement = XMLUtil.getFirstElementByTagName(elem, "LogFileSizeUnits");
		if (logFileSizeUnitsElement != null) {
			NodeList list = logFileSizeUnitsElement.getElementsByTagName("LogFileSizeUnit");
			for (int i = 0; i < list.getLength(); i++) {
				Element formatElement = (Element)list.item(i);
				if (formatElement != null) {
					String unitName = formatElement.getAttribute("unitName");
					if (unitName != null) {
						sizeUnitsList.add(unitName);
					}
				}
			}
		}
		return (String[])sizeUnitsList.toArray(new String[sizeUnitsList.size()]);
	}
	
	/**
	 * Same pattern again for LogFileAgeUnits entries, also read from unitName.
	 */
	public String[] getLogFileAgeUnits(Element elem) {
		List ageUnitsList = new LinkedList();
		Element logFileAgeUnitsElement = XMLUtil.getFirstElementByTagName(elem, "LogFileAgeUnits");
		if (logFileAgeUnitsElement != null) {
			NodeList list = logFileAgeUnitsElement.getElementsByTagName("LogFileAgeUnit");
			for (int i = 0; i < list.getLength(); i++) {
				Element formatElement = (Element)list.item(i);
				if (formatElement != null) {
					String unitName = formatElement.getAttribute("unitName");
					if (unitName != null) {
						ageUnitsList.add(unitName);
					}
				}
			}
		}
		return (String[])ageUnitsList.toArray(new String[ageUnitsList.size()]);
	}
}
