/*
 * Add-log parameters for database logs that add a DBLogParams part, carrying a query and column
 * order, to the inherited handling. Verification fails when the builder's media reports an error
 * message.
 */
package zalmerio.middleware.bl.manager.addata.logparams.db;

import zalmerio.eye.admin.builders.DBSimpleLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

public class DBAddLogParams extends AddLogParams
{
  private static final long serialVersionUID = -2854634687955949078L;
  protected DBLogParams dbParams;

  @Override
  public void initDefaults()
  {
    super.initDefaults();

    dbParams = createDBLogParams();
  }

  public DBLogParams createDBLogParams()
  {
    return new DBLogParams();
  }

  public DBLogParams getDBParams()
  {
    return dbParams;
  }

  public void setDBParams(DBLogParams dbParams)
  {
    this.dbParams = dbParams;
  }

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    super.updateBuilder(builder);

    // dbParams is null until initDefaults or setDBParams runs; until then only the inherited
    // update happens.
    if (dbParams != null)
    {
      // The builder's initialize-query flag is read before the query is written. When it was set,
      // the builder is reset with its default pattern after the new query and column order are
      // applied.
      boolean isChanged = dbParams.isChanged(builder);
      dbParams.updateBuilder(builder);
      if (isChanged)
      {
        builder.updateWithDefaultPattern();
      }
    }
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    super.updateFromBuilder(builder);

    if (dbParams != null)
    {
      dbParams.updateFromBuilder(builder);
    }
  }

  @Override
  public void verifyBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    // Only DB builders are checked. A null media, or a null or empty last error, passes. Any other
    // message is thrown as a MiddlewareException carrying that text.
    if (builder instanceof DBSimpleLogBuilder)
    {
      DBSimpleLogBuilder dbBuilder = (DBSimpleLogBuilder) builder;
      if (dbBuilder.getMedia() != null)
      {
        String errorMessage = dbBuilder.getMedia().getLastErrorMessage();
        if (errorMessage != null && errorMessage.length() > 0)
        {
          throw new MiddlewareException(errorMessage);
        }
      }
    }
  }
}
