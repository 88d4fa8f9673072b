/*
 * Maps the cells of one table model onto another, in both directions, through an array of per-cell
 * computations. getTargetResult walks every TableCellComputation, reads its source cell, runs the
 * operation's calculateOut and writes the output into a fresh targetRows × targetCols array.
 * getSourceResult mirrors this with calculateIn into a sourceRows × sourceCols array. The
 * DataModel overloads cast their argument to AtomicTableDataModel and delegate, so callers must
 * pass table models. isTarget compares a computed target with a given table cell by cell, and
 * getDataFromSource and getDataFromTarget copy only the mapped cells, returning null if any of
 * them is empty.
 */
package zalmerio.logic.functions.transform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.DefaultAtomicTableData;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.op.EqualsOP;

public class TableModelTransformFunction extends Function {
    /**
     * Key returned by getType for this class; the transaction subclass overrides it with its own
     * key.
     */
    public final static String TABLE_TRANSFORM_TYPE = "tableTransform";

    /**
     * Dimensions of the arrays built for each direction; a cell index at or above them makes the
     * write throw ArrayIndexOutOfBoundsException.
     */
    protected int sourceRows;
    protected int sourceCols;
    protected int targetRows;
    protected int targetCols;
    /**
     * One entry per mapped cell; every conversion method iterates the whole array, so it must be
     * set before any of them runs.
     */
    protected TableCellComputation[] cellsTransform;

    public TableCellComputation[] getCellsTransform() {
        return cellsTransform;
    }

    public void setCellsTransform(TableCellComputation[] cp) {
        this.cellsTransform = cp;
    }

    public int getSourceCols() {
        return sourceCols;
    }

    public void setSourceCols(int cols) {
        this.sourceCols = cols;
    }

    public int getSourceRows() {
        return sourceRows;
    }

    public void setSourceRows(int rows) {
        this.sourceRows = rows;
    }

    public int getTargetCols() {
        return targetCols;
    }

    public void setTargetCols(int cols) {
        this.targetCols = cols;
    }

    public int getTargetRows() {
        return targetRows;
    }

    public void setTargetRows(int rows) {
        this.targetRows = rows;
    }

    @Override
    public DataModel getSourceResult(DataModel data) {
        return getSourceResult(getTableAtomicDataModel(data));
    }

    @Override
    public DataModel getTargetResult(DataModel data) {
        return getTargetResult(getTableAtomicDataModel(data));
    }

