/*
 * Finds the ExternalMediaMultiFilesDataSource behind a log browsing manager to read or replace its
 * account, and builds a JSON configuration from ema_custom_ parameters of either an HTTP request
 * or a message. getAccount and setAccount both go through getExternalDataSource and do nothing
 * useful when no such source exists. Both createConfiguration overloads run the same loop and pass
 * each name and value to updateCustomConfiguration, which types string values by the field type
 * ExternalMediasManager reports.
 */
package zalmerio.eye.admin.helpers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;

public class ExternalDataSourcesAdminHelper 
{
    protected final static Logger log = Logger.getLogger(ExternalDataSourcesAdminHelper.class);
    
	/**
	 * Unwraps a MultiLogDataSource to its online source, then accepts the external source directly
	 * or inside one XMLElementDataSource; any other source gives null.
	 */
	public final static ExternalMediaMultiFilesDataSource getExternalDataSource(LogBrowsingManager manager)
	{
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource multiDs)
		{
			ds = multiDs.getOnlineDataSource();
		}
		if ((ds != null) && (ds instanceof ExternalMediaMultiFilesDataSource))
		{
			return (ExternalMediaMultiFilesDataSource)ds;
		}
		else if ((ds != null) && (ds instanceof XMLElementDataSource))
		{
			DataSource dsx = ((XMLElementDataSource)ds).getDataSource();
			if ((dsx != null) && (dsx instanceof ExternalMediaMultiFilesDataSource))
			{
				return (ExternalMediaMultiFilesDataSource)dsx;
			}
		}
				
		return null;
	}
	
	/**
	 * Returns -1 whatever the manager or flag.
	 */
	public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute)
	{
		return -1;
	}
	
	public static Account getAccount(LogBrowsingManager manager)
	{
		ExternalMediaMultiFilesDataSource ds = getExternalDataSource(manager);
		if (ds != null)
		{
			return ds.getAccount();
		}
		
		return null;		
	}
	
    public static void setAccount(LogBrowsingManager manager, ExternalAccount account)
    {
    	ExternalMediaMultiFilesDataSource ds = getExternalDataSource(manager);
    	if (ds != null)
    	{
    		ds.setAccount(account);
    	}    	
    }
    
    /**
     * Returns null when no ema_custom_ parameter exists; otherwise keys are the names minus the
     * prefix, so ema_custom_port=22 lands under port. Enumeration order is not fixed, so when an
     * extra_configuration key and a plain parameter share a name, whichever is handled last wins.
     */
    public static JSONObject createConfiguration(HttpServletRequest request, String type)
    {
        ExternalMediasManager externalMediasManager = ExternalMediasManager.getInstance();
        JSONObject configurationObj = null;
        Enumeration<String> parameterNames = request.getParameterNames(); 
        while(parameterNames.hasMoreElements()) 
        {
            String parameterName = parameterNames.nextElement();
            if(parameterName.startsWith("ema_custom_")) 
            {
                String customName = parameterName.substring("ema_custom_".length());
                String parameterValue = request.getParameter(parameterName);
                
                if (configurationObj == null)
                {
                    configurationObj = new JSONObject();
                }
                
                // extra_configuration is not stored under its own name; its JSON object is spread
                // into the configuration, each entry typed like a plain parameter.
                if (customName.equals("extra_configuration"))
                {
                    // Should be a map of name/value pairs
                    try
                    {
                        JSONParser jsonParser = new JSONParser();                    
                        JSONObject extraConfigurationObj = (JSONObject)jsonParser.parse(parameterValue);
                        // The JSON text null parses to null and adds nothing.
                        if (extraConfigurationObj != null)
                        {
                            Iterator it = extraConfigurationObj.entrySet().iterator();
                            while (it.hasNext())
                            {
                                Map.Entry entry = (Map.Entry)it.next();
                                String key = (String)entry.getKey();
                                Object value = entry.getValue();
                                updateCustomConfiguration(externalMediasManager, type, configurationObj, key, value);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse error, a top-level value that is not an object, or a failed
                        // conversion skips the rest of this parameter only; entries merged before
                        // it stay.
                        log.error("Failed to parse extra configuration JSON " + parameterValue, e);
                    }
                }
                else
                {
                    // Conversion errors here are not caught, so a bad number in a plain parameter
                    // reaches the caller as NumberFormatException.
                    updateCustomConfiguration(externalMediasManager, type, configurationObj, customName, parameterValue);
                }
            }
        }
        
        return configurationObj;
    }

	/**
	 * Same steps as the request overload; propertyNames also lists names set only in the
	 * properties' defaults, and getProperty reads those too.
	 */
	public static JSONObject createConfiguration(ZalmeRioMessage message, String type)
	{
		ExternalMediasManager externalMediasManager = ExternalMediasManager.getInstance();
		JSONObject configurationObj = null;
		Properties properties = message.getProperties();
		Enumeration parameterNames = properties.propertyNames();
		while(parameterNames.hasMoreElements())
		{
			String parameterName = (String)parameterNames.nextElement();
			if(parameterName.startsWith("ema_custom_"))
			{
				String customName = parameterName.substring("ema_custom_".length());
				String parameterValue = properties.getProperty(parameterName);

				if (configurationObj == null)
				{
					configurationObj = new JSONObject();
				}

				if (customName.equals("extra_configuration"))
				{
					// Should be a map of name/value pairs
					try
					{
						JSONParser jsonParser = new JSONParser();
						JSONObject extraConfigurationObj = (JSONObject)jsonParser.parse(parameterValue);
						if (extraConfigurationObj != null)
						{
							Iterator it = extraConfigurationObj.entrySet().iterator();
							while (it.hasNext())
							{
								Map.Entry entry = (Map.Entry)it.next();
								String key = (String)entry.getKey();
								Object value = entry.getValue();
								updateCustomConfiguration(externalMediasManager, type, configurationObj, key, value);
							}
						}
					}
					catch(Exception e)
					{
						log.error("Failed to parse extra configuration JSON " + parameterValue, e);
					}
				}
				else
				{
					updateCustomConfiguration(externalMediasManager, type, configurationObj, customName, parameterValue);
				}
			}
		}

		return configurationObj;
	}

    /**
     * Non-string values, which come only from parsed extra configuration, keep their JSON type.
     * String values follow the field type code: 0, 4 and 5 stay strings, 1 becomes Long, 2 Double
     * and 3 Boolean, and any other code leaves the key out. With code 1, "22" stores Long 22 while
     * "abc" throws NumberFormatException.
     */
    private static void updateCustomConfiguration(ExternalMediasManager externalMediasManager, String type,
            JSONObject configurationObj, String key, Object value)
    {
        if (value instanceof String)
        {
            int fieldType = externalMediasManager.getExternalMediaInfoFieldType(type, key);
            if (fieldType == 0)
            {
                configurationObj.put(key, value);
            }
            else if (fieldType == 1)
            {
                Long l = new Long((String)value);
                configurationObj.put(key, l);
            }
            else if (fieldType == 2)
            {
                Double d = new Double((String)value);
                configurationObj.put(key, d);
            }
            else if (fieldType == 3)
            {
                // Only true in any letter case gives true; yes or 1 give false.
                Boolean b = new Boolean((String)value);
                configurationObj.put(key, b);
            }
            else if (fieldType == 4)
            {
                configurationObj.put(key, value);
            }
            else if (fieldType == 5)
            {
                configurationObj.put(key, value);
            }
        }
        else
        {
            configurationObj.put(key, value);
        }
    }
}
