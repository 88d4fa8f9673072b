/*
 * Counts items the same way as the plain counter, one per processData call whatever the value, but
 * under a settable column name that defaults to "CountIf". Merging adds the other counter only
 * when it is of this type or a subclass.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationCountIfFunction extends SearchDataComputationColumnIfFunction {
  private static final long serialVersionUID = 3095281589434752938L;

  protected long count = 0;

  protected String name = "CountIf";

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  protected boolean isUsedGetEventByMeta() {
    return false;
  }

  @Override
  public void processData(Object data) {

    count++;
  }



  @Override
  protected Object getColumnDataResult() {

    return new Long(count);
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {

    // The column name is read from name at the time of the call, so setName has to happen before
    // the metadata is built for the new name to appear.
    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo(this.name, "number", "");

    result.setGroupTypeKey("eventsCount");

    return result;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    super.mergeFunction(func);

    if (func instanceof SearchDataComputationCountIfFunction) {

      SearchDataComputationCountIfFunction countFunc = (SearchDataComputationCountIfFunction)func;

      this.count += countFunc.count;
    }
  }

  /**
   * Reads and writes the inherited dataQuery field directly, with no other work.
   */
  @Override
  public String getDataQuery() {
    return this.dataQuery;
  }

  @Override
  public void setDataQuery(String dataQuery) {
    this.dataQuery = dataQuery;
  }


}
