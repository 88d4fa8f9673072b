package zalmerio.eye.smart.patternrec;

/**
 * A container class to hold all input required for a pattern recongizer 
 * to find the patterns of the given text
 * @see PatternOutput
 */
public class PatternInput {
  /**
   * The array is kept as given, not copied; PatternDetector casts each record to String.
   */
  protected Object[] records;
  public PatternInput(Object[] records){
    this.records = records;
  }
  /**
   * Returns the number of records in this input container
   * @return number of records in input container
   */
  public int getRecordsCount(){
    return records.length;
  }
  /**
   * Returns the object at the index
   * @return the record at the given index
   */
  public Object getRecordAt(int index){
    return records[index];
  }
}