    /**
     * Reversible only when the source table has at least one row and one column and every cell
     * operation reports itself reversible; for example, sourceRows 0 gives false whatever the
     * operations are.
     */
    @Override
    public boolean isReversable() {
        if (sourceRows > 0 && sourceCols > 0) {
            for (int i = 0; i < cellsTransform.length; i++) {
                if (!cellsTransform[i].getOperation().isReversable()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTarget(Object source, Object target) {
        return isDataEquals(getTargetResult(getTableAtomicDataModel(source)), getTableAtomicDataModel(target));
    }

    /**
     * Tables of different shape are unequal; otherwise each cell pair goes through the null-aware
     * overload, and a mismatch ends only the current row's scan while result stays false.
     */
    protected boolean isDataEquals(AtomicTableDataModel source1, AtomicTableDataModel source2) {
        if (source1.getRowCount() == source2.getRowCount() && source1.getColumnCount() == source2.getColumnCount()) {
            boolean result = true;
            for (int i = 0; i < source1.getRowCount(); i++) {
                for (int j = 0; j < source1.getColumnCount(); j++) {
                    if (!isDataEquals(source1.getValueAt(i, j), source2.getValueAt(i, j))) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Two nulls count as equal; a null paired with a non-null value does not, and otherwise the
     * first value's equals decides.
     */
    protected boolean isDataEquals(Object source1, Object source2) {
        if (source1 == null && source2 == null) {
            return true;
        }

        if (source1 != null && source1.equals(source2)) {
            return true;
        } else {
            return false;
        }
    }

    protected AtomicTableDataModel getTableAtomicDataModel(Object data) {
        return (AtomicTableDataModel) data;
    }

    /**
     * Fills a rowCount-long array with the rows returned by getRowColumns; the pre-sized inner
     * arrays are replaced by those rows.
     */
    protected Object[][] getDataAsResult(Object data) {
        AtomicTableDataModel tableModel = getTableAtomicDataModel(data);
        Object[][] result = new Object[tableModel.getRowCount()][tableModel.getColumnCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tableModel.getRowColumns(i);
        }
        return result;
    }

    /**
     * Builds the target table. Each computation feeds one source cell, or null when its source
     * index is negative, to calculateOut and stores the output at its target cell; the store is
     * skipped when a target index is negative. Target cells that no computation writes stay null,
     * and when two computations share a target cell the later one wins.
     */
    protected AtomicTableDataModel getTargetResult(AtomicTableDataModel data) {
        Object[][] results = new Object[targetRows][targetCols];
        for (int i = 0; i < cellsTransform.length; i++) {
            Object source = null;
            int row = cellsTransform[i].getSourceRowIndex();
            int col = cellsTransform[i].getSourceColumnIndex();
            // For example, a mapping from (2,0) to (0,1) passes data.getValueAt(2,0) as the input
            // and stores the output in results[0][1].
            if (row >= 0 && col >= 0) {
                source = data.getValueAt(row, col);
            }
            Object target = cellsTransform[i].getOperation().calculateOut(source);
            int targetRow = cellsTransform[i].getTargetRowIndex();
            int tragetCol = cellsTransform[i].getTargetColumnIndex();
            if (targetRow >= 0 && tragetCol >= 0) {
                results[targetRow][tragetCol] = target;
            }
        }
        return new DefaultAtomicTableData(results);
    }

    /**
     * Reverse of getTargetResult: reads each computation's target cell, converts it with
     * calculateIn and writes the result at its source coordinates, with the same skips for
     * negative indices.
     */
    protected AtomicTableDataModel getSourceResult(AtomicTableDataModel data) {
        Object[][] results = new Object[sourceRows][sourceCols];
        for (int i = 0; i < cellsTransform.length; i++) {
            Object target = null;
            int row = cellsTransform[i].getTargetRowIndex();
            int col = cellsTransform[i].getTargetColumnIndex();
            if (row >= 0 && col >= 0) {
                target = data.getValueAt(row, col);
            }
            Object source = cellsTransform[i].getOperation().calculateIn(target);
            int sourceRow = cellsTransform[i].getSourceRowIndex();
            int sourceCol = cellsTransform[i].getSourceColumnIndex();
            if (sourceRow >= 0 && sourceCol >= 0) {
                results[sourceRow][sourceCol] = source;
            }
        }
        return new DefaultAtomicTableData(results);
    }

    @Override
    public DataModel getDataFromSource(DataModel data) {
        AtomicTableDataModel tableModel = getTableAtomicDataModel(data);
        Object[][] results = new Object[sourceRows][sourceCols];
        for (int i = 0; i < cellsTransform.length; i++) {
            int row = cellsTransform[i].getSourceRowIndex();
            int col = cellsTransform[i].getSourceColumnIndex();
            if (row >= 0 && col >= 0) {
                results[row][col] = tableModel.getValueAt(row, col);
                // A single empty mapped cell voids the whole extraction, so null is returned
                // instead of a partial table.
                if (results[row][col] == null) {
                    return null;
                }
            }
        }
        return new DefaultAtomicTableData(results);
    }


    @Override
    public DataModel getDataFromTarget(DataModel data) {
        AtomicTableDataModel tableModel = getTableAtomicDataModel(data);
        Object[][] results = new Object[targetRows][targetCols];
        for (int i = 0; i < cellsTransform.length; i++) {
            int row = cellsTransform[i].getTargetRowIndex();
            int col = cellsTransform[i].getTargetColumnIndex();
            if (row >= 0 && col >= 0) {
                results[row][col] = tableModel.getValueAt(row, col);
                if (results[row][col] == null) {
                    return null;
                }
            }
        }
        return new DefaultAtomicTableData(results);
    }

    @Override
    public String getType() {
        return TABLE_TRANSFORM_TYPE;
    }

    /**
     * Builds a one-cell function with an EqualsOP computation and prints the XML element that the
     * builder produces for it.
     */
    public static void main(String[] args) throws Exception {
        TableCellComputation[] cp = new TableCellComputation[1];
        cp[0] = new TableCellComputation();
        cp[0].setOperation(new EqualsOP());
        cp[0].setSourceColumnIndex(1);
        cp[0].setTargetColumnIndex(1);
        cp[0].setTargetRowIndex(1);
        cp[0].setSourceRowIndex(1);
        TableModelTransformFunction func = new TableModelTransformFunction();
        func.setCellsTransform(cp);
        func.setSourceCols(1);
        func.setTargetCols(1);
        func.setSourceRows(1);
        func.setTargetRows(1);
        XMLTableModelTransformFunctionBuilder b = new XMLTableModelTransformFunctionBuilder();
        Document doc = XMLUtil.buildXml();
        Element e = b.getElementForFunction(doc, func);
        System.out.println(e.toString());
    }

    /**
     * Copies the id, dimensions and computations from func. Cloning copies only the array, so both
     * functions share the same TableCellComputation objects. A null func leaves this object
     * unchanged.
     */
    public void set(TableModelTransformFunction func) {
        if (func != null) {
            this.setId(func.getId());
            this.setSourceRows(func.getSourceRows());
            this.setSourceCols(func.getSourceCols());
            this.setTargetRows(func.getTargetRows());
            this.setTargetCols(func.getTargetCols());
            this.setCellsTransform(func.getCellsTransform().clone());
        }
    }

}
