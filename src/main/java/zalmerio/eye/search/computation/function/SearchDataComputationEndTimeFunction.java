/*
 * Keeps a single end time as a column value, reported as a Long, or as null while it is -1.
 * setEndTime and getEndTime read and write this class's own field.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationEndTimeFunction extends SearchDataComputationColumnFunction {
  private static final long serialVersionUID = -7925437879050621733L;

  protected long endTime = -1;

  @Override
  protected Object getColumnDataResult() {

    return this.endTime == -1 ? null : new Long(endTime);
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {

    return new SearchDataMetaColumnInfo("End Time", "number", "");
  }

  @Override
  public boolean isMergeFunction() {
    return true;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    // Only the base merge runs; the other function's end time is not combined here.
    super.mergeFunction(func);
  }

  @Override
  public long getEndTime() {
    return this.endTime;
  }

  @Override
  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

}
