/*
 * Holds the widget query timing settings, read from a base XML file and optionally overridden by a
 * user XML file, and answers per-request lookups of query execution frequency and expiration
 * period. One shared instance is built when the class loads, and getInstance returns it; building
 * it parses the base file, then parses the user file into a separate instance whose non-empty
 * arrays replace the base ones. Each lookup picks the cached or the uncached array of
 * QueryTimeConfiguration entries, turns the request's time parameters into a span, and takes the
 * first entry whose range covers that span, with the last entry as the fallback. checkForUpdate
 * reloads when either watched file changes, and save writes the current arrays to the user file.
 */
package zalmerio.eye.site.widgets;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioWidgetsConfiguration {

public static final String WIDGETS_CONFIGURATION_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/widgetsConfig.xml";
public static final String USER_WIDGETS_CONFIGURATION_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/widgetsConfig.user.xml";
public static final String WIDGETS_CONFIGURATION_TAG = "WidgetsConfiguration";
public static final String QUERIES_TIME_CONFIGURATIONS_TAG = "QueriesTimeConfigurations";
public static final String USE_CACHE_ATT = "useCache";
public static final String GADGET_INCLUDER_TAG = "GadgetIncluder";

protected long lastFileUpdate;
/**
 * Two tiers: queryTimeConfs serves requests without a cache frequency and queryTimeConfsForCache
 * serves those with one. Entries stay in file order, and the lookups depend on that order because
 * they take the first covering entry and use the last entry as the default.
 */
protected QueryTimeConfiguration[] queryTimeConfs = null;
protected QueryTimeConfiguration[] queryTimeConfsForCache = null;
protected long executionTimesLatency = 30000;

protected String gadgetIncluder;

/**
 * Built eagerly, so both files are first read when the class is first used.
 */
private static ZalmeRioWidgetsConfiguration current = new ZalmeRioWidgetsConfiguration();

/**
 * Both watchers are polled only by checkForUpdate.
 */
protected FileWatcher fileWatcher = new FileWatcher(WIDGETS_CONFIGURATION_FILE_PATH);
protected FileWatcher userFileWatcher = new FileWatcher(USER_WIDGETS_CONFIGURATION_FILE_PATH);

protected static final Logger log = Logger.getLogger(ZalmeRioWidgetsConfiguration.class);

private ZalmeRioWidgetsConfiguration() {
	this(true);
}

/**
 * Passing false gives an empty instance, which loadConfiguration uses to parse the user file
 * without reading the base file again.
 */
private ZalmeRioWidgetsConfiguration(boolean init) {
	if (init) init();
}

public static synchronized ZalmeRioWidgetsConfiguration getInstance() {
	if (current == null) current = new ZalmeRioWidgetsConfiguration();
	return current;
}

protected void init() {
	loadConfiguration();
}

/**
 * The base file must exist for the user file to be considered at all. Loading never clears the
 * arrays first, so on a reload a tier that is absent from the files keeps its previous value.
 */
public void loadConfiguration() {
	
	File f = new File(WIDGETS_CONFIGURATION_FILE_PATH);
	if (!f.exists()) return;
	
	loadConfiguration(f);
	
	// load user configuration
	f = new File(USER_WIDGETS_CONFIGURATION_FILE_PATH);
	if (!f.exists()) return;
	
	ZalmeRioWidgetsConfiguration userZalmeRioWidgetsConfiguration = new ZalmeRioWidgetsConfiguration(false);
	userZalmeRioWidgetsConfiguration.loadConfiguration(f);
	
	// update from user configuration
	updateFromZalmeRioWidgetsConfiguration(userZalmeRioWidgetsConfiguration);
}

/**
 * Parse failures are logged and swallowed, which leaves the earlier settings in place. A null
 * document or a null root element is ignored.
 */
public void loadConfiguration(File f) {
	
	if (!f.exists()) return;
	
	try {
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		Element e = doc==null ? null : doc.getDocumentElement();
		
		if (e!=null) setConfiguration(e);
	} catch (Exception e) {
		log.error("Failed to load configuration", e);
	}
}

public void save() {
	File f = new File(USER_WIDGETS_CONFIGURATION_FILE_PATH);
	// If the directory cannot be created, the error is only logged and the write is still
	// attempted; a failure there is caught below.
	if ((f.getParentFile() != null) && !f.getParentFile().exists()) if (!f.getParentFile().mkdirs()){
		log.error("Failed to save health config");
	}
	
	try {
		Document doc = XMLUtil.buildXml();
		Element e = getConfiguration(doc);	
		doc.appendChild(e);
		XMLUtil.saveXml(doc, f);
		
		// Reached only when saveXml did not throw.
		DashboardAlertsManager.getInstance().saveGlobalVerifier();
	} catch (Exception e) {
		log.error("Failed to save health config", e);
	}
}

/**
 * Each QueriesTimeConfigurations element fills one tier, chosen by useCache (false when the
 * attribute is absent), and a later element for the same tier overwrites an earlier one. An
 * element with no QueryTimeConfiguration children sets its tier to an empty array. With no such
 * element at all the method returns early, so GadgetIncluder is not read either.
 */
protected void setConfiguration(Element elem) {
	
	List list = XMLUtil.getChildsElementsByTagName(elem, QUERIES_TIME_CONFIGURATIONS_TAG);
	if (list == null || list.size() < 1) return;
	
	for (int i=0;i<list.size();i++) {
		Element queriesExecutionFreqElem = (Element) list.get(i);
		boolean useCache = XMLUtil.getAttribute(queriesExecutionFreqElem, USE_CACHE_ATT, false);

		List queryTimeConfigurationsList = new LinkedList();
		List elements = XMLUtil.getChildsElementsByTagName(queriesExecutionFreqElem, "QueryTimeConfiguration");
		if (elements != null && elements.size() > 0) {
			Element e = null;
			for (int j=0; j<elements.size(); j++) {
				e = (Element) elements.get(j);
				QueryTimeConfiguration queryTimeConfiguration = new QueryTimeConfiguration();
				queryTimeConfiguration.setConfiguration(e);
				queryTimeConfigurationsList.add(queryTimeConfiguration);
			}
		}
		
		QueryTimeConfiguration[] queryTimeConfigurations = (QueryTimeConfiguration[])queryTimeConfigurationsList.toArray(new QueryTimeConfiguration[queryTimeConfigurationsList.size()]);

		// Assigned under the same lock that the synchronized lookups hold, so readers see either
		// the old array or the fully built new one.
		synchronized (this) {
			if (useCache) queryTimeConfsForCache = queryTimeConfigurations;
			else queryTimeConfs = queryTimeConfigurations;
		}
	}
	
	list = XMLUtil.getChildsElementsByTagName(elem, GADGET_INCLUDER_TAG);
	// Read only when exactly one GadgetIncluder element exists. Zero elements or several leave the
	// current value untouched.
	if (list != null &&  list.size() == 1) {
		Element gadgetIncluderElem = (Element) list.get(0);
		gadgetIncluder = XMLUtil.getElementData(gadgetIncluderElem);
	}
}

/**
 * Only non-empty tiers are written, and gadgetIncluder is not written.
 */
protected Element getConfiguration(Document doc) {
	
	Element elem = doc.createElement(WIDGETS_CONFIGURATION_TAG);
	
	if (queryTimeConfs != null && queryTimeConfs.length > 0) {
		Element e = getQueriesTimeConfigurationsConfiguration(doc, false);
		if (e!=null) elem.appendChild(e);
	}
	
	if (queryTimeConfsForCache != null && queryTimeConfsForCache.length > 0) {
		Element e = getQueriesTimeConfigurationsConfiguration(doc, true);
		if (e!=null) elem.appendChild(e);
	}
	
	return elem;
}

protected Element getQueriesTimeConfigurationsConfiguration(Document doc, boolean useCache) {
	
	Element queriesTimeConfigurationsElem = null;
	
	QueryTimeConfiguration[] queryTimeConfigurations = useCache ? queryTimeConfsForCache : queryTimeConfs;
	
	if (queryTimeConfigurations!=null && queryTimeConfigurations.length > 0) {
		
		queriesTimeConfigurationsElem = doc.createElement(QUERIES_TIME_CONFIGURATIONS_TAG);
		queriesTimeConfigurationsElem.setAttribute(USE_CACHE_ATT, String.valueOf(useCache));
		
		for (int i = 0; i<queryTimeConfigurations.length; i++) {
			Element e = queryTimeConfigurations[i].getConfiguration(doc);
			if (e != null) queriesTimeConfigurationsElem.appendChild(e);
		}
	}
	
	return queriesTimeConfigurationsElem;
}

/**
 * A positive cache frequency in the request's ext data wins outright; for example, 60000 returns
 * 60000. A present value of zero or less still selects the cached tier, and an absent value
 * selects the uncached tier.
 */
public synchronized long getQueryExecutionFrequency(WidgetDataHandlerRequest widgetDataHandlerRequest) {
	
	Long requestCacheExecutionFreq = (Long)widgetDataHandlerRequest.getExtData("CacheExecutionFrequencyKey");
	boolean cacheUsed = requestCacheExecutionFreq != null;
	
	if (cacheUsed && requestCacheExecutionFreq > 0) return requestCacheExecutionFreq;
	
	return getExecutionFrequencyFromConfiguration(widgetDataHandlerRequest, cacheUsed);
}

public synchronized long getExecutionFrequencyFromConfiguration(WidgetDataHandlerRequest widgetDataHandlerRequest, boolean cacheUsed) {
	
	long frequency = -1;
	long defaultFrequency = -1;
	
	// Falls back to the uncached tier only when the cached tier is null, not when it is empty.
	QueryTimeConfiguration[] timeConfs = (cacheUsed && queryTimeConfsForCache!=null) ? queryTimeConfsForCache : queryTimeConfs;
	
	if (timeConfs != null && timeConfs.length > 0) {
		
		defaultFrequency = timeConfs[timeConfs.length-1].getExecutionFrequency();
		
		String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
		String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
		String timeRng = widgetDataHandlerRequest.getParam("xplg_timeRange");
		
		// When xplg_timeRange splits into exactly a unit and an amount, those override the
		// separate xplg_timeUnit and xplg_timeAmount parameters. The value "default" is first
		// resolved through WidgetsDataHelper.
		if (timeRng != null) {
			if (timeRng.equals("default")) timeRng = WidgetsDataHelper.getGadgetActualTimeRange(timeRng, widgetDataHandlerRequest);
			String[] timeUnitAndAmount = GadgetsHelper.getTimeUnitAmountFromTimeRange(timeRng, true);
			if (timeUnitAndAmount!=null && timeUnitAndAmount.length==2) {
				xplgTimeUnit = timeUnitAndAmount[0];
				xplgTimeAmount = timeUnitAndAmount[1];
			}
		}
		
		if (xplgTimeAmount!=null && xplgTimeUnit!=null) {
		
			long timeRange = DateUtil.getGadgetTimeRange(xplgTimeUnit, xplgTimeAmount);
			if (timeRange > 0) {
			
				for (int i=0; i<timeConfs.length; i++) {
					long queryTimeRange = timeConfs[i].getQueryTimeRange();
					long executionFreq = timeConfs[i].getExecutionFrequency();
					
					// A range of -1 matches any span. For example, with entry ranges 100, 1000 and
					// -1 and a span of 500, the first entry is skipped and the second entry's
					// frequency is used.
					if (queryTimeRange == -1 || timeRange <= queryTimeRange) {
						frequency = executionFreq;
						break;
					}
				}
			}
		}
		
		// If no entry matched, or the time parameters were missing or gave a span of zero or less,
		// the last entry's frequency is used. A null or empty tier yields -1.
		if (frequency == -1) frequency = defaultFrequency;
	}
	
	return frequency;
}

public synchronized long getQueryExpirationPeriod(WidgetDataHandlerRequest widgetDataHandlerRequest) {
	return getQueryExpirationPeriod(widgetDataHandlerRequest, false);
}

/**
 * Unlike the frequency lookup, this method never falls back from the cached tier to the uncached
 * one. Offline requests always get -1.
 */
public synchronized long getQueryExpirationPeriod(WidgetDataHandlerRequest widgetDataHandlerRequest, boolean cacheUsed) {
	
	long expirationPeriod = -1;
	
	if (widgetDataHandlerRequest.isOffline()) return expirationPeriod;
	
	long defaultExpirationPeriod = -1;
	
	String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
	String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
	String timeRng = widgetDataHandlerRequest.getParam("xplg_timeRange");
	
	if (timeRng != null) {
		if (timeRng.equals("default")) timeRng = WidgetsDataHelper.getGadgetActualTimeRange(timeRng, widgetDataHandlerRequest);
		String[] timeUnitAndAmount = GadgetsHelper.getTimeUnitAmountFromTimeRange(timeRng, true);
		if (timeUnitAndAmount!=null && timeUnitAndAmount.length==2) {
			xplgTimeUnit = timeUnitAndAmount[0];
			xplgTimeAmount = timeUnitAndAmount[1];
		}
	}
	
	QueryTimeConfiguration[] timeConfs = cacheUsed ? queryTimeConfsForCache : queryTimeConfs;
	
	// Without usable time parameters, only an entry whose range is -1 can answer; otherwise the
	// result is -1 rather than the last entry's value.
	if (xplgTimeAmount==null || xplgTimeUnit==null) {
		if (timeConfs == null) return expirationPeriod;
		for (int i=0; i<timeConfs.length; i++) {
			long queryTimeRange = timeConfs[i].getQueryTimeRange();
			long executionFreq = timeConfs[i].getExpirationPeriod();	
			if (queryTimeRange == -1) {
				return executionFreq;
			}
		}
		return expirationPeriod;
	}
	
	long timeRange = DateUtil.getGadgetTimeRange(xplgTimeUnit, xplgTimeAmount);
	// A span of zero or less, or a null or empty tier, yields -1.
	if (timeRange <= 0 || timeConfs==null || timeConfs.length <= 0) return expirationPeriod;
	
	defaultExpirationPeriod = timeConfs[timeConfs.length-1].getExpirationPeriod();
	
	for (int i=0; i<timeConfs.length; i++) {
		long queryTimeRange = timeConfs[i].getQueryTimeRange();
		long executionFreq = timeConfs[i].getExpirationPeriod();					
		// Same first-match rule as the frequency lookup, applied to expiration periods.
		if (queryTimeRange == -1 || timeRange <= queryTimeRange) {
			expirationPeriod = executionFreq;
			break;
		}
	}
	
	if (expirationPeriod == -1) expirationPeriod = defaultExpirationPeriod;
	
	return expirationPeriod;
}


/**
 * Only non-empty user arrays replace the base ones. The user file's gadgetIncluder is not copied
 * over.
 */
protected void updateFromZalmeRioWidgetsConfiguration(ZalmeRioWidgetsConfiguration widgetsConf) {

	if (widgetsConf!=null) {
		
		QueryTimeConfiguration[] queryTimeConfs = widgetsConf.queryTimeConfs;
		if (queryTimeConfs != null && queryTimeConfs.length > 0) {
			this.queryTimeConfs = queryTimeConfs;
		}
		QueryTimeConfiguration[] queryTimeConfsForCache = widgetsConf.queryTimeConfsForCache;
		if (queryTimeConfsForCache != null && queryTimeConfsForCache.length > 0) {
			this.queryTimeConfsForCache = queryTimeConfsForCache;
		}
	}
}

public void checkForUpdate() {
	// Either change triggers a full reload through init. Because || short-circuits,
	// userFileWatcher is not queried in a call where the base file reports a change.
	if (fileWatcher.isFileChanged(true) || userFileWatcher.isFileChanged(true)) init();
}

public long getExecutionTimesLatency() {
	return executionTimesLatency;
}

public void setExecutionTimesLatency(long executionTimesLatency) {
	this.executionTimesLatency = executionTimesLatency;
}

public String getGadgetIncluder() {
	return gadgetIncluder;
}

public void setGadgetIncluder(String gadgetIncluder) {
	this.gadgetIncluder = gadgetIncluder;
}
}
