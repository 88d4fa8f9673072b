/*
 * Describes one cell mapping: the operation inherited from the base class, plus a source row and
 * column and a target row and column, all plain int fields that default to 0 until set.
 */
package zalmerio.logic.functions.transform;

public class TableCellComputation extends CellComputation {

    /**
     * TableModelTransformFunction skips reading or writing a side whose row or column index is
     * negative.
     */
    protected int sourceRowIndex;
    protected int sourceColumnIndex;
    protected int targetRowIndex;
    protected int targetColumnIndex;

    public int getSourceColumnIndex ()
    {
        return sourceColumnIndex;
    }

    public void setSourceColumnIndex (int col)
    {
        this.sourceColumnIndex = col;
    }

    public int getSourceRowIndex ()
    {
        return sourceRowIndex;
    }

    public void setSourceRowIndex (int row)
    {
        this.sourceRowIndex = row;
    }

    public int getTargetColumnIndex ()
    {
        return targetColumnIndex;
    }

    public void setTargetColumnIndex (int col)
    {
        this.targetColumnIndex = col;
    }

    public int getTargetRowIndex ()
    {
        return targetRowIndex;
    }

    public void setTargetRowIndex (int row)
    {
        this.targetRowIndex = row;
    }

}
