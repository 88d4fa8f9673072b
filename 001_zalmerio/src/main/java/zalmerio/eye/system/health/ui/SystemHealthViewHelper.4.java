package zalmerio.eye.system.health.ui;

import jakarta.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.system.health.SystemHealthConfiguration;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Server-side helpers for the system health settings page. They build the HTML for health results
 * and apply posted settings forms to the system health configuration.
 */
public class SystemHealthViewHelper
{
    /**
     * With isXml set, the HTML is wrapped in an HtmlResult element inside CDATA. This works only
     * as long as no response text contains "]]>".
     */
    private static String getHtmlResultString(SystemHealthUIResponse response,boolean isXml)
    {
        StringBuilder htmlResult = new StringBuilder();

        if(isXml)
        {
            htmlResult.append("<HtmlResult>");
            htmlResult.append("<![CDATA[");
        }

        // For a multi-response, a separator with space on both sides goes between child responses.
        // Empty children get no separator before them. The multi-response's own text comes last,
        // after a separator with space above only.
        if(response instanceof SystemHealthUIMultiResponse)
        {
            List<SystemHealthUIResponse> uiResponses = ((SystemHealthUIMultiResponse)response).getUiResponses();

            if(uiResponses != null)
            {
                for(int i=0;i<uiResponses.size();i++)
                {
                    String responseText = uiResponses.get(i).getResponseText().toString();
                    if(i > 0 && responseText.length() > 0)
                    {
                        // Repository separator
                        appendRepositorySeparatorHtml(htmlResult,true,true);
                    }

                    htmlResult.append(responseText);
                }
            }

            String multiResponseText = response.getResponseText().toString();
            if(multiResponseText.length() > 0)
            {
                // Repository separator
                appendRepositorySeparatorHtml(htmlResult,true,false);
                htmlResult.append(multiResponseText);
            }

        }
        else
        {
            htmlResult.append(response.getResponseText());
        }

        if(isXml)
        {
            htmlResult.append("]]>");
            htmlResult.append("</HtmlResult>");
        }

        return htmlResult.toString();
    }

    /**
     * Writes a full-width table holding a 1px grey rule. Each flag adds a 30px spacer row above or
     * below the rule.
     */
    private static void appendRepositorySeparatorHtml(StringBuilder htmlResult,boolean appendTop,boolean appendBottom)
    {
        htmlResult.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");

        if(appendTop)
        {
            htmlResult.append("<tr height=\"30px\">");
            htmlResult.append("<td>&nbsp;</td>");
            htmlResult.append("</tr>");
        }

        htmlResult.append("<tr height=\"1px\">");
        htmlResult.append("<td style=\"border-top:1px solid #DFDFDF; font-size:1px;\">&nbsp;</td>");
        htmlResult.append("</tr>");

        if(appendBottom)
        {
            htmlResult.append("<tr height=\"30px\">");
            htmlResult.append("<td>&nbsp;</td>");
            htmlResult.append("</tr>");
        }

        htmlResult.append("</table>");
    }


    /**
     * Synchronized so that two saves cannot interleave the load, modify and save of the shared
     * configuration. Each save reads the stored state and writes it back, so concurrent saves
     * could lose each other's changes.
     */
    public static synchronized ErrorModel saveSystemHealthSettings(HttpServletRequest request)
    {
        ErrorModel errorModel = new ErrorModel();

        String key = request.getParameter("key");

        if(key == null)
        {
            errorModel.addError("An error occurred while saving, please try again");
        }
        else
        {
            // "SYSTEM_ALERTS" selects the global alert settings. Any other key is treated as a
            // unit key. An unknown unit key returns an empty error model, so nothing is saved and
            // no error is reported.
            if(key.equals("SYSTEM_ALERTS"))
            {
                saveSystemHealthSystemAlertsSettings(request,errorModel);

                // Exceptions
                saveSystemHealthExceptionsSettings(request,errorModel,null);
            }
            else
            {
                SystemHealthUnitConfiguration unitConfig = ZalmeRioSystemHealth.getInstance().getUnitConfig(key);
                if(unitConfig != null)
                {
                    // The order matters: unit settings are saved first, then the alerts policy,
                    // then exceptions. All three steps share one error model, so an error from an
                    // earlier step also blocks the later steps that check the error count.
                    saveSystemHealthUnitConfigSettings(request,errorModel,unitConfig,key);

                    // Perform alerts policy
                    saveSystemHealthAlertsPolicySettings(request,errorModel,unitConfig,false,null,"");

                    // Exceptions
                    saveSystemHealthExceptionsSettings(request,errorModel,unitConfig);
                }
            }
        }

        return errorModel;
    }

