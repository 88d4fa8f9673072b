/*
 * Preset "basic" settings whose constructor calls init, so every instance starts with a data
 * section under "data" and a region section under "region".
 */
package zalmerio.middleware.bl.manager.addata.logparams.advanced;

/**
 * Basic advanced section
 */
public class BasicAdvancedLogSettings extends AdvancedLogSettings
{
  private static final long serialVersionUID = 3114763297450864444L;

  public BasicAdvancedLogSettings()
  {
    super();
    init();
  }

  public void init()
  {
    addSection(new DataLogAdvancedSection());
    addSection(new RegionLogAdvancedSection());
  }

  @Override
  public String getAdvancedType()
  {
    // Returns the constant whatever the inherited advancedType field holds.
    return "basic";
  }
}
