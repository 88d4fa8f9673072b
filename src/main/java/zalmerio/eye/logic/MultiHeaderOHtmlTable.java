package zalmerio.eye.logic;

import omega.ui.html.table.OHtmlTable;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * Table that renders, for every record, a header row with the column names of
 * the record's source followed by the row with the record's values.
 */
public class MultiHeaderOHtmlTable extends OHtmlTable {

    /**
     * Set by the constructors and later cast-free; the table assumes its model is this
     * multi-header model.
     */
    private MultiHeaderLogEyeModel mhLogEyeModel;
    /**
     * Widest visible column count over all sources; every row is padded to this width so rows from
     * different sources line up.
     */
    private int maxColumnCount = -1;
    private String baseDir;

    /**
     * Initialize the table.
     *
     * @param _model
     *            The data model for the table.
     * @param baseDir
     *            Context file directory
     */
    public MultiHeaderOHtmlTable(MultiHeaderLogEyeModel _model, String baseDir) {
        super(_model);
        mhLogEyeModel = _model;
        maxColumnCount = mhLogEyeModel.getMaxColumnCount();
        this.baseDir = baseDir;
    }

    public MultiHeaderOHtmlTable(MultiHeaderLogEyeModel _model) {
        super(_model);
        mhLogEyeModel = _model;
        maxColumnCount = mhLogEyeModel.getMaxColumnCount();
    }

    public void render() {
        Table table = trender.createTable();
        // add the table ID
        if (getID() != null && getID().trim().length() > 0)
            table.setID(getID());

        // get row and column counts
        int rowcount = model.getRowCount();
        // Starting width used until a record names its source; then replaced by that source's own
        // visible column count.
        int colcount = mhLogEyeModel.getMinColumnCount();


        // stick cells in each row
        TBody tbody = brender.createTableBody();
        TR trow = null;
        for (int t = 0; t < rowcount; t++) {
            zalmerio.eye.data.Record rec = mhLogEyeModel.getRecordAt(t);
            String sourceId = mhLogEyeModel.getRowSourceId(rec);
            // Records with no source id keep the previous record's settings and column count.
            if (sourceId != null && !sourceId.equals("")) {
                // Must run before the header and value rows are built, because both read the
                // model's current masker and customization.
                mhLogEyeModel.setCurrentValues(sourceId);
                colcount = mhLogEyeModel.getCurrentColumnCount();
            }

            // create a row and add cells
            trow = ((MultiHeaderLogEyeRowRenderer) rrender).createRow(t, mhLogEyeModel.getRowColumns(t), true);
            // The header row is built per record since consecutive records may come from sources
            // with different column names.
            addHeaderCells(trow, t, colcount);
            tbody.addElement(trow);

            trow = ((MultiHeaderLogEyeRowRenderer) rrender).createRow(t, mhLogEyeModel.getRowColumns(t), false);
            addCells(trow, t, colcount);
            tbody.addElement(trow);
        }

        // stick the rows in the table
        table.addElement(tbody);

        // set the current table data to the new table
        synchronized (this) {
            // Swapped under the lock so a reader never sees a partly built table.
            currentTable = table;
        }
    }


    protected void addCells(TR trow, int row, int colcount) {
        // create cell and add elements
        TD dcell = null;
        // Loops to maxColumnCount, not colcount; columns past this source's count get empty cells.
        for (int i = 0; i < maxColumnCount; ) {
            if (i < colcount) {

                dcell = ((MultiHeaderLogEyeCellRenderer) crender).createTableCell(row, i, mhLogEyeModel.getValueAt(row, i), false);
            }
            else {
                dcell = ((MultiHeaderLogEyeCellRenderer) crender).createTableCell(row, i, "", false);
            }
            trow.addElement(dcell);

            String str = dcell.getAttribute("colspan");
            if (str != null && str.length() > 0) {
                // A cell spanning several columns advances the index by its span, e.g. colspan 3
                // at column 2 jumps to column 5.
                i += Integer.parseInt(str);
            }
            else {
                i++;
            }
        }
    }

    protected void addHeaderCells(TR trow, int row, int colcount) {
        // create cell and add elements
        TD dcell = null;
        // Same padding and colspan stepping as addCells, so header and value rows keep the same
        // cell layout.
        for (int i = 0; i < maxColumnCount; ) {
            if (i < colcount) {
                dcell = ((MultiHeaderLogEyeCellRenderer) crender).createTableCell(row, i, mhLogEyeModel.getCurrentMaskerColumnName(i), true);
            }
            else {
                dcell = ((MultiHeaderLogEyeCellRenderer) crender).createTableCell(row, i, "", true);
            }
            trow.addElement(dcell);

            String str = dcell.getAttribute("colspan");
            if (str != null && str.length() > 0) {
                i += Integer.parseInt(str);
            }
            else {
                i++;
            }
        }
    }
}
