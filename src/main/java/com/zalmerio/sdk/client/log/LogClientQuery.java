package com.zalmerio.sdk.client.log;

public class LogClientQuery {
   /**
    * Zero means the default row count, as the setter comment states.
    */
   protected int numRows = 0;
   public LogClientQuery(){
   }
   
   public LogClientQuery(int rows){
      numRows = rows;
   }

   /**
    * @return max number of rows to get
    */
   public int getNumberOfRows() {
      return numRows;
   }

   /**
    * Sets max number of rows to load
    * @param numOfRows max number of rows ( 0 for default )
    */
   public void setNumberOfRows(int numOfRows) {
      this.numRows = numOfRows;
   }
}
