/*
 * Maps log ids to LogIndexInfo entries and renders them as an IndexData DOM element, an HTML
 * fragment or a plain map string. Entries are added one at a time, with null ignored, or supplied
 * as a whole map through the constructor or setter.
 */
package zalmerio.support.index;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class IndexStatusResultData implements SupportResultData
{
    public static final String INDEX_STATUS_DATA_TAG = "IndexData";

    private static final long serialVersionUID = -1226538412053187222L;
    
    protected HashMap indexInfoMap = new HashMap();
    
    public IndexStatusResultData(){        
    }
    
    public IndexStatusResultData(HashMap indexInfoMap)
    {
        this.indexInfoMap = indexInfoMap;
    }

    
    /**
     * Stored under info.getLogId(), so a later info with the same log id replaces the earlier one.
     */
    public void addLogIndexInfo(LogIndexInfo info){
       if (info != null){
           indexInfoMap.put(info.getLogId(), info);
       }
    }
    
    /**
     * Returns null only when the map is null. An empty map gives an IndexData element with no
     * children, and child order follows HashMap iteration.
     */
    public Element getAsXml(Document doc)
    {
        if (indexInfoMap == null){
            return null;
        }
        
        Element elem = doc.createElement(INDEX_STATUS_DATA_TAG);
        Iterator it = indexInfoMap.keySet().iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            LogIndexInfo info = (LogIndexInfo) indexInfoMap.get(id);
            Element e = info.getAsXml(doc);
            if (e != null){
                elem.appendChild(e);
            }
        }
        
        return elem;
    }

    public String toString()
    {
        if (indexInfoMap == null){
            return null;
        }
        
        return indexInfoMap.toString();
    }

    /**
     * The heading goes in first, so every entry is preceded by <br>. Two entries a and b give
     * Index Information:<br>a<br>b.
     */
    public String toHtml()
    {
        if (indexInfoMap == null){
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("Index Information:");
        
        Iterator it = indexInfoMap.values().iterator();
        while (it.hasNext())
        {
            LogIndexInfo info = (LogIndexInfo) it.next();
            
            if (sb.length() > 0){
                sb.append("<br>");
            }
            
            sb.append(info.toString());
        }
        
        return sb.toString();
    }



    public HashMap getIndexInfoMap()
    {
        return indexInfoMap;
    }



    public void setIndexInfoMap(HashMap indexInfoMap)
    {
        this.indexInfoMap = indexInfoMap;
    }
}
