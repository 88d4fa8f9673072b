/*
 * Holds a map of advanced sections and passes each builder update on to all of them in the map's
 * iteration order. A HashMap gives no set order, so a section must not rely on another one having
 * run first. Jackson picks the "basic" or "simple" subclass from the "advancedType" property and
 * falls back to this class itself when the property is missing.
 */
package zalmerio.middleware.bl.manager.addata.logparams.advanced;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;
import zalmerio.middleware.bl.manager.addata.logparams.simple.SimpleAdvancedSettings;

/**
 * Advanced settings for default log browser 
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "advancedType",
    defaultImpl = AdvancedLogSettings.class,
    visible = true)
@JsonSubTypes({
  @JsonSubTypes.Type(value = BasicAdvancedLogSettings.class, name = "basic"),
  @JsonSubTypes.Type(value = SimpleAdvancedSettings.class, name = "simple")
})
public class AdvancedLogSettings implements Serializable, LogParamsSection
{
  private static final long serialVersionUID = -6533852665229916197L;
  protected String advancedType;

  // Keyed by section key. setSections can swap in any map or null, which is why both update loops
  // check for null before iterating.
  protected Map<String, AbstractLogAdvancedSection> sections = new HashMap<String, AbstractLogAdvancedSection>();

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    if (sections != null)
    {
      for (AbstractLogAdvancedSection section : sections.values())
      {
        section.updateBuilder(builder);
      }
    }
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception{
    if (sections != null)
    {
      for (AbstractLogAdvancedSection section : sections.values())
      {
        section.updateFromBuilder(builder);
      }
    }
  }
  
  public Map<String, AbstractLogAdvancedSection> getSections()
  {
    return sections;
  }

  public void setSections(Map<String, AbstractLogAdvancedSection> sections)
  {
    this.sections = sections;
  }

  // A null key or null section is ignored without error. A second section put under the same key
  // replaces the first.
  public void addSection(String key, AbstractLogAdvancedSection section)
  {
    if (section != null && key != null)
    {
      sections.put(key, section);
    }
  }

  // The section's own getKey is used as the map key, so a DataLogAdvancedSection lands under
  // "data" and a RegionLogAdvancedSection under "region".
  public void addSection(AbstractLogAdvancedSection section)
  {
    if (section != null && section.getKey() != null)
    {
      addSection(section.getKey(), section);
    }
  }

  public String getAdvancedType()
  {
    return this.advancedType;
  }

  public void setAdvancedType(String advancedType)
  {
    this.advancedType = advancedType;
  }
}
