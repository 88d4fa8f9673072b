package zalmerio.eye.logic;

import java.util.Properties;

import omega.ui.html.table.OHtmlTable;
import omega.ui.html.table.data.OLinkedCellData;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;

import zalmerio.config.Configuration;
import zalmerio.eye.logview.LogEyeModel;

/**
 * HTML table of transactions whose id and name cells link to the
 * transaction details.
 */

public class TransactionLogOHtmlTable extends OHtmlTable {

    private String baseDir;
    /**
     * Read once per table from the UI settings, at construction.
     */
    Properties prop = Configuration.getInstance().getUIData();
    String okImg = "", errorImg = "";

    /**
     * Initialize the table.
     *
     * @param _model The data model for the table.
     * @param baseDir Context file directory
     */
    public TransactionLogOHtmlTable(LogEyeModel _model, String baseDir) {
        super(_model);
        _model.setWrapHeader(true);
        this.baseDir = baseDir;
        // Image paths are built relative to the given base directory.
        okImg = baseDir
                + prop.getProperty("logview.checked.image");
        errorImg = baseDir
                + prop.getProperty("logview.warning.image");
    }

    /**
     * Add the cells to a table row.
     *
     * @param trow     The row to receive the cells.
     * @param row      The table model row index.
     * @param colcount The column count.
     */
    protected void addCells(TR trow, int row, int colcount) {
        // create cell and add elements
        TD dcell = null;

        String transId = "";
        if (model instanceof LogEyeModel && colcount > 0) {
            // Column 0 of the raw record is taken as the transaction id and used for every link in
            // the row.
            transId = (String) ((LogEyeModel)model).getRecordsMaskTableModel().getRealValueAt(row, 0);
        }
        // escaped for use inside a quoted JavaScript string
        String jsTransId = transId == null ? null : transId.replace("\\", "\\\\").replace("'", "\\'");

        // Steps by each cell's colspan so spanned columns are not rendered twice.
        for (int i = 0; i < colcount;) {
            String colName = model.getColumnName(i);
            Object colVal = model.getValueAt(row, i);

            // Transaction id and name columns link to the transaction details.
            if (colName.indexOf("TransactionId") != -1 || colName.indexOf("TransactionName") != -1) {
                // The link always carries the row's transaction id, even in the name column.
                OLinkedCellData olcd = new OLinkedCellData("javascript:goToTransDetails('" + jsTransId + "')", colVal == null ? "" : colVal.toString(), "");
                dcell = crender.createTableCell(row, i, olcd);
            } else {
                dcell = crender.createTableCell(row, i, colVal);
            }

            trow.addElement(dcell);

            String str = dcell.getAttribute("colspan");
            if (str != null && str.length() > 0)
                i += Integer.parseInt(str);
            else
                i++;
        }
    }
}
