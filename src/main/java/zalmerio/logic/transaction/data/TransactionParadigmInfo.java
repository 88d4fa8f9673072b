package zalmerio.logic.transaction.data;

import java.util.Properties;

import zalmerio.logic.alert.TransactionAlertsPolicyInfo;

/**
 * Holds string properties for a transaction paradigm, keyed by the constants below, together with
 * an alerts-policy object.
 */
public class TransactionParadigmInfo
{
	public static final String TRANSACTION_ALGORITHM		= "transactionAlgorithm"; 
	public static final String CLEAN_PARTIAL_TRANSACTION 	= "cleanPartialTransaction"; 
	public static final String CHECK_HISTORY 				= "checkInHistory"; 
	public static final String ONLINE_SLEEP_INTERVAL		= "onlineSleepInterval"; 
	public static final String ONLINE_SLEEP_INTERVAL_UNIT	= "onlineSleepIntervalUnit"; 
 	public static final String ALERTS_POLICY 				= "alertsPolicy";

 	protected Properties prop = new Properties();
 	protected TransactionAlertsPolicyInfo alertPolicyInfo = new TransactionAlertsPolicyInfo();
 	
 	public TransactionParadigmInfo()
 	{
 	}
 		
 	
 	/**
 	 * Add a new entry to the info holder.
 	 *	If val == null, then delete this entry!
 	 *		
 	 * @param key the key for the property
 	 * @param val the value for the property
 	 */
 	public void addProperty(String key, String val)
 	{
 		// A null value removes the key, because Properties cannot hold null values.
 		if (val != null)
 		{
 			prop.setProperty(key, val);
 		}
 		else
 		{
 			removeProperty(key);
 		}
 	}
 	
 	/**
 	 * Search for the property with the specified key in this property list. 
 	 * The method returns null if the property is not found.
 	 *  
 	 * @param key the property key
 	 * @return the value in this property list with the specified key value
 	 */
 	public String getProperty(String key)
 	{
 		return prop.getProperty(key);
 	}
 	
 	/**
 	 * Search for the property with the specified key in this property list. 
 	 * If the key is not found in this property list, the default property list, and its defaults, is checked. 
	 * The method returns the default value argument if the property is not found.	
 	 * 
 	 * @param key the property key
 	 * @param defaultValue a default value
 	 * @return the value in this property list with the specified key value
 	 */
 	public String getProperty(String key, String defaultValue)
 	{
 		return prop.getProperty(key,defaultValue);
 	}
 	 	

 	/**
 	 * Search for the property with the specified key in this property list. 
 	 * If the key is not found in this property list, the default property list, and its defaults, is checked. 
	 * The method returns the default value argument if the property is not found.	
 	 * 
 	 * @param key the property key
 	 * @param defaultValue a default value
 	 * @return the value in this property list with the specified key value
 	 */
 	public boolean getProperty(String key, boolean defaultValue)
 	{
 		// Any stored value other than "true", in any letter case, reads as false. For example,
 		// "yes" gives false even when the default is true.
 		return getProperty(key,String.valueOf(defaultValue)).equalsIgnoreCase("true");
 	}
 	
 	/**
 	 * Remove the element with a given key
 	 * @param key the key of the element to be removed 
 	 */
 	public void removeProperty(String key)
 	{
 		prop.remove(key);
 	}
 	
 	/**
 	 * set the actual info-properties. By whole or by per.
 	 * @param props Properties holding all the info in need. 
 	 */
 	public void setInfoProperties(Properties props)
 	{
 		// A null argument becomes an empty Properties, so prop is never null. A non-null argument
 		// is kept by reference, not copied.
 		prop = props == null?new Properties():props;
 	}
 	
 	/**
 	 * Return the actual info-properties. By whole or by per.
 	 * @return Properties holding ALL the info.
 	 */
 	public Properties getInfoProperties()
 	{
 		return this.prop;
 	}
 	
 	public void clear()
 	{
 		prop.clear();
 	}

 	public TransactionAlertsPolicyInfo getAlertPolicyInfo()
 	{
 		return alertPolicyInfo;
 	}

 	public void setAlertPolicyInfo(TransactionAlertsPolicyInfo alertInfo)
 	{
 		alertPolicyInfo = alertInfo;
 	}
}
