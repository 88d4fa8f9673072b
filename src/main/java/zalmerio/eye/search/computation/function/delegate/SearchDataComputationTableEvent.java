/*
 * Holds one result row as an object array together with its time, and estimates the row's memory
 * size from the text length of its cells.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;

public class SearchDataComputationTableEvent implements Serializable{

    private static final long serialVersionUID = 7665961010598445111L;
    protected Object data[] = null;
    /**
     * -1 means no time has been set.
     */
    protected long rowTime = -1;

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }

    public long getRowTime() {
        return rowTime;
    }

    public void setRowTime(long rowTime) {
        this.rowTime = rowTime;
    }
    
    /**
     * Adds 4 to the cell estimate, so a row with null data counts as 4.
     */
    public long getRowMemorySize() {
        return 4+ getRowMemorySize(data);                
    }
    
    /**
     * Each cell counts as its toString length, and a null cell counts as 4; ["ab", null, 12] gives
     * 2 + 4 + 2 = 8.
     */
    public long getRowMemorySize(Object row[]) {
        if(row==null) return 0;
        int i=0;
        long result = 0;
        for(i=0;i<row.length;i++) {
            Object object = row[i];
            result += (object==null) ? 4 : object.toString().length();
        }
        return result;
    }

   
    
}
