/*
 * Describes one scheduler on top of the inherited id, name, description, type and exists fields,
 * adding a state string, a master-only flag and a cron expression. getAsXml and toString both
 * branch on exists. For a present scheduler they emit every rendered field, while a missing one is
 * reduced to its id, name and an explicit does-not-exist marker. The cron expression is stored
 * only through its setter and appears in neither rendering.
 */
package zalmerio.support.automation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class SchedulerInfo extends SupportInfo
{
    /* XML Tags */
    public static final String SCHEDULER_INFO_TAG = "SchedulerInfo";
    public static final String STATE_ATT = "state";
    public static final String MASTER_ONLY_ATT = "masterOnly";
    
    private static final long serialVersionUID = -2149411977720181508L;

    protected String state;
    protected boolean masterOnly;
    protected String cronExpression;
    
    public SchedulerInfo()
    {
        
    }
    
    /**
     * Leaves cronExpression null; set it afterwards with setCronExpression when needed.
     */
    public SchedulerInfo(String id, String name, String desc, String state,
            boolean masterOnly, String type, boolean exists)
    {
        this.id = id;
        this.name = name;
        this.description = desc;
        this.state = state;
        this.masterOnly = masterOnly;
        this.type = type;
        this.exists = exists;
    }

    public boolean isMasterOnly()
    {
        return masterOnly;
    }

    public void setMasterOnly(boolean masterOnly)
    {
        this.masterOnly = masterOnly;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * @return the cronExpression
     */
    public String getCronExpression()
    {
        return cronExpression;
    }

    /**
     * @param cronExpression the cronExpression to set
     */
    public void setCronExpression(String cronExpression)
    {
        this.cronExpression = cronExpression;
    }

    /**
     * @return an Element representing this result as xml
     */
    @Override
    public Element getAsXml(Document doc)
    {
        Element elem = doc.createElement(SCHEDULER_INFO_TAG);
        if (id != null)
        {
            elem.setAttribute("id", id);
        }
        if (name != null)
        {
            elem.setAttribute("name", name);
        }
        // Null text fields are omitted as attributes, but masterOnly is always written for an
        // existing scheduler, as "true" or "false".
        if (exists)
        {
            if (description != null)
            {
                elem.setAttribute("description", description);
            }
            if (state != null)
            {
                elem.setAttribute(STATE_ATT, state);
            }
            if (type !=  null)
            {
                elem.setAttribute("type", type);
            }
            elem.setAttribute(MASTER_ONLY_ATT, String.valueOf(masterOnly));
        }
        else
        {
            // Missing schedulers carry only id, name and exists="false"; present ones have no
            // exists attribute at all, so its absence means the scheduler exists.
            elem.setAttribute("exists", "false");
        }
        
        return elem;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("id: " + id);
        sb.append(", name: " + ((name != null) ? name : "NA"));
        // Null text fields print as NA; for example a missing scheduler with id "7" and name "x"
        // prints "id: 7, name: x DOES NOT EXIST".
        if (exists)
        {
            sb.append(", desc: " + ((description != null) ? description : "NA"));
            sb.append(", state: " + ((state != null) ? state : "NA"));
            sb.append(", type: " + ((type != null) ? type : "NA"));
            sb.append(", masterOnly: " + String.valueOf(masterOnly));
        }
        else
        {
            sb.append(" DOES NOT EXIST");
        }
        
        return sb.toString();
    }

    @Override
    public String getTagName()
    {
        return SCHEDULER_INFO_TAG;
    }
}
