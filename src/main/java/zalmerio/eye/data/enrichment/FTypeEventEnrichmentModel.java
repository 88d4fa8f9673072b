/*
 * Holds one event's fields as a positional array plus an ftype-to-index map, and answers lookups
 * by ftype.
 */
package zalmerio.eye.data.enrichment;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public class FTypeEventEnrichmentModel implements EventEnrichmentModelInterface{
    HashMap<String,Integer> fTypeMap = null;
    Object[] data;

    protected Logger log = Logger.getLogger(this.getClass());

    /**
     * Each listed ftype with a non-negative index overwrites result, so the last matching ftype in
     * the query wins; null when nothing matches or no map is set.
     */
    public String getResult(MetaQuery metaQuery) {

        String result = null;

        if (fTypeMap == null) {
            return result;
        }

        if (metaQuery == null) {
            return result;
        }

        if (metaQuery.getfTypes() != null) {
            for (String fType : metaQuery.getfTypes()) {
                if (fType != null) {
                    Integer place = fTypeMap.get(fType);
                    if (place != null && place > -1) {
                        result = (String) data[place];
                    }
                }
            }
        }

        return result;
    }

    /**
     * Unlike getResult, this returns an empty string for an empty or unknown ftype, but null when
     * no map is set.
     */
    public String getSpecificResult(String ftype){
        if(fTypeMap == null) {
            return null;
        }
        if(StringUtil.isNotEmpty(ftype)) {
            Integer place = fTypeMap.get(ftype);
            if(place != null && place > -1){
                return (String)data[place];
            }
        }
        return "";
    }

    public Object[] getRawData(){
        return data;
    }

    public HashMap<String, Integer> getfTypeMap() {
        return fTypeMap;
    }

    public void setfTypeMap(HashMap<String, Integer> fTypeMap) {
        this.fTypeMap = fTypeMap;
    }

    public void setData(Object[] data){
        this.data = data;
    }

    /**
     * Clears only the data and keeps the ftype map, so any lookup that finds an index needs
     * setData first.
     */
    public void reset() {
        data = null;
    }
}
