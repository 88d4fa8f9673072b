/*
 * Keeps a map of named anomaly thresholds, read from and written to an XML file under the Zalmerio
 * root, with one shared instance handed out by getInstance. Each getInstance call runs update,
 * which re-parses the file whenever its modification time differs from lastFileUpdate. Parsing
 * goes through loadConfiguration and then setConfiguration, which clears the map and rebuilds it
 * from the AnomalyThreshold child elements. save goes the other way through getConfiguration.
 * Lookups work by name or by value, the latter over the thresholds sorted by ascending value.
 */
package zalmerio.eye.reports.anomaly.conf;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class AnomaliesConfiguration {
    public static final String ANOMALIES_CONFIG_TAG = "AnomaliesConfig";
    public static final String ANOMALIES_CONFIG_FILE_PATH = Configuration.
            ZALMERIO_ROOT_PATH + "conf/general/anomaliesConfig.xml";

    public static final String EXECUTION_TIME_RULE_NAME = "execution time rule";
    public static final String DISPLAY_TIME_RULE_NAME = "default dispaly time rule";

    protected final static Logger log = Logger.getLogger(
            AnomaliesConfiguration.class);

    /**
     * Created when the class loads, so getInstance builds a new object only if this is null.
     */
    private static AnomaliesConfiguration current = new AnomaliesConfiguration();

    protected long lastFileUpdate;
    protected HashMap anomalyThresholds = new HashMap();

    public AnomaliesConfiguration() {
        init();
    }

    /**
     * Synchronized so that only one thread at a time checks the file and reloads the shared map.
     */
    public static synchronized AnomaliesConfiguration getInstance() {
        if (current == null) {
            current = new AnomaliesConfiguration();
        }

        current.update();
        return current;
    }

    protected void update() {
        File f = new File(ANOMALIES_CONFIG_FILE_PATH);
        // A missing file keeps whatever thresholds are already in memory.
        if (!f.exists()) return;
        if (lastFileUpdate == f.lastModified()) return;
        init();
    }

    protected void init() {
        loadConfiguration();
    }

    /**
     * A parse failure is logged rather than thrown; a null document or root element leaves the map
     * as it was.
     */
    public void loadConfiguration() {
        File f = new File(ANOMALIES_CONFIG_FILE_PATH);
        if (!f.exists()) return;
        try {
            Document doc = XMLUtil.parseXML(ANOMALIES_CONFIG_FILE_PATH);
            Element e = doc == null ? null : doc.getDocumentElement();
            if (e != null) {
                setConfiguration(e);
            }
        }
        catch (Exception e) {
            log.error("Failed to load configuration", e);
        }

    }

    public void save() {
        File f = new File(ANOMALIES_CONFIG_FILE_PATH);
        // Creates the parent directory when it is absent, and gives up with a log entry if that
        // fails.
        if (f.getParentFile() != null &&
            !f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
            log.error("Failed to create anomalies configuration directory");
            return;
        }

        try {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            // getConfiguration only creates the root element, so it must be attached here before
            // saving.
            doc.appendChild(e);
            XMLUtil.saveXml(doc, f);
        }
        catch (Exception e) {
            log.error("Failed to save anomalies config", e);
        }
    }

    /**
     * Values come out in HashMap iteration order, which is not ordered by name or by value.
     */
    public AnomalyThreshold[] getAnomalyThresholds() {
        return (AnomalyThreshold[])anomalyThresholds.values().toArray(new
                AnomalyThreshold[anomalyThresholds.size()]);
    }

    public AnomalyThreshold[] getOrderedAnomalyThresholds() {
    	List list = new LinkedList(anomalyThresholds.values());
        
        // Sorts ascending by threshold value, with nulls first; equal values compare as 0, and
        // since Collections.sort is stable they keep their map iteration order.
        Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == null)
					return -1;
				if (o2 == null)
					return 1;
				
				AnomalyThreshold ht1 = (AnomalyThreshold) o1;
				AnomalyThreshold ht2 = (AnomalyThreshold) o2;
				if (ht1.getThreshold() > ht2.getThreshold())
					return 1;

				if (ht2.getThreshold() > ht1.getThreshold())
					return -1;
				
				return 0;
			}
        });
        
        return (AnomalyThreshold[]) list.toArray(new AnomalyThreshold[list.size()]);
    }

    public AnomalyThreshold getAnomalThreshold(String name) {
        return (AnomalyThreshold)anomalyThresholds.get(name);
    }

    public void addThreshold(AnomalyThreshold threshold) {
        // Null thresholds and nameless ones are ignored; a threshold with an existing name
        // replaces the old entry.
        if (threshold == null || threshold.getName() == null) return;
        anomalyThresholds.put(threshold.getName(), threshold);
    }

    /**
     * Returns the threshold with the highest value not above the input, by walking the ascending
     * list from its top. With thresholds 10, 50 and 100, an input of 60 skips 100 and returns the
     * 50 entry, while 5 matches none and gives null.
     */
    public AnomalyThreshold getAnomalyThresholdByThreshold(double threshold) {
        AnomalyThreshold[] thresholds = getOrderedAnomalyThresholds();

        for (int i = thresholds.length - 1; i >= 0; i--) {
            if (threshold >= thresholds[i].getThreshold()) {
                return thresholds[i];
            }
        }

        return null;
    }

    public void setConfiguration(Element elem) {
        if (elem == null) return;
        // Clearing first drops any threshold added in memory but absent from the element; with
        // duplicate names in the XML, the later element wins.
        anomalyThresholds.clear();
        List list = XMLUtil.getChildsElementsByTagName(elem,
                AnomalyThreshold.ANOMALY_THRESHOLD_TAG);
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element)list.get(i);
            AnomalyThreshold threshold = new AnomalyThreshold();
            threshold.setConfiguration(e);
            if (threshold.getName() != null)
                anomalyThresholds.put(threshold.getName(), threshold);
        }

    }

    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(ANOMALIES_CONFIG_TAG);

        AnomalyThreshold[] thresholds = getAnomalyThresholds();
        for (int i = 0; i < thresholds.length; i++) {
            Element elem = thresholds[i].getConfiguration(doc);
            if (elem != null) {
                e.appendChild(elem);
            }
        }
        return e;
    }

}
