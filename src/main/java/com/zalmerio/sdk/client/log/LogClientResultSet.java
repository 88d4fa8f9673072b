/*
 * Wraps a row-major two-dimensional array of values, with a declared column count, and offers
 * bounds-checked reads.
 */
package com.zalmerio.sdk.client.log;

import java.io.Serializable;

public class LogClientResultSet implements Serializable {
   
   static final long serialVersionUID = 5045266184594520051L;
   protected Object [][]data;
   protected int columnCount = 0;
   
   public LogClientResultSet(){
   }
   public LogClientResultSet(Object[][] data, int columnCount){
      setData(data);
      setColumnCount(columnCount);
   }
   public void setData(Object[][] data){
      this.data = data;
   }
   public void setColumnCount(int columnCount){
      this.columnCount = columnCount;
   }
   
   public int getRowCount(){
      // A null array counts as zero rows.
      return this.data == null ? 0 : this.data.length;
   }
   public int getColumnsCount(){
      return this.columnCount;
   }
   
   public Object getValueAt(int row, int col){
      // Returns null instead of throwing for bad indexes; columns are checked against columnCount,
      // not against each row's own length.
      if (this.data == null || row < 0 || row >= this.data.length || col < 0 || col >= this.columnCount)
         return null;
      return this.data[row][col];
   }
}
