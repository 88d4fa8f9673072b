/*
 * Collects SchedulerInfo entries into two maps, regular and optional, together with two
 * file-existence flags, and renders them as XML, text and HTML for use as a SupportResult payload.
 * The add methods key each entry by its name, so a second entry with the same name replaces the
 * first, and entries without a name are dropped. Each rendering walks the maps in HashMap order,
 * which is unspecified, and delegates every entry to SchedulerInfo.getAsXml or toString.
 */
package zalmerio.support.automation;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SchedulersInfoResultData implements SupportResultData
{
    /* XML Tags */
    public static final String SCHEDULERS_DATA_TAG = "Schedulers";
    public static final String OPT_SCHEDULERS_DATA_TAG = "OptSchedulers";
    public static final String SCHEDULER_FILE_EXISTS_TAG = "schedulerFileExists";
    public static final String SYSTEM_SCHEDULER_FILE_EXISTS_TAG = "systemSchedulerFileExists";
    
    private static final long serialVersionUID = 1147663816829896552L;

    protected HashMap schedulersData = new HashMap();
    protected HashMap optSchedulersData = new HashMap();
    protected boolean schedulerFileExists;
    protected boolean systemSchedulerFileExists;
    
    public SchedulersInfoResultData()
    {
        
    }
    
    /**
     * Either map may be null; getAsXml copes with that, but the add methods would then throw
     * NullPointerException, and both flags stay false until set. Values must be SchedulerInfo,
     * since the renderers cast them.
     */
    public SchedulersInfoResultData(HashMap schedulersData, HashMap optSchedulersData)
    {
        this.schedulersData = schedulersData;
        this.optSchedulersData = optSchedulersData;
    }
    
    public void addSchedulerInfo(SchedulerInfo info)
    {
        if (info != null && info.getName() != null)
        {
            schedulersData.put(info.getName(), info);
        }
    }
    
    public void addOptSchedulerInfo(SchedulerInfo info)
    {
        if (info != null && info.getName() != null)
        {
            optSchedulersData.put(info.getName(), info);
        }
    }
    
    /**
     * @return an Element representing this result as xml
     */
    @Override
    public Element getAsXml(Document doc)
    {
        // The root depends on which maps exist. With a regular map the result is Schedulers
        // holding the regular entries, with an OptSchedulers child appended last when optional
        // entries exist. With only a non-empty optional map it is a bare OptSchedulers element
        // without the file flags. With no regular map and an empty or null optional map the method
        // returns null.
        if (schedulersData == null && optSchedulersData == null)
        {
            return null;
        }
        
        Element elem = null;
        
        if (schedulersData != null)
        {
            elem = doc.createElement(SCHEDULERS_DATA_TAG);
            
            // add sub elements
            elem.setAttribute(SCHEDULER_FILE_EXISTS_TAG, String.valueOf(schedulerFileExists));
            elem.setAttribute(SYSTEM_SCHEDULER_FILE_EXISTS_TAG, String.valueOf(systemSchedulerFileExists));
            Iterator it = schedulersData.keySet().iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                SchedulerInfo info = (SchedulerInfo)schedulersData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null)
                {
                    elem.appendChild(e);
                }
            }
        }
        
        // An empty optional map adds no element, so an absent OptSchedulers child means there are
        // no optional schedulers.
        if (optSchedulersData != null && (!optSchedulersData.isEmpty()))
        {
            Element optSchedulersElem = doc.createElement(OPT_SCHEDULERS_DATA_TAG);
            Iterator it = optSchedulersData.keySet().iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                SchedulerInfo info = (SchedulerInfo)optSchedulersData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null)
                {
                    optSchedulersElem.appendChild(e);
                }
            }
            
            if (elem != null)
            {
                elem.appendChild(optSchedulersElem);
            }
            else
            {
                elem = optSchedulersElem;
            }
        }
        
        return elem;
    }
    
    @Override
    public String toString()
    {
        // Returns null when the regular map is missing, even if optional entries exist.
        if (schedulersData == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("scheduler file exists: " + schedulerFileExists);
        sb.append(", system scheduler file exists: " + systemSchedulerFileExists);
        // Appended straight after the flag text with no separator, so the output reads like
        // "...exists: false{a=id: 1, name: a, ...}".
        sb.append(schedulersData.toString());
        if (optSchedulersData != null && (!optSchedulersData.isEmpty()))
        {
            sb.append(optSchedulersData.toString());
        }
        
        return sb.toString();
    }

    public boolean isSchedulerFileExists()
    {
        return schedulerFileExists;
    }

    public void setSchedulerFileExists(boolean schedulerFileExists)
    {
        this.schedulerFileExists = schedulerFileExists;
    }

    public boolean isSystemSchedulerFileExists()
    {
        return systemSchedulerFileExists;
    }

    public void setSystemSchedulerFileExists(boolean systemSchedulerFileExists)
    {
        this.systemSchedulerFileExists = systemSchedulerFileExists;
    }

    @Override
    public String toHtml()
    {
        if (schedulersData == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Schedulers:");
        Iterator it = schedulersData.values().iterator();
        while (it.hasNext())
        {
            SchedulerInfo info = (SchedulerInfo)it.next();
            // Always true because the buffer starts with the heading, so each entry, including the
            // first, is preceded by <br>; with one scheduler the text begins "Schedulers:<br>id:
            // ...".
            if (sb.length() > 0)
            {
                sb.append("<br>");
            }
            sb.append(info.toString());
        }
        
        if (optSchedulersData != null && (!optSchedulersData.isEmpty()))
        {
            sb.append("<br>Optional Schedulers:");
            it = optSchedulersData.values().iterator();
            while (it.hasNext())
            {
                SchedulerInfo info = (SchedulerInfo)it.next();
                if (sb.length() > 0)
                {
                    sb.append("<br>");
                }
                sb.append(info.toString());
            }
        }
        
        // The flags come last in the HTML, whereas toString puts them first.
        sb.append("<br>scheduler file exists: " + schedulerFileExists + "<br>");
        sb.append("system scheduler file exists: " + systemSchedulerFileExists);
        return sb.toString();
    }
}
