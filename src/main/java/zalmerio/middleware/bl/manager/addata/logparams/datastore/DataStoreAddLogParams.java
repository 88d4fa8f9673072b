/*
 * Add-log parameters for data-store logs that extend the inherited AddLogParams handling with a
 * DataStoreLogParams part holding the log id. When that id changes, the builder regenerates its
 * default log name.
 */
package zalmerio.middleware.bl.manager.addata.logparams.datastore;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

public class DataStoreAddLogParams extends AddLogParams
{
  private static final long serialVersionUID = 8162943954392127361L;
  protected DataStoreLogParams dataStoreParams;

  @Override
  public void initDefaults()
  {
    super.initDefaults();

    // Goes through the public factory method, so a subclass can override it to supply its own
    // params type.
    dataStoreParams = createDataStoreLogParams();
  }

  public DataStoreLogParams createDataStoreLogParams()
  {
    return new DataStoreLogParams();
  }

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    super.updateBuilder(builder);

    // dataStoreParams stays null until initDefaults or setDataStoreParams runs; until then only
    // the inherited update happens.
    if (dataStoreParams != null)
    {
      // The change check has to run before the id is written, because afterwards the builder would
      // already hold the new id. A changed id triggers createDefaultLogName.
      boolean isChanged = dataStoreParams.isChanged(builder);
      dataStoreParams.updateBuilder(builder);
      if (isChanged)
      {
        builder.createDefaultLogName();
      }
    }
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    super.updateFromBuilder(builder);

    if (dataStoreParams != null)
    {
      dataStoreParams.updateFromBuilder(builder);
    }
  }

  public DataStoreLogParams getDataStoreParams()
  {
    return dataStoreParams;
  }

  public void setDataStoreParams(DataStoreLogParams dataStoreParams)
  {
    this.dataStoreParams = dataStoreParams;
  }
}
