/*
 * Totals a data volume as a double. For record events it adds the byte length of each record's
 * original data plus one, and for plain values it adds their numeric value. The sum starts as NaN
 * to mean nothing was added yet; the first real addition turns it into zero before adding, and the
 * result, merge and print steps all test for that state.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class SearchDataComputationDataVolumeFunction extends SearchDataComputationColumnFunction {
  private static final long serialVersionUID = 5096775878974035904L;


  protected double sum = Double.NaN;

  @Override
  public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {

    // updateEventData runs for any non-null event; only record events with a result, a record and
    // original data add to the sum.
    if (query != null && query.getEvent() != null) {

      {
        updateEventData(query.getEvent());

        SearchDataModelEvent event = query.getEvent();

        if (event instanceof SearchDataModelRecordEvent) {
          SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent)event;

          if (recEvent.getRecResult() != null) {
            zalmerio.eye.data.Record record = recEvent.getRecResult().getRecord();

            if (record != null) {
              Object obj = record.getOriginalData();

              if (obj != null) {
                // The length is of toString() encoded in the platform default charset, so a
                // non-ASCII character can count as several bytes; "abc" adds 3 + 1 = 4.
                byte[] bytes = obj.toString().getBytes();

                if (bytes != null) {
                  if (Double.isNaN(this.sum)) {
                    this.sum = 0;
                  }

                  // raw data length plus one byte for the line separator
                  this.sum += (bytes.length + 1);
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Numbers add their double value, strings add their parsed value ("2.5" adds 2.5, "abc" adds
   * nothing), and dates add their epoch milliseconds. Any other non-null type leaves dataNum at 0,
   * which still turns an empty NaN sum into 0.
   */
  public void processData(Object data) {

    if (data == null)
      return;

    double dataNum = 0;

    if (data instanceof Number) {
      dataNum = ((Number)data).doubleValue();
    } else if (data instanceof String) {

      try {
        dataNum = Double.parseDouble((String)data);
      } catch (Exception e) {
        dataNum = Double.NaN;
      }

    } else if (data instanceof Date) {
      dataNum = ((Date)data).getTime();
    }


    if (!Double.isNaN(dataNum)) {

      if (Double.isNaN(this.sum)) {
        this.sum = 0;
      }

      this.sum += dataNum;
    }
  }

  @Override
  protected Object getColumnDataResult() {
    // With no data added, the result is null when empty data is ignored and 0.0 otherwise.
    return Double.isNaN(this.sum) ? (isIgnoreEmptyData() ? null : new Double(0)) : new Double(this.sum);
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {

    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Data Volume", "number", "");

    result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));

    return result;
  }

  @Override
  public boolean isMergeFunction() {
    return true;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {

    super.mergeFunction(func);

    if (func instanceof SearchDataComputationDataVolumeFunction) {

      SearchDataComputationDataVolumeFunction sumFunc = (SearchDataComputationDataVolumeFunction)func;


      // An empty other sum is skipped, and an empty own sum takes the other's value, since NaN
      // plus anything stays NaN.
      if (sumFunc != null && !Double.isNaN(sumFunc.sum)) {
        if (Double.isNaN(this.sum)) {
          this.sum = sumFunc.sum;
        } else {
          this.sum += sumFunc.sum;
        }
      }

    }

  }

  @Override
  public void printData(StringBuffer buffer, String prefix) {

    // Prints the first column's name, or N/A without column info, and the raw sum, which reads NaN
    // when nothing was added.
    buffer.append(prefix + "data volume " + (columnsInfo == null ? "N/A" : columnsInfo[0].getColumnName())
        + " = " + this.sum + "\n");
  }

}
