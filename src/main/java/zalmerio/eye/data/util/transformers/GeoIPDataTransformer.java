/*
 * Looks up an IP address held in a row and writes chosen geolocation fields into the columns after
 * it. geoTypeMask is a bit set of the *_MASK constants, and updateRefs turns it into the ordered
 * masks array. That array decides both the output order and getExtraColumns, so the mask must be
 * changed through setGeoTypeMask or addMask to keep them in step. The lookup service is fetched
 * lazily from ZalmeRioGeoIPManager, and the last location found is passed back to it on the next
 * lookup.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPManager;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPService;
import zalmerio.eye.util.XMLUtil;

public class GeoIPDataTransformer extends DataPatternTransformer {
    public static final String COL_INDEX_ATT = "colIndex";
    public static final String REF_INDEX_ATT = "refIndex";
    public static final String GEO_TYPE_ATT = "geoType";
    
    //setMask
    public static final int NO_MASK = 0;
    public static final int COUNTRY_CODE_MASK = 1;
    public static final int COUNTRY_NAME_MASK = 2;
    public static final int REGION_MASK = 4;
    public static final int CITY_MASK = 8;
    public static final int LATITUDE_MASK = 16;
    public static final int LONGITUDE_MASK = 32;
    public static final int DEFAULT_TYPES_MASK = COUNTRY_NAME_MASK | REGION_MASK | CITY_MASK;
    
    
    /**
     * Bits of the *_MASK constants, written to and read from the "geoType" attribute as a decimal
     * number.
     */
    protected int geoTypeMask = NO_MASK;
    
    protected int colIndex;
    /**
     * -1 means the IP is read from colIndex itself and results start one column after it.
     * Otherwise the IP is read from refIndex and results start at colIndex.
     */
    protected int refIndex = -1;
    // Geo
    protected int[] masks = new int[]{};
    protected GeoIPLocation reuseLocation = null;
    protected ZalmeRioGeoIPService service = null;

    public GeoIPDataTransformer(){
        
    }
    
    public GeoIPDataTransformer(int colIndex, int refIndex, int geoTypeMask) {
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        this.geoTypeMask = geoTypeMask;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        //refs
        setGeoTypeMask(XMLUtil.getAttribute(elem, GEO_TYPE_ATT, NO_MASK));
    }
    
    protected void updateRefs(){
        int count = 0;
        // Walks the six bits 1, 2, 4, 8, 16 and 32 in ascending order, ignoring higher bits. With
        // DEFAULT_TYPES_MASK (2|4|8 = 14), masks becomes {2, 4, 8}: country name, region and city.
        for(int i = 1; i <= 32; i *= 2){
            if((geoTypeMask & i) > 0){
                count ++;
            }
        }
        // The bits are counted first so the array can be sized exactly, then filled in a second
        // pass.
        masks = new int[count];
        count = 0;
        for(int i = 1; i <= 32; i *= 2){
            if((geoTypeMask & i) > 0){
                masks[count] = i;
                count ++;
            }
        }
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(GEO_TYPE_ATT, String.valueOf(geoTypeMask));
        return e;
    }

    public Object[] transformDataPattern(Object[] data) {
        // Retried on every call while the manager has no service, so rows pass through without
        // geodata until one is available.
        if(service == null){
            service = ZalmeRioGeoIPManager.getInstance().getGeoService();
        }
        if(service != null && data != null && colIndex >= 0){
            // Example: with colIndex 3 and refIndex -1, the IP is read from data[3], and with the
            // default mask, country name, region and city go to data[4], data[5] and data[6]. With
            // refIndex 1, the IP comes from data[1] and the fields go to data[3], data[4] and
            // data[5].
            int startColIndex = refIndex == -1 || refIndex == colIndex ? colIndex + 1 : colIndex;
            Object key = data[refIndex == -1 ? colIndex : refIndex];
            if(key != null && geoTypeMask > 0){
                String ip = key.toString();
                GeoIPLocation loc = service.getLocation(reuseLocation, ip);
                // Only a found location replaces reuseLocation, so a failed lookup keeps the
                // previous object.
                if(loc != null){
                    reuseLocation = loc;
                }
                if(loc != null){
                    // copy
                    for(int i = 0; i < masks.length; i++){
                        Object result = null;
                        switch(masks[i]){
                            case COUNTRY_CODE_MASK: result = loc.getCountryCode();
                            break;
                            case COUNTRY_NAME_MASK: result = loc.getCountryName();
                            break;
                            case REGION_MASK: result = loc.getRegion();
                            break;
                            case CITY_MASK: result = loc.getCity();
                            break;
                            case LATITUDE_MASK: result = new Float(loc.getLatitude()).toString();
                            break;
                            case LONGITUDE_MASK: result = new Float(loc.getLongitude()).toString();
                            break;
                        }
                        // A field the location lacks leaves its column untouched.
                        if(result != null){
                            data[startColIndex + i] = result;
                        }
                    }
                }
            }
            // Keeps the column at colIndex from staying null, even when no lookup happened.
            if(data[colIndex] == null){
                data[colIndex] = "";
            }
        }
        return data;
    }

    public int getExtraColumns() {
        // With a separate reference column, at least one column is reserved even when no field is
        // chosen; otherwise one column is reserved per chosen field.
        return refIndex != -1 && refIndex != colIndex ? (masks.length == 0 ? 1 : masks.length) : masks.length;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public int getRefIndex() {
        return refIndex;
    }

    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    public int getGeoTypeMask() {
        return geoTypeMask;
    }

    public void setGeoTypeMask(int geoTypeMask) {
        this.geoTypeMask = geoTypeMask;
        this.updateRefs();
    }
    
    public void addMask(int mask){
        this.geoTypeMask = this.geoTypeMask | mask;
        this.updateRefs();
    }    

    public void addMask(String type){
        if(type == null){
            return;
        }
        // An unknown type maps to NO_MASK, so the mask stays the same apart from the masks array
        // being rebuilt.
        this.geoTypeMask = this.geoTypeMask | getMaskByString(type);
        this.updateRefs();        
    }
    
    public static int getMaskByString(String type){
        // Matching trims the text and ignores case, so " Country Name " gives COUNTRY_NAME_MASK.
        // type must not be null here.
        type = type.trim();
        int result = NO_MASK;
        if(type.equalsIgnoreCase("country code")){
            result = COUNTRY_CODE_MASK;
        }else if(type.equalsIgnoreCase("country") || type.equalsIgnoreCase("country name")){
            result = COUNTRY_NAME_MASK;
        }else if(type.equalsIgnoreCase("city") || type.equalsIgnoreCase("city name")){
            result = CITY_MASK;
        }else if(type.equalsIgnoreCase("region")){
            result = REGION_MASK;
        }else if(type.equalsIgnoreCase("latitude")){
            result = LATITUDE_MASK;
        }else if(type.equalsIgnoreCase("longitude")){
            result = LONGITUDE_MASK;
        }
        return result;        
    }

}
