/*
 * Describes one case of a security report: the log and optional filter it draws on, source and
 * target IP indexes, a severity, and runtime-only text that is never persisted. setConfiguration
 * and getConfiguration move only the persistence fields to and from a Case element, writing the
 * optional attributes only when set. TehilaReportBuilder looks cases up by logId and filterId, and
 * the chart helpers label each case by its position in the runtime's sorted list.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TehilaCase
{
    public static final String CASE_TAG = "Case";
    public static final String LOG_ID_ATT = "logId";
    public static final String LOG_NAME_ATT = "logName";
    public static final String ID_ATT = "id";
    public static final String FILTER_ID_ATT = "filterId";
    public static final String FILTER_NAME_ATT = "filterName";
    public static final String SRC_INDEX_ATT = "srcIndex";
    public static final String TARGET_INDEX_ATT = "targetIndex";
    /**
     * The attribute name is spelled sevirity, and stored elements must use this exact spelling to
     * be read back.
     */
    public static final String SEV_ATT = "sevirity";
    
    
    //runtime data..
    String name;   //filter name (tehila)
    String descr;  //filter description (tehila)
    String meta;   //compiled query (tehila)
    String sev;    //severity
    String data;   //statistics data

    //persistance data.
    String id;
    String logId;
    String filterId;    
    String logName;    
    String filterName;    
    /**
     * Both indexes start at -1 and stay there until set; if never set, -1 is what getConfiguration
     * writes.
     */
    int srcIPIndex = -1;
    int targetIPIndex = -1;

    /**
     * elem must not be null. The required attributes are read with plain DOM getAttribute, which
     * gives an empty string when an attribute is absent. For srcIndex or targetIndex, that empty
     * string or any non-numeric text makes Integer.parseInt throw NumberFormatException, and the
     * fields set before that point stay changed.
     */
    public void setConfiguration(Element elem)
    {
        this.setLogId(elem.getAttribute(LOG_ID_ATT));
        this.setFilterId(elem.getAttribute(FILTER_ID_ATT));
        this.setSrcIPIndex(Integer.parseInt(elem.getAttribute(SRC_INDEX_ATT)));
        this.setTargetIPIndex(Integer.parseInt(elem.getAttribute(TARGET_INDEX_ATT)));
        this.setSev(elem.getAttribute(SEV_ATT));
        
        //Optional attributes identifying the case
        this.setId(XMLUtil.getAttribute(elem,ID_ATT,null));
        this.setLogName(XMLUtil.getAttribute(elem,LOG_NAME_ATT,null));
        this.setFilterName(XMLUtil.getAttribute(elem,FILTER_NAME_ATT,null));
    }
    
    /**
     * Only the persistence fields are written; name, descr, meta and data are left out, so they do
     * not survive a round trip through XML.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem=doc.createElement(CASE_TAG);
        
        elem.setAttribute(LOG_ID_ATT,getLogId());
        // filterId is written only when non-empty. When it is absent, setConfiguration reads it
        // back as an empty string, not null, so TehilaReportBuilder keys such a case with logId 12
        // as 12; rather than 12;null.
        if (filterId!=null && filterId.length()>0)
        {
            elem.setAttribute(FILTER_ID_ATT,getFilterId());
        }
        elem.setAttribute(SRC_INDEX_ATT,String.valueOf(getSrcIPIndex()));
        elem.setAttribute(TARGET_INDEX_ATT,String.valueOf(getTargetIPIndex()));
        elem.setAttribute(SEV_ATT,getSev());

        /** Optional attributes identifying the case:
         */
        if (getId()!=null) elem.setAttribute(ID_ATT,getId());
        if (getLogName()!=null) elem.setAttribute(LOG_NAME_ATT,getLogName());
        if (getFilterName()!=null) elem.setAttribute(FILTER_NAME_ATT,getFilterName());
        
       
        return elem;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getDescr()
    {
        return descr;
    }

    public void setDescr(String descr)
    {
        this.descr = descr;
    }

    public String getFilterId()
    {
        return filterId;
    }

    public void setFilterId(String filterId)
    {
        this.filterId = filterId;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLogId()
    {
        return logId;
    }

    public void setLogId(String logId)
    {
        this.logId = logId;
    }

    public String getMeta()
    {
        return meta;
    }

    public void setMeta(String meta)
    {
        this.meta = meta;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSev()
    {
        return sev;
    }

    public void setSev(String sev)
    {
        this.sev = sev;
    }

    public int getSrcIPIndex()
    {
        return srcIPIndex;
    }

    public void setSrcIPIndex(int srcIPIndex)
    {
        this.srcIPIndex = srcIPIndex;
    }

    public int getTargetIPIndex()
    {
        return targetIPIndex;
    }

    public void setTargetIPIndex(int targetIPIndex)
    {
        this.targetIPIndex = targetIPIndex;
    }
    /**
     * Lists only the persisted key fields (logId, filterId, severity and both indexes), not the
     * runtime text.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        getClass().getMethods();
        buffer.append("logId:"+logId);
        buffer.append(" filterId:"+filterId);
        buffer.append(" sevirity:"+sev);
        buffer.append(" src:"+getSrcIPIndex());
        buffer.append(" target:"+getTargetIPIndex());
        
        return buffer.toString();
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    public String getLogName()
    {
        return logName;
    }

    public void setLogName(String logName)
    {
        this.logName = logName;
    }
}
