/*
 * Describes one application found on the local machine or on a network host during startup. It
 * holds identity fields, a path, flags for executability and selection, and metadata. It also
 * holds four creation stages (conf, health, reports, index), each with a done flag and a message,
 * plus three counts. NetworkHost searches its list by type, wizard id and path and filters by the
 * selected flag, and StartupViewModel filters local apps the same way.
 */
package zalmerio.eye.site.startup;

import zalmerio.eye.meta.MetaData;

public class StartupApplication
{

    /**
     * Compared with the appType argument of NetworkHost.isAppExists, together with the path.
     */
    private String wizardId = null;

    private String id = null;

    private String name = null;
    
    /**
     * NetworkHost.getAppByType calls equals on this value for every app it scans, so apps in a
     * host list searched that way need a non-null type.
     */
    private String type = null;

    private String version = null;

    private String path = null;

    /**
     * Defaults to true; getAppByType skips apps with this set when only non-executable apps are
     * asked for.
     */
    private boolean canBeExecuted = true;
    
    /**
     * Unlike the stage messages, this has no default and stays null until set.
     */
    private String message;
    
    /**
     * Defaults to true, so each new app appears in the selected-app lists until it is deselected.
     */
    private boolean isSelected = true;
    
    private MetaData metaData = null;
    
    /**
     * Each stage starts as not created with the message "Not started"; resetAllStatuses restores
     * exactly these values, so a changed default here must be changed there too to keep them in
     * step.
     */
    private boolean confCreated = false;
    private String confMessage = "Not started";
    
    private boolean healthCreated = false;
    private String healthMessage = "Not started";
    
    private boolean reportsCreated = false;
    private String reportsMessage = "Not started";
    
    private boolean indexCreated = false;
    private String indexMessage = "Not started";
    
    /**
     * The counts start at zero and are left untouched by resetAllStatuses.
     */
    private int numberOfModules;
    private int numberOfLogs;
    private int numberOfReports;

    
    public String getWizardId()
    {
        return wizardId;
    }
    
    public void setWizardId(String wizardId)
    {
        this.wizardId = wizardId;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }

    public boolean isCanBeExecuted()
    {
        return canBeExecuted;
    }

    public void setCanBeExecuted(boolean canBeExecuted)
    {
        this.canBeExecuted = canBeExecuted;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public boolean isConfCreated()
    {
        return confCreated;
    }

    public MetaData getMetaData()
    {
        return metaData;
    }

    public void setMetaData(MetaData metaData)
    {
        this.metaData = metaData;
    }

    public void setConfCreated(boolean confCreated)
    {
        this.confCreated = confCreated;
    }

    public String getConfMessage()
    {
        return confMessage;
    }

    public void setConfMessage(String confMessage)
    {
        this.confMessage = confMessage;
    }

    public boolean isHealthCreated()
    {
        return healthCreated;
    }

    public void setHealthCreated(boolean healthCreated)
    {
        this.healthCreated = healthCreated;
    }

    public String getHealthMessage()
    {
        return healthMessage;
    }

    public void setHealthMessage(String healthMessage)
    {
        this.healthMessage = healthMessage;
    }

    public boolean isReportsCreated()
    {
        return reportsCreated;
    }

    public void setReportsCreated(boolean reportsCreated)
    {
        this.reportsCreated = reportsCreated;
    }

    public String getReportsMessage()
    {
        return reportsMessage;
    }

    public void setReportsMessage(String reportsMessage)
    {
        this.reportsMessage = reportsMessage;
    }

    public boolean isIndexCreated()
    {
        return indexCreated;
    }

    public void setIndexCreated(boolean indexCreated)
    {
        this.indexCreated = indexCreated;
    }

    public String getIndexMessage()
    {
        return indexMessage;
    }

    public void setIndexMessage(String indexMessage)
    {
        this.indexMessage = indexMessage;
    }

    public int getNumberOfModules()
    {
        return numberOfModules;
    }

    public void setNumberOfModules(int numberOfModules)
    {
        this.numberOfModules = numberOfModules;
    }

    public int getNumberOfLogs()
    {
        return numberOfLogs;
    }

    public void setNumberOfLogs(int numberOfLogs)
    {
        this.numberOfLogs = numberOfLogs;
    }

    public int getNumberOfReports()
    {
        return numberOfReports;
    }

    public void setNumberOfReports(int numberOfReports)
    {
        this.numberOfReports = numberOfReports;
    }
    
    /**
     * Resets the conf, health, reports and index stages to their initial state. The counts are
     * left as they are.
     */
    public void resetAllStatuses()
    {
        confCreated = false;
        confMessage = "Not started";
        healthCreated = false;
        healthMessage = "Not started";
        reportsCreated = false;
        reportsMessage = "Not started";
        indexCreated = false;
        indexMessage = "Not started";

    
    }

}
