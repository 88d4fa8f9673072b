/*
 * Holds the advanced scan sections in a map keyed by section key and applies every one of them to
 * a runner. init registers one file filter, one scan method and one file name section under their
 * getKey values. updateConfiguration then lets each section write its own fields into the runner's
 * ScanConfiguration.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;
import zalmerio.middleware.bl.manager.addata.scandirectory.params.DirectoryParamsSection;

/**
 * Настройки расширенного добавления данных в дирректорию.
 *
 */


public class AdvancedScanDirectorySettings implements Serializable, DirectoryParamsSection
{
    private static final long serialVersionUID = -4689326604692767335L;
    
    protected String advancedType;
    
    /**
     * Keys are meant to match each section's getKey; adding a second section with the same key
     * replaces the first.
     */
    protected Map<String, AbstractDirectoryAdvancedSection> sections = new HashMap<String, AbstractDirectoryAdvancedSection>();
    
    
    /**
     * @return the sections
     */
    public Map<String, AbstractDirectoryAdvancedSection> getSections()
    {
        return sections;
    }

    
    /**
     * @param sections the sections to set
     */
    public void setSections(Map<String, AbstractDirectoryAdvancedSection> sections)
    {
        this.sections = sections;
    }

    /**
     * Добавить секцию настроек.
     * 
     * @param key
     * @param section
     */
    public void addSection(String key, AbstractDirectoryAdvancedSection section)
    {
        // A null key or section is ignored without storing anything.
        if ((section == null) || (key == null)) {
            
            return;
        }
        sections.put(key, section);
    }
    
    /**
     * Добавить секцию настроек.
     * 
     * @param section
     */
    public void addSection(AbstractDirectoryAdvancedSection section)
    {
        // The key comes from the section itself, so init's three sections land under
        // "fileFilters", "scanMethod" and "fileNamePattern".
        if ((section == null) || (section.getKey() == null)) {
            
            return;
        }
        addSection(section.getKey(), section);
    }

    /**
     * @return the advancedType
     */
    public String getAdvancedType()
    {
        // Returns the fixed value "scanDirectory" whatever setAdvancedType stored.
        return "scanDirectory";
    }

    
    /**
     * @param advancedType the advancedType to set
     */
    public void setAdvancedType(String advancedType)
    {
        this.advancedType = advancedType;
    }

    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        // HashMap iteration order is unspecified. The three sections init adds each write
        // different ScanConfiguration setters, so their order does not change the result. A null
        // map skips the loop.
        if (sections != null) {
            for (AbstractDirectoryAdvancedSection section : sections.values()) {
                section.updateConfiguration(runner);
            }
        }
    }

    /**
     * Инициализация.
     */
    public void init()
    {
        ScanFileFiltersAdvancedSettings fileFilters = new ScanFileFiltersAdvancedSettings();
        addSection(fileFilters);
        
        ScanMethodAdvancedSettings method = new ScanMethodAdvancedSettings();
        addSection(method);
        
        ScanFileNameAdvancedSettings fileName = new ScanFileNameAdvancedSettings();
        addSection(fileName);
    }


}
