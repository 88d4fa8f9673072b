/*
 * Describes one task using only the inherited id, name, description, type and exists fields, and
 * renders it as an XML element or a one-line string. Both renderings reduce a missing task to its
 * id, name and a does-not-exist marker.
 */
package zalmerio.support.automation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class TaskInfo extends SupportInfo
{
    /* XML Tags */
    public static final String TASK_INFO_TAG = "TaskInfo";
    
    private static final long serialVersionUID = -603396178574034725L;

    public TaskInfo()
    {
        super();
    }

    /**
     * exists decides which fields getAsXml and toString emit.
     */
    public TaskInfo(String id, String name, String description, String type, boolean exists)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.exists = exists;
    }
    
    /**
     * @return an Element representing this result as xml
     */
    @Override
    public Element getAsXml(Document doc)
    {
        Element elem = doc.createElement(TASK_INFO_TAG);
        if (id != null)
        {
            elem.setAttribute("id", id);
        }
        if (name != null)
        {
            elem.setAttribute("name", name);
        }
        if (exists)
        {
            if (description != null)
            {
                elem.setAttribute("description", description);
            }
            // Unlike description, type is always written for an existing task, falling back to NA
            // when null.
            elem.setAttribute("type", (type != null) ? type : "NA");
        }
        else
        {
            elem.setAttribute("exists", "false");
        }
        
        return elem;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // String concatenation prints a null id, name or type as the word null here, while a null
        // description becomes NA.
        sb.append("id: " + id + ", name: " + name);
        if (exists)
        {
            sb.append(", desc: " + ((description != null) ? description : "NA"));        
            sb.append(", type: " + type);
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
        return TASK_INFO_TAG;
    }
}
