/*
 * Abstract base for named sections of advanced log settings; each section copies its values into a
 * SimpleLogBrowserBuilder and reads them back through the LogParamsSection methods. Jackson picks
 * the concrete subclass from the "key" property of the JSON object. That key is also the map key a
 * section is filed under by AdvancedLogSettings.addSection.
 */
package zalmerio.middleware.bl.manager.addata.logparams.advanced;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;
import zalmerio.middleware.bl.manager.addata.logparams.simple.FileAttributesAdvancedSettings;
import zalmerio.middleware.bl.manager.addata.logparams.simple.FileEolRepAdvancedSettings;
import zalmerio.middleware.bl.manager.addata.logparams.simple.FileFiltersAdvancedSettings;

/**
 * Advanced settings base class which could be used for updating of LogBrowserBuilder
 * instance.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "key", 
    visible = true)

@JsonSubTypes({
  // Each name here should equal what the subclass's getKey returns, because addSection stores a
  // section under getKey. "data" and "region" match the constants in DataLogAdvancedSection and
  // RegionLogAdvancedSection.
  @JsonSubTypes.Type(value = DataLogAdvancedSection.class, name = "data"),
  @JsonSubTypes.Type(value = RegionLogAdvancedSection.class, name = "region"),
  @JsonSubTypes.Type(value = FileAttributesAdvancedSettings.class, name = "fileAttributes"),
  @JsonSubTypes.Type(value = FileFiltersAdvancedSettings.class, name = "fileFilters"),
  @JsonSubTypes.Type(value = FileEolRepAdvancedSettings.class, name = "fileEolRep")
})
public abstract class AbstractLogAdvancedSection implements LogParamsSection, Serializable
{
  private static final long serialVersionUID = 3551594017432577875L;
  // Filled by setKey, and because the type info is declared visible, Jackson also passes the "key"
  // property to setKey on deserialization. The two subclasses shown return a constant from getKey
  // and never read this field.
  protected String key;

  /**
   * Defines key of advanced section
   * @return key
   */
  public abstract String getKey();

  /**
   * Updates key
   * @param key key
   */
  public void setKey(String key)
  {
    this.key = key;
  }
}
