/*
 * Base class for the keyed advanced scan sections. Jackson picks the subclass from the "key"
 * property and, because visible = true, also passes that value to setKey. The runner-level
 * updateConfiguration makes sure the runner has a ScanConfiguration and then hands it to the
 * subclass's config-level overload, so subclasses only need to write configuration fields.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;
import zalmerio.middleware.bl.manager.addata.scandirectory.params.DirectoryParamsSection;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "key", visible = true)
@JsonSubTypes(
{
    @JsonSubTypes.Type(value = ScanFileFiltersAdvancedSettings.class, name="fileFilters"),
    @JsonSubTypes.Type(value = ScanMethodAdvancedSettings.class, name="scanMethod"),
    @JsonSubTypes.Type(value = ScanFileNameAdvancedSettings.class, name="fileNamePattern")
})
public abstract class AbstractDirectoryAdvancedSection implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = 7507468666306263205L;
    
    // setKey stores this value, but ScanFileFiltersAdvancedSettings, ScanMethodAdvancedSettings
    // and ScanFileNameAdvancedSettings each answer getKey with their own constant.
    protected String key;
    
    
    /**
     * @return the key
     */
    public abstract String getKey();

    
    /**
     * @param key the key to set
     */
    public void setKey(String key)
    {
        this.key = key;
    }

    
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        ScanConfiguration config = runner.getScanConf();
        if (config == null) {
            config = new ScanConfiguration();
            runner.setScanConf(config);
        }
        
        updateConfiguration(config);
    }
    
    /**
     * Обновить конфиг.
     */
    protected abstract void updateConfiguration(ScanConfiguration config) throws Exception;

}
