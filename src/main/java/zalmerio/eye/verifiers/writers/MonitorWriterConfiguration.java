/*
 * Holds a monitor's writer settings: execution logging and alert flags, alert risk, message,
 * columns, entity columns, tags, log types, collection policy and a complex-write flag.
 * initDefaults fills the settings from properties. setConfiguration applies those defaults and
 * then reads a MonitorWriter XML element over them, and getConfiguration writes them back as
 * attributes of a new element. Column and log-type lists are kept as arrays and travel through XML
 * as comma-joined strings that are split again on read. System configurations are never
 * serialized.
 */
package zalmerio.eye.verifiers.writers;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class MonitorWriterConfiguration {
    protected static final Logger log = Logger.getLogger(MonitorWriterConfiguration.class);


    /**
     * Tag name of the element getConfiguration creates; setConfiguration reads attributes from
     * whatever element it is given and does not check this name.
     */
    public static final String MONITORS_WRITER_TAG = "MonitorWriter";

    public static final String MONITOR_ENABLED_ATT = "monitorEnabled";

    public static final String ALERT_ENABLED_ATT ="alertEnabled";
    public static final String ALERT_RISK_ATT = "alertRisk";
    public static final String DATA_PATH_ATT = "dataPath";

    public static final String LOGS_PATH_ATT = "logsPath";
    public static final String ALERT_MESSAGE_ATT = "alertMessage";

    public static final String ALERT_COLUMNS_ATT = "alertColumns";
    public static final String ALERT_ENTITIES_COLUMNS_ATT = "alertEntitiesColumns";
    public static final String TAGS_ATT = "tags";
    public static final String ALERT_TAGS_ATT = "alertTags";

    public static final String COLLECTION_POLICY_ID_ATT ="collectionPolicyId";

    public static final String LOGTYPES_ATT="logTypes";

    public static final String COMPLEX_WRITE_ALL_DATA_ATT = "complexWriteAllData";



    /**
     * Both enable flags start false and may be switched on by properties or XML; getConfiguration
     * always writes them.
     */
    protected boolean monitorEnabled = false;

    public static final String EXECUTIONS_TYPE = "executions";
    public static final String ALERTS_TYPE = "alerts";

    protected boolean alertsEnabled = false;

    protected String dataPath = null;
	/**
	 * -1 means no alert risk is set; getConfiguration writes the attribute only for values of 0 or
	 * more.
	 */
	protected int alertRisk = -1;
	protected String alertMessage = null;
	
	/**
	 * null means no columns are configured; a single "auto" entry asks for automatic columns, see
	 * isAutoColumns.
	 */
	protected String[] alertColumns = null;
	
	protected String[] entetiesColumns = null;


	protected String tags;
	protected String alertTags;

	protected String[] logTypes;
	/**
	 * Read from properties at construction and again by initDefaults; getConfiguration writes it
	 * whenever it is non-null.
	 */
	protected String collectionPolicyId =  Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.defaultCollectionPolicy","defaultMonitorsLogCollectionPolicy") ;

	protected boolean system = false;

	protected boolean complexWriteAllData = true;

    /**
     * Each call overwrites the flags, risk, message, policy id and complex-write flag from
     * properties, using the current values as fallbacks. Alert columns change only when the
     * columns property is non-empty, and tags, entity columns and log types are left untouched.
     */
    public void initDefaults(){

        monitorEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.default.enabled", monitorEnabled);

        alertsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.default.enabled", alertsEnabled);

		alertRisk = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.default.risk", alertRisk);

        alertMessage = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.writer.default.message", alertMessage);

        String alertColumnsStr = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.writer.default.columns",  "");

        if( alertColumnsStr != null && alertColumnsStr.length() > 0){
            // Split on commas only, so "a, b" keeps the leading space in " b".
            alertColumns = alertColumnsStr.split(",");
        }

		collectionPolicyId =  Configuration.getInstance().getPropertiesManager().getProperty("monitor.writer.defaultCollectionPolicy","defaultMonitorsLogCollectionPolicy") ;

		complexWriteAllData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.complexWriteAllData", complexWriteAllData) ;
    }

	/**
	 * Compares field by field, with array contents compared through Arrays.equals;
	 * complexWriteAllData does not take part in the comparison.
	 */
	public boolean deepEquals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MonitorWriterConfiguration that = (MonitorWriterConfiguration) o;
		return monitorEnabled == that.monitorEnabled &&
				alertsEnabled == that.alertsEnabled &&
				alertRisk == that.alertRisk &&
				system == that.system &&
				Objects.equals(dataPath, that.dataPath) &&
				Objects.equals(alertMessage, that.alertMessage) &&
				Arrays.equals(alertColumns, that.alertColumns) &&
				Arrays.equals(entetiesColumns, that.entetiesColumns) &&
				Objects.equals(tags, that.tags) &&
				Objects.equals(alertTags, that.alertTags) &&
				Arrays.equals(logTypes, that.logTypes) &&
				Objects.equals(collectionPolicyId, that.collectionPolicyId);
	}



	public void setConfiguration(Element elem)
    {

		// Defaults are applied first, even for a null element, so scalar attributes absent from
		// the element fall back to property values. tags and alertTags instead keep whatever they
		// held before this call.
		initDefaults();

		if (elem == null)
            return;


        monitorEnabled = XMLUtil.getAttribute(elem, MONITOR_ENABLED_ATT, monitorEnabled);

        alertsEnabled = XMLUtil.getAttribute(elem,ALERT_ENABLED_ATT, alertsEnabled);
		alertRisk = XMLUtil.getAttribute(elem,ALERT_RISK_ATT, alertRisk);

        alertMessage = XMLUtil.getAttribute(elem, ALERT_MESSAGE_ATT, alertMessage);

        tags = XMLUtil.getAttribute(elem, TAGS_ATT,tags);
        alertTags = XMLUtil.getAttribute(elem, ALERT_TAGS_ATT,alertTags);



		// Unlike the scalar attributes, the list attributes are read with a null fallback, so a
		// missing alertColumns attribute clears any columns set by initDefaults to null.
		String alertColumnsStr = XMLUtil.getAttribute(elem, ALERT_COLUMNS_ATT, null);

        setAlertColumnsAsStr(alertColumnsStr);


		String alertEntitiesColumnsStr = XMLUtil.getAttribute(elem, ALERT_ENTITIES_COLUMNS_ATT, null);

		setEntetiesColumnsAsStr(alertEntitiesColumnsStr);


        String logTypesStr = XMLUtil.getAttribute(elem, LOGTYPES_ATT, null);
        setLogTypesAsStr(logTypesStr);

		// Falls back to the policy id set by initDefaults, which itself defaults from the
		// property.
		collectionPolicyId = XMLUtil.getAttribute(elem, COLLECTION_POLICY_ID_ATT,collectionPolicyId);

		complexWriteAllData = XMLUtil.getAttribute(elem, COMPLEX_WRITE_ALL_DATA_ATT,complexWriteAllData);
    }

    public Element getConfiguration(Document doc)
    {

		// System configurations produce no element, so callers must accept null here.
		if (isSystem())
			return null;

        Element elem = doc.createElement(MONITORS_WRITER_TAG);

        elem.setAttribute(MONITOR_ENABLED_ATT, String.valueOf(monitorEnabled));

        elem.setAttribute(ALERT_ENABLED_ATT, String.valueOf(alertsEnabled));
		if ( alertRisk >= 0  )
			elem.setAttribute(ALERT_RISK_ATT, String.valueOf(alertRisk));

        if( alertMessage != null )
            elem.setAttribute(ALERT_MESSAGE_ATT, alertMessage);

        if( tags != null )
            elem.setAttribute(TAGS_ATT, tags);

        if( alertTags != null )
                elem.setAttribute(ALERT_TAGS_ATT, alertTags);


        // Empty and null lists give no attribute, which reads back as a null array.
        String alertsColumnsStr = getAlertsColumnsAsStr();
        if( alertsColumnsStr != null && alertsColumnsStr.length() > 0)
            elem.setAttribute(ALERT_COLUMNS_ATT, alertsColumnsStr);

		String alertsEntitiesColumnsStr = geEntitiesColumnsAsStr();
		if( alertsEntitiesColumnsStr != null && alertsEntitiesColumnsStr.length() > 0)
			elem.setAttribute(ALERT_ENTITIES_COLUMNS_ATT, alertsEntitiesColumnsStr);


		if( collectionPolicyId != null ){
			elem.setAttribute(COLLECTION_POLICY_ID_ATT, collectionPolicyId);
		}

		String logTypesStr = getLogTypesAsStr();
        if( logTypesStr != null && logTypesStr.length() > 0)
            elem.setAttribute(LOGTYPES_ATT, logTypesStr);

		// Written only when it differs from the property default, so reading it back keeps the
		// choice and a monitor that follows the default still follows the property.
		if( complexWriteAllData != Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.complexWriteAllData", true) )
			elem.setAttribute(COMPLEX_WRITE_ALL_DATA_ATT, String.valueOf(complexWriteAllData));

        return elem;
    }




    public String getAlertsColumnsAsStr()
    {
		return getColumnsAsStr(alertColumns);
    }

	public String geEntitiesColumnsAsStr()
	{
		return getColumnsAsStr(entetiesColumns);
	}

	/**
	 * Joins with commas: ["a","b"] gives "a,b"; a null or zero-length array gives null rather than
	 * an empty string.
	 */
	private String getColumnsAsStr(String[] field) {
		if( field != null && field.length > 0  ) {
            StringBuilder builder = new StringBuilder();

            for( String alertColumn : field )
            {
                if( builder.length() > 0 )
                    builder.append(",");

                builder.append(alertColumn);
            }

            return builder.toString();


        }

        return null;
	}

	public void setAlertColumnsAsStr(String alertColumnsStr) {
		String[] result = null;

		// An empty or null string stores null, and "a,b" stores ["a","b"]. String.split drops
		// trailing empty entries, so "a,b," also gives two columns.
		if( alertColumnsStr != null && alertColumnsStr.length() > 0 )
            result = alertColumnsStr.split(",");

        setAlertColumns(result);
	}

	public void setEntetiesColumnsAsStr(String entetiesColumnsStr) {
		String[] result = null;

		if( entetiesColumnsStr != null && entetiesColumnsStr.length() > 0 )
			result = entetiesColumnsStr.split(",");

		setEntetiesColumns(result);
	}

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    public boolean isAlertsEnabled() {
        return alertsEnabled;
    }

    public void setAlertsEnabled(boolean alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
    }


    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

	public int getAlertRisk() {
		return alertRisk;
	}

	public void setAlertRisk(int alertRisk) {
		this.alertRisk = alertRisk;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller alter this configuration.
	 */
	public String[] getAlertColumns() {

        return alertColumns;
    }

	/**
	 * With no columns, the answer comes from a property defaulting to true. Otherwise only a
	 * single column spelled exactly "auto" counts, so ["auto","x"] gives false.
	 */
	public boolean isAutoColumns() {
		if (alertColumns == null || alertColumns.length == 0)
			return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.default.columns.auto", true);

		return alertColumns != null && alertColumns.length == 1 && alertColumns[0].equals("auto");
	}

    public void setAlertColumns(String[] alertColumns) {
        this.alertColumns = alertColumns;
    }

    public String getTags() {
        return tags;
    }

	/**
	 * Returns null both for empty tags and for tags that fail to parse, so callers cannot tell the
	 * two apart; the failure is only logged.
	 */
	public Properties getTagsAsProperties() {

		if (tags != null && tags.length() > 0) {
			try {
				return ZalmerioUtil.getPropertiesFromString(getTags());
			} catch (Exception e) {
				log.error("Failed to parse monitor tags " + getTags(), e);
				return null;
			}
		}

		return null;
	}

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAlertTags() {
        return alertTags;
    }

	/**
	 * Same null-on-empty-or-failure behavior as getTagsAsProperties, applied to alertTags.
	 */
	public Properties getAlertTagsAsProperties() {

		if (alertTags != null && alertTags.length() > 0) {
			try {
				return ZalmerioUtil.getPropertiesFromString(getAlertTags());
			} catch (Exception e) {
				log.error("Failed to parse monitor alert tags " + getAlertTags(), e);
				return null;
			}
		}

		return null;
	}

    public void setAlertTags(String alertTags) {
        this.alertTags = alertTags;
    }

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

    public String[] getLogTypes() {
        return logTypes;
    }

    public void setLogTypes(String[] logTypes) {
        this.logTypes = logTypes;
    }

    /**
     * Same comma rule as the column setters: "a,b" gives ["a","b"], and empty or null gives null.
     */
    public void setLogTypesAsStr(String alertColumnsStr) {
        String[] result = null;
        if( alertColumnsStr != null && alertColumnsStr.length() > 0 )
            result = alertColumnsStr.split(",");

        setLogTypes(result);
    }

    /**
     * Joins log types with commas, giving null when there are none; the inverse of
     * setLogTypesAsStr.
     */
    public String getLogTypesAsStr()
    {
        if( logTypes != null && logTypes.length > 0 ) {
            StringBuilder builder = new StringBuilder();

            for( String logType : logTypes )
            {
                if( builder.length() > 0 )
                    builder.append(",");

                builder.append(logType);
            }

            return builder.toString();


        }

        return null;
    }

	public String getCollectionPolicyId() {
		return collectionPolicyId;
	}

	public void setCollectionPolicyId(String collectionPolicyId) {
		this.collectionPolicyId = collectionPolicyId;
	}

	public String[] getEntetiesColumns() {
		return entetiesColumns;
	}

	public void setEntetiesColumns(String[] entetiesColumns) {
		this.entetiesColumns = entetiesColumns;
	}

	/**
	 * Returns entity columns if there are any. Otherwise, when the useColumnToCollect property
	 * (default true) is on, it falls back to alert columns. Example: entities [] and alert columns
	 * ["a"] give ["a"] with the property on, and [] with it off. Both null gives null without
	 * reading the property.
	 */
	public String[] getEntetiesColumnsOrColumnsToCollect()
	{
		if( entetiesColumns == null && alertColumns == null)
			return null;

		boolean useColumnsToCollectIfNotExists = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.alerts.writer.entitiesNotExist.useColumnToCollect", true);

		return entetiesColumns != null && entetiesColumns.length != 0 ? entetiesColumns : useColumnsToCollectIfNotExists ? getAlertColumns() : entetiesColumns  ;
	}

	public boolean isComplexWriteAllData() {
		return complexWriteAllData;
	}

	public void setComplexWriteAllData(boolean complexWriteAllData) {
		this.complexWriteAllData = complexWriteAllData;
	}
}
