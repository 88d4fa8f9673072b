/*
 * Holds system health settings read from XML: a monitors configuration, health unit configurations
 * indexed by key, and general alert flags for email and SNMP. A base load (isUser false) rebuilds
 * the units and key map from scratch. A user load (isUser true) layers its changes onto existing
 * units matched by key and appends units it does not match. getUserConfiguration writes a
 * SystemHealth element holding the monitors' user element, only the units marked as user, and both
 * flags. getUnitConfig looks a key up in the monitors configuration first and then in the key map.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.monitor.SystemHealthMonitorsConfiguration;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthConfiguration
{
	public static final String SYSTEM_HEALTH_TAG = "SystemHealth";
	
	public static final String GENERAL_ALERTS_SEND_EMAIL = "generalAlertsSendEmail";
	public static final String GENERAL_ALERTS_SEND_SNMP = "generalAlertsSendSNMP";
	
	//***********************************************************************************************************************
	// Fields
	//***********************************************************************************************************************
	protected SystemHealthMonitorsConfiguration monitorsConfig = null;
	protected SystemHealthUnitConfiguration[] unitsConfigs = null;
	
	/**
	 * Kept in step with unitsConfigs by setConfiguration; setUnitsConfigs replaces only the array.
	 */
	protected HashMap<String, SystemHealthUnitConfiguration> keysToConfigs = new HashMap<String, SystemHealthUnitConfiguration>();
	
	protected boolean generalAlertsSendEmail;
	protected boolean generalAlertsSendSNMP;
	
	/**
	 * Extend this class and override this method if needed.
	 */
	public void setConfiguration(Element elem, boolean isUser)
	{
		// A base load always starts a new monitors config; a user load reuses the existing one so
		// user values overlay base values, and starts fresh only when none exists yet.
		if (!isUser || monitorsConfig == null)
		{
			monitorsConfig = new SystemHealthMonitorsConfiguration();
		}
		
		Element monitorsElem = XMLUtil.getFirstElementByTagName(elem, "Monitors");
		
		if (monitorsElem != null)
		{
			monitorsConfig.setConfiguration(monitorsElem, isUser);
		}
		
		//***************************************************************************************************************************
		// Set the units configurations
		//***************************************************************************************************************************
		ArrayList<SystemHealthUnitConfiguration> unitsConfigList = new ArrayList<SystemHealthUnitConfiguration>();
		
		if (!isUser)
		{
			// Old keys are dropped so units missing from the new base XML no longer resolve in
			// getUnitConfig.
			keysToConfigs.clear();
		}
		else
		{
			//** Add all existing configs to list during user request **/
			for (int i = 0; unitsConfigs != null && i < unitsConfigs.length; i++)
			{
				// Existing units are kept, so units the user XML does not mention survive a user
				// load.
				unitsConfigList.add(unitsConfigs[i]);
			}
		}
		
		if (elem != null)
		{
			List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SystemHealthUnit");
			
			for (int i = 0; list != null && i < list.size(); i++)
			{
				Element element = list.get(i);
				SystemHealthUnitConfiguration config = null;
				
				if (isUser)
				{
					// DOM getAttribute returns an empty string for an absent attribute; such user
					// entries are skipped because they cannot be matched to a unit.
					String key = element.getAttribute("key");
					
					if (key == null || key.length() == 0)
					{
						continue;
					}
					
					config = keysToConfigs.get(key);
				}
				
				// Either no match or a base load: a new config is appended. For example, user XML
				// with known key A and unknown key B updates A in place and appends B.
				if (config == null)
				{
					config = new SystemHealthUnitConfiguration();
					unitsConfigList.add(config);
				}
				
				config.setConfiguration(element, isUser);
				// Registered under the key the config reports after parsing; with duplicate keys
				// in base XML, the later unit wins in the map but both stay in the array.
				keysToConfigs.put(config.getKey(), config);
			}
			
			generalAlertsSendEmail = XMLUtil.getAttribute(elem, GENERAL_ALERTS_SEND_EMAIL, true);
			generalAlertsSendSNMP = XMLUtil.getAttribute(elem, GENERAL_ALERTS_SEND_SNMP, true);
		}
		
		// Rebuilt on every call; a base load with a null element leaves an empty array.
		unitsConfigs = unitsConfigList.toArray(new SystemHealthUnitConfiguration[unitsConfigList.size()]);
	}

	public Element getUserConfiguration(Document doc)
	{
		Element systemHealthElem = doc.createElement(SYSTEM_HEALTH_TAG);
		
		if (systemHealthElem != null)
		{
			if (monitorsConfig != null)
			{
				Element monitorsConfigElem = monitorsConfig.getUserConfiguration(doc);
				
				if (monitorsConfigElem != null)
				{
					systemHealthElem.appendChild(monitorsConfigElem);
				}
			}
			
			if (unitsConfigs != null)
			{
				for (int i = 0; i < unitsConfigs.length; i++)
				{
					// Units not marked as user are left out of the written element.
					if (unitsConfigs[i].isUser())
					{
						Element e = unitsConfigs[i].getUserConfiguration(doc);
						
						if (e != null)
						{
							systemHealthElem.appendChild(e);
						}
					}
				}
			}
			
			// Both flags are always written, whatever their values.
			systemHealthElem.setAttribute(GENERAL_ALERTS_SEND_EMAIL, String.valueOf(generalAlertsSendEmail));
			systemHealthElem.setAttribute(GENERAL_ALERTS_SEND_SNMP, String.valueOf(generalAlertsSendSNMP));
		}
		
		return systemHealthElem;
	}

	public SystemHealthMonitorsConfiguration getMonitorsConfig()
	{
		return monitorsConfig;
	}

	public void setMonitorsConfig(SystemHealthMonitorsConfiguration monitorsConfig)
	{
		this.monitorsConfig = monitorsConfig;
	}

	public SystemHealthUnitConfiguration[] getUnitsConfigs()
	{
		return unitsConfigs;
	}

	public void setUnitsConfigs(SystemHealthUnitConfiguration[] unitsConfigs)
	{
		this.unitsConfigs = unitsConfigs;
	}

	public SystemHealthUnitConfiguration getUnitConfig(String key)
	{
		SystemHealthUnitConfiguration unitConfig = null;
		
		// A unit known to the monitors configuration takes precedence over a unit config with the
		// same key.
		if (monitorsConfig != null)
		{
			unitConfig = monitorsConfig.getConfig(key);
		}
		
		if (unitConfig == null)
		{
			unitConfig = keysToConfigs.get(key);
		}
		
		return unitConfig;
	}

	public boolean isGeneralAlertsSendEmail()
	{
		return generalAlertsSendEmail;
	}

	public void setGeneralAlertsSendEmail(boolean generalAlertsSendEmail)
	{
		this.generalAlertsSendEmail = generalAlertsSendEmail;
	}

	public boolean isGeneralAlertsSendSNMP()
	{
		return generalAlertsSendSNMP;
	}

	public void setGeneralAlertsSendSNMP(boolean generalAlertsSendSNMP)
	{
		this.generalAlertsSendSNMP = generalAlertsSendSNMP;
	}
}
