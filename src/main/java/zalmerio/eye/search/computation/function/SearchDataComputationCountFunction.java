/*
 * Counts items: each processData call adds one to a long counter whatever the value, null
 * included. Partial counters can be merged by addition into one total, reported as a Long under
 * the "eventsCount" group key.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationCountFunction extends SearchDataComputationColumnFunction {
  private static final long serialVersionUID = 1533034906473428407L;


  protected long count = 0;

  @Override
  public void processData(Object data) {

    count++;
  }

  @Override
  protected boolean isUsedGetEventByMeta() {
    return false;
  }

  @Override
  protected Object getColumnDataResult() {

    return new Long(count);
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {

    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Count", "number", "");

    result.setGroupTypeKey("eventsCount");

    return result;
  }

  @Override
  public boolean isMergeFunction() {
    return true;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    super.mergeFunction(func);

    // Merging counters of 3 and 5 leaves 8 here; a function of any other type adds nothing after
    // the base merge.
    if (func instanceof SearchDataComputationCountFunction) {

      SearchDataComputationCountFunction countFunc = (SearchDataComputationCountFunction)func;

      this.count += countFunc.count;
    }

  }

  @Override
  public void printData(StringBuffer buffer, String prefix) {

    // The line reads "count" : followed by the current total.
    buffer.append(prefix + "\"count\" : " + this.count + "\n");
  }


}
