/*
 * Holds a database query and an optional column order for DB log builders. The order is kept here
 * as a string array and converted to and from the int array the builder uses. Every method returns
 * without effect, or false, for builders of other types.
 */
package zalmerio.middleware.bl.manager.addata.logparams.db;

import java.io.Serializable;

import zalmerio.eye.admin.builders.DBSimpleLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class DBLogParams implements LogParamsSection, Serializable
{
  private static final long serialVersionUID = -6911534211556698618L;
  protected String query = null;
  /** Column sequence */
  protected String[] orderColumns = null;

  /**
   * Whether builder has been changed
   * @param builder current log builder
   * @return result
   */
  public boolean isChanged(SimpleLogBrowserBuilder builder)
  {
    if (builder instanceof DBSimpleLogBuilder)
    {
      DBSimpleLogBuilder dbBuilder = (DBSimpleLogBuilder) builder;
      // Reports the builder's own initialize-query flag instead of comparing anything stored in
      // this object.
      return dbBuilder.isInitializeQuery();
    }
    return false;
  }

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    if (builder instanceof DBSimpleLogBuilder)
    {
      DBSimpleLogBuilder dbBuilder = (DBSimpleLogBuilder) builder;
      dbBuilder.setQuery(getQuery());
      // Each entry must parse as a decimal int, so {"2","0","1"} becomes {2,0,1}. A non-numeric
      // entry throws NumberFormatException after the query has already been set and before
      // setSeqColumns is called.
      if (orderColumns != null)
      {
        int[] seq = new int[orderColumns.length];
        for (int i = 0; i < seq.length; i++)
        {
          seq[i] = Integer.parseInt(orderColumns[i]);
        }
        dbBuilder.setSeqColumns(seq);
      }
      else
      {
        // A missing order is sent as an explicit null; the cast gives the null the int[] type for
        // the call.
        dbBuilder.setSeqColumns((int[]) null);
      }
    }
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    if (builder instanceof DBSimpleLogBuilder)
    {
      DBSimpleLogBuilder dbBuilder = (DBSimpleLogBuilder) builder;
      setQuery(dbBuilder.getQuery());
      // A builder with no sequence leaves orderColumns null, which leads back into updateBuilder's
      // null branch. A sequence {3,1} is stored as {"3","1"}.
      String[] arr = null;
      if (dbBuilder.getSeqColumns() != null)
      {
        int[] seq = dbBuilder.getSeqColumns();
        arr = new String[seq.length];
        for (int i = 0; i < seq.length; i++)
        {
          arr[i] = "" + seq[i];
        }
      }
      setOrderColumns(arr);
    }
  }

  public String getQuery()
  {
    return query;
  }
  public void setQuery(String query)
  {
    this.query = query;
  }
  public String[] getOrderColumns()
  {
    return orderColumns;
  }
  public void setOrderColumns(String[] orderColumns)
  {
    this.orderColumns = orderColumns;
  }
}
