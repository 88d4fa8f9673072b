/*
 * Holds the list of health unit definitions for one health sub-report and saves them to and loads
 * them from XML along with the base sub-report settings. Lookups by id scan a snapshot array of
 * the list in order and return the first match.
 */
package zalmerio.eye.reports.health.admin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class HealthSubReport extends SubReport {

    /**
     * Holds HealthUnitDefinition objects in insertion order; getUnitsDefArr casts them to that
     * type.
     */
    protected List units = new ArrayList();
    
    public HealthSubReport() {
    }
    
    public HealthSubReport(Report report) {
        super(report);
    }
    
    public List getUnits() {
        return units;
    }
    
    public void setUnits(List units) {
        this.units = units;
    }
    
    public void addUnitDef(HealthUnitDefinition unitDef) {
        units.add(unitDef);
    }
    
    public void clearUnitsDef() {
        units.clear();
    }

    public HealthUnitDefinition[] getUnitsDefArr() {
        return (HealthUnitDefinition[]) units.toArray(new HealthUnitDefinition[units.size()]);
    }
     
    /**
     * Returns the position of the first definition whose id equals the given id, or -1 for a null
     * or unmatched id; for definitions with ids a, b, a and a lookup of "a", the result is 0.
     */
    public int getUnitDefIndexById(String id) {
        if(id == null)
            return -1;
        HealthUnitDefinition[] arr = getUnitsDefArr();
        for(int i = 0; i < arr.length; i++)
            if(arr[i].getId().equals(id))
                return i;
        return -1;
    }
    
    public HealthUnitDefinition getUnitDefById(String id) {
        if(id == null)
            return null;
        HealthUnitDefinition[] arr = getUnitsDefArr();
        for(int i = 0; i < arr.length; i++)
            if(arr[i].getId().equals(id))
                return arr[i];
        return null;
    }

    /**
     * Each definition's element is appended in list order below the base configuration element;
     * any null element is skipped.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        HealthUnitDefinition[] arr = getUnitsDefArr();
        for(int i = 0; i < arr.length; i++) {
            Element e = arr[i].getConfiguration(doc);
            if(e != null)
                elem.appendChild(e);
        }
        return elem;
    }
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // The list is cleared after the base settings load, so loading replaces the definitions
        // rather than adding to them.
        clearUnitsDef();
        List list = XMLUtil.getChildsElementsByTagName(elem, HealthUnitDefinition.UNIT_DEF_TAG);
        for(int i = 0; i < list.size(); i++) {
            Element e = (Element)list.get(i);
            HealthUnitDefinition def = new HealthUnitDefinition();
            def.setConfiguration(e);
            addUnitDef(def);
        }
    }
}
