/*
 * Groups several cells into one cell of the multi type, with an empty value and tooltip.
 */
package omega.ui.html.table.data;

public class OMultiCellData extends OCellData {
	public static final String MULTI_CELL_DATA		= "multi";
	
	protected OCellData[] cells;
	
	public OMultiCellData(OCellData[] cells) {
		super(MULTI_CELL_DATA, "", "");
		
		// A null array becomes an empty one, so getMultiCells never returns null.
		if (cells == null) {
			this.cells = new OCellData[0];
		}
		
		else {
			this.cells = cells;
		}
	}
	
	
	public OCellData[] getMultiCells() {
		return cells;
	}
}