    /**
     * Applies the global alert form. The two properties are saved only if at least one of them
     * changed and no error has been recorded. The admin mail and the send flags are then handled
     * separately.
     */
    private static void saveSystemHealthSystemAlertsSettings(HttpServletRequest request,ErrorModel errorModel)
    {
        boolean changed = false;
        boolean adminMailChanged = false;

        boolean generalAlertsSendEmailChanged = false;
        boolean generalAlertsSendSNMPChanged = false;


        // Time To Keep
        String newTimeToKeep = request.getParameter("systemAlerts_timeToKeep");
        String currTimeToKeep = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.timeToKeep");
        // An empty value is an error even if the stored value is not empty. The comparison with
        // the stored value is trimmed on the new side only.
        if(newTimeToKeep == null || newTimeToKeep.length() == 0)
        {
            errorModel.addError("Value of property 'Delete Alerts After' is missing");
        }
        else
        {
            if(!newTimeToKeep.trim().equals(currTimeToKeep))
            {
                changed = true;
            }
        }

        // Default Date Filter
        String newDefaultDateFilter = request.getParameter("systemAlerts_defaultDateFilter");
        String currDefaultDateFilter = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.defaultDateFilter");
        if(newDefaultDateFilter == null || newDefaultDateFilter.length() == 0)
        {
            errorModel.addError("Value of property 'Default Time Filter' is missing");
        }
        else
        {
            if(!newDefaultDateFilter.trim().equals(currDefaultDateFilter))
            {
                changed = true;
            }
        }

        // Admin Mail
        String newAdminMail = request.getParameter("systemAlerts_adminMail");
        // A blank address is allowed and skips validation. An invalid address is still compared
        // below, but the error blocks saving it.
        if(newAdminMail != null && newAdminMail.trim().length() > 0 && !ZalmerioUtil.isEmailAddressValid(newAdminMail))
        {
            errorModel.addError("Administrator Email Address is not valid");
        }
        MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
        String currAdminMail = null;
        if(mail != null)
        {
            currAdminMail = mail.getAdminMail();
            // A change is detected against the raw trimmed input. However, the untrimmed value is
            // what gets stored at the save step.
            if(newAdminMail != null && !newAdminMail.trim().equals(currAdminMail))
            {
                adminMailChanged = true;
            }
        }

        // Send Alerts Email
        boolean newGeneralAlertsSendEmail = false;
        // Send Alerts SNMP
        boolean newGeneralAlertsSendSNMP = false;

        SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().getConfig();
        if(config != null)
        {
            // Send Alerts Email
            String newGeneralAlertsSendEmailStr = request.getParameter("systemAlerts_generalAlertsSendEmail");
            // A checkbox-style flag: only the exact string "true" turns it on, so a missing
            // parameter means false.
            newGeneralAlertsSendEmail = (newGeneralAlertsSendEmailStr != null && newGeneralAlertsSendEmailStr.equals("true"));
            if(newGeneralAlertsSendEmail != config.isGeneralAlertsSendEmail())
            {
                generalAlertsSendEmailChanged = true;
            }

            // Send Alerts SNMP
            String newGeneralAlertsSendSNMPStr = request.getParameter("systemAlerts_generalAlertsSendSNMP");
            newGeneralAlertsSendSNMP = (newGeneralAlertsSendSNMPStr != null && newGeneralAlertsSendSNMPStr.equals("true"));
            if(newGeneralAlertsSendSNMP != config.isGeneralAlertsSendSNMP())
            {
                generalAlertsSendSNMPChanged = true;
            }
        }

        // Both properties are written when either one changes. The error count here also includes
        // errors added for the admin mail.
        if(changed && errorModel.getErrorCount() == 0)
        {
            if(newTimeToKeep != null)
            {
                Configuration.getInstance().getPropertiesManager().setUserProperty("alerts.system.timeToKeep",newTimeToKeep.trim());
            }
        }

        if(changed && errorModel.getErrorCount() == 0)
        {
            if(newDefaultDateFilter != null)
            {
                Configuration.getInstance().getPropertiesManager().setUserProperty("alerts.system.ui.defaultDateFilter",newDefaultDateFilter.trim());
            }
        }

        if(changed && errorModel.getErrorCount() == 0)
        {
            Configuration.getInstance().getPropertiesManager().saveProperties();
        }

        if(mail != null && adminMailChanged && errorModel.getErrorCount() == 0)
        {
            mail.setAdminMail(newAdminMail);
            Configuration.getInstance().getMailConfigurationManager().saveMailSettings();
        }

        // Save config
        if(config != null)
        {
            if(generalAlertsSendEmailChanged || generalAlertsSendSNMPChanged)
            {
                if(generalAlertsSendEmailChanged)
                {
                    config.setGeneralAlertsSendEmail(newGeneralAlertsSendEmail);
                }

                if(generalAlertsSendSNMPChanged)
                {
                    config.setGeneralAlertsSendSNMP(newGeneralAlertsSendSNMP);
                }

                ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
            }
        }

    }



