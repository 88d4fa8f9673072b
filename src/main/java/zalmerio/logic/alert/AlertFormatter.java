/*
 * Defines the bracketed placeholder tokens used in alert templates, plus a substitution routine.
 * formatMessage passes each property key and value to ZalmerioUtil.replaceAll on the message in
 * turn. Template text from AlertsTemplatesMgr is keyed the same "[name]" way, so a template
 * placeholder can be filled by this routine.
 */
package zalmerio.logic.alert;

import java.util.Iterator;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;

public class AlertFormatter {
	public final static String ALERT_CREATED = "[ALERT_CREATED]";		
	public final static String ALERT_CREATED_TIMESTAMP = "[ALERT_CREATED_TIMESTAMP]";
	
	public final static String TRANSACTION_NAME = "[TRAN_NAME]";		
	public final static String TRANSACTION_APPLICATION_NAME = "[APP_NAME]";
	public final static String TRANSACTION_ID = "[TRAN_ID]";
	public final static String TRANSACTION_PARADIGM_ID = "[TRAN_PARADIGM_ID]";
	public final static String TRANSACTION_CREATED = "[TRAN_CREATED]";
	public final static String TRANSACTION_CREATED_TIMESTAMP = "[TRAN_CREATED_TIMESTAMP]";
	

	public final static String EDGE_NAME = "[EDGE_NAME]";
	public final static String EDGE_ID = "[EDGE_ID]";
	public final static String EDGE_PARADIGM_ID = "[EDGE_PARADIGM_ID]";
	
	public final static String LIFECYCLE_TIME = "[LIFECYCLE_TIME]";
	public final static String ERROR_INFO = "[ERROR_INFO]";
	
	public final static String ALERT_TYPE = "[ALERT_TYPE]";
	public final static String HOST = "[HOST]";
	
	/**
	 * Read once when the class loads, from the configuration property htmlInputDateFormat, with a
	 * fixed default. LogicAlert uses it to format ALERT_CREATED.
	 */
	public final static String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

	
	/**
	 * A null message gives "". Keys are applied in Properties iteration order, so a value that
	 * itself contains another key may or may not be substituted again.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String formatMessage(Properties prop, String msg) {
		if (msg == null)
			return "";
		
		String res = msg;
		
		Iterator iter  = prop.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			String value = prop.getProperty(key);
			res = ZalmerioUtil.replaceAll(res, key, value);
		}
		return res;
	}

}