    private static void saveSystemHealthUnitConfigSettings(HttpServletRequest request,ErrorModel errorModel,SystemHealthUnitConfiguration currUnitConfig,String key)
    {
        boolean currChanged;

        if(currUnitConfig != null)
        {
            boolean changed = false;

            UserContext userContext = UserEnvironment.getUserContext(request);

            // Edits are made on a newly loaded configuration, not on the unit passed in. The
            // caller's unit is used only as a presence check. Nothing is written unless the whole
            // form passes, which keeps a partly valid form from being stored.
            SystemHealthConfiguration config = ZalmeRioSystemHealth.getInstance().loadConfiguration();

            if(config != null)
            {
                SystemHealthUnitConfiguration unitConfig = config.getUnitConfig(key);

                if(unitConfig != null)
                {
                    // Enable
                    String newEnableStr = request.getParameter("config_enable");
                    currChanged = updateSystemHealthUnitConfigEnable(false,unitConfig,newEnableStr,errorModel);
                    if(currChanged)
                    {
                        changed = true;
                        // Any accepted change marks the unit as user-set. Each ref branch marks
                        // the referenced unit instead of this one.
                        unitConfig.setUser(true);
                    }

                    // Do Alert
                    String newDoAlertStr = request.getParameter("config_doAlert");
                    currChanged = updateSystemHealthUnitConfigDoAlert(false,unitConfig,newDoAlertStr,errorModel);
                    if(currChanged)
                    {
                        changed = true;
                        unitConfig.setUser(true);
                    }

                    
                    if(unitConfig instanceof SystemHealthMonitorConfiguration)
                    {
                        SystemHealthMonitorConfiguration monitorConfig = (SystemHealthMonitorConfiguration)unitConfig;

                        // Period
                        String newPeriodStr = request.getParameter("monitorConfig_period");
                        currChanged = updateSystemHealthMonitorConfigPeriod(false,monitorConfig,newPeriodStr,errorModel);
                        if(currChanged)
                        {
                            changed = true;
                            unitConfig.setUser(true);
                        }

                        // First Time Delay
                        String newFirstTimeDelayStr = request.getParameter("monitorConfig_firstTimeDelay");
                        currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(false,monitorConfig,newFirstTimeDelayStr,errorModel);
                        if(currChanged)
                        {
                            changed = true;
                            unitConfig.setUser(true);
                        }


                    }

                    // Update Properties
                    SystemHealthPropertyConfiguration[] propertiesConfig = unitConfig.getPropertiesConfig();
                    // Created lazily and shared by the property, data integrity and threshold
                    // loops. This way, several rows that refer to the same unit all edit one
                    // object, and every change to it reaches the save.
                    HashMap<String,SystemHealthUnitConfiguration> refUnitConfigs = null;

                    if(propertiesConfig != null)
                    {
                        for(int i=0;i<propertiesConfig.length;i++)
                        {
                            if(propertiesConfig[i].isVisible())
                            {
                                String newPropertyValue = request.getParameter("propertiesConfig_" + propertiesConfig[i].getKey());

                                String propertyType = propertiesConfig[i].getType();

                                // Any property type other than "refAttribute" or "refProperty" is
                                // a value of this unit itself. Ref types forward the posted value
                                // to an attribute or property of another unit that is named in the
                                // property's value.
                                if(!propertyType.equals("refAttribute") && !propertyType.equals("refProperty"))
                                {
                                    // normal case, no ref attr or ref prop
                                    currChanged = updateSystemHealthUnitConfigProperty(false,unitConfig,propertiesConfig[i],newPropertyValue,errorModel,userContext);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        unitConfig.setUser(true);
                                    }
                                }
                                else
                                {
                                    // ref prop or ref attr
                                    String[] refPropertyKeys = SystemHealthPropertyConfiguration.getRefPropertyKeys(propertiesConfig[i].getValue());
                                    if(refPropertyKeys != null)
                                    {
                                        // getRefPropertyKeys yields the referenced unit key first
                                        // and the key inside that unit second. A null result means
                                        // the value could not be parsed, and the row is ignored.
                                        String refUnitConfigKey = refPropertyKeys[0];
                                        String refKey = refPropertyKeys[1];

                                        // Get the unit config
                                        SystemHealthUnitConfiguration refUnitConfig = null;

                                        if(refUnitConfigs == null)
                                        {
                                            refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                        }

                                        refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                        if(refUnitConfig == null)
                                        {
                                            refUnitConfig = config.getUnitConfig(refUnitConfigKey);
                                            if(refUnitConfig != null)
                                            {
                                                refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                            }
                                        }

                                        // A referenced unit is edited only when it reports
                                        // isConditions(). Otherwise the posted value is dropped
                                        // without adding an error.
                                        if(refUnitConfig != null && refUnitConfig.isConditions())
                                        {
                                            if(propertyType.equals("refAttribute"))
                                            {
                                                // Update monitor attribute
                                                if(refUnitConfig instanceof SystemHealthMonitorConfiguration)
                                                {
                                                    SystemHealthMonitorConfiguration refMonitorConfig = (SystemHealthMonitorConfiguration)refUnitConfig;
                                                    if(refKey.equals("enable"))
                                                    {
                                                        // Enable
                                                        currChanged = updateSystemHealthUnitConfigEnable(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("doAlert"))
                                                    {
                                                        // Do Alert
                                                        currChanged = updateSystemHealthUnitConfigDoAlert(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("period"))
                                                    {
                                                        // Period
                                                        currChanged = updateSystemHealthMonitorConfigPeriod(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                    else if(refKey.equals("firstTimeDelay"))
                                                    {
                                                        // First Time Delay
                                                        currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(true,refMonitorConfig,newPropertyValue,errorModel);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                }
                                            }
                                            else if(propertyType.equals("refProperty"))
                                            {
                                                // update property
                                                SystemHealthPropertyConfiguration refPropertyConfig = refUnitConfig.getPropertyConfig(refKey);

                                                if(refPropertyConfig != null)
                                                {
                                                    currChanged = updateSystemHealthUnitConfigProperty(true,refUnitConfig,refPropertyConfig,newPropertyValue,errorModel,userContext);
                                                    if(currChanged)
                                                    {
                                                        changed = true;
                                                        refUnitConfig.setUser(true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Data integrity properties
                    if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration)
                    {
                        SystemHealthPropertyConfiguration[] dataIntegrityPpropertiesConfig = ((SystemHealthCollectionMonitorConfiguration)unitConfig).getDataIntegrityPropertiesConfig();

                        if(dataIntegrityPpropertiesConfig != null)
                        {
                            for(int i=0;i<dataIntegrityPpropertiesConfig.length;i++)
                            {
                                if(dataIntegrityPpropertiesConfig[i].isVisible())
                                {
                                    String newPropertyValue = request.getParameter("propertiesConfig_" + dataIntegrityPpropertiesConfig[i].getKey());

                                    String propertyType = dataIntegrityPpropertiesConfig[i].getType();

                                    if(!propertyType.equals("refAttribute") && !propertyType.equals("refProperty"))
                                    {
                                        // normal case, no ref attr or ref prop
                                        currChanged = updateSystemHealthUnitConfigProperty(false,unitConfig,dataIntegrityPpropertiesConfig[i],newPropertyValue,errorModel,userContext);
                                        if(currChanged)
                                        {
                                            changed = true;
                                            unitConfig.setUser(true);
                                        }
                                    }
                                    else
                                    {
                                        // ref prop or ref attr
                                        String[] refPropertyKeys = SystemHealthPropertyConfiguration.getRefPropertyKeys(dataIntegrityPpropertiesConfig[i].getValue());
                                        if(refPropertyKeys != null)
                                        {
                                            String refUnitConfigKey = refPropertyKeys[0];
                                            String refKey = refPropertyKeys[1];

                                            // Get the unit config
                                            SystemHealthUnitConfiguration refUnitConfig = null;

                                            if(refUnitConfigs == null)
                                            {
                                                refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                            }

                                            refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                            if(refUnitConfig == null)
                                            {
                                                refUnitConfig = config.getUnitConfig(refUnitConfigKey);
                                                if(refUnitConfig != null)
                                                {
                                                    refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                                }
                                            }

                                            if(refUnitConfig != null && refUnitConfig.isConditions())
                                            {
                                                if(propertyType.equals("refAttribute"))
                                                {
                                                    // Update monitor attribute
                                                    if(refUnitConfig instanceof SystemHealthMonitorConfiguration)
                                                    {
                                                        SystemHealthMonitorConfiguration refMonitorConfig = (SystemHealthMonitorConfiguration)refUnitConfig;
                                                        if(refKey.equals("enable"))
                                                        {
                                                            // Enable
                                                            currChanged = updateSystemHealthUnitConfigEnable(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("doAlert"))
                                                        {
                                                            // Do Alert
                                                            currChanged = updateSystemHealthUnitConfigDoAlert(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("period"))
                                                        {
                                                            // Period
                                                            currChanged = updateSystemHealthMonitorConfigPeriod(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                        else if(refKey.equals("firstTimeDelay"))
                                                        {
                                                            // First Time Delay
                                                            currChanged = updateSystemHealthMonitorConfigFirstTimeDelay(true,refMonitorConfig,newPropertyValue,errorModel);
                                                            if(currChanged)
                                                            {
                                                                changed = true;
                                                                refUnitConfig.setUser(true);
                                                            }
                                                        }
                                                    }
                                                }
                                                else if(propertyType.equals("refProperty"))
                                                {
                                                    // update property
                                                    SystemHealthPropertyConfiguration refPropertyConfig = refUnitConfig.getPropertyConfig(refKey);

                                                    if(refPropertyConfig != null)
                                                    {
                                                        currChanged = updateSystemHealthUnitConfigProperty(true,refUnitConfig,refPropertyConfig,newPropertyValue,errorModel,userContext);
                                                        if(currChanged)
                                                        {
                                                            changed = true;
                                                            refUnitConfig.setUser(true);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // update thresholds
                    SystemHealthThresholdsConfiguration[] thresholdsConfig = unitConfig.getThresholdsConfig();

                    if(thresholdsConfig != null)
                    {
                        for(int i=0;i<thresholdsConfig.length;i++)
                        {
                            SystemHealthThresholdsConfiguration thresholdsConfiguration = thresholdsConfig[i];

                            if(thresholdsConfiguration.isVisible())
                            {
                                // By default a threshold belongs to the unit being edited. A ref
                                // row instead retargets both the threshold object and the owning
                                // unit, so that the change is applied to, and flagged as user-set
                                // on, the referenced unit.
                                SystemHealthUnitConfiguration tmp = unitConfig;
                                String thresholdsType = thresholdsConfiguration.getType();
                                String thresholdsKey = thresholdsConfiguration.getKey();

                                if(thresholdsKey != null && thresholdsKey.length() > 0)
                                {
                                    boolean isRef = false;

                                    if(thresholdsType.equals("refThresholds"))
                                    {
                                        String[] refThresholdsKeys = SystemHealthThresholdsConfiguration.getRefThresholdsKeys(thresholdsKey);

                                        if(refThresholdsKeys != null)
                                        {
                                            String refUnitConfigKey = refThresholdsKeys[0];
                                            String refKey = refThresholdsKeys[1];

                                            // Get the unit config
                                            SystemHealthUnitConfiguration refUnitConfig = null;

                                            if(refUnitConfigs == null)
                                            {
                                                refUnitConfigs = new HashMap<String,SystemHealthUnitConfiguration>();
                                            }

                                            refUnitConfig = refUnitConfigs.get(refUnitConfigKey);

                                            if(refUnitConfig == null)
                                            {
                                                // Unlike the property refs above, this lookup goes
                                                // through ZalmeRioSystemHealth rather than the freshly
                                                // loaded config. It reuses a unit already cached
                                                // from the property loops when there is one. Only
                                                // objects reached through "config" are written by
                                                // the final save.
                                                refUnitConfig = ZalmeRioSystemHealth.getInstance().getUnitConfig(refUnitConfigKey);
                                                if(refUnitConfig != null)
                                                {
                                                    refUnitConfigs.put(refUnitConfigKey,refUnitConfig);
                                                }
                                            }

                                            if(refUnitConfig != null && refUnitConfig.isConditions())
                                            {
                                                SystemHealthThresholdsConfiguration refThresholdsConfig = refUnitConfig.getThresholdConfig(refKey);

                                                if(refThresholdsConfig != null)
                                                {
                                                    thresholdsConfiguration = refThresholdsConfig;

                                                    // The form field names for a ref row use the
                                                    // original key with every ":" replaced by
                                                    // "XPLG_COLON". This replacement must match the
                                                    // names the page generated, or the thresholds for
                                                    // the row arrive as null.
                                                    thresholdsKey = ZalmerioUtil.replaceAll(thresholdsKey,":","XPLG_COLON");

                                                    // update the unit config instead
                                                    isRef = true;
                                                    tmp = refUnitConfig;
                                                }
                                                else
                                                {
                                                    continue;
                                                }
                                            }
                                            else
                                            {
                                                continue;
                                            }
                                        }
                                        else
                                        {
                                            continue;
                                        }
                                    }

                                    // Excellent
                                    String newExcellentValue = request.getParameter("excellent_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,0,newExcellentValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Good
                                    String newGoodValue = request.getParameter("good_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,1,newGoodValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Fair
                                    String newFairValue = request.getParameter("fair_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,2,newFairValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Poor
                                    String newPoorValue = request.getParameter("poor_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,3,newPoorValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                    // Terrible
                                    String newTerribleValue = request.getParameter("terrible_" + thresholdsKey);
                                    currChanged = updateSystemHealthUnitConfigThreshold(isRef,tmp,thresholdsConfiguration,4,newTerribleValue,errorModel);
                                    if(currChanged)
                                    {
                                        changed = true;
                                        tmp.setUser(true);
                                    }

                                }

                            }
                        }
                    }

                    // Save the configuration
                    if(changed && errorModel.getErrorCount() == 0)
                    {
                        ZalmeRioSystemHealth.getInstance().saveConfiguration(config);

                    }
                }
            }
        }
    }



}
